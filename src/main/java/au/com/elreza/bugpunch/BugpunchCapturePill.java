/*
 * Captures the game activity's screen for attachments. A screenshot posts twice to the main
 * handler: first to run the before hook, then, after a redraw, to draw the window's decor view
 * into a bitmap written to the cache directory. A recording adds a floating pill to the decor
 * view, starts an H.264 encoder and an MP4 muxer, and reschedules one Recording object every 100
 * ms. Each round draws the content view at a reduced size, converts it to NV12, queues it and
 * drains the encoded samples into the muxer. All of the Recording's state is touched only on the
 * main thread, through posts and the pill's click listeners.
 */
package au.com.elreza.bugpunch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Captures the game's screen for attachments: a screenshot to an image file, or a recording to an
 * .mp4 made with the platform's H.264 encoder and MP4 muxer while a small floating pill offers
 * Stop and Discard. Results arrive on the UI thread.
 */
public final class BugpunchCapturePill {

    private static final String TAG = "[Bugpunch.CapturePill]";
    /**
     * Every callback, hook and recording frame runs through this main-looper handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * 10 frames per second gives a 1000 / 10 = 100 ms repost delay and presentation times spaced
     * 1,000,000 / 10 = 100,000 µs apart.
     */
    private static final int FPS = 10;
    /**
     * This caps the longer side of the recording, not of screenshots.
     */
    private static final int MAX_SIDE = 640;

    public interface ScreenshotCallback {
        void onComplete(String outputPath);
    }

    public interface VideoCallback {
        /**
         * kept is false both for Discard and when no sample was written. In those cases the file
         * has already been deleted.
         */
        void onComplete(String outputPath, boolean kept);
    }

    private BugpunchCapturePill() {}

    /**
     * Runs before, lets the screen redraw, writes the game activity's window as "png" or else JPEG
     * at the given quality, runs after, then hands on the file's path (null on failure).
     */
    public static void captureScreenshot(String caption, String format, int quality, Runnable before,
                                         Runnable after, ScreenshotCallback callback) {
        UI.post(() -> {
            if (before != null) {
                before.run();
            }
            // The second post gives the looper a turn, so whatever before changed can draw before
            // the window is captured.
            UI.post(() -> {
                Activity game = BugpunchUI.gameActivity();
                // With no game activity the path is null, but after and the callback still run.
                String path = game == null ? null : writeScreenshot(game, format, quality);
                if (after != null) {
                    after.run();
                }
                callback.onComplete(path);
            });
        });
    }

    private static String writeScreenshot(Activity game, String format, int quality) {
        // Any format other than "png" in any case, null included, gives JPEG.
        boolean png = "png".equalsIgnoreCase(format);
        File file = new File(game.getCacheDir(), "bugpunch-shot-" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap shot = draw(game.getWindow().getDecorView(), 1f);
            shot.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            BugpunchLog.w(TAG, "screenshot failed", e);
            file.delete();
            return null;
        }
    }

