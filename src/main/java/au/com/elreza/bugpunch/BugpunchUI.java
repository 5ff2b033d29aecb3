package au.com.elreza.bugpunch;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The game's activity that the SDK was started with, for screens that show over it. */
public final class BugpunchUI {

    private static volatile WeakReference<Activity> gameActivity = new WeakReference<>(null);

    private BugpunchUI() {}

    static void setGameActivity(Activity activity) {
        gameActivity = new WeakReference<>(activity);
    }

    public static Activity gameActivity() {
        return gameActivity.get();
    }
}
