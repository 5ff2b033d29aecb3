package au.com.elreza.bugpunch;

/** Reports the SDK's own failures, caught where they happened, as warnings to the log. */
public final class BugpunchSdkErrorOverlay {

    private BugpunchSdkErrorOverlay() {}

    public static void reportThrowable(String tag, String where, Throwable error) {
        BugpunchLog.w(tag, "SDK error in " + where, error);
    }
}
