/*
 * Loads the game's details from a properties asset into a GameObbInfo and holds it, with the
 * Context given to init, in static fields that ObbDownloadUtil reads. init must run before those
 * reads; it clears the info first, so a missing or unreadable asset leaves it null.
 */
package cc.lanvario.game;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import cc.lanvario.model.GameObbInfo;

/** Reads the game's info from assets/game.properties; the info is null when the file is absent. */
public final class GameManager {

    private static final String SETTINGS = "game.properties";

    private static Context context;
    private static GameObbInfo gameObbInfo;

    private GameManager() {}

    public static void init(Context appContext) {
        context = appContext;
        gameObbInfo = null;
        Properties settings = new Properties();
        try (InputStream in = appContext.getAssets().open(SETTINGS)) {
            settings.load(in);
        } catch (IOException e) {
            return;
        }
        GameObbInfo info = new GameObbInfo();
        info.packageName = settings.getProperty("packageName");
        // A missing or non-numeric versionCode or size throws NumberFormatException out of init,
        // and the info stays null.
        info.versionCode = Integer.parseInt(settings.getProperty("versionCode"));
        info.activityClass = settings.getProperty("activityClass");
        info.url = settings.getProperty("url");
        info.size = Long.parseLong(settings.getProperty("size"));
        gameObbInfo = info;
    }

    public static GameObbInfo getGameObbInfo() {
        return gameObbInfo;
    }

    public static Context getContext() {
        return context;
    }
}
