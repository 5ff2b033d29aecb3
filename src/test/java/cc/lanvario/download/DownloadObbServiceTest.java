/*
 * Robolectric tests that drive DownloadObbService directly, sending start commands whose extras
 * name an action and the game's obb info, against a local DataPackageServer host. Setup records
 * the service's broadcasts, turns on Wi-Fi, starts the host, computes the expected package bytes,
 * prepares the obb location and creates the service; teardown destroys it and stops the host.
 * Tests check the order of broadcasts, the Range values the host received in host.ranges, the
 * bytes that end up in the obb file, and ObbDownloadUtil's ready checks.
 */
package cc.lanvario.download;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cc.lanvario.example.LauncherStart;
import cc.lanvario.example.Phone;
import cc.lanvario.game.GameManager;
import cc.lanvario.model.GameObbInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import server.DataPackageServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadObbServiceTest {

    /** Every action the download service broadcasts to the launcher. */
    public static final String[] ACTIONS = {"action_down_load_ing", "action_down_load_fail", "action_down_load_fail_more",
            "action_down_load_success", "action_down_load_pause", "action_down_load_retry",
            "ACTION_STORAGE_NOT_ENOUGH", "ACTION_NET_UNAVAILABLE", "ACTION_DONE"};

    private Phone phone;
    private DataPackageServer host;
    private GameObbInfo info;
    private File obb;
    private byte[] content;
    private ServiceController<DownloadObbService> service;
    /**
     * Incremented on each send, so every command reaches the service with a new start id.
     */
    private int startId;
    private List<Intent> broadcasts;

    @Before
    public void startHost() throws Exception {
        phone = new Phone();
        broadcasts = phone.listen(ACTIONS);
        phone.setNetwork(ConnectivityManager.TYPE_WIFI);
        host = LauncherStart.startHost(phone);
        info = GameManager.getGameObbInfo();
        obb = ObbDownloadUtil.getObbFile(info.packageName, info.versionCode);
        content = Files.readAllBytes(LauncherStart.makeDataPackage(info.size).toPath());
        ObbDownloadUtil.prepare(info.packageName, info.versionCode);
        service = Robolectric.buildService(DownloadObbService.class).create();
    }

    @After
    public void stopHost() {
        service.destroy();
        host.stop();
    }

    private void send(String action) {
        // The "ACTION" extra picks the command; "GAME_OBB_INFO" carries the package being fetched.
        service.withIntent(new Intent().putExtra("ACTION", action).putExtra("GAME_OBB_INFO", info)).startCommand(0, ++startId);
    }

    private List<String> heard() {
        return broadcasts.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private boolean hears(String action) throws Exception {
        return phone.settleUntil(() -> heard().contains(action));
    }

    @Test
    public void resumeAsksForTheRestAndAppendsIt() throws Exception {
        Files.write(obb.toPath(), Arrays.copyOf(content, 1000));
        send("ACTION_DOWN");
        // A second ACTION_DOWN while the first is running; host.ranges holding a single request
        // shows it does not start another fetch.
        send("ACTION_DOWN");
        assertTrue(hears("ACTION_DONE"));
        // 1000 bytes on disk make the one request ask for "bytes=1000-", and the rest is appended
        // to them.
        assertEquals(List.of("bytes=1000-"), host.ranges);
        assertArrayEquals(content, Files.readAllBytes(obb.toPath()));
        Intent done = broadcasts.get(broadcasts.size() - 1);
        // The last broadcast, ACTION_DONE, carries progress and total both equal to info.size.
        assertEquals(info.size, done.getLongExtra("action_down_load_progress", 0));
        assertEquals(info.size, done.getLongExtra("action_down_load_total", 0));
        assertTrue(heard().indexOf("action_down_load_success") < heard().indexOf("ACTION_DONE"));
        assertTrue(ObbDownloadUtil.isObbReady(info.packageName, info.versionCode));
    }

    @Test
    public void aHostThatIgnoresTheRangeIsDownloadedFromZero() throws Exception {
        Files.write(obb.toPath(), new byte[1000]);
        // The host answers the range request with the whole package; the file then equals the
        // package instead of 1000 zeros followed by it, so the existing bytes are dropped rather
        // than appended to.
        host.ignoreRanges(true);
        send("ACTION_DOWN");
        assertTrue(hears("ACTION_DONE"));
        assertEquals(List.of("bytes=1000-"), host.ranges);
        assertArrayEquals(content, Files.readAllBytes(obb.toPath()));
    }

    @Test
    public void retryStartsTheFailureCountAgain() throws Exception {
        // Five failing requests: the first four attempts fail, and the retry's attempt is the
        // fifth.
        host.failNext(5);
        for (int attempt = 1; attempt <= 4; attempt++) {
            send("ACTION_DOWN");
            int attempts = attempt;
            // The loop variable is copied into an effectively final local because the lambda
            // cannot capture attempt itself.
            assertTrue(phone.settleUntil(() -> heard().stream().filter(a -> a.startsWith("action_down_load_fail")).count() == attempts));
        }
        // The first two failures are plain fail; from the third on they are fail_more.
        assertEquals(List.of("action_down_load_fail", "action_down_load_fail", "action_down_load_fail_more", "action_down_load_fail_more"), heard());
        send("ACTION_RETRY");
        assertTrue(phone.settleUntil(() -> heard().size() == 6));
        // Retry broadcasts retry and fails again with plain fail, so the failure count started
        // over.
        assertEquals(List.of("action_down_load_retry", "action_down_load_fail"), heard().subList(4, 6));
    }

    @Test
    public void withoutNetworkOrWhenIdleNothingIsFetched() throws Exception {
        // Pausing an idle service only broadcasts pause; with no network, ACTION_DOWN reports the
        // network is unavailable and requests nothing.
        send("ACTION_PAUSE");
        phone.setNetwork(null);
        send("ACTION_DOWN");
        assertTrue(hears("ACTION_NET_UNAVAILABLE"));
        assertEquals(List.of("action_down_load_pause", "ACTION_NET_UNAVAILABLE"), heard());
        assertTrue(host.ranges.isEmpty());
    }

    @Test
    public void readyOnlyWhenTheWholePackageIsThereAndMarkedFinished() throws Exception {
        // A full package under the previous version code next to a 1000-byte current one.
        File older = ObbDownloadUtil.getObbFile(info.packageName, info.versionCode - 1);
        Files.write(older.toPath(), content);
        Files.write(obb.toPath(), Arrays.copyOf(content, 1000));
        DownloadState.setDownloadFinished(phone.app, true);
        // Not ready: the finished flag is set but the current file holds only 1000 bytes.
        assertFalse(ObbDownloadUtil.isObbReady(info.packageName, info.versionCode));
        assertEquals(1000, ObbDownloadUtil.getCurrentLength(info.packageName, info.versionCode));

        Files.write(obb.toPath(), content);
        DownloadState.setDownloadFinished(phone.app, false);
        // Not ready either: the file is whole but the flag is off; both are needed.
        assertFalse(ObbDownloadUtil.isObbReady(info.packageName, info.versionCode));
        DownloadState.setDownloadFinished(phone.app, true);
        assertTrue(ObbDownloadUtil.isObbReady(info.packageName, info.versionCode));
        // A package with no game info gives a total length of 0.
        assertEquals(0, ObbDownloadUtil.getTotalLength("com.other.game"));

        // prepare deletes the older version's file and keeps the current one.
        ObbDownloadUtil.prepare(info.packageName, info.versionCode);
        assertFalse(older.exists());
        assertTrue(obb.exists());
    }
}