    /**
     * canvas.scale lets the view draw in its own coordinates. For example, 1280×720 at 0.5 gives a
     * 640×360 bitmap.
     */
    private static Bitmap draw(View view, float scale) {
        int width = Math.round(view.getWidth() * scale);
        int height = Math.round(view.getHeight() * scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Runs before, then records the game's screen until the player taps Stop (kept) or Discard
     * on the pill, runs after, and hands on the recording's path with whether it was kept.
     */
    public static void captureVideo(String caption, Runnable before, Runnable after, VideoCallback callback) {
        UI.post(() -> {
            Activity game = BugpunchUI.gameActivity();
            // Without a game activity the callback gets (null, false) and neither before nor after
            // runs.
            if (game == null) {
                callback.onComplete(null, false);
                return;
            }
            if (before != null) {
                before.run();
            }
            new Recording(game, caption, after, callback).start();
        });
    }

    /**
     * The Recording is a Runnable so that it can repost itself. track stays -1 until the muxer
     * starts, frames counts the queued input frames, written counts the muxed samples, and over is
     * set once by finish.
     */
    private static final class Recording implements Runnable {
        final Activity game;
        final View source;
        final File file;
        final Runnable after;
        final VideoCallback callback;
        final LinearLayout pill;
        MediaCodec encoder;
        MediaMuxer muxer;
        int width;
        int height;
        int track = -1;
        int frames;
        int written;
        boolean over;

        Recording(Activity game, String caption, Runnable after, VideoCallback callback) {
            this.game = game;
            // The content view is recorded, not the decor view, so the pill added to the decor
            // view stays out of the video.
            this.source = game.findViewById(android.R.id.content);
            this.file = new File(game.getCacheDir(), "bugpunch-rec-" + System.currentTimeMillis() + ".mp4");
            this.after = after;
            this.callback = callback;
            float density = game.getResources().getDisplayMetrics().density;
            pill = new LinearLayout(game);
            pill.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Math.round(8 * density);
            pill.setPadding(pad, pad / 2, pad, pad / 2);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xDD1B1F25);
            bg.setCornerRadius(20 * density);
            pill.setBackground(bg);
            pill.setElevation(8 * density);
            // A null caption shows "REC".
            pill.addView(label("\u25CF " + (caption == null ? "REC" : caption), 0xFFE53935, pad));
            TextView stop = label("Stop", 0xFFFFFFFF, pad);
            stop.setOnClickListener(v -> finish(true));
            pill.addView(stop);
            TextView discard = label("Discard", 0xFFB8C2CF, pad);
            discard.setOnClickListener(v -> finish(false));
            pill.addView(discard);
        }

        private TextView label(String text, int color, int pad) {
            TextView view = new TextView(game);
            view.setText(text);
            view.setTextColor(color);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            return view;
        }

        void start() {
            FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            at.topMargin = Math.round(24 * game.getResources().getDisplayMetrics().density);
            ((ViewGroup) game.getWindow().getDecorView()).addView(pill, at);
            // For example, a 1920×1080 source has scale 640/1920 = 1/3, giving 640×360. Then & ~15
            // rounds each side down to a multiple of 16, so 640×352. Math.max(1, …) avoids
            // dividing by zero for an unmeasured view, whose size then becomes 16×16.
            float scale = Math.min(1f, MAX_SIDE / (float) Math.max(1, Math.max(source.getWidth(), source.getHeight())));
            width = Math.max(16, Math.round(source.getWidth() * scale) & ~15);
            height = Math.max(16, Math.round(source.getHeight() * scale) & ~15);
            try {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // This semi-planar colour format is the NV12 layout that toNv12 produces.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                BugpunchLog.w(TAG, "no video encoder", e);
                // After a failure, release leaves encoder null, so run does nothing. The pill
                // still shows, and finish reports kept false unless samples were written.
                release();
            }
            run();
        }

        /** One frame: the game's content drawn at the recording size, as NV12, into the encoder. */
        @Override
        public void run() {
            if (over || encoder == null) {
                return;
            }
            try {
                // A timeout of 0 does not block. When no input buffer is free the frame is
                // skipped, and frames does not advance, so time stamps count queued frames only.
                int index = encoder.dequeueInputBuffer(0);
                if (index >= 0) {
                    // The same ratio scales both sides. Height 1080 × 1/3 gives 360 rows, of which
                    // toNv12 reads only the 352 it needs.
                    byte[] nv12 = toNv12(draw(source, width / (float) source.getWidth()), width, height);
                    ByteBuffer input = encoder.getInputBuffer(index);
                    input.clear();
                    input.put(nv12);
                    encoder.queueInputBuffer(index, 0, nv12.length, frames++ * 1_000_000L / FPS, 0);
                }
                // A non-blocking drain keeps the main thread from waiting on the encoder.
                drain(false);
            } catch (Exception e) {
                BugpunchLog.w(TAG, "recording failed", e);
                // The run is not reposted after a failure. Samples already written stay, since
                // release stops a started muxer.
                release();
                return;
            }
            UI.postDelayed(this, 1000 / FPS);
        }

        private void drain(boolean end) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Only waits that return nothing count, 50 at most. With end set, each wait is 10,000
            // µs, so at most about half a second of empty polling.
            for (int waits = 0; waits < 50; ) {
                int index = encoder.dequeueOutputBuffer(info, end ? 10_000 : 0);
                // During recording there is nothing more to drain until the next frame.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!end) {
                        return;
                    }
                    waits++;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer needs the track from the output format before it can take any
                    // sample.
                    startMuxer();
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Config buffers are skipped because the output format already carries them.
                    // startMuxer is also called here in case no format-change index came first.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        startMuxer();
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                        written++;
                    }
                    // Each dequeued buffer is released, skipped ones included, or the encoder runs
                    // out of output buffers.
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        private void startMuxer() {
            // The track check makes this safe to call again.
            if (track < 0) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            }
        }

        void finish(boolean keep) {
            // This guards against a second tap on Stop or Discard. over is set first, so a run
            // already posted returns at once.
            if (over) {
                return;
            }
            over = true;
            UI.removeCallbacks(this);
            if (keep && encoder != null) {
                try {
                    // End of stream is queued only if an input buffer frees within 10 ms.
                    // Otherwise drain(true) ends after 50 empty polls.
                    int index = encoder.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        encoder.queueInputBuffer(index, 0, 0, frames * 1_000_000L / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    drain(true);
                } catch (Exception e) {
                    BugpunchLog.w(TAG, "finishing the recording failed", e);
                    // After a failure while finishing, nothing is reported as kept and the file is
                    // deleted.
                    written = 0;
                }
            }
            boolean kept = keep && written > 0;
            // release comes before the delete, so the muxer has stopped writing before the file is
            // removed.
            release();
            if (!kept) {
                file.delete();
            }
            ((ViewGroup) pill.getParent()).removeView(pill);
            if (after != null) {
                after.run();
            }
            // The path is passed even when kept is false, though that file no longer exists.
            callback.onComplete(file.getAbsolutePath(), kept);
        }

        private void release() {
            try {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
                // The muxer is stopped only if it was started, as MediaMuxer.stop throws on an
                // unstarted muxer.
                if (muxer != null && track >= 0) {
                    muxer.stop();
                }
                if (muxer != null) {
                    muxer.release();
                }
            } catch (Exception e) {
                BugpunchLog.w(TAG, "releasing the recorder failed", e);
            }
            // The fields are cleared even when stopping threw, so later run and finish calls skip
            // the encoder.
            encoder = null;
            muxer = null;
        }
    }

    /** ARGB pixels to NV12: a full-size Y plane, then interleaved U and V at half size. */
    static byte[] toNv12(Bitmap frame, int width, int height) {
        int[] argb = new int[width * height];
        // Only the overlap of bitmap and frame is read. Pixels outside it stay 0 and come out as Y
        // 16, which is black.
        frame.getPixels(argb, 0, width, 0, 0, Math.min(width, frame.getWidth()), Math.min(height, frame.getHeight()));
        byte[] out = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // U and V come from the top-left pixel of each 2×2 block, not from an average of
                // the block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    out[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
