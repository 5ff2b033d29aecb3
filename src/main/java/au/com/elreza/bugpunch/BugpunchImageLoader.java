package au.com.elreza.bugpunch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads server images off the UI thread, with the SDK's headers, down-sampled for their view. */
public final class BugpunchImageLoader {

    private static final ExecutorService NET = Executors.newFixedThreadPool(2);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private BugpunchImageLoader() {}

    /** An absolute URL for a server URL, resolving "/path" against the server; null when it cannot. */
    public static String resolveUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = BugpunchRuntime.getServerUrl();
        if (base == null) {
            return null;
        }
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    /** Sets the image on the view and then runs onLoaded, both on the UI thread; a failure changes nothing. */
    public static void load(Context context, String url, ImageView target, int targetPx, Runnable onLoaded) {
        String absolute = resolveUrl(url);
        if (absolute == null) {
            return;
        }
        NET.execute(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (BugpunchHttp.download(context, absolute, bytes) == null) {
                return;
            }
            Bitmap bitmap = decode(bytes.toByteArray(), targetPx);
            if (bitmap == null) {
                BugpunchLog.w("[Bugpunch.ImageLoader]", "not an image: " + absolute);
                return;
            }
            UI.post(() -> {
                target.setImageBitmap(bitmap);
                if (onLoaded != null) {
                    onLoaded.run();
                }
            });
        });
    }

    /** Decodes by halving while the longer side stays at least twice targetPx. */
    static Bitmap decode(byte[] data, int targetPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        while (targetPx > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= targetPx) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
