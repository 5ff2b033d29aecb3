/*
 * Replacement for the market SDK's RoundButton (outside code that cannot be had here): a TextView
 * drawn as a filled, optionally rounded box with a border, in another fill and text colour while
 * pressed.
 */
package sdk.base.common.lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

public class RoundButton extends TextView {

    private static final int[] PRESSED = {android.R.attr.state_pressed};

    private boolean fillet;
    private int radius;
    private int backColor;
    private int backColorSelected;
    private int borderWidth;
    private int borderColor;

    public RoundButton(Context context) {
        super(context);
        setClickable(true);
    }

    /** The text colour while pressed. */
    public void setTextColori(int color) {
        setTextColor(new ColorStateList(new int[][]{PRESSED, {}}, new int[]{color, getCurrentTextColor()}));
    }

    public void setFillet(boolean fillet) {
        this.fillet = fillet;
        updateBackground();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    public void setBackColor(int color) {
        this.backColor = color;
        updateBackground();
    }

    public void setBackColorSelected(int color) {
        this.backColorSelected = color;
        updateBackground();
    }

    public void setBorder(int width, int color) {
        this.borderWidth = width;
        this.borderColor = color;
        updateBackground();
    }

    private GradientDrawable box(int fill) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(fill);
        box.setCornerRadius(fillet ? radius : 0);
        box.setStroke(borderWidth, borderColor);
        return box;
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(PRESSED, box(backColorSelected));
        states.addState(new int[0], box(backColor));
        setBackground(states);
    }
}
