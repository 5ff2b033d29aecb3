/*
 * Robolectric tests that drive WelcomeActivity, the screen shown before the game, against a local
 * DataPackageServer host and a simulated Phone. Setup builds the Phone, records every broadcast
 * named in DownloadObbServiceTest.ACTIONS, turns on Wi-Fi and initialises GameManager; when game
 * info exists it also starts the host and resolves the obb file the download writes. Helpers read
 * the screen's text views, tap buttons after moving the clock past the click debounce, and use
 * phone.settleUntil to wait for screen text or broadcast counts. Each test then checks the status
 * text, the Range values the host received (host.ranges), the obb bytes and which activity was
 * started.
 */
package cc.lanvario.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import cc.lanvario.download.DownloadObbServiceTest;
import cc.lanvario.download.DownloadState;
import cc.lanvario.download.ObbDownloadUtil;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.DataPackageServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Status text the tests wait for while a download runs.
     */
    private static final String DOWNLOADING = "数据包下载中，请保证网络畅通~下载过程中请勿关闭游戏~";
    /**
     * Status text the tests expect as the first text on screen after a failed or impossible
     * download; it also heads several whole-screen strings below.
     */
    private static final String FAILED = "数据包下载失败，请点击继续下载~";

    private Phone phone;
    private DataPackageServer host;
    private GameObbInfo info;
    private File obb;
    private WelcomeActivity screen;
    /**
     * Filled by phone.listen as the service broadcasts; heard() counts over it, so counts are
     * totals since setup.
     */
    private List<Intent> broadcasts;

    @Before
    public void startHost() throws Exception {
        phone = new Phone();
        broadcasts = phone.listen(DownloadObbServiceTest.ACTIONS);
        phone.setNetwork(ConnectivityManager.TYPE_WIFI);
        GameManager.init(phone.app);
        // Under NoSettingsApp there is no game info, so host, info and obb stay null; stopHost
        // checks host for null for this case.
        if (GameManager.getGameObbInfo() == null) {
            return; // NoSettingsApp
        }
        host = LauncherStart.startHost(phone);
        info = GameManager.getGameObbInfo();
        // The package file the tests pre-fill, measure and compare against the expected bytes.
        obb = ObbDownloadUtil.getObbFile(info.packageName, info.versionCode);
    }

    @After
    public void stopHost() {
        phone.shutdown();
        if (host != null) {
            host.stop();
        }
    }

    private void grantStorage() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private WelcomeActivity open() throws Exception {
        // setup() runs the activity through create, start and resume; settle then runs the work
        // those steps queued.
        screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        phone.settle();
        return screen;
    }

    private String status() {
        // Takes the first TextView that Phone.texts finds under the content view, so it relies on
        // the status line coming first in that order.
        return Phone.texts(screen.findViewById(android.R.id.content)).get(0).getText().toString();
    }

    /**
     * Returns null when no text view carries the label, which the tests use to assert a button is
     * absent.
     */
    private TextView button(String label) {
        for (TextView view : Phone.texts(screen.findViewById(android.R.id.content))) {
            if (label.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** Taps a button after the debounce interval has passed. */
    private void tap(String label) throws Exception {
        // Moves the main looper clock one second forward, past DebounceClickListener's 500 ms
        // interval, so this click is not dropped as too soon after the previous tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Fails with the whole screen text in the message, so a missing button shows what was on
        // screen instead.
        assertNotNull("no button " + label + " on " + Phone.screen(screen.findViewById(android.R.id.content)), button(label));
        button(label).performClick();
        phone.settle();
    }

    private boolean waitFor(String text) throws Exception {
        // Phone.screen joins the visible texts with " | ", so a text can be matched across several
        // views, such as "300K/300K | 100.00%".
        return phone.settleUntil(() -> Phone.screen(screen.findViewById(android.R.id.content)).contains(text));
    }

    /** Waits until the service has sent this action {@code count} times in all. */
    private boolean heard(String action, int count) throws Exception {
        // Counts matching intents in the whole list, so count 2 means a second broadcast of that
        // action since setup, not two new ones.
        return phone.settleUntil(() -> broadcasts.stream().filter(intent -> action.equals(intent.getAction())).count() >= count);
    }

    private String gameStarted() {
        Intent started = Phone.nextStartedActivity();
        // Null when no activity was started; otherwise the started component's class name.
        return started == null ? null : started.getComponent().getClassName();
    }

    private void assertPackageInPlace() throws Exception {
        // The expected bytes come from LauncherStart.makeDataPackage(info.size), the same call the
        // service test uses as the host's content.
        assertArrayEquals(Files.readAllBytes(LauncherStart.makeDataPackage(info.size).toPath()), Files.readAllBytes(obb.toPath()));
    }

    /** An app whose assets hold no game settings. */
    public static class NoSettingsApp extends android.app.Application {
        @Override
        public android.content.res.AssetManager getAssets() {
            return android.content.res.Resources.getSystem().getAssets();
        }
    }

    @Test
    @Config(application = NoSettingsApp.class)
    public void withoutGameInfoTheScreenCloses() throws Exception {
        open();
        assertNull(GameManager.getGameObbInfo());
        assertTrue(screen.isFinishing());
        assertNull(gameStarted());
    }

    @Test
    public void readyPackageAndHeldPermissionStartTheGameAtOnce() throws Exception {
        grantStorage();
        // A complete package on disk plus the finished flag: the screen is expected to start the
        // game at once, and an empty host.ranges shows no request was made.
        Files.write(obb.toPath(), Files.readAllBytes(LauncherStart.makeDataPackage(info.size).toPath()));
        DownloadState.setDownloadFinished(phone.app, true);
        open();
        assertTrue(screen.isFinishing());
        assertEquals("com.unity3d.player.UnityPlayerActivity", gameStarted());
        assertTrue(host.ranges.isEmpty());
    }

    @Test
    public void storagePermissionIsAskedRefusalClosesAndGrantShowsThePanel() throws Exception {
        open();
        // Walks content, its first child, then that child's first child to the LinearLayout whose
        // second child is the download panel; the panel stays invisible until permission is
        // answered.
        View content = ((android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(View.INVISIBLE, ((LinearLayout) content).getChildAt(1).getVisibility());
        // Refusing the storage request is expected to close the screen without starting the game.
        assertTrue(phone.answerPermissions(screen, false));
        assertTrue(screen.isFinishing());
        assertNull(gameStarted());

        // A second screen; granting this time shows the panel and the download runs to success.
        open();
        assertTrue(phone.answerPermissions(screen, true));
        assertEquals(View.VISIBLE, ((LinearLayout) ((android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(1).getVisibility());
        assertTrue(waitFor("数据包下载成功~"));
    }

    @Test
    public void offlineToastsAndMobileDataAsksBeforeDownloading() throws Exception {
        grantStorage();
        // Null means no network at all, so opening the screen toasts and shows the failed state
        // without any request.
        phone.setNetwork(null);
        open();
        assertEquals("网络连接失败，请检查网络试试~", ShadowToast.getTextOfLatestToast());
        assertEquals(FAILED, status());
        // 0B downloaded of a 300K package, 0.00%, and only the 继续 button.
        assertEquals(FAILED + " | 0B/300K | 0.00% | 继续", Phone.screen(screen.findViewById(android.R.id.content)));

        // On mobile data, 继续 opens a confirmation dialog first: 取消 closes it and fetches nothing,
        // 确定 downloads once.
        phone.setNetwork(ConnectivityManager.TYPE_MOBILE);
        tap("继续");
        assertTrue(Phone.tapDialog("取消"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        phone.settle();
        assertEquals(FAILED, status());
        assertTrue(host.ranges.isEmpty());

        tap("继续");
        assertTrue(Phone.tapDialog("确定"));
        phone.settle();
        assertTrue(waitFor("300K/300K | 100.00%"));
        assertEquals(1, host.ranges.size());
    }

    @Test
    public void pauseKeepsTheBytesAndContinueResumesWithRange() throws Exception {
        grantStorage();
        // The host is made to stop serving after 100_000 bytes, so a pause can be tapped
        // mid-download; the file is then expected to hold between 1 and 100_000 bytes.
        host.holdAfter(100_000);
        open();
        assertTrue(waitFor(DOWNLOADING));
        assertTrue(waitFor("暂停"));
        tap("暂停");
        assertTrue(waitFor("数据包下载暂停中，请点击继续下载~"));
        host.release();
        long kept = obb.length();
        assertTrue(kept > 0 && kept <= 100_000);

        tap("继续");
        assertTrue(phone.settleUntil(screen::isFinishing));
        // The second request resumes at the kept length, e.g. kept = 100000 gives "bytes=100000-".
        assertEquals("bytes=" + kept + "-", host.ranges.get(1));
        assertPackageInPlace();
    }

    @Test
    public void repeatedFailuresOfferRetryWhichDownloadsFromZero() throws Exception {
        grantStorage();
        // 1000 bytes already on disk, and the host fails the next three requests.
        Files.write(obb.toPath(), new byte[1000]);
        host.failNext(3);
        open();
        assertTrue(heard("action_down_load_fail", 1));
        // 0.33% is 1000 bytes over the 300K total, rounded to two decimals.
        assertEquals(FAILED + " | 1000B/300K | 0.33% | 继续", Phone.screen(screen.findViewById(android.R.id.content)));
        tap("继续");
        assertTrue(heard("action_down_load_fail", 2));
        // After two failures only 继续 is offered; 重试 appears with the third.
        assertNull(button("重试"));
        tap("继续");
        assertTrue(heard("action_down_load_fail_more", 1));
        assertEquals(FAILED + " | 1000B/300K | 0.33% | 继续 | 重试 | 若多次下载失败，请重试（重新下载）~",
                Phone.screen(screen.findViewById(android.R.id.content)));

        tap("重试");
        assertTrue(phone.settleUntil(screen::isFinishing));
        // Index 3 is the request sent after 重试, following the three failed ones.
        assertEquals("", host.ranges.get(3));
        assertPackageInPlace();
        assertEquals("com.unity3d.player.UnityPlayerActivity", gameStarted());
    }

    @Test
    public void notEnoughStorageShowsTheBytesStillNeeded() throws Exception {
        grantStorage();
        // Only 4096 bytes free while 100K of the package is present: 300K minus 100K leaves 200K
        // to fetch, more than is free, so the screen reports 200K and requests nothing.
        phone.setFreeStorage(4096);
        Files.write(obb.toPath(), new byte[100 * 1024]);
        open();
        assertTrue(waitFor("空间不足200K，无法下载数据包，请先清理手机~"));
        assertTrue(host.ranges.isEmpty());
    }

    @Test
    public void successThenDonePutsThePackageInPlaceAndStartsTheGame() throws Exception {
        grantStorage();
        open();
        assertTrue(phone.settleUntil(screen::isFinishing));
        assertPackageInPlace();
        assertTrue(ObbDownloadUtil.isObbReady(info.packageName, info.versionCode));
        assertEquals("com.unity3d.player.UnityPlayerActivity", gameStarted());
        // After the game starts the download service is expected to be gone.
        assertNull(phone.service());
    }

    @Test
    public void backAndTheMarketsInstallCloseTheScreen() throws Exception {
        grantStorage();
        phone.setNetwork(null);
        open();
        // Back closes the screen, stops the service and starts nothing.
        screen.onBackPressed();
        phone.settle();
        assertTrue(screen.isFinishing());
        assertNull(phone.service());
        assertNull(gameStarted());

        open();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        phone.settle();
        assertFalse(screen.isFinishing());
        phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.lion.market")));
        phone.settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void landscapeLaysTheButtonsSideBySide() throws Exception {
        grantStorage();
        host.failNext(3);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);
        // Orientation is requested before setup, so the layout is built for landscape.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        screen = controller.setup().get();
        phone.settle();
        // Taps 继续 after the first and second failures; the third failure brings fail_more and the
        // 重试 button.
        for (int failures = 1; failures < 3; failures++) {
            assertTrue(heard("action_down_load_fail", failures));
            tap("继续");
        }
        assertTrue(heard("action_down_load_fail_more", 1));
        LinearLayout row = (LinearLayout) button("重试").getParent();
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        float density = screen.getResources().getDisplayMetrics().density;
        // Widths are dp scaled by density and rounded, as DensityUtil.dp2px does: at density 1.5,
        // 173 dp is 260 px and 373 dp is 560 px.
        assertEquals(Math.round(173 * density), button("重试").getLayoutParams().width);
        assertEquals(Math.round(173 * density), button("继续").getLayoutParams().width);
        assertEquals(Math.round(373 * density), row.getLayoutParams().width);
    }
}
