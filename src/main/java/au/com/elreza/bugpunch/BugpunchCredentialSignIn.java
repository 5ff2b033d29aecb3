/*
 * Shows a modal email-and-password sign-in form over the given Activity, posts the credentials as
 * JSON to the project's sso-sign-in route on a background thread, and reports the parsed response
 * body or an error through a Callback. start() hops to the UI thread, where showDialog builds the
 * whole view tree and wires a shared submit Runnable to both the Continue button and the password
 * field's Go key. Network work runs on short-lived threads, and their handlers marshal back with
 * runOnUiThread before touching any view. A separate forgot-password link posts only the email to
 * a reset route and reports the outcome in the same label used for errors. Exactly one of
 * onSuccess or onError should reach the caller per dialog, which a one-element success flag shared
 * with the dismiss listener enforces.
 */
package au.com.elreza.bugpunch;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Bugpunch-native "sign in with email + password" flow.
 *
 * Renders a themed modal built from plain framework Views, POSTs the
 * credentials to the project's sso-sign-in route with
 * provider="bugpunch", and hands the parsed response back as a
 * JSONObject.
 *
 * Flow:
 *   1. start() opens the dialog and waits for the user
 *   2. the credentials are POSTed to BugpunchRuntime.getServerUrl() +
 *      the sso-sign-in route with provider="bugpunch"
 *   3. on a successful response, the success callback receives the
 *      response body as a JSONObject
 */
public final class BugpunchCredentialSignIn {
    /**
     * Prefix passed to every BugpunchLog warning from this class, so sign-in failures can be
     * filtered in the log.
     */
    private static final String TAG = "[Bugpunch.CredentialSignIn]";
    /**
     * Route template; the literal ":projectId" token is swapped for the runtime project id before
     * the server URL is prepended.
     */
    private static final String PATH_SIGNIN =
        "/api/v1/projects/:projectId/profiles/sso-sign-in";
    private static final String PATH_FORGOT =
        "/api/v1/projects/:projectId/profiles/forgot-password";
    /**
     * Applied to both the sign-in and forgot-password requests; each stage is bounded separately,
     * so a slow server can use up both budgets in turn.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;
    // Practical email validator — accepts the common shapes (local@domain.tld)
    // without trying to mirror RFC 5322. This is just to prevent obvious
    // "submit with blank" round trips.
    private static final Pattern EMAIL_REGEX = Pattern.compile(
        "^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+$");

    /**
     * Public result contract for start(); both methods are invoked on the UI thread, and onError
     * receives null when the user cancels rather than when something fails.
     */
    public interface Callback {
        void onSuccess(JSONObject identity);
        void onError(String message);
    }

    /**
     * Private constructor: the class is a static utility and is never instantiated.
     */
    private BugpunchCredentialSignIn() {}

    /**
     * Always true on the Android side — the modal is pure framework
     * Views, no reflection probing needed.
     */
    public static boolean isConfigured() {
        // Callers can probe this before offering the option; on this platform nothing needs
        // checking, so it always returns true.
        return true;
    }

