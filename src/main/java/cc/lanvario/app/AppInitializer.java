package cc.lanvario.app;

import android.app.Application;
import android.util.Log;

/** The app-wide start: runs once a process, however often the launcher calls it. */
public final class AppInitializer {

    private static Application application;

    private AppInitializer() {}

    public static synchronized void init(Application app) {
        if (application == null) {
            application = app;
            Log.i("AppInitializer", "initialised " + app.getPackageName());
        }
    }
}
