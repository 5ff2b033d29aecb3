/*
 * The example: plays the game's part under Robolectric. It starts the game activity stand-in, calls
 * the volume plug-in's static entry points exactly as Unity's C# side would, then starts the
 * bug-report SDK against its replacement server and signs in, printing each answer. Run it with
 * the command in README.md.
 */
package cc.lanvario.example;

import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import au.com.elreza.bugpunch.BugpunchCredentialSignIn;
import au.com.elreza.bugpunch.BugpunchFeedbackView;
import au.com.elreza.bugpunch.BugpunchIssueDetailDialog;
import au.com.elreza.bugpunch.BugpunchPostSsoSignIn;
import au.com.elreza.bugpunch.BugpunchRuntime;

import com.evdevik.nativesystemvolume.NativeSystemVolume;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BugpunchServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // The activity is built and set up first because the audio devices, the volume plug-in and
        // the SDK all take it as their context.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Two outputs are plugged before the volume calls: volumePlugin reads the second entry of
        // the device list, so it needs at least two devices.
        AudioOutputs.plug(game, 2, "Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioOutputs.plug(game, 7, "Headset", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        volumePlugin(game);

        // The project id and key given here are the same ones passed to init below, so the server
        // accepts the SDK's requests. The finally block stops the server even when a step throws.
        BugpunchServer server = new BugpunchServer("demo-project", "demo-key");
        try {
            // The account is added before signIn runs: the wrong password gets an error, and the
            // stored one gets the success callback.
            server.addAccount("ada@example.com", "correct horse", "Ada");
            // A slash is appended to the server's URL. The theme and strings objects override one
            // accent colour and one title of the SDK's UI.
            BugpunchRuntime.init(game, new JSONObject()
                    .put("serverUrl", server.url() + "/")
                    .put("projectId", "demo-project")
                    .put("apiKey", "demo-key")
                    .put("playerName", "Ada")
                    .put("playerEmail", "ada@example.com")
                    .put("deviceToken", "device-token-1")
                    .put("theme", new JSONObject().put("accentPrimary", "#336199"))
                    .put("strings", new JSONObject().put("credentialSignInTitle", "Sign in to report")));
            System.out.println("[sdk] started against " + BugpunchRuntime.getServerUrl());
            // The steps run in this order on the same activity. The sign-in dialog is dismissed
            // before the board is added to the activity's content, and the issue dialog opens
            // last.
            signIn(game);
            feedbackBoard(game, server);
            issueDialog(game, server);
        } finally {
            server.stop();
        }
    }

    /**
     * Static so that show can read it without a parameter. It is null until feedbackBoard sets it,
     * so show must not run before then.
     */
    private static BugpunchFeedbackView board;
    /**
     * One Phone is shared by the board and the issue steps. Its constructor empties the OBB
     * directory and installs the encoder and the five-second media info, so each further Phone
     * repeats that setup.
     */
    private static final Phone PHONE = new Phone();

    /** Settles until the board shows the text and then stops changing, and prints what it shows. */
    private static void show(String step, String until) throws Exception {
        // settleUntil gives up after ten seconds and returns false. The result is ignored, so a
        // missing text still prints the screen instead of failing. settleQuietly then waits until
        // three 100 ms rounds show the same text.
        PHONE.settleUntil(() -> Phone.screen(board).contains(until));
        System.out.println("[board] " + step + ": " + PHONE.settleQuietly(board));
    }

    private static void newFeedback(String idea) throws Exception {
        // Only the title's first line shows as the title. Whatever follows a newline becomes the
        // details, as the field's hint says.
        Phone.tap(board, "+ New feedback");
        Phone.field(board, "Short title on the first line, details below…").setText(idea);
    }

    private static void feedbackBoard(UnityPlayerActivity game, BugpunchServer server) throws Exception {
        // The callback reports whether the host should show a back arrow (child true) or the
        // board's own header.
        board = new BugpunchFeedbackView(game, child -> System.out.println("[board] host header: " + (child ? "back arrow" : "board")));
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(board);
        // attach runs after addView, so the board is already in the view tree when it starts
        // loading.
        board.attach();
        // The server has no feedback yet, so the empty-board text is what the first load must
        // show.
        show("opened", "No feature requests yet");

        newFeedback("Add a dark mode\nThe menus are too bright at night.");
        show("new feedback form", "UI");
        Phone.tap(board, "UI");
        Phone.tap(board, "Add screenshot or file");
        // Choosing Screenshot only queues work on the main looper. settle then lets it run before
        // the form is read.
        Phone.choose("Screenshot");
        PHONE.settle();
        show("screenshot attached", "Submit Feature Request");
        Phone.tap(board, "Submit Feature Request");
        show("submitted", "Add a dark mode");

        newFeedback("Let players rebind the controls");
        Phone.tap(board, "Submit Feature Request");
        show("submitted", "Let players rebind the controls");

        // This is the first idea again with slightly different details, so the board is expected
        // to offer the existing entry instead of adding a new one.
        newFeedback("Add a dark mode\nMenus are too bright at night");
        Phone.tap(board, "Submit Feature Request");
        show("near-duplicate", "Similar feedback already exists");
        Phone.tap(board, "Vote for that");
        // The vote arrow and the count are separate text views, and screen joins them with " | ".
        // So one vote reads "▲ | 1".
        show("voted for that", "▲ | 1");

        Phone.tap(board, "Let players rebind the controls");
        show("detail", "No comments yet");
        Phone.tap(board, "0 votes");
        show("voted", "1 vote");
        // The comment is added on the server side. The open detail does not show it until it is
        // reopened, hence goBack and the tap that follows.
        server.addStaffComment(server.feedbackIds().get(1), "Sam (team)", "Good idea, we are on it.");
        board.goBack();
        Phone.tap(board, "Let players rebind the controls");
        show("detail with the team's reply", "Good idea");
        EditText reply = Phone.field(board, "Reply to this thread…");
        reply.setText("Thanks! Gamepads too, please.");
        ((ViewGroup) reply.getParent()).getChildAt(0).performClick();
        Phone.choose("Screenshot");
        PHONE.settle();
        Phone.tap(board, "\u27A4");
        show("commented", "Gamepads too");
        board.goBack();
        show("back on the board", "Add a dark mode");
        // detach ends the board's use after the last step.
        board.detach();
    }

    /** A PNG image of the given size, as the game's own screenshot would be. */
    private static byte[] png(int width, int height, int color) {
        // The bitmap is filled with a single colour. PNG is lossless, so compress ignores the
        // quality of 100.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void issueDialog(UnityPlayerActivity game, BugpunchServer server) throws Exception {
        // The issue carries one image and one 64 KiB all-zero video, both stored on the server.
        // storeFile returns the URL that each attachment entry points to.
        server.addIssue("bug", "42", "Crash on level 3", "The game closes when the boss appears.", "In progress", "in_progress",
                new JSONArray()
                        .put(new JSONObject().put("type", "image").put("url", server.storeFile("boss.png", "image/png", png(160, 90, 0xFF8E24AA))))
                        .put(new JSONObject().put("type", "video").put("url", server.storeFile("boss.mp4", "video/mp4", new byte[64 * 1024]))));
        // The timestamp is two hours back: 2 × 3,600,000 ms = 7,200,000 ms.
        server.addTeamComment("bug", "42", "Sam", "We can reproduce it; a fix is coming.", System.currentTimeMillis() - 2 * 3600_000L);
        // Two PNGs go into the cache directory. The staged one is passed to the dialog as already
        // attached; the picked one is returned later through the file picker.
        File staged = new File(game.getCacheDir(), "before-the-crash.png");
        Files.write(staged.toPath(), png(64, 64, 0xFF43A047));
        File picked = new File(game.getCacheDir(), "boss-room.png");
        Files.write(picked.toPath(), png(48, 48, 0xFFFB8C00));

        // A one-element array lets the onClosed lambda change a value the method can read
        // afterwards.
        boolean[] closed = {false};
        BugpunchIssueDetailDialog.show(game, "bug", "42", "Issue", () -> closed[0] = true, new String[]{staged.getPath()});
        PHONE.settle();
        // The dialog just shown is the latest one, and its decor view is the root that every later
        // lookup searches.
        View issue = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        PHONE.settleUntil(() -> Phone.screen(issue).contains("fix is coming"));
        System.out.println("[issue] opened: " + PHONE.settleQuietly(issue));

        Phone.field(issue, "Reply to the team…").setText("Thanks! It also happens on level 4.");
        // This taps the paperclip-only button; its glyph is the same one the screen shows in the
        // check below.
        Phone.tap(issue, "\uD83D\uDCCE");
        Phone.choose("Attach image");
        PHONE.settle();
        // pickFile answers the activity's next activity-for-result start. It must come after the
        // menu choice and the settle have launched the picker.
        Phone.pickFile(game, picked);
        // The staged line ends with two × remove buttons, the paperclip and Send only when both
        // files are attached.
        PHONE.settleUntil(() -> Phone.screen(issue).endsWith("× | × | 📎 | Send"));
        System.out.println("[issue] reply with two files staged: " + Phone.screen(issue));
        Phone.tap(issue, "Send");
        PHONE.settleUntil(() -> Phone.screen(issue).contains("level 4"));
        System.out.println("[issue] after the reply: " + PHONE.settleQuietly(issue));

        Phone.tap(issue, "\u25B6");
        PHONE.settle();
        // Playback needs a surface. showSurfaces calls each TextureView's listener, which
        // Robolectric's display would not do.
        Phone.showSurfaces(issue);
        // "/ 0:05" is expected because the Phone reports a 5000 ms length for any media source.
        PHONE.settleUntil(() -> Phone.screen(issue).contains("/ 0:05"));
        // The regex drops everything up to the "| Video |" part, so only the overlay's texts are
        // printed.
        System.out.println("[issue] video overlay: " + Phone.screen(issue).replaceAll(".*\\| Video \\|", "Video |"));
        // Each tap hits the first shown text ending in ×. Two taps are expected to close the video
        // overlay and then the dialog, which then ran onClosed.
        Phone.tap(issue, "\u00D7");
        Phone.tap(issue, "\u00D7");
        PHONE.settle();
        System.out.println("[issue] closed with x, onClosed ran: " + closed[0]);
    }

    private static void signIn(UnityPlayerActivity game) throws Exception {
        // A second Phone is created here. Its constructor repeats the storage and codec setup.
        Phone phone = new Phone();
        String[] result = new String[1];
        BugpunchCredentialSignIn.start(game, new BugpunchCredentialSignIn.Callback() {
            @Override public void onSuccess(JSONObject identity) { result[0] = "onSuccess " + identity; }
            @Override public void onError(String message) { result[0] = "onError " + message; }
        });
        // The sign-in dialog appears only after queued main-thread work runs.
        phone.settle();
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        System.out.println("[sign-in] dialog: " + Phone.screen(form));
        Phone.field(form, "Email").setText("ada@example.com");
        Phone.field(form, "Password").setText("wrong");
        Phone.tap(form, "Continue");
        // The wrong password must produce a text containing "Invalid" before the retry.
        phone.settleUntil(() -> Phone.screen(form).contains("Invalid"));
        System.out.println("[sign-in] wrong password: " + Phone.screen(form));
        Phone.field(form, "Password").setText("correct horse");
        Phone.tap(form, "Continue");
        phone.settleUntil(() -> result[0] != null);
        System.out.println("[sign-in] callback: " + result[0]);

        // One callback serves both SSO calls. result[0] is reset before each call, so settleUntil
        // waits for the new answer rather than the previous one.
        BugpunchPostSsoSignIn.Callback print = new BugpunchPostSsoSignIn.Callback() {
            @Override public void onSuccess(JSONObject response) { result[0] = "onSuccess " + response; }
            @Override public void onError(String message) { result[0] = "onError " + message; }
        };
        result[0] = null;
        BugpunchPostSsoSignIn.submit(game, "google", "google-id-token", "nonce-42", print);
        phone.settleUntil(() -> result[0] != null);
        System.out.println("[sso] google: " + result[0]);
        result[0] = null;
        BugpunchPostSsoSignIn.submitCustom(game, "game-account-7", print);
        phone.settleUntil(() -> result[0] != null);
        System.out.println("[sso] custom: " + result[0]);
    }

    private static void volumePlugin(UnityPlayerActivity game) throws Exception {
        // The plug-in takes the stream type as an int, so the enum's ordinal is what is passed.
        int music = NativeSystemVolume.AudioStreamType.MUSIC.ordinal();
        NativeSystemVolume._initialize("VolumeReceiver");
        // Running the looper until idle lets the work posted by _initialize finish before the
        // fragment is looked up by its tag.
        shadowOf(getMainLooper()).idle();
        System.out.println("[volume] fragment attached: "
                + (game.getFragmentManager().findFragmentByTag("NativeSystemVolume") != null));
        String devices = NativeSystemVolume._getAudioOutputDevices();
        System.out.println("[volume] output devices: " + devices);
        System.out.println("[volume] music volume: " + NativeSystemVolume._getSystemVolume(music));
        NativeSystemVolume._setSystemVolume(0.5f, music);
        System.out.println("[volume] music volume after set 0.5: " + NativeSystemVolume._getSystemVolume(music));
        NativeSystemVolume._setSystemVolumeMute(true, music);
        System.out.println("[volume] music muted: " + NativeSystemVolume._isSystemVolumeMuted(music));
        NativeSystemVolume._setSystemVolumeMute(false, music);
        System.out.println("[volume] music muted after unmute: " + NativeSystemVolume._isSystemVolumeMuted(music)
                + ", volume " + NativeSystemVolume._getSystemVolume(music));
        // The id of the second entry in the devices array is used as a string for the per-device
        // calls.
        String id = String.valueOf(new JSONObject(devices).getJSONArray("devices").getJSONObject(1).getInt("id"));
        System.out.println("[volume] device " + id + " volume: " + NativeSystemVolume._getDeviceVolume(id));
        NativeSystemVolume._setDeviceVolume(0.2f, id);
        System.out.println("[volume] device " + id + " volume after set 0.2: " + NativeSystemVolume._getDeviceVolume(id));
        NativeSystemVolume._setDeviceVolumeMuted(true, id);
        System.out.println("[volume] device " + id + " muted: " + NativeSystemVolume._isDeviceVolumeMuted(id));
    }
}
