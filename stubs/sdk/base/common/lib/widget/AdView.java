/*
 * Stand-in for the market SDK's AdView (an ad service, not rebuilt here): adds an empty view to
 * the container it is given, shows nothing and does nothing on pause and resume.
 */
package sdk.base.common.lib.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public static AdView create(Context context, ViewGroup container) {
        AdView adView = new AdView(context);
        container.addView(adView, new ViewGroup.LayoutParams(0, 0));
        return adView;
    }

    public void pause() {
    }

    public void resume() {
    }
}
