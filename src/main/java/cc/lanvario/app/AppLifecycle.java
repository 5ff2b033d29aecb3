/*
 * Logs every activity lifecycle callback of the app at debug level, tagged with the activity's
 * simple class name and the step. init registers one shared instance with the Application; any
 * later call finds the instance set and does nothing, so each event is logged once rather than
 * once per call.
 */
package cc.lanvario.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/** Follows the app's activities, registered once a process, and logs each step of their lives. */
public final class AppLifecycle implements Application.ActivityLifecycleCallbacks {

    private static AppLifecycle instance;

    private AppLifecycle() {}

    /**
     * Synchronized around the null check so two racing calls cannot both register a listener.
     */
    public static synchronized void init(Application app) {
        if (instance == null) {
            instance = new AppLifecycle();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    private static void log(Activity activity, String step) {
        Log.d("AppLifecycle", activity.getClass().getSimpleName() + " " + step);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { log(activity, "created"); }
    @Override public void onActivityStarted(Activity activity) { log(activity, "started"); }
    @Override public void onActivityResumed(Activity activity) { log(activity, "resumed"); }
    @Override public void onActivityPaused(Activity activity) { log(activity, "paused"); }
    @Override public void onActivityStopped(Activity activity) { log(activity, "stopped"); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { log(activity, "saved"); }
    @Override public void onActivityDestroyed(Activity activity) { log(activity, "destroyed"); }
}
