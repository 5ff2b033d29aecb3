/* Replacement for the market SDK's DensityUtil (outside code that cannot be had here). */
package sdk.base.common.lib.util;

import android.content.Context;

public final class DensityUtil {

    private DensityUtil() {}

    /** dp times the display density, rounded to whole pixels. */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
