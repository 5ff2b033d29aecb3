package au.com.elreza.bugpunch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/** The SDK's card look: a themed rounded card and its drop shadow. */
public final class BugpunchPretty {

    private BugpunchPretty() {}

    public static Drawable cardBackground(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable card = new GradientDrawable();
        card.setColor(BugpunchTheme.color("cardBackground", 0xFF1B1F25));
        card.setCornerRadius(BugpunchTheme.dp(context, "cardRadius", 16));
        card.setStroke(Math.round(density), BugpunchTheme.color("cardBorder", 0xFF2A3139));
        return card;
    }

    /** Lifts the view with an elevation shadow that follows its background's outline. */
    public static void applyCardShadow(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setElevation(6 * view.getResources().getDisplayMetrics().density);
    }
}
