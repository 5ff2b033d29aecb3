/* Replacement for the market SDK's LogUtil (outside code that cannot be had here): debug logcat. */
package sdk.base.common.lib.util;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {}

    public static void d(String tag, String... messages) {
        Log.d(tag, String.join(" ", messages));
    }
}
