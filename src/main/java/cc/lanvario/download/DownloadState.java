/*
 * Persists one boolean, whether the data package download finished, in a private preferences file;
 * a flag never written reads as false.
 */
package cc.lanvario.download;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether the data package download has completed, kept in the app's preferences. */
public final class DownloadState {

    private static final String PREFS = "download_state";
    private static final String FINISHED = "finished";

    private DownloadState() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDownloadFinished(Context context, boolean finished) {
        // commit writes synchronously, so the flag is stored before the caller goes on to
        // broadcast.
        prefs(context).edit().putBoolean(FINISHED, finished).commit();
    }

    public static boolean isDownloadFinished(Context context) {
        return prefs(context).getBoolean(FINISHED, false);
    }
}
