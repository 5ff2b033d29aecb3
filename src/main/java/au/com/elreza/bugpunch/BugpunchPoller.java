package au.com.elreza.bugpunch;

/** The device token the game hands the SDK at its start, sent with sign-in requests. */
public final class BugpunchPoller {

    static volatile String deviceToken;

    private BugpunchPoller() {}

    /** The device token from the config, or null when none was given. */
    public static String getDeviceToken() {
        return deviceToken;
    }
}
