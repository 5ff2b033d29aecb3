package cc.lanvario.component;

import android.app.Application;
import android.util.Log;

/** The app's components: started once with the application, however often the launcher asks. */
public final class ComponentManager {

    private static final ComponentManager INSTANCE = new ComponentManager();

    private Application application;

    private ComponentManager() {}

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application app) {
        if (application == null) {
            application = app;
            Log.i("ComponentManager", "components started for " + app.getPackageName());
        }
    }
}
