/*
 * Robolectric tests for email-and-password sign-in in a dialog and for the SSO and custom-token
 * sign-in calls, run against a local BugpunchServer fake holding one account. openDialog starts
 * the credential flow with a callback that records "success <profileId>" or "error <message>" in
 * heard. submit fills both fields, taps Continue and waits for the attempt to finish. label reads
 * the status text shown just after "Forgot password?". The sso helper wraps the three submit
 * variants and turns an error message into a JSON object, so every test can assert on JSON.
 */
package au.com.elreza.bugpunch;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cc.lanvario.example.Phone;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BugpunchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BugpunchSignInTest {

    private Phone phone;
    private BugpunchServer server;
    private UnityPlayerActivity game;
    /**
     * Log of callback outcomes in arrival order; tests assert it stays empty while the dialog
     * handles a failure itself.
     */
    private final List<String> heard = new ArrayList<>();
    private Dialog dialog;
    private View form;

    @Before
    public void startSdk() throws Exception {
        phone = new Phone();
        server = new BugpunchServer("p1", "key-1");
        // The only account; the password contains a space.
        server.addAccount("ada@example.com", "s3cret pass", "Ada");
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        start(config());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONObject config() throws Exception {
        // The URL carries a trailing "//"; the first test expects getServerUrl to return it
        // without the slashes.
        return new JSONObject().put("serverUrl", server.url() + "//").put("projectId", "p1").put("apiKey", "key-1");
    }

    private void start(JSONObject config) {
        BugpunchRuntime.init(game, config);
    }

    private void openDialog() throws Exception {
        BugpunchCredentialSignIn.start(game, new BugpunchCredentialSignIn.Callback() {
            @Override public void onSuccess(JSONObject identity) { heard.add("success " + identity.optString("profileId")); }
            @Override public void onError(String message) { heard.add("error " + message); }
        });
        phone.settle();
        dialog = ShadowDialog.getLatestDialog();
        form = dialog.getWindow().getDecorView();
    }

    /**
     * The status line is taken as the text directly after "Forgot password?" in view order;
     * returns null when that link is missing or is the last text.
     */
    private String label() {
        List<TextView> texts = Phone.texts(form);
        for (int i = 0; i < texts.size() - 1; i++) {
            if ("Forgot password?".contentEquals(texts.get(i).getText())) {
                return texts.get(i + 1).getText().toString();
            }
        }
        return null;
    }

    private void submit(String email, String password) throws Exception {
        Phone.field(form, "Email").setText(email);
        Phone.field(form, "Password").setText(password);
        assertTrue(Phone.tap(form, "Continue"));
        // Waits until a callback has fired, or until the label has left "Signing in…" and the
        // Email field is enabled again, meaning the dialog handled the outcome itself.
        phone.settleUntil(() -> !heard.isEmpty() || !"Signing in…".equals(label()) && Phone.field(form, "Email").isEnabled());
    }

    /**
     * A null nonce selects the overload without one, and "custom" goes through submitCustom; only
     * the first answer is read.
     */
    private JSONObject sso(String provider, String token, String nonce) throws Exception {
        List<Object> answer = new ArrayList<>();
        BugpunchPostSsoSignIn.Callback callback = new BugpunchPostSsoSignIn.Callback() {
            @Override public void onSuccess(JSONObject response) { answer.add(response); }
            @Override public void onError(String message) { answer.add(message); }
        };
        if ("custom".equals(provider)) {
            BugpunchPostSsoSignIn.submitCustom(game, token, callback);
        } else if (nonce == null) {
            BugpunchPostSsoSignIn.submit(game, provider, token, callback);
        } else {
            BugpunchPostSsoSignIn.submit(game, provider, token, nonce, callback);
        }
        phone.settleUntil(() -> !answer.isEmpty());
        return answer.get(0) instanceof JSONObject ? (JSONObject) answer.get(0)
                : new JSONObject().put("error", answer.get(0));
    }

    @Test
    public void theStartConfiguresServerStringsAndTheme() throws Exception {
        // Custom strings and theme colours are passed through init and should reach the dialog.
        start(config().put("strings", new JSONObject().put("credentialSignInTitle", "Sign in to report"))
                .put("theme", new JSONObject().put("error", "#FF0000")));
        assertEquals(server.url(), BugpunchRuntime.getServerUrl());
        // The UI layer is expected to hand back the exact activity given to init.
        assertSame(game, BugpunchUI.gameActivity());
        openDialog();
        assertTrue(Phone.screen(form).startsWith("Sign in to report | Use your dashboard account."));
        submit("ada@example.com", "");
        // The sixth text view is the status line; after an empty password is refused it should use
        // the themed error colour.
        assertEquals(0xFFFF0000, Phone.texts(form).get(5).getCurrentTextColor());
    }

    @Test
    public void badEmailAndEmptyPasswordAreRefusedInTheDialog() throws Exception {
        openDialog();
        // An address without a dot in the domain is expected to be refused before any request.
        submit("ada@example", "s3cret pass");
        assertEquals("Enter a valid email address", label());
        // Surrounding spaces are accepted in the email, so only the password complaint appears.
        submit(" ada@example.com ", "");
        assertEquals("Enter your password", label());
        assertTrue(dialog.isShowing());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aWrongPasswordStaysInTheDialogAndTheRightOneHandsOnTheServersAnswer() throws Exception {
        openDialog();
        submit("ada@example.com", "guess");
        assertEquals("Invalid email or password", label());
        assertTrue(dialog.isShowing());
        // The seventh text view is the submit button, whose label returns to "Continue" after a
        // failed attempt.
        assertEquals("Continue", Phone.texts(form).get(6).getText().toString());
        // Mixed case and a trailing space still sign in, and the reported profile id uses the
        // lower-case email.
        submit("ADA@example.com ", "s3cret pass");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("success bugpunch:ada@example.com"), heard);
    }

    @Test
    public void serverErrorsShowTheirTextAndNoServerShowsOffline() throws Exception {
        // With a wrong key the server's own error text should appear in the label unchanged.
        start(config().put("apiKey", "wrong-key"));
        openDialog();
        submit("ada@example.com", "s3cret pass");
        assertEquals("invalid API key", label());
        server.stop();
        // Restarting with a correct config while the server is stopped isolates the connection
        // failure.
        start(config());
        submit("ada@example.com", "s3cret pass");
        assertEquals("Couldn't reach Bugpunch — check your connection", label());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void cancelReportsOnErrorNull() throws Exception {
        openDialog();
        assertTrue(Phone.tap(form, "Cancel"));
        phone.settle();
        assertFalse(dialog.isShowing());
        // Cancel calls onError with null, which the string concatenation records as "error null".
        assertEquals(List.of("error null"), heard);
    }

    @Test
    public void backWhileTheSignInIsInFlightReportsOnlyTheCancel() throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        server.stop();
        // Subclass flags answered once the server has handled any call, even if routing throws.
        server = new BugpunchServer("p1", "key-1") {
            @Override protected Reply route(Call call) throws Exception {
                try {
                    return super.route(call);
                } finally {
                    answered.set(true);
                }
            }
        };
        server.addAccount("ada@example.com", "s3cret pass", "Ada");
        start(config());
        openDialog();
        Phone.field(form, "Email").setText("ada@example.com");
        Phone.field(form, "Password").setText("s3cret pass");
        assertTrue(Phone.tap(form, "Continue"));
        // Back is pressed immediately after Continue, while the request is still in flight.
        dialog.onBackPressed();
        assertTrue(phone.settleUntil(answered::get));
        // After the server answers, 300 ms of real time lets the response reach the client, so a
        // late success or error would already be in heard.
        Thread.sleep(300);
        phone.settle();
        assertEquals(List.of("error null"), heard);
    }

    @Test
    public void forgotPasswordNeedsAnEmailThenAsksTheServer() throws Exception {
        openDialog();
        // With an empty email the link only prompts and sends nothing.
        assertTrue(Phone.tap(form, "Forgot password?"));
        assertEquals("Enter your email above, then tap Forgot password", label());
        Phone.field(form, "Email").setText("someone@example.com");
        assertTrue(Phone.tap(form, "Forgot password?"));
        phone.settleUntil(() -> label() != null && label().startsWith("If that email"));
        assertEquals("If that email has a Bugpunch account, a reset link is on its way.", label());
        // The server recorded exactly one reset request, for the typed address.
        assertEquals(List.of("someone@example.com"), server.passwordResets);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void withoutConfigNothingIsSent() throws Exception {
        // An empty config leaves no server to call, so each path is expected to fail locally.
        start(new JSONObject());
        openDialog();
        submit("ada@example.com", "s3cret pass");
        assertEquals("Bugpunch isn't configured", label());
        assertEquals("sso-sign-in failed", sso("google", "id-token", null).getString("error"));
        assertEquals("custom sign-in failed", sso("custom", "player-7", null).getString("error"));
    }

    @Test
    public void ssoSendsTheTokenAndTheNonceOnlyWhenGiven() throws Exception {
        JSONObject withNonce = sso("google", "id-token", "n-1");
        assertEquals("google:id-token", withNonce.getString("profileId"));
        assertEquals("n-1", withNonce.getString("nonce"));
        JSONObject without = sso("apple", "apple-token", null);
        assertEquals("apple:apple-token", without.getString("profileId"));
        assertFalse(without.has("nonce"));
        // The request carries the stable device id that BugpunchIdentity reports.
        assertEquals(BugpunchIdentity.getStableDeviceId(game), without.getString("deviceId"));
        // An empty token is refused with the server's message.
        assertEquals("missing provider or idToken", sso("apple", "", null).getString("error"));
    }

    @Test
    public void customTokenSignsInAndAnEmptyOneIsRefused() throws Exception {
        assertEquals("custom:player-7", sso("custom", "player-7", null).getString("profileId"));
        assertEquals("missing token", sso("custom", "", null).getString("error"));
        // Called with a null token and nonce, the lower-level request returns null.
        assertNull(BugpunchPostSsoSignIn.requestSsoSignIn(game, "google", null, null));
    }
}
