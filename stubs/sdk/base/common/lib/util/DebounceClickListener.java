/*
 * Replacement for the market SDK's DebounceClickListener (outside code that cannot be had here):
 * a click listener that drops a click coming sooner than INTERVAL_MS after the last one it passed.
 */
package sdk.base.common.lib.util;

import android.os.SystemClock;
import android.view.View;

public abstract class DebounceClickListener implements View.OnClickListener {

    public static final long INTERVAL_MS = 500;

    private long lastClick = -INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL_MS) {
            return;
        }
        lastClick = now;
        onDebounceClick();
    }

    protected abstract void onDebounceClick();
}
