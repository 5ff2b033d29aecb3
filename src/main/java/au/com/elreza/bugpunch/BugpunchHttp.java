/*
 * Wraps HttpURLConnection for the SDK. open builds a connection with timeouts and headers;
 * jsonRequest and multipartUpload send a body and turn the reply into a Result through answer,
 * while download streams a 2xx body into a caller's stream. Headers usually come from baseHeaders,
 * which reads BugpunchRuntime and BugpunchIdentity. openServerFile runs resolveUrl, then download
 * on a worker thread, then showFile on the main looper, handing over a cache file that the dialog
 * deletes when dismissed. copy is the shared stream pump, also used by the image picker.
 */
package au.com.elreza.bugpunch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's HTTP calls. Requests never throw and never return null: a request that got no answer
 * comes back with code 0, and the body is "" when the server sent none.
 */
public final class BugpunchHttp {

    public static final String API_KEY_HEADER = "X-Api-Key";
    public static final String DEVICE_ID_HEADER = "X-Device-Id";

    private BugpunchHttp() {}

    public static final class Result {
        /** A 2xx answer. */
        public final boolean ok;
        /** The HTTP status, or 0 when there was no answer. */
        public final int code;
        public final String body;

        Result(int code, String body) {
            // ok depends only on the code, so 0 (no answer), 3xx, 4xx and 5xx all give false: 204
            // gives true, 304 gives false.
            this.ok = code >= 200 && code < 300;
            this.code = code;
            this.body = body;
        }
    }

