/*
 * Robolectric tests that drive the feedback board end to end. Each test starts the SDK in a fresh
 * game activity aimed at a local BugpunchServer, seeds items through the server, and opens a
 * BugpunchFeedbackView in the activity's content view. It then taps and types through the Phone
 * helpers and asserts both on the screen text and on what the server's API returns. Expected
 * screen strings join visible texts with " | ". Loading, voting and posting finish later, so the
 * helpers wait on Phone.settleUntil for a condition instead of asserting at once.
 */
package au.com.elreza.bugpunch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cc.lanvario.example.Phone;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BugpunchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BugpunchFeedbackViewTest {

    private static final String IDEA_HINT = "Short title on the first line, details below…";

    private Phone phone;
    private BugpunchServer server;
    private UnityPlayerActivity game;
    private BugpunchFeedbackView board;
    private String me;
    /**
     * Each value the board passes to its header callback, in order; the navigation test expects
     * false for the list, then true for the detail.
     */
    private final List<Boolean> headers = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        phone = new Phone();
        server = new BugpunchServer("p1", "key-1");
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Configured with the test server's URL and the same project id and key the server was
        // made with.
        BugpunchRuntime.init(game, new JSONObject().put("serverUrl", server.url()).put("projectId", "p1")
                .put("apiKey", "key-1").put("playerName", "Ada"));
        // This device's stable id; items seeded with it count as the player's own, and the submit
        // test expects it in createdBy.
        me = BugpunchIdentity.getStableDeviceId(game);
    }

    @After
    public void stopServer() {
        if (board != null) {
            // Detached before the server stops, so the board is no longer making requests against
            // it.
            board.detach();
        }
        server.stop();
    }

    private String open() throws Exception {
        // Added to the activity's content view so the board lays out and shows; attach starts its
        // first load.
        board = new BugpunchFeedbackView(game, headers::add);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(board);
        board.attach();
        // Waits until the loading text is gone, then returns the settled screen text.
        phone.settleUntil(() -> !Phone.screen(board).contains("Loading…"));
        return shown();
    }

    /** Settles until the server's answer holds. */
    private void serverSays(java.util.concurrent.Callable<Boolean> answer) throws Exception {
        // An exception from the server query counts as a false answer, so the wait goes on.
        assertTrue(phone.settleUntil(() -> {
            try {
                return answer.call();
            } catch (Exception e) {
                return false;
            }
        }));
    }

    private String shown() throws Exception {
        return phone.settleQuietly(board);
    }

    private String shownAfter(String text) throws Exception {
        assertTrue("no " + text + " on " + Phone.screen(board), phone.settleUntil(() -> Phone.screen(board).contains(text)));
        return shown();
    }

    private void tap(String text) {
        assertTrue("no " + text + " on " + Phone.screen(board), Phone.tap(board, text));
    }

    /** What the server says of the items, as the given device sees them, by title. */
    private Map<String, JSONObject> items(String device) throws Exception {
        // pageSize 100 brings every item a test seeds in one page; the device header selects whose
        // view, for example whose hasMyVote, is reported.
        JSONArray items = new JSONObject(call("GET", "/api/feedback?sort=votes&page=1&pageSize=100", null, device)).getJSONArray("items");
        Map<String, JSONObject> byTitle = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            // Equal titles collapse to one entry, so the duplicate test counts through
            // server.feedbackIds after posting a second item with the same title.
            byTitle.put(items.getJSONObject(i).getString("title"), items.getJSONObject(i));
        }
        return byTitle;
    }

    private int votes(String title) {
        try {
            return items(me).get(title).getInt("voteCount");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String call(String method, String path, String body, String device) {
        // The same base headers the SDK sends, with the device id replaced so a call can act as
        // another player.
        Map<String, String> headers = BugpunchHttp.baseHeaders(game);
        headers.put(BugpunchHttp.DEVICE_ID_HEADER, device);
        BugpunchHttp.Result result = BugpunchHttp.jsonRequest(method, server.url() + path, headers, body, 5000, 5000);
        // A failed request fails the test with the response body as its message.
        assertTrue(result.body, result.ok);
        return result.body;
    }

    private void submit(String idea) throws Exception {
        tap("+ New feedback");
        Phone.field(board, IDEA_HINT).setText(idea);
        tap("Submit Feature Request");
    }

    private File file(String name, int bytes) throws Exception {
        File file = new File(game.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file the wanted size without writing content, enough for the
            // size-limit checks.
            out.setLength(bytes);
        }
        return file;
    }

    /** Answers the system picker that the board opened with this file. */
    private void pickFile(File file) throws Exception {
        phone.settle();
        // The board's picker request comes back from the shadow activity; the chosen file's Uri is
        // then delivered as its result.
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private JSONArray attachmentsOf(String title) throws Exception {
        return items(me).get(title).getJSONArray("attachments");
    }

    @Test
    public void anEmptyBoardSaysSoAndFiltersThatHideEverythingSayNoMatches() throws Exception {
        assertTrue(open().endsWith("No feature requests yet.\nBe the first to suggest something! | + New feedback"));
        server.addFeedback("Faster loading", "", "other-device", "Bo");
        // Attaching again makes the board load the list a second time, picking up the item seeded
        // after the first load.
        board.goBack();
        board.attach();
        shownAfter("Faster loading");
        Phone.field(board, "Search feedback…").setText("zzz");
        assertTrue(shown().contains("No feedback matches your search."));
    }

    @Test
    public void theListIsSortedByVotesAndPagesUntilNoMoreRemain() throws Exception {
        for (int i = 1; i <= 27; i++) {
            server.addFeedback("Idea " + i, "", "other-device", "Bo");
        }
        // Items are seeded in order, so ids.get(26) is Idea 27 and ids.get(5) is Idea 6.
        List<String> ids = server.feedbackIds();
        call("POST", "/api/feedback/" + ids.get(26) + "/vote", "{}", "voter-1");
        call("POST", "/api/feedback/" + ids.get(26) + "/vote", "{}", "voter-2");
        call("POST", "/api/feedback/" + ids.get(5) + "/vote", "{}", "voter-1");
        String first = open();
        // Two votes lift Idea 27 above Idea 6's one; the unvoted items follow from Idea 1, which
        // leaves Idea 26 past the first page.
        assertTrue(first.contains("| Idea 27 | by Bo | ▲ | 2 | Idea 6 | by Bo | ▲ | 1 | Idea 1 |"));
        assertTrue(first.contains("Load more"));
        assertFalse(first.contains("Idea 26 "));
        tap("Load more");
        String all = shownAfter("Idea 26");
        assertFalse(all.contains("Load more"));
        // split yields one more piece than there are matches, hence minus 1: all 27 items are on
        // screen.
        assertEquals(27, all.split("by Bo").length - 1);
    }

    @Test
    public void searchMineAndTagsFilterTogether() throws Exception {
        server.addFeedback("Dark mode for menus", "", me, "Ada", "ui");
        server.addFeedback("Dark theme everywhere", "", "other-device", "Bo", "ui");
        server.addFeedback("Dark ambience music", "", me, "Ada", "audio");
        server.addFeedback("Bright colours", "", me, "Ada", "ui");
        open();
        // Upper-case DARK still finds the Dark items, so the search ignores case.
        Phone.field(board, "Search feedback…").setText("DARK");
        String searched = shown();
        assertTrue(searched.contains("Dark theme everywhere") && searched.contains("Dark ambience music"));
        assertFalse(searched.contains("Bright colours"));
        // Mine drops the other device's item; the UI tag then drops the audio item, so search,
        // Mine and tags narrow together.
        tap("Mine");
        assertFalse(shown().contains("Dark theme everywhere"));
        tap("UI");
        String filtered = shown();
        assertTrue(filtered.contains("Dark mode for menus"));
        assertFalse(filtered.contains("Dark ambience music") || filtered.contains("Bright colours"));
        // All brings the other device's item back while the search still applies.
        tap("All");
        assertTrue(shown().contains("Dark theme everywhere"));
    }

    @Test
    public void aVoteTogglesOnTheListAndTheServerCountsIt() throws Exception {
        server.addFeedback("Faster loading", "", "other-device", "Bo");
        open();
        // The only item's vote button is the first ▲ on the screen.
        tap("▲");
        serverSays(() -> items(me).get("Faster loading").getBoolean("hasMyVote"));
        assertTrue(shown().contains("Faster loading | by Bo | ▲ | 1"));
        // A second device votes, making the server's count 2 while the screen still shows 1;
        // un-voting must then leave 1 both on screen and on the server.
        call("POST", "/api/feedback/" + server.feedbackIds().get(0) + "/vote", "{}", "voter-2");
        tap("▲");
        serverSays(() -> !items(me).get("Faster loading").getBoolean("hasMyVote"));
        assertTrue(shown().contains("Faster loading | by Bo | ▲ | 1"));
        assertEquals(1, items(me).get("Faster loading").getInt("voteCount"));
    }

    @Test
    public void aVoteOnDetailKeepsItsCommentsAndAlistVoteKeepsTheList() throws Exception {
        String id = server.addFeedback("Faster loading", "Please.", "other-device", "Bo");
        server.addStaffComment(id, "Sam", "Working on it");
        open();
        tap("Faster loading");
        // Detail shows the vote count as a tappable "0 votes" label beside the staff comment.
        assertTrue(shownAfter("Working on it").contains("0 votes"));
        tap("0 votes");
        // votes asks the server again on each poll; the detail must then show the new count with
        // its body and comments still in place.
        assertTrue(phone.settleUntil(() -> votes("Faster loading") == 1));
        assertTrue(phone.settleUntil(() -> Phone.screen(board).contains("1 vote | by Bo | Please. | Comments | Sam | staff | Working on it")));

        tap("1 vote");
        // goBack from detail returns true and shows the list; a second goBack on the list returns
        // false, leaving the back press to the host.
        assertTrue(board.goBack());
        assertTrue(phone.settleUntil(() -> votes("Faster loading") == 0));
        String list = shown();
        // The list row carries the body preview and comment count along with the count set in
        // detail.
        assertTrue(list, list.contains("Faster loading | Please. | by Bo | 💬 1 comment | ▲ | 0 | + New feedback"));
        assertFalse(board.goBack());
    }

    @Test
    public void theSearchOutlivesAScreenChangeAndShowsInTheBox() throws Exception {
        server.addFeedback("Dark mode", "", "other-device", "Bo");
        server.addFeedback("Faster loading", "", "other-device", "Bo");
        open();
        Phone.field(board, "Search feedback…").setText("dark");
        tap("+ New feedback");
        tap("Cancel");
        String list = shown();
        // The search text outlives opening and cancelling the new feedback form, and the list
        // stays filtered by it.
        assertEquals("dark", Phone.field(board, "Search feedback…").getText().toString());
        assertTrue(list.contains("Dark mode"));
        assertFalse(list.contains("Faster loading"));
    }

    @Test
    public void submitSendsTagsAndAnUploadedScreenshot() throws Exception {
        open();
        tap("+ New feedback");
        EditText idea = Phone.field(board, IDEA_HINT);
        assertFalse(board.findViewWithTag("submitStrip") == null);
        // The first line becomes the title and the rest the body; the specifics field follows
        // after a blank line, as the server's body shows.
        idea.setText("Add a dark mode\nMenus are too bright.");
        Phone.field(board, "Optional — add specifics").setText("At night especially.");
        tap("UI");
        tap("Add screenshot or file");
        assertTrue(Phone.choose("Screenshot"));
        phone.settle();
        // The staged screenshot shows a × on the form.
        assertTrue(shown().contains("×"));
        tap("Submit Feature Request");
        String list = shownAfter("Add a dark mode");
        assertTrue(list, list.contains("UI | Menus are too bright.\n\nAt night especially. | by Ada"));
        JSONObject item = items(me).get("Add a dark mode");
        assertEquals("Menus are too bright.\n\nAt night especially.", item.getString("body"));
        // createdBy holds the device id with a "device:" prefix.
        assertEquals("device:" + me, item.getString("createdBy"));
        assertEquals("ui", item.getJSONArray("tags").getJSONObject(0).getString("id"));
        JSONObject shot = item.getJSONArray("attachments").getJSONObject(0);
        assertEquals("image/jpeg", shot.getString("mime"));
        // The screenshot is as wide as the game window's decor view.
        assertEquals(game.getWindow().getDecorView().getWidth(), shot.getInt("width"));
    }

    @Test
    public void aNearDuplicateAsksFirstThenPostsAnywayOrVotesForTheMatch() throws Exception {
        server.addFeedback("Add a dark mode", "Menus are too bright at night", "other-device", "Bo");
        open();
        // The same title and nearly the same body as the seeded item make the board ask before
        // posting.
        submit("Add a dark mode\nThe menus are too bright at night");
        assertTrue(shownAfter("Similar feedback already exists").contains("Add a dark mode | 0 votes | Menus are too bright at night"));
        // Voting for the match posts nothing, so this device still sees one item.
        tap("Vote for that");
        assertTrue(shownAfter("▲ | 1").contains("+ New feedback"));
        assertEquals(1, items(me).size());

        submit("Add a dark mode\nThe menus are too bright at night");
        shownAfter("Similar feedback already exists");
        // Posting anyway adds the same text as a second item.
        tap("Post mine anyway");
        assertTrue(shownAfter("by Ada").contains("by Ada"));
        assertEquals(2, server.feedbackIds().size());
    }

    @Test
    public void aMerelyRelatedIdeaIsPostedWithoutAsking() throws Exception {
        server.addFeedback("Add a dark mode", "Menus are too bright at night", "other-device", "Bo");
        open();
        // A longer title with a different body counts as related, not a duplicate, so it is posted
        // without the question.
        submit("Add a dark mode to the map screen\nand a light one for the inventory");
        assertTrue(shownAfter("by Ada").contains("+ New feedback"));
        assertEquals(2, server.feedbackIds().size());
    }

    @Test
    public void detailShowsTheBodyOpensAttachmentsAndTakesCommentsWithAttachments() throws Exception {
        open();
        tap("+ New feedback");
        Phone.field(board, IDEA_HINT).setText("Rebind controls\nSee https://example.com/keys for the layout.");
        tap("Add screenshot or file");
        Phone.choose("Screenshot");
        phone.settle();
        shown();
        tap("Submit Feature Request");
        shownAfter("Rebind controls");
        tap("Rebind controls");
        assertTrue(shownAfter("No comments yet").contains("See https://example.com/keys for the layout."));

        // The attachment tile is an ImageView inside a clickable FrameLayout; the last match is
        // kept.
        ImageView tile = null;
        for (View view : Phone.views(board)) {
            if (view instanceof ImageView && view.getParent() instanceof FrameLayout
                    && ((View) view.getParent()).hasOnClickListeners()) {
                tile = (ImageView) view;
            }
        }
        assertNotNull(tile);
        ((View) tile.getParent()).performClick();
        phone.settleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The viewer dialog's image has a drawable, so the attachment was loaded.
        assertNotNull(firstImage(viewer.getWindow().getDecorView()).getDrawable());
        viewer.dismiss();

        EditText reply = Phone.field(board, "Reply to this thread…");
        reply.setText("Gamepads too");
        ((ViewGroup) reply.getParent()).getChildAt(0).performClick();
        assertTrue(Phone.choose("Choose image"));
        File picked = new File(game.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 20×10 PNG, so the server can report its mime type and a width of 20.
            android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        pickFile(picked);
        shown();
        tap("\u27A4");
        assertTrue(shownAfter("Gamepads too").contains("Ada | Gamepads too"));
        String id = server.feedbackIds().get(0);
        JSONArray comments = new JSONObject(call("GET", "/api/feedback/" + id + "/comments", null, me)).getJSONArray("comments");
        JSONObject attachment = comments.getJSONObject(0).getJSONArray("attachments").getJSONObject(0);
        assertEquals("image/png", attachment.getString("mime"));
        assertEquals(20, attachment.getInt("width"));
    }

    @Test
    public void aRecordingIsKeptWithStopAndDroppedWithDiscard() throws Exception {
        open();
        View window = game.getWindow().getDecorView();
        tap("+ New feedback");
        Phone.field(board, IDEA_HINT).setText("Crash on level 3");
        tap("Add screenshot or file");
        assertTrue(Phone.choose("Record video"));
        phone.settle();
        assertTrue(Phone.screen(window).contains("● REC | Stop | Discard"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // The recording controls sit on the window's decor view, not on the board, so the taps go
        // through the window.
        assertTrue(Phone.tap(window, "Discard"));
        phone.settle();
        // Discard removes the controls and stages nothing.
        assertFalse(Phone.screen(window).contains("Stop"));
        assertFalse(shown().contains("×"));

        tap("Add screenshot or file");
        Phone.choose("Record video");
        phone.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Phone.tap(window, "Stop"));
        assertTrue(shownAfter("×").contains("▶"));
        tap("Submit Feature Request");
        shownAfter("Crash on level 3");
        JSONObject video = attachmentsOf("Crash on level 3").getJSONObject(0);
        assertEquals("video", video.getString("type"));
        assertEquals("video/mp4", video.getString("mime"));
        // Only the kept recording's file is left in the cache dir, and it is not empty.
        File[] recordings = game.getCacheDir().listFiles((dir, name) -> name.startsWith("bugpunch-rec-"));
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].length() > 0);
    }

    @Test
    public void pickedFilesAreStagedByTypeWithinTheirSizeLimits() throws Exception {
        open();
        tap("+ New feedback");
        Phone.field(board, IDEA_HINT).setText("Show my clip");
        tap("Add screenshot or file");
        Phone.choose("Choose image");
        // A 6 MB image is over the 5 MB image limit the toast names and is refused; a 6 MB video
        // is accepted, so videos have a higher limit.
        pickFile(file("huge.jpg", 6 * 1024 * 1024));
        assertTrue(phone.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Image is over 5MB — pick a smaller one.", ShadowToast.getTextOfLatestToast());
        tap("Add screenshot or file");
        Phone.choose("Choose video");
        pickFile(file("clip.mp4", 6 * 1024 * 1024));
        shown();
        tap("Submit Feature Request");
        shownAfter("Show my clip");
        JSONArray attachments = attachmentsOf("Show my clip");
        // Only the video was attached.
        assertEquals(1, attachments.length());
        assertEquals("video/mp4", attachments.getJSONObject(0).getString("mime"));
    }

    @Test
    public void openingOnesOwnItemMarksItsRepliesRead() throws Exception {
        String mine = server.addFeedback("My idea", "", me, "Ada");
        String theirs = server.addFeedback("Their idea", "", "other-device", "Bo");
        server.addStaffComment(mine, "Sam", "Thanks for this");
        server.addStaffComment(theirs, "Sam", "Noted");
        // Starts the widget's unread count at 5 to see which openings change it.
        BugpunchDebugWidget.setFeedbackUnreadCount(5);
        open();
        tap("Their idea");
        // Another player's item shows no New mark, leaving the count at 5 and the own item's
        // unread replies at 1.
        assertFalse(shownAfter("Noted").contains("New"));
        assertEquals(5, BugpunchDebugWidget.feedbackUnreadCount());
        assertEquals(1, items(me).get("My idea").getInt("unreadReplyCount"));
        board.goBack();
        shown();
        tap("My idea");
        assertTrue(shownAfter("Thanks for this").contains("Sam | staff | New | Thanks for this"));
        // Opening one's own item marks the reply New, takes the widget's count from 5 to 0 and,
        // once settled, clears the server's unread count.
        assertEquals(0, BugpunchDebugWidget.feedbackUnreadCount());
        serverSays(() -> items(me).get("My idea").getInt("unreadReplyCount") == 0);
    }

    @Test
    public void theHostNavigatesOpensByIdAndDetachStopsRequests() throws Exception {
        String id = server.addFeedback("Faster loading", "Please.", "other-device", "Bo");
        open();
        assertFalse(board.goBack());
        // openItemById opens the detail without a tap.
        board.openItemById(id);
        shownAfter("No comments yet");
        assertTrue(board.isShowingChildView());
        assertEquals(List.of(false, true), headers);
        assertTrue(board.goBack());
        assertTrue(shown().contains("Faster loading"));
        // An item added after detach does not appear after attaching and settling again.
        board.detach();
        server.addFeedback("Offline mode", "", "other-device", "Bo");
        board.attach();
        assertFalse(shown().contains("Offline mode"));
    }

    /**
     * Returns the first ImageView in Phone.views order, or null when there is none.
     */
    private static ImageView firstImage(View root) {
        for (View view : Phone.views(root)) {
            if (view instanceof ImageView) {
                return (ImageView) view;
            }
        }
        return null;
    }
}
