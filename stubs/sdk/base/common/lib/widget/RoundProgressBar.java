/*
 * Replacement for the market SDK's RoundProgressBar (outside code that cannot be had here): a
 * horizontal bar with rounded ends that fills 0 to 100 percent; other values are clamped.
 */
package sdk.base.common.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundProgressBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        super(context);
        track.setColor(Color.parseColor("#F2D4D2"));
        fill.setColor(Color.parseColor("#EA4C43"));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float round = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, round, round, track);
        rect.right = getWidth() * progress / 100f;
        canvas.drawRoundRect(rect, round, round, fill);
    }
}
