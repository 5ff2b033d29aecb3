package cc.lanvario.download;

import android.content.Context;

import java.io.File;

import cc.lanvario.game.GameManager;
import cc.lanvario.model.GameObbInfo;

/**
 * Where the data package lives and how much of it is there: getObbDir()/main.<versionCode>.
 * <packageName>.obb, with the Context that GameManager was started with.
 */
public final class ObbDownloadUtil {

    private ObbDownloadUtil() {}

    public static File getObbFile(String packageName, int versionCode) {
        return new File(GameManager.getContext().getObbDir(), "main." + versionCode + "." + packageName + ".obb");
    }

    /** Makes the package folder and removes the packages of other versions. */
    public static boolean prepare(String packageName, int versionCode) {
        File current = getObbFile(packageName, versionCode);
        File dir = current.getParentFile();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.startsWith("main.") && name.endsWith("." + packageName + ".obb") && !file.equals(current)) {
                file.delete();
            }
        }
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Ready once the download was marked finished and the whole package is on disk. */
    public static boolean isObbReady(String packageName, int versionCode) {
        Context context = GameManager.getContext();
        long total = getTotalLength(packageName);
        return context != null && total > 0 && DownloadState.isDownloadFinished(context)
                && getCurrentLength(packageName, versionCode) == total;
    }

    public static long getCurrentLength(String packageName, int versionCode) {
        return getObbFile(packageName, versionCode).length();
    }

    /** The package's known size, or 0 when the game info names another package. */
    public static long getTotalLength(String packageName) {
        GameObbInfo info = GameManager.getGameObbInfo();
        return info != null && info.packageName.equals(packageName) ? info.size : 0;
    }
}
