/*
 * Robolectric tests that drive the issue-detail dialog against a local BugpunchServer fake. Each
 * test seeds issues, media and team comments on the server, shows the dialog from a Unity
 * activity, and lets the Phone helper run the main looper and background work. It then reads the
 * screen as one string of texts joined by " | " and taps views by their text. Setup builds the
 * phone, the server and the activity, then initialises the runtime with key-1, and teardown stops
 * the server. Calling start again mid-test reinitialises the runtime with another key, which the
 * tests use to make later uploads or posts fail.
 */
package au.com.elreza.bugpunch;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cc.lanvario.example.Phone;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import server.BugpunchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BugpunchIssueDetailDialogTest {

    /**
     * One minute in milliseconds, used to back-date comments relative to the current clock.
     */
    private static final long MINUTE = 60_000L;

    private Phone phone;
    private BugpunchServer server;
    private UnityPlayerActivity game;
    private Dialog dialog;
    /**
     * Decor view of the dialog under test; every lookup helper searches only this tree.
     */
    private View shown;
    /**
     * The close callback appends the issue id here on each close, so its length counts how many
     * times onClose fired.
     */
    private final List<String> closed = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        phone = new Phone();
        // The fake accepts project p1 with key-1; tests that restart with any other key expect the
        // server to reject later calls.
        server = new BugpunchServer("p1", "key-1");
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        start("key-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reinitialises the runtime against the fake server, so it can be called again mid-test to
     * swap the API key.
     */
    private void start(String apiKey) throws Exception {
        BugpunchRuntime.init(game, new JSONObject().put("serverUrl", server.url()).put("projectId", "p1")
                .put("apiKey", apiKey).put("playerName", "Ada").put("playerEmail", "ada@example.com"));
    }

    /**
     * Builds a solid-colour PNG of the given size so the dialog has a real image to decode into a
     * drawable; PNG is lossless, so the quality argument has no effect.
     */
    private static byte[] png(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes into the activity's cache directory so the path can be handed to the dialog as a
     * pre-staged or picked file.
     */
    private File localFile(String name, byte[] data) throws Exception {
        File file = new File(game.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Seeds an issue with no media whose title is "Crash " plus the id, which is the text open
     * waits for.
     */
    private void issue(String id, String label, String category) throws Exception {
        server.addIssue("bug", id, "Crash " + id, "It closes.", label, category, new JSONArray());
    }

    private String open(String id, String... preStaged) throws Exception {
        return open(game, id, preStaged);
    }

    /**
     * Shows the dialog and takes the newest shadow dialog. It waits until the issue title is on
     * screen, which means the fetch has landed, then returns the screen text once it stops
     * changing.
     */
    private String open(android.app.Activity from, String id, String... preStaged) throws Exception {
        BugpunchIssueDetailDialog.show(from, "bug", id, "Issue", () -> closed.add(id), preStaged);
        phone.settle();
        dialog = ShadowDialog.getLatestDialog();
        shown = dialog.getWindow().getDecorView();
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).contains("Crash " + id)));
        return phone.settleQuietly(shown);
    }

    /**
     * On failure the message includes the whole current screen, so a missing label is easy to
     * diagnose.
     */
    private void tap(String text) {
        assertTrue("no " + text + " on " + Phone.screen(shown), Phone.tap(shown, text));
    }

    /**
     * Returns the first TextView whose text matches exactly, or null; callers dereference it
     * directly, so a missing label fails the test with an exception.
     */
    private TextView text(String value) {
        for (TextView view : Phone.texts(shown)) {
            if (value.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Reads the thread straight from the server through the SDK's own HTTP helper. It sets the
     * device-id header to a different value and gives 5-second connect and read timeouts.
     */
    private JSONArray serverComments(String id) throws Exception {
        java.util.Map<String, String> headers = BugpunchHttp.baseHeaders(game);
        headers.put(BugpunchHttp.DEVICE_ID_HEADER, "someone-else");
        return new JSONObject(BugpunchHttp.jsonRequest("GET", server.url() + "/api/v1/issues/bug/" + id, headers, null, 5000, 5000).body)
                .getJSONArray("comments");
    }

    /**
     * Media thumbnails are recognised as clickable FrameLayouts whose first child is an ImageView;
     * the list follows view-traversal order, so index 0 is the first tile on screen.
     */
    private List<FrameLayout> tiles(View root) {
        List<FrameLayout> tiles = new ArrayList<>();
        for (View view : Phone.views(root)) {
            if (view instanceof FrameLayout && view.hasOnClickListeners()
                    && ((FrameLayout) view).getChildCount() > 0 && ((FrameLayout) view).getChildAt(0) instanceof ImageView) {
                tiles.add((FrameLayout) view);
            }
        }
        return tiles;
    }

    @Test
    public void theDialogShowsTheIssueItsMediaAndItsThread() throws Exception {
        // The description is padded with spaces; the expected screen shows it trimmed.
        server.addIssue("bug", "1", "Crash 1", "  The game closes at the boss.  ", "In progress", "in_progress",
                new JSONArray().put(new JSONObject().put("type", "image").put("url", server.storeFile("a.png", "image/png", png(30, 20))))
                        .put(new JSONObject().put("type", "video").put("url", server.storeFile("a.mp4", "video/mp4", new byte[100]))));
        // Back-dated three minutes, so it should render as "3m ago".
        server.addTeamComment("bug", "1", "Sam", "Can you share a save?", System.currentTimeMillis() - 3 * MINUTE);
        String screen = open("1");
        // The video tile shows ▶ while the image tile has no text. The count covers both
        // attachments, and the lone unread team comment carries the New pill.
        assertTrue(screen, screen.startsWith("‹ | Crash 1 | In progress | × | What you reported | The game closes at the boss. | ▶ | 🖼 2 attachments | Comments | Sam | New | · 3m ago | Can you share a save?"));
        // 0xFFB7791F is the amber used for the in_progress category.
        assertEquals(0xFFB7791F, ((GradientDrawable) text("In progress").getBackground()).getColor().getDefaultColor());
        assertNotNull(((ImageView) tiles(shown).get(0).getChildAt(0)).getDrawable());
    }

    @Test
    public void theStatusColourFollowsTheCategoryOrElseTheLabel() throws Exception {
        // Each row holds label, category and expected colour. Rows with an empty category are
        // coloured from the label alone: "Triage" is amber, "Fixed in 1.2" is green, and "Open"
        // takes the themed statusReported colour.
        String[][] cases = {{"Triage", "", "#B7791F"}, {"Looking", "in_review", "#B7791F"}, {"Fixed in 1.2", "", "#2F855A"},
                {"Shipped", "completed", "#2F855A"}, {"Won't fix", "wontfix", "#4A5568"}, {"Open", "", "#123456"}};
        // The theme override must be set before any dialog opens so the "Open" row picks it up.
        BugpunchTheme.values = new JSONObject().put("statusReported", "#123456");
        for (int i = 0; i < cases.length; i++) {
            issue("s" + i, cases[i][0], cases[i][1]);
            open("s" + i);
            assertEquals(cases[i][0], android.graphics.Color.parseColor(cases[i][2]),
                    ((GradientDrawable) text(cases[i][0]).getBackground()).getColor().getDefaultColor());
            // Dismissed before the next iteration so each round inspects a fresh dialog.
            dialog.dismiss();
        }
        // A blank label and category fall back to "Reported", and an empty description shows a
        // placeholder.
        server.addIssue("bug", "blank", "Crash blank", "", "", "", new JSONArray());
        assertTrue(open("blank").contains("Crash blank | Reported | × | What you reported | No description yet."));
    }

    @Test
    public void onlyTheNewestUnreadTeamCommentGetsTheNewPill() throws Exception {
        issue("1", "Open", "");
        server.addTeamComment("bug", "1", "Sam", "First reply", System.currentTimeMillis() - 10 * MINUTE);
        // A blank author name should render as "Team".
        server.addTeamComment("bug", "1", "", "Second reply", System.currentTimeMillis() - 5 * MINUTE);
        String screen = open("1");
        // Only the newer comment is expected to carry New, even though both are unread.
        assertTrue(screen, screen.contains("Sam | · 10m ago | First reply | Team | New | · 5m ago | Second reply"));
        dialog.dismiss();
        // Reopening shows no New, so the first open must have recorded the thread as read.
        assertFalse(open("1").contains("New"));
    }

    @Test
    public void timesAreRelativeToNow() throws Exception {
        issue("1", "Open", "");
        long now = System.currentTimeMillis();
        // Ages of 20 seconds, 7 minutes, 5 hours, 3 days and 40 days, expected as "just now", "7m
        // ago", "5h ago", "3d ago" and a month-and-day date.
        long[] ages = {20_000L, 7 * MINUTE, 5 * 60 * MINUTE, 3 * 24 * 60 * MINUTE, 40L * 24 * 60 * MINUTE};
        for (long age : ages) {
            server.addTeamComment("bug", "1", "Sam", "At " + age, now - age);
        }
        // Past a cutoff the dialog is expected to show an absolute short date in this US-locale
        // month-and-day format.
        String date = new java.text.SimpleDateFormat("MMM d", java.util.Locale.US).format(new java.util.Date(now - ages[4]));
        String screen = open("1");
        // Each body is "At " plus the age in milliseconds, so 7 * MINUTE appears as "At 420000".
        assertTrue(screen, screen.contains("· just now | At 20000 | Sam | · 7m ago | At 420000 | Sam | · 5h ago | At 18000000 | Sam | · 3d ago"));
        assertTrue(screen, screen.contains("· " + date + " | At 3456000000"));
    }

    @Test
    public void aReplySendsTextPickedAndPreStagedFilesAndShowsAfterTheRefetch() throws Exception {
        issue("1", "Open", "");
        File preStaged = localFile("before.png", png(40, 30));
        // The second pre-staged path names a file that was never written, so the dialog should
        // drop it.
        open("1", preStaged.getPath(), new File(game.getCacheDir(), "gone.png").getPath());
        Phone.field(shown, "Reply to the team…").setText("  Level 4 too  ");
        // The paperclip emoji is written as its UTF-16 surrogate pair and opens the attach
        // chooser.
        tap("\uD83D\uDCCE");
        assertTrue(Phone.choose("Attach image"));
        phone.settle();
        Phone.pickFile(game, localFile("pick.png", png(16, 16)));
        // Two removal chips: the existing pre-staged image and the picked one, with the missing
        // file left out.
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).endsWith("× | × | 📎 | Send")));
        tap("Send");
        // The body is expected trimmed and attributed to "You" once the thread is fetched again.
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).contains("You | · just now | Level 4 too")));
        // After sending, the composer holds no chips, so the screen ends with the new comment
        // followed by the composer controls.
        assertTrue(Phone.screen(shown).endsWith("Level 4 too | 📎 | Send"));
        JSONObject reply = serverComments("1").getJSONObject(0);
        assertEquals("Level 4 too", reply.getString("body"));
        assertTrue(reply.getBoolean("fromPlayer"));
        assertEquals(2, reply.getJSONArray("media").length());
        assertEquals("image", reply.getJSONArray("media").getJSONObject(1).getString("type"));
        // The issue itself has no media, so both tiles belong to the new reply.
        assertEquals(2, tiles(shown).size());
    }

    @Test
    public void sendWaitsForUploadsInFlightAndAFailedUploadDropsItsChip() throws Exception {
        issue("1", "Open", "");
        // Shown without settling and with no close callback, so the pre-staged upload is still
        // running when Send is tapped.
        BugpunchIssueDetailDialog.show(game, "bug", "1", "Issue", null, new String[]{localFile("shot.png", png(10, 10)).getPath()});
        shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Phone.field(shown, "Reply to the team…").setText("With a picture");
        tap("Send");
        // The text stays in the composer, which shows the send is waiting for the upload rather
        // than posting at once.
        assertEquals("With a picture", Phone.field(shown, "Reply to the team…").getText().toString());
        // Polls up to 50 times, idling the main looper 400 ms and sleeping 20 ms of real time so
        // background threads progress, until the server holds the comment.
        for (int i = 0; i < 50 && serverComments("1").length() == 0; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
            Thread.sleep(20);
        }
        assertEquals(1, serverComments("1").getJSONObject(0).getJSONArray("media").length());
        assertEquals("", Phone.field(shown, "Reply to the team…").getText().toString());

        // From here on, requests use a key the server rejects, so the next upload fails.
        start("revoked-key");
        tap("\uD83D\uDCCE");
        Phone.choose("Attach image");
        phone.settle();
        Phone.pickFile(game, localFile("second.png", png(12, 12)));
        boolean staged = false;
        // Steps services and single main-looper tasks, up to 500 rounds, so the brief state with
        // the new chip on screen is seen before the failed upload removes it.
        for (int i = 0; i < 500 && !staged; i++) {
            phone.runServices();
            if (!shadowOf(getMainLooper()).isIdle()) {
                shadowOf(getMainLooper()).runOneTask();
            } else {
                Thread.sleep(10);
            }
            staged = Phone.screen(shown).endsWith("× | 📎 | Send");
        }
        assertTrue(staged);
        // Once the upload fails the chip is gone, and the screen ends with the earlier comment
        // followed by the composer controls.
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).endsWith("With a picture | 📎 | Send")));
    }

    @Test
    public void aReplyThatFailsToPostGoesBackInTheComposerWithItsMedia() throws Exception {
        issue("1", "Open", "");
        open("1", localFile("shot.png", png(10, 10)).getPath());
        Phone.field(shown, "Reply to the team…").setText("Level 4 too");
        // A rejected key makes the post itself fail after the media is staged.
        start("revoked-key");
        tap("Send");
        // The staged chip comes back along with the text.
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).endsWith("× | 📎 | Send")));
        assertEquals("Level 4 too", Phone.field(shown, "Reply to the team…").getText().toString());
    }

    @Test
    public void closingWhileTheFetchAndAWaitingSendAreInFlightLeavesNothingToRun() throws Exception {
        // The media entry is included so the fetch has work in flight when the dialog is closed.
        server.addIssue("bug", "1", "Crash 1", "", "Open", "", new JSONArray()
                .put(new JSONObject().put("type", "video").put("url", server.storeFile("a.mp4", "video/mp4", new byte[100]))));
        BugpunchIssueDetailDialog.show(game, "bug", "1", "Issue", () -> closed.add("1"),
                new String[]{localFile("shot.png", png(10, 10)).getPath()});
        dialog = ShadowDialog.getLatestDialog();
        shown = dialog.getWindow().getDecorView();
        Phone.field(shown, "Reply to the team…").setText("Too late");
        tap("Send");
        // Dismissed straight after Send, while both the fetch and the waiting upload are running.
        dialog.dismiss();
        // Ten rounds of 400 ms looper idling plus 100 ms real sleep give any leftover background
        // work time to run.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
            Thread.sleep(100);
        }
        // onClose fired exactly once, and the waiting reply was never posted.
        assertEquals(List.of("1"), closed);
        assertEquals(0, serverComments("1").length());
    }

    @Test
    public void videosPlayInTheOverlayAndImagesOpenFullScreen() throws Exception {
        server.addIssue("bug", "1", "Crash 1", "", "Open", "",
                new JSONArray().put(new JSONObject().put("type", "image").put("url", server.storeFile("a.png", "image/png", png(30, 20))))
                        .put(new JSONObject().put("type", "VIDEO").put("url", server.storeFile("a.mp4", "video/mp4", new byte[100]))));
        open("1");
        tap("▶");
        Phone.showSurfaces(shown);
        // The overlay shows a title, its own close button, a pause control and elapsed over total
        // time.
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).contains("Video | × | ❚❚ | 0:00 / 0:05")));
        tap("❚❚");
        assertTrue(Phone.screen(shown).contains("Video | × | ▶ | 0:00 / 0:05"));
        // Targets the × inside the overlay, the one sharing the "Video" label's parent, not the
        // dialog's own close button.
        Phone.tap((View) text("Video").getParent(), "×");
        phone.settle();
        assertFalse(Phone.screen(shown).contains("Video"));
        // Closing the video overlay leaves the issue dialog open.
        assertTrue(dialog.isShowing());

        // The first tile is the image, which should open a separate full-screen dialog.
        tiles(shown).get(0).performClick();
        assertTrue(phone.settleUntil(() -> ShadowDialog.getLatestDialog() != dialog));
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        viewer.dismiss();
    }

    @Test
    public void theDialogClosesByBackdropBackAndCloseAndReportsIt() throws Exception {
        issue("1", "Open", "");
        open("1");
        ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        phone.settle();
        assertFalse(dialog.isShowing());
        open("1");
        tap("‹");
        assertFalse(dialog.isShowing());
        open("1");
        tap("×");
        // Shown over the game activity, × closes only the dialog.
        assertFalse(game.isFinishing());
        UnityPlayerActivity inbox = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The runtime is still initialised with the game activity, so the next dialog is shown
        // from a different activity.
        start("key-1");
        open(inbox, "1");
        tap("×");
        phone.settle();
        // Shown from another activity, × is expected to finish that activity as well.
        assertTrue(inbox.isFinishing());
        // Backdrop, back arrow and both close taps each reported one close.
        assertEquals(List.of("1", "1", "1", "1"), closed);
    }

    @Test
    public void aKeptRecordingIsAttachedAndADiscardedOneIsNot() throws Exception {
        issue("1", "Open", "");
        open("1");
        // Recording controls are looked up in the game's window, because the dialog is hidden
        // while recording.
        View window = game.getWindow().getDecorView();
        tap("\uD83D\uDCCE");
        Phone.choose("Record video");
        phone.settle();
        assertFalse(dialog.isShowing());
        // 300 ms of looper time lets the recording controls appear before they are tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Phone.tap(window, "Discard"));
        assertTrue(dialog.isShowing());
        // No chip is added after a discard.
        assertFalse(Phone.screen(shown).contains("× | 📎"));

        tap("\uD83D\uDCCE");
        Phone.choose("Record video");
        phone.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Phone.tap(window, "Stop"));
        // A kept recording adds a chip showing ▶ as a video.
        assertTrue(phone.settleUntil(() -> Phone.screen(shown).endsWith("▶ | × | 📎 | Send")));
    }

    @Test
    public void aStagedLocalVideoGetsItsPosterFromTheFile() throws Exception {
        issue("1", "Open", "");
        // 200 zero bytes are not a real video; the poster has to come from the frame registered
        // with the shadow retriever.
        File clip = localFile("clip.mp4", new byte[200]);
        Bitmap poster = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The shadow retriever returns this bitmap for this path at the 100_000-microsecond time.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 100_000L, poster);
        open("1", clip.getPath());
        assertTrue(phone.settleUntil(() -> chipImage() != null && chipImage().getDrawable() != null));
    }

    /**
     * Takes the last × on screen, which sits in the newest chip, and returns the chip's first
     * child if it is an image.
     */
    private ImageView chipImage() {
        TextView remove = null;
        for (TextView view : Phone.texts(shown)) {
            if ("×".contentEquals(view.getText())) {
                remove = view;
            }
        }
        ViewGroup chip = (ViewGroup) remove.getParent();
        return chip.getChildAt(0) instanceof ImageView ? (ImageView) chip.getChildAt(0) : null;
    }
}
