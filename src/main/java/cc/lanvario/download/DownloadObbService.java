/*
 * Runs data package downloads one at a time on a single worker thread and reports each step by
 * broadcasts limited to this app's package. onStartCommand takes the action and the GameObbInfo
 * from the intent; a Download checks network and free space, fetches the missing bytes and
 * broadcasts its outcome, unless it was stopped without pause. The field current links the main
 * thread to the latest job: stop sets its flags and disconnects its connection, and its done flag
 * decides whether ACTION_DOWN may start another. The failures count spans jobs and is reset by a
 * success or a retry.
 */
package cc.lanvario.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cc.lanvario.model.GameObbInfo;
import sdk.base.common.lib.util.NetworkUtil;

/**
 * Downloads the data package on a worker thread. ACTION_DOWN starts, or resumes from the bytes on
 * disk with a Range request; ACTION_PAUSE stops and keeps them; ACTION_RETRY deletes them and
 * starts from zero. Every step is broadcast to the launcher with the bytes done and the total.
 */
public class DownloadObbService extends Service {

    /** Consecutive failures after which a failure also offers to download again from zero. */
    static final int FAILURES_BEFORE_RETRY = 3;
    private static final int TICK_BYTES = 32 * 1024;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile int failures;
    /**
     * Read and written only on the main thread, where onStartCommand and onDestroy run; the worker
     * uses its own Download instead.
     */
    private Download current;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getStringExtra("ACTION");
        GameObbInfo info = intent == null ? null : (GameObbInfo) intent.getSerializableExtra("GAME_OBB_INFO");
        if (info == null) {
            return START_NOT_STICKY;
        }
        // A job counts as running until done is set; end and stopped set it before their last
        // broadcast, so a command sent on hearing that broadcast may start a new job.
        boolean running = current != null && !current.done;
        // A repeated ACTION_DOWN is dropped so two jobs never append to one file.
        if ("ACTION_DOWN".equals(action) && !running) {
            start(new Download(info, false));
        } else if ("ACTION_PAUSE".equals(action)) {
            if (running) {
                current.stop(true);
            } else {
                // With nothing running, the pause is confirmed at once with the bytes already on
                // disk.
                send("action_down_load_pause", info);
            }
        } else if ("ACTION_RETRY".equals(action)) {
            if (running) {
                current.stop(false);
            }
            // The stopped job sends no pause broadcast; the new job queues behind it on the single
            // worker thread, so it deletes the file only after the old one has returned.
            start(new Download(info, true));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (current != null) {
            current.stop(false);
        }
        worker.shutdown();
        super.onDestroy();
    }

    private void start(Download download) {
        // Set before queueing so a later command can stop the job even before it starts; download
        // checks stopped first for that case.
        current = download;
        worker.execute(download);
    }

    private void send(String action, GameObbInfo info) {
        send(action, ObbDownloadUtil.getObbFile(info.packageName, info.versionCode).length(), info.size);
    }

    private void send(String action, long progress, long total) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("action_down_load_progress", progress);
        intent.putExtra("action_down_load_total", total);
        sendBroadcast(intent);
    }

    /**
     * Its flags are volatile because stop runs on the main thread while run reads them on the
     * worker.
     */
    private class Download implements Runnable {
        final GameObbInfo info;
        final boolean fromZero;
        final File file;
        volatile boolean done;
        volatile boolean stopped;
        volatile boolean paused;
        volatile HttpURLConnection connection;

        Download(GameObbInfo info, boolean fromZero) {
            this.info = info;
            this.fromZero = fromZero;
            this.file = ObbDownloadUtil.getObbFile(info.packageName, info.versionCode);
        }

        void stop(boolean pause) {
            // paused is written before stopped, so a worker that sees stopped also sees the right
            // paused value; disconnecting makes a blocked connect or read throw.
            paused = pause;
            stopped = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                download();
            } catch (IOException e) {
                // An exception after stop comes from the disconnect, so it is not a failure and
                // counts nothing.
                if (stopped) {
                    stopped();
                } else if (!NetworkUtil.isNetworkAvailable(DownloadObbService.this)) {
                    end("ACTION_NET_UNAVAILABLE", file.length());
                } else {
                    failures++;
                    // With FAILURES_BEFORE_RETRY at 3, the third consecutive counted failure and
                    // each later one send action_down_load_fail_more.
                    end(failures >= FAILURES_BEFORE_RETRY ? "action_down_load_fail_more" : "action_down_load_fail", file.length());
                }
            } finally {
                // Also set here so an unchecked exception cannot leave onStartCommand treating the
                // job as running forever.
                done = true;
            }
        }

        /** Marks this download over before the launcher hears of it, so a new one may start. */
        private void end(String action, long progress) {
            done = true;
            send(action, progress, info.size);
        }

        private void stopped() {
            done = true;
            if (paused) {
                send("action_down_load_pause", info);
            }
        }

        private void download() throws IOException {
            if (stopped) {
                return;
            }
            if (fromZero) {
                // A retry drops the partial file, the failure count and the finished mark, and
                // reports progress back at 0.
                file.delete();
                failures = 0;
                DownloadState.setDownloadFinished(DownloadObbService.this, false);
                send("action_down_load_retry", 0, info.size);
            }
            if (!NetworkUtil.isNetworkAvailable(DownloadObbService.this)) {
                end("ACTION_NET_UNAVAILABLE", file.length());
                return;
            }
            file.getParentFile().mkdirs();
            long have = file.length();
            // Only the missing bytes must fit: a 100,000,000-byte package with 60,000,000 on disk
            // needs 40,000,000 free.
            if (new StatFs(file.getParent()).getAvailableBytes() < info.size - have) {
                end("ACTION_STORAGE_NOT_ENOUGH", have);
                return;
            }
            if (have < info.size) {
                have = fetch(have);
            }
            // A stop during fetch ends its loop without an exception, so it is caught here before
            // the size check would call a short file a failure.
            if (stopped) {
                stopped();
                return;
            }
            if (have != info.size) {
                throw new IOException("data package has " + have + " of " + info.size + " bytes");
            }
            failures = 0;
            // The whole package is on disk; marked finished it is ready (the launcher's handling of
            // an earlier retry broadcast may clear the mark again, so readiness is not read back).
            DownloadState.setDownloadFinished(DownloadObbService.this, true);
            send("action_down_load_success", have, info.size);
            end("ACTION_DONE", have);
        }

        /** Appends what the host sends after the first {@code have} bytes; returns the bytes on disk. */
        private long fetch(long have) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(info.url).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (have > 0) {
                    // With 5000 bytes on disk this asks for bytes=5000- only.
                    http.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = http.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    have = 0; // the host sends the whole package: start the file again
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " from " + info.url);
                }
                // Appends only when resuming with a 206; after a 200, have is 0 and the file is
                // overwritten from the start.
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
                    byte[] buffer = new byte[8192];
                    // One tick below zero, so the first read reports progress at once.
                    long lastTick = -TICK_BYTES;
                    int read;
                    while (!stopped && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        have += read;
                        // The final chunk always reports, so the launcher sees the full total.
                        if (have - lastTick >= TICK_BYTES || have == info.size) {
                            lastTick = have;
                            send("action_down_load_ing", have, info.size);
                        }
                    }
                }
                return have;
            } finally {
                connection = null;
                http.disconnect();
            }
        }
    }
}