    /** A new map with the API key and this install's id, or null when no API key was configured. */
    public static Map<String, String> baseHeaders(Context context) {
        String apiKey = BugpunchRuntime.getApiKey();
        if (apiKey == null) {
            // Callers must expect null here: with no key there is no map at all, not even the
            // device id, and open then sends no custom headers.
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(API_KEY_HEADER, apiKey);
        headers.put(DEVICE_ID_HEADER, BugpunchIdentity.getStableDeviceId(context));
        return headers;
    }

    /**
     * A null body sends no body and no Content-Type. Any failure, such as a bad URL, a refused
     * connection or a timeout, is logged and comes back as code 0.
     */
    public static Result jsonRequest(String method, String url, Map<String, String> headers, String body,
                                     int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection http = null;
        try {
            http = open(url, headers, connectTimeoutMs, readTimeoutMs);
            http.setRequestMethod(method);
            http.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the string length: "é" is one char but
                // two bytes, and a mismatch would make the write fail.
                http.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // answer has to read the reply before the finally block disconnects.
            return answer(http);
        } catch (Throwable t) {
            BugpunchLog.w("[Bugpunch.Http]", method + " " + url + " failed", t);
            return new Result(0, "");
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /** POSTs one file as the multipart/form-data part {@code fieldName}. */
    public static Result multipartUpload(String url, Map<String, String> headers, File file, String fieldName,
                                         String fileName, String mime, int connectTimeoutMs, int readTimeoutMs) {
        HttpURLConnection http = null;
        // A fresh random boundary for each upload makes it unlikely that the file's bytes contain
        // the delimiter.
        String boundary = "bugpunch-" + UUID.randomUUID();
        try {
            // Quotes are removed from fileName so it cannot end the quoted filename early.
            // fieldName and mime go in as given.
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: " + mime + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);
            http = open(url, headers, connectTimeoutMs, readTimeoutMs);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length is head plus file plus tail, for example 120 + 5000 + 50 = 5170.
            // If the file changes size before the copy, the counts differ and the write fails into
            // the catch.
            http.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
            try (OutputStream out = http.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(head);
                copy(in, out);
                out.write(tail);
            }
            return answer(http);
        } catch (Throwable t) {
            BugpunchLog.w("[Bugpunch.Http]", "upload to " + url + " failed", t);
            return new Result(0, "");
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * GETs a server file with the SDK's headers into {@code out}; returns its Content-Type ("" when
     * the server gave none), or null when the file could not be had.
     */
    static String download(Context context, String url, OutputStream out) {
        HttpURLConnection http = null;
        try {
            // The timeouts are fixed at 15 s to connect and 60 s to read. out is not closed here,
            // because the caller owns it.
            http = open(url, baseHeaders(context), 15000, 60000);
            // Integer division groups the status: 204 / 100 = 2 passes and 302 / 100 = 3 fails.
            // Nothing is written to out in that case.
            if (http.getResponseCode() / 100 != 2) {
                BugpunchLog.w("[Bugpunch.Http]", "GET " + url + " → HTTP " + http.getResponseCode());
                return null;
            }
            try (InputStream in = http.getInputStream()) {
                copy(in, out);
            }
            String type = http.getContentType();
            // "" means success without a type, which keeps it apart from null, which means
            // failure.
            return type == null ? "" : type;
        } catch (Throwable t) {
            BugpunchLog.w("[Bugpunch.Http]", "GET " + url + " failed", t);
            return null;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Shows a server attachment full screen in the app: fetched with the SDK's headers off the UI
     * thread (a plain link would carry none), then an image in an ImageView or a video in a
     * VideoView, in a dialog that a tap closes.
     */
    public static void openServerFile(Context context, String url) {
        // With a relative URL and no server configured there is nothing to fetch, so the call does
        // nothing.
        String absolute = BugpunchImageLoader.resolveUrl(url);
        if (absolute == null) {
            return;
        }
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The file name keeps the URL's final extension of 1 to 5 letters or digits, so
            // "/clip.MP4" keeps ".MP4". A URL ending "/file" or "?x=1" gets no suffix, because the
            // optional group matches nothing.
            File file = new File(context.getCacheDir(), "bugpunch-open-" + Math.abs(absolute.hashCode())
                    + absolute.replaceAll(".*?(\\.[A-Za-z0-9]{1,5})?$", "$1"));
            String type;
            try (OutputStream out = new FileOutputStream(file)) {
                // The try block closes the file before type is checked, so showFile sees complete
                // content.
                type = download(context, absolute, out);
            } catch (IOException e) {
                type = null;
            }
            if (type == null) {
                ui.post(() -> Toast.makeText(context, "Couldn't open the attachment", Toast.LENGTH_SHORT).show());
                return;
            }
            // The player is chosen by Content-Type first, then by extension ignoring case:
            // application/octet-stream with a name ending ".MOV" still plays as video.
            boolean video = type.startsWith("video/") || file.getName().matches("(?i).*\\.(mp4|webm|3gp|mkv|mov)$");
            ui.post(() -> showFile(context, file, video));
        }, "Bugpunch.OpenFile").start();
    }

    /**
     * Runs on the main thread, which the Dialog and views need.
     */
    private static void showFile(Context context, File file, boolean video) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        frame.setOnClickListener(v -> dialog.dismiss());
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (video) {
            VideoView player = new VideoView(context);
            player.setVideoPath(file.getPath());
            player.setOnPreparedListener(MediaPlayer::start);
            // Touches on the player close the dialog here, and taps on the black frame around it
            // use the frame's click listener.
            player.setOnTouchListener((v, event) -> {
                dialog.dismiss();
                return true;
            });
            frame.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // decodeFile returns null for content it cannot decode, which leaves the view blank.
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            frame.addView(image, fill);
        }
        dialog.setContentView(frame);
        // The cache file lives only as long as the dialog.
        dialog.setOnDismissListener(d -> file.delete());
        dialog.show();
    }

    /**
     * Only sets up the connection; no network I/O happens until a caller opens the output stream
     * or reads the response.
     */
    static HttpURLConnection open(String url, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    private static Result answer(HttpURLConnection http) throws IOException {
        int code = http.getResponseCode();
        // Replies of 400 and up carry their body on the error stream, where getInputStream would
        // throw. A null error stream gives an empty body.
        InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
        if (in == null) {
            return new Result(code, "");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            copy(stream, body);
        }
        // The body is decoded as UTF-8 whatever charset the server declared.
        return new Result(code, body.toString("UTF-8"));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; closing them is left to the callers.
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
