/*
 * The start: runs the app the way a phone would, under Robolectric. It serves the game's data
 * package from the loopback file server, launches the manifest's launcher activity, allows the
 * storage permission when asked, runs the service, answers the mobile-data dialog, and waits
 * until the download is done and the game activity is started. Run it with the command in
 * README.md.
 */
package cc.lanvario.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import cc.lanvario.game.GameManager;
import cc.lanvario.model.GameObbInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.DataPackageServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    /** Writes a data package of the size the game's settings give, to be served by the host. */
    public static File makeDataPackage(long size) throws Exception {
        File file = File.createTempFile("data-package", ".obb");
        file.deleteOnExit();
        byte[] bytes = new byte[(int) size];
        new Random(size).nextBytes(bytes);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Starts the loopback host on the port of the game's data package URL. */
    public static DataPackageServer startHost(Phone phone) throws Exception {
        GameManager.init(phone.app);
        GameObbInfo info = GameManager.getGameObbInfo();
        return new DataPackageServer(Uri.parse(info.url).getPort(), makeDataPackage(info.size));
    }

    private static String show(Activity screen, String shown) {
        String now = Phone.screen(screen.findViewById(android.R.id.content));
        if (!now.equals(shown)) {
            System.out.println("[screen] " + now);
        }
        return now;
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        DataPackageServer host = startHost(phone);
        try {
            Intent launch = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
            System.out.println("[start] launching " + launch.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            String shown = "";
            Intent started = null;
            for (long end = System.nanoTime() + 60_000_000_000L; started == null && System.nanoTime() < end; Thread.sleep(5)) {
                if (phone.answerPermissions(screen, true)) {
                    System.out.println("[start] storage permission asked: Allow");
                    shown = show(screen, shown);
                }
                if (Phone.tapDialog("确定")) {
                    System.out.println("[start] mobile data dialog: 确定");
                }
                phone.runServices();
                // One main-thread task at a time, so each broadcast's change to the screen shows.
                while (!shadowOf(getMainLooper()).isIdle()) {
                    shadowOf(getMainLooper()).runOneTask();
                    shown = show(screen, shown);
                }
                started = Phone.nextStartedActivity();
            }
            if (started == null) {
                throw new AssertionError("the game activity was not started");
            }
            GameObbInfo info = GameManager.getGameObbInfo();
            File obb = new File(phone.app.getObbDir(), "main." + info.versionCode + "." + info.packageName + ".obb");
            System.out.println("[start] data package: " + obb.getName() + ", " + obb.length() + " of " + info.size + " bytes");
            System.out.println("[start] started activity: " + started.getComponent().getClassName());
        } finally {
            host.stop();
        }
    }
}
