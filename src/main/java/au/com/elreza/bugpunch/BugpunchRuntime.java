/*
 * The SDK's start: the game calls init once with its activity and a config object, and every
 * screen then reads the server, project and player from here. Config keys: serverUrl, projectId,
 * apiKey, playerName, playerEmail, deviceToken, theme (an object, see BugpunchTheme) and strings
 * (an object, see BugpunchStrings). Absent keys leave the value unset (null).
 */
package au.com.elreza.bugpunch;

import android.app.Activity;

import org.json.JSONObject;

public final class BugpunchRuntime {

    private static volatile String serverUrl;
    private static volatile String projectId;
    private static volatile String apiKey;
    private static volatile String playerName;
    private static volatile String playerEmail;

    private BugpunchRuntime() {}

    public static void init(Activity gameActivity, JSONObject config) {
        String url = text(config, "serverUrl");
        serverUrl = url == null ? null : url.replaceAll("/+$", "");
        projectId = text(config, "projectId");
        apiKey = text(config, "apiKey");
        playerName = text(config, "playerName");
        playerEmail = text(config, "playerEmail");
        BugpunchPoller.deviceToken = text(config, "deviceToken");
        BugpunchTheme.values = config.optJSONObject("theme");
        BugpunchStrings.values = config.optJSONObject("strings");
        BugpunchUI.setGameActivity(gameActivity);
    }

    private static String text(JSONObject config, String key) {
        String value = config.optString(key, "");
        return value.isEmpty() ? null : value;
    }

    /** The server's base URL without a trailing slash, or null before init. */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getProjectId() {
        return projectId;
    }

    public static String getPlayerName() {
        return playerName;
    }

    public static String getPlayerEmail() {
        return playerEmail;
    }

    static String getApiKey() {
        return apiKey;
    }
}