    /**
     * Open the sign-in modal. The callback fires on the UI thread once
     * the user submits and we resolve an identity. Dismissing the dialog
     * without a successful sign-in fires onError(null).
     */
    public static void start(final Activity activity, final Callback cb) {
        // With a null activity or callback nothing happens at all, and no callback fires, so the
        // caller gets no cancellation signal either.
        if (activity == null || cb == null) return;
        // Dialogs and views must be created on the UI thread, so start() can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { showDialog(activity, cb); }
        });
    }

    // ─── Dialog UI ──────────────────────────────────────────────────

    private static void showDialog(final Activity activity, final Callback cb) {
        // Density is read once here and shared by every dp.of call below, so all sizes in one
        // dialog use the same scale.
        final Dp dp = new Dp(activity);

        // A full-screen translucent theme lets the backdrop colour cover the whole activity while
        // the card is centred inside it.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(BugpunchTheme.color("backdrop", 0xAA000000)));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Showing the keyboard immediately and resizing the window keeps the fields and
            // buttons above the keyboard; the ScrollView below relies on that resize.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Back key dismisses the dialog, but a stray tap outside the card does not, so half-typed
        // credentials aren't lost by accident.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // cb.onError(null) on dismiss signals a cancellation. The boolean
        // guards against a success-then-dismiss double-fire from onSuccess.
        final boolean[] succeeded = {false};
        // Every dismissal path (Cancel button, back key, success) ends here, making this the
        // single place where cancellation is reported.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                // Success sets the flag before calling dismiss, so a successful sign-in reaches
                // only onSuccess; any other dismissal reports onError(null).
                if (!succeeded[0]) cb.onError(null);
            }
        });

        // ── Outer card
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp.of(20), dp.of(16), dp.of(20), dp.of(16));
        final GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(BugpunchTheme.color("cardBg", 0xFF1B1D24));
        cardBg.setCornerRadius(BugpunchTheme.dp(activity, "cardRadius", 16));
        cardBg.setStroke(dp.of(1), 0x22FFFFFF);
        card.setBackground(cardBg);
        card.setElevation(dp.of(8));
        // Taps on the card's own padding land here instead of the backdrop; the clickable card
        // also keeps those taps from reaching rootWrap's listener.
        card.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Tap-to-dismiss keyboard if focus is in a text field
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(card.getWindowToken(), 0);
            }
        });

        // ── Title
        TextView title = new TextView(activity);
        title.setText(BugpunchStrings.text("credentialSignInTitle", "Sign in with Bugpunch"));
        title.setTextColor(BugpunchTheme.color("textPrimary", 0xFFFFFFFF));
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        BugpunchTheme.applyTextSize(title, "fontSizeTitle", 18);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = dp.of(4);
        card.addView(title, titleLp);

        // ── Subtitle
        TextView sub = new TextView(activity);
        sub.setText(BugpunchStrings.text("credentialSignInSubtitle",
            "Use your dashboard account."));
        sub.setTextColor(BugpunchTheme.color("textSecondary", 0xFFA8B2BF));
        BugpunchTheme.applyTextSize(sub, "fontSizeBody", 14);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.bottomMargin = dp.of(12);
        card.addView(sub, subLp);

        // ── Email field. The field's IME action is Next, so the keyboard
        // moves on to the password field.
        final EditText emailInput = buildField(activity, dp,
            BugpunchStrings.text("credentialSignInEmailHint", "Email"),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams emailLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp.of(48));
        emailLp.bottomMargin = dp.of(10);
        card.addView(emailInput, emailLp);

        // ── Password field (masked, no show/hide toggle). The user gets a
        // Go-key that submits.
        final EditText passwordInput = buildField(activity, dp,
            BugpunchStrings.text("credentialSignInPasswordHint", "Password"),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Setting a password input type switches an EditText to a monospace typeface; resetting to
        // the default keeps the hint matching the email field.
        passwordInput.setTypeface(android.graphics.Typeface.DEFAULT);
        // Overrides the Next action set in buildField; the editor-action listener below only
        // reacts to this Go action.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        LinearLayout.LayoutParams pwLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp.of(48));
        pwLp.bottomMargin = dp.of(2);
        card.addView(passwordInput, pwLp);

        // ── Forgot password link (right-aligned). Clicking it POSTs the
        // current email field to the project's forgot-password route.
        final TextView forgotLink = new TextView(activity);
        forgotLink.setText(BugpunchStrings.text("credentialSignInForgot", "Forgot password?"));
        forgotLink.setTextColor(0xFFC25A1A);
        BugpunchTheme.applyTextSize(forgotLink, "fontSizeCaption", 13);
        forgotLink.setGravity(Gravity.END);
        forgotLink.setPadding(0, dp.of(6), 0, dp.of(6));
        LinearLayout.LayoutParams forgotLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        forgotLp.bottomMargin = dp.of(4);
        card.addView(forgotLink, forgotLp);

        // ── Error / banner label (initially hidden). Reserved at min
        // height so the layout doesn't jump when a message appears.
        final TextView errorLabel = new TextView(activity);
        errorLabel.setTextColor(BugpunchTheme.color("error", 0xFFE57373));
        BugpunchTheme.applyTextSize(errorLabel, "fontSizeCaption", 12);
        // Two reserved lines keep the card height stable, so showing a one- or two-line message
        // doesn't push the buttons down.
        errorLabel.setMinLines(2);
        // INVISIBLE rather than GONE so the reserved space stays in the layout while no message is
        // shown.
        errorLabel.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams errLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errLp.bottomMargin = dp.of(8);
        card.addView(errorLabel, errLp);

        // ── Continue button
        final Button continueBtn = new Button(activity);
        continueBtn.setText(BugpunchStrings.text("credentialSignInContinue", "Continue"));
        continueBtn.setTextColor(0xFFFFFFFF);
        continueBtn.setAllCaps(false);
        continueBtn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        continueBtn.setTypeface(continueBtn.getTypeface(), android.graphics.Typeface.BOLD);
        final GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFFC25A1A);
        btnBg.setCornerRadius(dp.of(12));
        continueBtn.setBackground(btnBg);
        continueBtn.setElevation(dp.of(3));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp.of(48));
        btnLp.bottomMargin = dp.of(8);
        card.addView(continueBtn, btnLp);

        // ── Cancel button
        final Button cancelBtn = new Button(activity);
        cancelBtn.setText(BugpunchStrings.text("credentialSignInCancel", "Cancel"));
        cancelBtn.setTextColor(BugpunchTheme.color("textSecondary", 0xFFA8B2BF));
        cancelBtn.setAllCaps(false);
        cancelBtn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        cancelBtn.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp.of(44));
        card.addView(cancelBtn, cancelLp);

        // ── Wire submit
        final Runnable submit = new Runnable() {
            @Override public void run() {
                // Email is trimmed before validation and sending, but the password is sent exactly
                // as typed, since spaces may be part of it.
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(email) || !EMAIL_REGEX.matcher(email).matches()) {
                    showError(errorLabel,
                        BugpunchStrings.text("credentialSignInBadEmail", "Enter a valid email address"));
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showError(errorLabel,
                        BugpunchStrings.text("credentialSignInEmptyPassword", "Enter your password"));
                    return;
                }
                // Disabling the inputs and buttons blocks a second Continue tap or Go key while a
                // request is in flight; onError below re-enables everything.
                continueBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                emailInput.setEnabled(false);
                passwordInput.setEnabled(false);
                errorLabel.setVisibility(View.INVISIBLE);
                // The busy text replaces the button label; it is restored only on the error path,
                // since success closes the dialog.
                continueBtn.setText(BugpunchStrings.text("credentialSignInBusy", "Signing in…"));
                // The handler is called from the worker thread, so each branch posts its view
                // changes back to the UI thread.
                submitCredentials(activity, email, password, new ResponseHandler() {
                    @Override public void onIdentity(final JSONObject identity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // A dialog that the back key closed meanwhile has already reported
                                // onError(null), so the late success is not reported as well.
                                if (!dialog.isShowing()) return;
                                // Must be set before dismiss(): the dismiss listener runs during
                                // dismiss and would otherwise report a cancellation right before
                                // the success.
                                succeeded[0] = true;
                                // Swallowed so a dismiss failure, e.g. on a finishing activity,
                                // still lets onSuccess reach the caller.
                                try { dialog.dismiss(); } catch (Throwable ignored) {}
                                cb.onSuccess(identity);
                            }
                        });
                    }
                    @Override public void onError(final String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // The dialog stays open on failure so the user can correct the
                                // credentials and retry without retyping the email.
                                continueBtn.setEnabled(true);
                                cancelBtn.setEnabled(true);
                                emailInput.setEnabled(true);
                                passwordInput.setEnabled(true);
                                continueBtn.setText(BugpunchStrings.text("credentialSignInContinue", "Continue"));
                                // A null message becomes empty text in showError, leaving an empty
                                // visible label.
                                showError(errorLabel, message);
                            }
                        });
                    }
                });
            }
        };

        continueBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { submit.run(); }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Go action so the keyboard doesn't also apply its
                // default handling; other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_GO) { submit.run(); return true; }
                return false;
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            // Goes through dismiss(), so the dismiss listener reports onError(null) just as the
            // back key does.
            @Override public void onClick(View v) { dialog.dismiss(); }
        });

        forgotLink.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The reset flow reuses the email typed in the form and runs the same check as
                // sign-in, so an invalid address never triggers a request.
                String email = emailInput.getText().toString().trim();
                if (TextUtils.isEmpty(email) || !EMAIL_REGEX.matcher(email).matches()) {
                    showError(errorLabel,
                        BugpunchStrings.text("credentialSignInForgotNeedsEmail",
                            "Enter your email above, then tap Forgot password"));
                    emailInput.requestFocus();
                    return;
                }
                // Only the link is disabled during the reset request; the sign-in fields stay
                // usable while it runs.
                forgotLink.setEnabled(false);
                errorLabel.setVisibility(View.INVISIBLE);
                // The reset result always arrives on a worker thread, hence the runOnUiThread hop
                // before touching the views.
                requestPasswordReset(activity, email, new ResetHandler() {
                    @Override public void onDone(final String message, final boolean ok) {
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                forgotLink.setEnabled(true);
                                // A successful reset request is shown in the secondary text colour
                                // through showInfo, and a failure in the error colour, in the same
                                // label.
                                if (ok) showInfo(errorLabel, message);
                                else showError(errorLabel, message);
                            }
                        });
                    }
                });
            }
        });

        // ── Container — centers the card, fills the dialog. Tapping it
        // hides the keyboard without losing the form.
        LinearLayout rootWrap = new LinearLayout(activity);
        rootWrap.setOrientation(LinearLayout.VERTICAL);
        rootWrap.setGravity(Gravity.CENTER);
        rootWrap.setPadding(dp.of(20), dp.of(20), dp.of(20), dp.of(20));
        rootWrap.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(rootWrap.getWindowToken(), 0);
            }
        });
        // Screen width minus a 16dp inset per side is the starting width for the card.
        int cardWidth = activity.getResources().getDisplayMetrics().widthPixels - dp.of(32);
        // The card is clamped between 280dp and 360dp: with density 1 and a 400px screen,
        // 400-32=368 clamps to 360; on a 300px screen 268 is raised to 280.
        int cardMax = Math.min(dp.of(360), Math.max(dp.of(280), cardWidth));
        rootWrap.addView(card, new LinearLayout.LayoutParams(cardMax, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Scrollable shell so a short landscape screen doesn't clip the card.
        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches rootWrap to the full height when the card is short, so CENTER
        // gravity can centre it vertically; taller content scrolls instead.
        scroll.setFillViewport(true);
        scroll.addView(rootWrap, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);

        try {
            // show() can throw when the activity's window token is no longer valid, which is why
            // it sits inside a try.
            dialog.show();
            // Focus the first field on show.
            emailInput.requestFocus();
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "show() failed", t);
            // The dialog never showed, so no dismiss will fire; this is the only path that reports
            // an open failure to the caller.
            cb.onError("Couldn't open sign-in dialog");
        }
    }

    /**
     * Shared look for both inputs: single-line, themed colours, rounded translucent background,
     * and a Next IME action that callers may override.
     */
    private static EditText buildField(Activity activity, Dp dp, String hint, int inputType) {
        EditText et = new EditText(activity);
        et.setHint(hint);
        et.setHintTextColor(BugpunchTheme.color("textSecondary", 0xFF6E7682));
        et.setTextColor(BugpunchTheme.color("textPrimary", 0xFFFFFFFF));
        et.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        // Single-line keeps Enter from inserting a newline, so the keyboard shows the configured
        // IME action instead.
        et.setSingleLine(true);
        et.setInputType(inputType);
        et.setPadding(dp.of(12), dp.of(8), dp.of(12), dp.of(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x10FFFFFF);
        bg.setCornerRadius(dp.of(10));
        bg.setStroke(dp.of(1), 0x22FFFFFF);
        et.setBackground(bg);
        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return et;
    }

    // Small px helper bound to the current density, resolved once per
    // dialog open.
    private static final class Dp {
        /**
         * Captured once from the activity's resources; a later density or configuration change
         * isn't picked up by an existing Dp.
         */
        private final DisplayMetrics dm;
        Dp(Activity a) { this.dm = a.getResources().getDisplayMetrics(); }
        /**
         * Converts dp to pixels by density and truncates toward zero: at density 2.0, of(16) is
         * 32, and at 1.5, of(1) is 1.
         */
        int of(int dpVal) {
            return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpVal, dm);
        }
    }

    /**
     * Resets the text colour on every call because the same label also shows info messages in a
     * different colour.
     */
    private static void showError(TextView label, String message) {
        label.setTextColor(BugpunchTheme.color("error", 0xFFE57373));
        label.setText(message == null ? "" : message);
        label.setVisibility(View.VISIBLE);
    }

    /**
     * Same label and null handling as showError, but in the secondary colour for neutral outcomes
     * such as a sent reset email.
     */
    private static void showInfo(TextView label, String message) {
        label.setTextColor(BugpunchTheme.color("textSecondary", 0xFFA8B2BF));
        label.setText(message == null ? "" : message);
        label.setVisibility(View.VISIBLE);
    }

    // ─── HTTP submit ────────────────────────────────────────────────

    interface ResponseHandler {
        /**
         * Called from the worker thread, never the UI thread; implementers must post view work
         * themselves.
         */
        void onIdentity(JSONObject identity);
        void onError(String message);
    }

    private static void submitCredentials(final Activity activity,
                                          final String email,
                                          final String password,
                                          final ResponseHandler handler) {
        // Runs off the UI thread because BugpunchHttp.jsonRequest blocks for up to the connect and
        // read timeouts.
        new Thread(new Runnable() {
            @Override public void run() {
                String serverUrl = BugpunchRuntime.getServerUrl();
                String projectId = BugpunchRuntime.getProjectId();
                // Both values are required to build the URL; without them the request is never
                // attempted.
                if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(projectId)) {
                    handler.onError("Bugpunch isn't configured");
                    return;
                }
                // A null header map is treated as the same not-configured state as a missing URL
                // or project id.
                Map<String, String> headers = BugpunchHttp.baseHeaders(activity);
                if (headers == null) {
                    handler.onError("Bugpunch isn't configured");
                    return;
                }
                // The device token header is only added when one exists; sign-in still proceeds
                // without it.
                String token = BugpunchPoller.getDeviceToken();
                if (!TextUtils.isEmpty(token)) headers.put("X-Device-Token", token);

                String identityId = BugpunchIdentity.getStableDeviceId(activity);
                // Trailing slashes are stripped so the route's leading slash doesn't double up:
                // "host/" plus the route gives "host/api/v1/...".
                String url = serverUrl.replaceAll("/+$", "") +
                    PATH_SIGNIN.replace(":projectId", projectId);

                String payload;
                try {
                    JSONObject body = new JSONObject();
                    body.put("provider", "bugpunch");
                    body.put("email", email);
                    body.put("password", password);
                    // A missing device id is sent as an empty string rather
                    // than blocking the call.
                    body.put("deviceId", identityId == null ? "" : identityId);
                    payload = body.toString();
                } catch (Throwable t) {
                    BugpunchLog.w(TAG, "payload build failed", t);
                    handler.onError("Couldn't build sign-in request");
                    return;
                }

                // Method, URL, headers, body and both timeouts go in one call; the response is
                // interpreted below through ok, code and body.
                BugpunchHttp.Result res = BugpunchHttp.jsonRequest(
                    "POST", url, headers, payload, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
                // A null result is reported separately from an HTTP failure.
                if (res == null) {
                    handler.onError("No response from Bugpunch");
                    return;
                }
                // Only an ok response is parsed as the identity; its body must be a JSON object or
                // the user sees a generic bad-response error.
                if (res.ok) {
                    try {
                        // The whole response object is handed on unchanged; no fields are checked
                        // here.
                        JSONObject identity = new JSONObject(res.body);
                        handler.onIdentity(identity);
                        return;
                    } catch (Throwable t) {
                        BugpunchLog.w(TAG, "bad JSON in success response", t);
                        handler.onError("Bad response from Bugpunch");
                        return;
                    }
                }
                // Surface the server-supplied error message when present
                // instead of a generic HTTP code.
                handler.onError(extractError(res));
            }
        }, "Bugpunch.CredentialSignIn").start();
    }

    /**
     * Maps a failed sign-in result to user-facing text, with fixed messages for specific codes and
     * the server's message otherwise.
     */
    private static String extractError(BugpunchHttp.Result res) {
        // 401 always gets the credentials message, whatever the body says.
        if (res.code == 401) {
            return BugpunchStrings.text("credentialSignInBadCreds",
                "Invalid email or password");
        }
        // Code 0 is treated as no HTTP response at all, so the message points at connectivity.
        if (res.code == 0) {
            return BugpunchStrings.text("credentialSignInOffline",
                "Couldn't reach Bugpunch — check your connection");
        }
        try {
            // A null body becomes "", which fails to parse and falls through to the generic
            // message instead of throwing out.
            JSONObject body = new JSONObject(res.body == null ? "" : res.body);
            String msg = body.optString("error", "");
            if (!TextUtils.isEmpty(msg)) return msg;
        } catch (Throwable ignored) {}
        // Fallback includes the status code: a 500 with a non-JSON body shows "Sign-in failed
        // (500)".
        return BugpunchStrings.text("credentialSignInFailed",
            "Sign-in failed (" + res.code + ")");
    }

    // ─── Forgot password ────────────────────────────────────────────

    private interface ResetHandler { void onDone(String message, boolean ok); }

    private static void requestPasswordReset(final Activity activity,
                                             final String email,
                                             final ResetHandler handler) {
        // Same threading as submitCredentials: the handler runs on this worker thread, and the
        // caller hops back to the UI itself.
        new Thread(new Runnable() {
            @Override public void run() {
                String serverUrl = BugpunchRuntime.getServerUrl();
                String projectId = BugpunchRuntime.getProjectId();
                Map<String, String> headers = BugpunchHttp.baseHeaders(activity);
                // All three preconditions are checked together here, unlike sign-in which checks
                // the header map separately.
                if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(projectId) || headers == null) {
                    handler.onDone("Bugpunch isn't configured", false);
                    return;
                }
                // Same slash stripping and project-id substitution as the sign-in URL, against the
                // reset route.
                String url = serverUrl.replaceAll("/+$", "") +
                    PATH_FORGOT.replace(":projectId", projectId);
                String payload;
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    payload = body.toString();
                } catch (Throwable t) {
                    handler.onDone("Couldn't build reset request", false);
                    return;
                }
                // Only the email is sent; no device token or device id is attached to reset
                // requests.
                BugpunchHttp.Result res = BugpunchHttp.jsonRequest(
                    "POST", url, headers, payload, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
                // Anything other than an ok result counts as failure; a null result and code 0
                // both get the connectivity message.
                if (res == null || !res.ok) {
                    // A real HTTP status is logged and shown with its code, e.g. "Couldn't send
                    // reset email (429)".
                    if (res != null && res.code != 0) {
                        BugpunchLog.w(TAG, "forgot-password failed: HTTP " + res.code);
                        handler.onDone(BugpunchStrings.text("credentialSignInForgotFailed",
                            "Couldn't send reset email (" + res.code + ")"), false);
                    } else {
                        handler.onDone(BugpunchStrings.text("credentialSignInOffline",
                            "Couldn't reach Bugpunch — check your connection"), false);
                    }
                    return;
                }
                // The message does not say whether the address has an account; the same text
                // follows every ok response.
                handler.onDone(BugpunchStrings.text("credentialSignInForgotSent",
                    "If that email has a Bugpunch account, a reset link is on its way."), true);
            }
        }, "Bugpunch.ForgotPassword").start();
    }
}
