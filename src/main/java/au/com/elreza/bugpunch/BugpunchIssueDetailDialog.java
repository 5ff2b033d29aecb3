/*
 * Builds and runs a full-screen dialog that shows one issue's report and comment thread and lets
 * the player reply with text and media. A static show call builds the view tree on the UI thread,
 * fetches the detail JSON on a cached thread pool and posts rendering back through a main-looper
 * handler, so view fields are only touched on the UI thread. Picked or pre-staged files become
 * PendingAttachment entries that upload at once; sending waits until none is uploading, posts the
 * comment, then refetches and re-renders. Video tiles open a nested player overlay, and dismissing
 * the dialog tears it down, stops the pool and runs the close callback.
 */
package au.com.elreza.bugpunch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Issue detail overlay.
 *
 * Two-pane layout — original description + reported attachments on the left
 * ("What you reported"); comment timeline (team + player bubbles) on
 * the right with a reply composer at the bottom. The panes sit side by side
 * in landscape and are stacked in portrait.
 *
 * Endpoints (via {@link BugpunchHttp}):
 *   GET  /api/v1/issues/:type/:id           → { issue, comments }
 *   POST /api/v1/issues/:type/:id/comment
 *   POST /api/v1/issues/comment-attachments → { url, type } (per attachment)
 */
public class BugpunchIssueDetailDialog {

    /**
     * Log tag passed to every BugpunchLog warning and to the error overlay report, so messages
     * from this dialog share one prefix.
     */
    private static final String TAG = "[Bugpunch.IssueDetail]";

    /**
     * Host for every view, resource lookup and system service; present() also uses it to move the
     * build onto the UI thread.
     */
    private final Activity activity;
    /**
     * Substituted for the ":type" placeholder in detailPath and commentPath; for example type
     * "bug" with id "42" yields /api/v1/issues/bug/42.
     */
    private final String issueType;
    /**
     * Never null or empty, because show returns before construction when it is, so both request
     * paths always carry an id segment.
     */
    private final String issueId;
    /**
     * Title shown until the detail response arrives and the default passed for a missing "title"
     * key; when it is null, "Issue" is used in both places.
     */
    private final String fallbackTitle;
    /**
     * Run by the dismiss listener after the video overlay and thread pool are shut down; may be
     * null.
     */
    private final Runnable onClosed;
    /** Media files staged before the overlay opened; uploaded right away and
     * attached to the first reply when it's sent. */
    private final String[] preStaged;

    /**
     * Runs every network call, poster extraction and thumbnail decode, each as its own task, so a
     * slow upload does not hold up the detail fetch. shutdownNow in the dismiss listener
     * interrupts whatever is still running.
     */
    private final ExecutorService net = Executors.newCachedThreadPool();
    /**
     * Main-looper handler that carries background results back to the UI thread and schedules the
     * send retry and the video ticker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Root content view: the backdrop is its first child and the video overlay is added after it,
     * so the overlay draws on top while the panel stays in place underneath.
     */
    private FrameLayout overlayHost;
    /**
     * Created in buildAndShow; the back and close buttons and the backdrop dismiss it, and the
     * capture flows hide and re-show it without dismissing.
     */
    private Dialog dialog;

    // Header
    private TextView titleView;
    /**
     * Status pill; shows a placeholder until renderDetail sets the label and swaps in a background
     * whose color statusColor picks.
     */
    private TextView statusView;

    // Left pane (original report)
    private View leftPane;
    /**
     * Filled by renderDetail with the trimmed description, or a localized placeholder when that is
     * empty.
     */
    private TextView descriptionView;
    /**
     * Tile row for the issue's own media; renderDetail refills it and then counts its children for
     * reportedCount.
     */
    private LinearLayout reportedGallery;
    /**
     * Hidden until renderDetail finds at least one tile in reportedGallery; it shows the number of
     * tiles built, not the raw media array length.
     */
    private TextView reportedCount;

    // Right pane (thread)
    private LinearLayout commentsColumn;
    /**
     * The ScrollView around commentsColumn, held as a View; renderDetail shows either it or
     * emptyState, and scrollCommentsToBottom casts it back to ScrollView.
     */
    private View commentsScrollView;
    /**
     * Placeholder that takes the thread's place when the comments array is missing or empty.
     */
    private View emptyState;
    /**
     * Gone whenever pending is empty; refreshStagedVisibility keeps it in step after every add,
     * remove and send.
     */
    private HorizontalScrollView stagedScroll;
    /**
     * Holds one chip per PendingAttachment, in the same order as the pending list.
     */
    private LinearLayout stagedStrip;

    // Split orchestration
    private LinearLayout splitContainer;
    /**
     * Vertical rule between the panes; visible only in the side-by-side landscape layout.
     */
    private View paneDivider;
    private View rightPane;
    /**
     * Orientation last applied to the split. The layout-change listener compares against it so the
     * panes are re-laid only when the orientation flips, and commentRow reads it to size bubble
     * text.
     */
    private boolean lastLandscape;

    // Composer
    private EditText replyBox;

    // Pending attachments awaiting send
    private final List<PendingAttachment> pending = new ArrayList<>();
    // Video overlay
    private View videoOverlay;
    /**
     * Non-null only while the video overlay is open; teardownVideoOverlay clears it before
     * stopping the player, so listeners that read the field afterwards see null.
     */
    private MediaPlayer videoPlayer;
    /** The player's output surface; released on teardown. */
    private Surface videoSurface;
    /**
     * Repeating progress updater for the open overlay; removed from the handler and cleared on
     * teardown.
     */
    private Runnable videoTicker;
    // Card width — used to cap message bubble width relative to the panel.
    private int cardWidthPx;

    /**
     * One staged file in the composer. It starts with uploading false; uploadPending sets
     * uploading, and uploadFinished either fills url, possibly replacing type, or drops the entry.
     * onSend only sends entries that have a non-empty url.
     */
    public static final class PendingAttachment {
        String path;
        String type;       // "image" | "video", or the type the server returned
        String mime;
        String url;        // populated after upload completes
        /**
         * True from the moment the upload is queued until its result is posted back; onSend defers
         * the whole send while any entry has it set.
         */
        boolean uploading;
        View chip;         // staged-strip tile (used for removal)
    }

    /**
     * Only reached through show, which has already checked activity and issueId.
     */
    private BugpunchIssueDetailDialog(Activity activity, String issueType, String issueId,
                                      String fallbackTitle, Runnable onClosed, String[] preStaged) {
        this.activity = activity;
        this.issueType = issueType;
        this.issueId = issueId;
        this.fallbackTitle = fallbackTitle;
        this.onClosed = onClosed;
        this.preStaged = preStaged;
    }

    /**
     * Opens with no staged media; identical to passing a null array.
     */
    public static void show(Activity activity, String issueType, String issueId,
                            String fallbackTitle, Runnable onClosed) {
        show(activity, issueType, issueId, fallbackTitle, onClosed, null);
    }

    /** Open the detail overlay, seeding the composer's staged attachments with
     * files the user captured before opening. They are uploaded and attached
     * to the first reply when it's sent. */
    public static void show(Activity activity, String issueType, String issueId,
                            String fallbackTitle, Runnable onClosed, String[] preStaged) {
        // A missing activity or id makes the call a silent no-op: no dialog is shown and onClosed
        // is never run.
        if (activity == null || issueId == null || issueId.isEmpty()) return;
        new BugpunchIssueDetailDialog(activity, issueType, issueId, fallbackTitle,
                onClosed, preStaged).present();
    }

    private void present() {
        // Views must be created on the main thread, so the build is queued there whatever thread
        // show was called on.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Any failure while building is logged and reported through
                // BugpunchSdkErrorOverlay instead of reaching the caller; the report call is
                // guarded too, so nothing escapes the runnable.
                try { buildAndShow(); }
                catch (Throwable t) {
                    BugpunchLog.w(TAG, "present failed", t);
                    try { BugpunchSdkErrorOverlay.reportThrowable(TAG, "present", t); } catch (Throwable ig) { }
                }
            }
        });
    }

    private void buildAndShow() {
        // Translucent, title-less theme so the window background set below is what surrounds the
        // card.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(BugpunchTheme.color("backdrop", 0xAA000000)));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ADJUST_RESIZE shrinks the window when the keyboard opens, which keeps the composer
            // at the bottom of the card on screen.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        final int textPrimary = BugpunchTheme.color("textPrimary", 0xFFFFFFFF);
        final int textMuted = BugpunchTheme.color("textMuted", 0xFF8C90A0);
        final int accentChat = BugpunchTheme.color("accentChat", 0xFF336199);

        // Backdrop — tap to dismiss.
        LinearLayout backdrop = new LinearLayout(activity);
        backdrop.setOrientation(LinearLayout.VERTICAL);
        backdrop.setGravity(android.view.Gravity.CENTER);
        backdrop.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Taps outside the card dismiss; the card is made clickable so taps on it are consumed
        // before they reach this listener.
        backdrop.setOnClickListener(v -> dialog.dismiss());

        boolean landscape = isLandscape();
        lastLandscape = landscape;
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Card width is capped to the screen minus the 16dp padding on each side. At density 2 on
        // a 2340px-wide landscape screen that is min(1440, 2276) = 1440px; on a 1080px portrait
        // screen min(840, 1016) = 840px.
        int maxWidth = landscape
                ? Math.min(dp(720), screenWidth - dp(32))
                : Math.min(dp(420), screenWidth - dp(32));
        // Kept for commentRow, which derives the maximum bubble text width from it.
        cardWidthPx = maxWidth;

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(BugpunchPretty.cardBackground(activity));
        BugpunchPretty.applyCardShadow(card);
        // Clickable so a tap on the card's own padding is consumed and does not fall through to
        // the backdrop's dismiss listener.
        card.setClickable(true);
        card.setPadding(dp(16), dp(14), dp(16), dp(12));
        backdrop.addView(card, new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Header ──────────────────────────────────────────────────────────
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);

        // Back arrow — closes the detail.
        TextView back = new TextView(activity);
        back.setText("\u2039");
        back.setTextColor(textPrimary);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        back.setPadding(dp(2), 0, dp(10), dp(2));
        back.setClickable(true);
        // Back only dismisses, leaving the host activity running, unlike the close button below.
        back.setOnClickListener(v -> dialog.dismiss());
        header.addView(back);

        titleView = new TextView(activity);
        // Placeholder text until the detail arrives; renderDetail overwrites it only when the
        // response carries an issue object.
        titleView.setText(fallbackTitle != null ? fallbackTitle : "Issue");
        titleView.setTextColor(textPrimary);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                BugpunchTheme.sp("fontSizeTitle", 16));
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        statusView = new TextView(activity);
        // Placeholder status; it stays if the detail fetch fails.
        statusView.setText("\u2026");
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        statusView.setGravity(android.view.Gravity.CENTER);
        statusView.setPadding(dp(8), dp(3), dp(8), dp(3));
        android.graphics.drawable.GradientDrawable pillBg =
                new android.graphics.drawable.GradientDrawable();
        pillBg.setColor(accentChat);
        pillBg.setCornerRadius(dp(10));
        statusView.setBackground(pillBg);
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pillLp.leftMargin = dp(8);
        header.addView(statusView, pillLp);

        TextView close = new TextView(activity);
        close.setText("\u00D7");
        close.setTextColor(textMuted);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        close.setPadding(dp(10), 0, dp(4), 0);
        close.setClickable(true);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            // A dedicated host activity goes away with the overlay.
            if (activity != BugpunchUI.gameActivity()) activity.finish();
        });
        header.addView(close);
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ── Split panes ─────────────────────────────────────────────────────
        splitContainer = new LinearLayout(activity);
        // Orientation is set again by applyResponsiveLayout; setting it here gives the split a
        // valid orientation before its children are added.
        splitContainer.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout.LayoutParams splitLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        splitLp.topMargin = dp(12);
        card.addView(splitContainer, splitLp);

        // The panes are built before being added so their fields are assigned;
        // applyResponsiveLayout returns early if either is still null.
        leftPane = buildLeftPane(textMuted);
        rightPane = buildRightPane(textMuted, accentChat);
        paneDivider = new View(activity);
        paneDivider.setBackgroundColor(
                BugpunchTheme.color("cardBorder", 0xFF2A3240));

        // Child order is left, divider, right in both orientations; only the orientation and the
        // children's layout params change on rotation.
        splitContainer.addView(leftPane);
        splitContainer.addView(paneDivider);
        splitContainer.addView(rightPane);
        // Sets weights, divider visibility and the capped height; it casts the split's layout
        // params, which the addView above made LinearLayout params.
        applyResponsiveLayout(landscape);

        // Re-layout on rotation.
        backdrop.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // This fires on every relayout, including the keyboard resize, so comparing with
            // lastLandscape keeps the panes from being re-laid unless the orientation really
            // changed.
            boolean nowLandscape = isLandscape();
            if (nowLandscape != lastLandscape) {
                lastLandscape = nowLandscape;
                applyResponsiveLayout(nowLandscape);
            }
        });

        // FrameLayout wrapping the backdrop so nested overlays (video overlay)
        // can attach above the panel without dismissing the parent dialog.
        overlayHost = new FrameLayout(activity);
        overlayHost.addView(backdrop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialog.setContentView(overlayHost);
        // The single cleanup point: the video player is released, the thread pool is interrupted
        // and the caller learns the dialog closed.
        dialog.setOnDismissListener(di -> {
            teardownVideoOverlay();
            net.shutdownNow();
            if (onClosed != null) onClosed.run();
        });
        dialog.show();

        // The fetch starts only after the dialog is showing, so the header first shows the
        // fallback title and placeholder status.
        load();

        // Seed media staged by the caller — they upload immediately and attach
        // to the first sent reply. Shown as staged chips so the user sees
        // what's queued. Same flow as in-dialog Attach.
        if (preStaged != null) {
            // Null or empty entries and files that no longer exist are skipped silently; the rest
            // go through onMediaPicked, which also enforces its limit of ten.
            for (String p : preStaged) {
                if (p != null && !p.isEmpty() && new File(p).exists()) onMediaPicked(p);
            }
        }
    }

    // ── Left pane: original report ─────────────────────────────────────────

    private View buildLeftPane(int textMuted) {
        // The whole report column scrolls, so a long description cannot push the gallery out of
        // the capped split height.
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(col, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // "What you reported" header
        col.addView(sectionHeader(BugpunchStrings.text("issueReportedHeader", "What you reported")));

        // Description text
        descriptionView = new TextView(activity);
        descriptionView.setTextColor(BugpunchTheme.color("textSecondary", 0xFFB8BEC9));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                (float) BugpunchTheme.sp("fontSizeBody", 14) + 2f);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = dp(6);
        col.addView(descriptionView, descLp);

        // Reported attachments gallery
        HorizontalScrollView galleryScroll = new HorizontalScrollView(activity);
        galleryScroll.setHorizontalScrollBarEnabled(false);
        reportedGallery = new LinearLayout(activity);
        reportedGallery.setOrientation(LinearLayout.HORIZONTAL);
        galleryScroll.addView(reportedGallery);
        LinearLayout.LayoutParams galLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        galLp.topMargin = dp(8);
        col.addView(galleryScroll, galLp);

        reportedCount = new TextView(activity);
        reportedCount.setTextColor(BugpunchTheme.color("textMuted", 0xFF8C90A0));
        reportedCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        reportedCount.setVisibility(View.GONE);
        LinearLayout.LayoutParams cntLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cntLp.topMargin = dp(4);
        col.addView(reportedCount, cntLp);
        return scroll;
    }

    // ── Right pane: thread + composer ──────────────────────────────────────

    private View buildRightPane(int textMuted, int accentChat) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);

        // Section header
        TextView header = sectionHeader(BugpunchStrings.text("issueUpdatesHeader", "Comments"));
        LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hLp.bottomMargin = dp(6);
        col.addView(header, hLp);

        // Comments scroll
        ScrollView cs = new ScrollView(activity);
        cs.setVerticalScrollBarEnabled(false);
        commentsColumn = new LinearLayout(activity);
        commentsColumn.setOrientation(LinearLayout.VERTICAL);
        cs.addView(commentsColumn);
        // Zero height with weight 1 lets the thread take whatever height remains after the header,
        // staged strip and composer; emptyState uses the same params and only one of the two is
        // visible at a time.
        LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        col.addView(cs, csLp);
        commentsScrollView = cs;

        // Empty state — shown when no comments
        emptyState = buildEmptyState(textMuted);
        LinearLayout.LayoutParams esLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        col.addView(emptyState, esLp);
        // Hidden until renderDetail decides, so before the first response neither the placeholder
        // nor any comment shows.
        emptyState.setVisibility(View.GONE);

        // Staged attachment strip (above composer)
        stagedScroll = new HorizontalScrollView(activity);
        stagedScroll.setHorizontalScrollBarEnabled(false);
        stagedScroll.setVisibility(View.GONE);
        stagedStrip = new LinearLayout(activity);
        stagedStrip.setOrientation(LinearLayout.HORIZONTAL);
        stagedScroll.addView(stagedStrip);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = dp(8);
        col.addView(stagedScroll, stLp);

        // Composer
        LinearLayout composer = new LinearLayout(activity);
        composer.setOrientation(LinearLayout.HORIZONTAL);
        composer.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams cmpLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cmpLp.topMargin = dp(8);
        col.addView(composer, cmpLp);

        // Theme colors are read again here because only textMuted and accentChat are passed in.
        int textPrimary = BugpunchTheme.color("textPrimary", 0xFFFFFFFF);
        int textMutedColor = BugpunchTheme.color("textMuted", 0xFF8C90A0);

        // Attach button (paperclip)
        TextView attach = new TextView(activity);
        attach.setText("\uD83D\uDCCE");
        attach.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        attach.setGravity(android.view.Gravity.CENTER);
        android.graphics.drawable.GradientDrawable attachBg =
                new android.graphics.drawable.GradientDrawable();
        attachBg.setColor(BugpunchTheme.color("cardBorder", 0xFF2A3240));
        attachBg.setCornerRadius(dp(8));
        attach.setBackground(attachBg);
        attach.setPadding(dp(10), dp(8), dp(10), dp(8));
        attach.setClickable(true);
        attach.setOnClickListener(v -> onAttachTapped(v));
        composer.addView(attach, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        replyBox = new EditText(activity);
        replyBox.setHint(BugpunchStrings.text("issueReplyHint", "Reply to the team\u2026"));
        replyBox.setTextColor(textPrimary);
        replyBox.setHintTextColor(textMutedColor);
        replyBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                BugpunchTheme.sp("fontSizeBody", 14));
        replyBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // With the send action the keyboard's action key sends; the listener below routes that
        // action to onSend.
        replyBox.setImeOptions(EditorInfo.IME_ACTION_SEND);
        replyBox.setMaxLines(4);
        // Returns true only for the send action; other editor actions fall through to default
        // handling.
        replyBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                onSend();
                return true;
            }
            return false;
        });
        android.graphics.drawable.GradientDrawable inBg =
                new android.graphics.drawable.GradientDrawable();
        // Falls back to the card border color when the theme has no inputBackground entry.
        inBg.setColor(BugpunchTheme.color("inputBackground",
                BugpunchTheme.color("cardBorder", 0xFF2A3240)));
        inBg.setStroke(dp(1), BugpunchTheme.color("cardBorder", 0xFF2A3240));
        inBg.setCornerRadius(dp(10));
        replyBox.setBackground(inBg);
        replyBox.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        boxLp.leftMargin = dp(8);
        composer.addView(replyBox, boxLp);

        TextView send = new TextView(activity);
        send.setText(BugpunchStrings.text("issueReplySend", "Send"));
        send.setTextColor(0xFFFFFFFF);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setGravity(android.view.Gravity.CENTER);
        send.setPadding(dp(14), dp(9), dp(14), dp(9));
        android.graphics.drawable.GradientDrawable sendBg =
                new android.graphics.drawable.GradientDrawable();
        sendBg.setColor(accentChat);
        sendBg.setCornerRadius(dp(10));
        send.setBackground(sendBg);
        send.setClickable(true);
        // The button and the keyboard action share onSend, which guards against an empty reply and
        // waits for uploads in flight.
        send.setOnClickListener(v -> onSend());
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sendLp.leftMargin = dp(8);
        composer.addView(send, sendLp);
        return col;
    }

    /**
     * Small bold all-caps muted label used for both pane titles.
     */
    private TextView sectionHeader(String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(BugpunchTheme.color("textMuted", 0xFF8C90A0));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setAllCaps(true);
        return t;
    }

    /**
     * Centred placeholder; the message is capped at 260dp so it wraps instead of spanning a wide
     * pane.
     */
    private View buildEmptyState(int textMuted) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(android.view.Gravity.CENTER);

        TextView emoji = new TextView(activity);
        emoji.setText("\uD83D\uDCAC");
        emoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        emoji.setGravity(android.view.Gravity.CENTER);
        // Wrap it in a circle background
        android.graphics.drawable.GradientDrawable circle =
                new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(BugpunchTheme.color("cardBorder", 0xFF2A3240));
        emoji.setBackground(circle);
        col.addView(emoji, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView msg = new TextView(activity);
        msg.setText(BugpunchStrings.text("issueNoUpdates",
                "No updates yet \u2014 the team will reply here."));
        msg.setTextColor(textMuted);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        msg.setGravity(android.view.Gravity.CENTER);
        msg.setMaxWidth(dp(260));
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dp(12);
        col.addView(msg, msgLp);
        return col;
    }

    // ── Layout helpers ─────────────────────────────────────────────────────

    private boolean isLandscape() {
        // Any orientation other than landscape, including an undefined one, is treated as
        // portrait.
        return activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Side-by-side panes in landscape, stacked in portrait — re-applied when the device rotates. */
    private void applyResponsiveLayout(boolean landscape) {
        // Guard for calls made before both panes exist.
        if (splitContainer == null || leftPane == null || rightPane == null) return;
        if (landscape) {
            splitContainer.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            splitContainer.setOrientation(LinearLayout.VERTICAL);
        }
        // Cap height so the overlay doesn't exceed the screen.
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        if (landscape) {
            // Weights 42 and 58 share the width left after the 1dp divider and its 7dp margins;
            // with 1000px left over, the report gets 420px and the thread 580px.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 42f);
            leftPane.setLayoutParams(lp);
            if (paneDivider != null) {
                paneDivider.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                        dp(1), ViewGroup.LayoutParams.MATCH_PARENT);
                dLp.leftMargin = dp(7);
                dLp.rightMargin = dp(7);
                paneDivider.setLayoutParams(dLp);
            }
            LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 58f);
            rightPane.setLayoutParams(rLp);
            // The existing params object is edited and set back so the new height triggers a
            // layout pass.
            LinearLayout.LayoutParams cLp = (LinearLayout.LayoutParams) splitContainer.getLayoutParams();
            cLp.height = Math.min(dp(360), screenH - dp(120));
            cLp.topMargin = dp(12);
            splitContainer.setLayoutParams(cLp);
        } else {
            // In portrait the report keeps its natural height and the thread, with zero height and
            // weight 1, takes what remains of the capped split.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(12);
            leftPane.setLayoutParams(lp);
            if (paneDivider != null) paneDivider.setVisibility(View.GONE);
            LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            rightPane.setLayoutParams(rLp);
            LinearLayout.LayoutParams cLp = (LinearLayout.LayoutParams) splitContainer.getLayoutParams();
            cLp.height = Math.min(dp(440), screenH - dp(120));
            cLp.topMargin = dp(12);
            splitContainer.setLayoutParams(cLp);
        }
    }

    private int dp(int v) {
        // Rounds to the nearest pixel; at density 2.75, dp(16) gives 44.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Input method failures are ignored; focus is cleared regardless so the caret leaves the
     * emptied box.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(replyBox.getWindowToken(), 0);
        } catch (Throwable ig) { }
        replyBox.clearFocus();
    }

    // ── Rendering ──────────────────────────────────────────────────────────

    private void load() {
        net.execute(new Runnable() {
            @Override public void run() { fetchDetail(); }
        });
    }

    private void fetchDetail() {
        // A null body covers both a missing server configuration and a non-OK status; nothing is
        // rendered and the header keeps its fallback text.
        String body = http("GET", detailPath(), null);
        if (body == null) return;
        try {
            JSONObject root = new JSONObject(body);
            final JSONObject issue = root.optJSONObject("issue");
            final JSONArray comments = root.optJSONArray("comments");
            // Parsing happens on the worker thread; only the parsed objects cross to the UI
            // thread.
            ui.post(new Runnable() {
                @Override public void run() { renderDetail(issue, comments); }
            });
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "detail parse failed", t);
        }
    }

    /**
     * Called for the first fetch and after each send. A null issue leaves the header, description
     * and gallery as they were, but the thread is always rebuilt from the comments array.
     */
    private void renderDetail(JSONObject issue, JSONArray comments) {
        // A fetch that answers after the dialog closed finds the pool shut down: nothing to render.
        if (net.isShutdown()) return;
        if (issue != null) {
            String t = issue.optString("title", fallbackTitle != null ? fallbackTitle : "Issue");
            titleView.setText(t);
            String desc = issue.optString("description", "").trim();
            descriptionView.setText(desc.isEmpty()
                    ? BugpunchStrings.text("issueNoDescription", "No description yet.")
                    : desc);
            // An empty statusLabel is replaced by the localized "Reported"; the category, when
            // non-empty, rather than the label drives the pill color.
            String statusLabel = issue.optString("statusLabel", "Reported");
            String statusCat = issue.optString("statusCategory", "");
            statusView.setText(statusLabel.isEmpty()
                    ? BugpunchStrings.text("issueStatusReported", "Reported") : statusLabel);
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setColor(statusColor(statusCat, statusLabel));
            bg.setCornerRadius(dp(10));
            statusView.setBackground(bg);

            // Reported gallery
            fillGallery(reportedGallery, issue.optJSONArray("media"), dp(100));
            // Counts the tiles actually added, so media entries with no url are not counted.
            int n = reportedGallery.getChildCount();
            if (n == 0) {
                reportedCount.setVisibility(View.GONE);
            } else {
                reportedCount.setVisibility(View.VISIBLE);
                reportedCount.setText(n == 1 ? "\uD83D\uDDBC 1 attachment" : "\uD83D\uDDBC " + n + " attachments");
            }
        }

        // Thread
        commentsColumn.removeAllViews();
        int total = comments != null ? comments.length() : 0;
        boolean hasData = total > 0;
        emptyState.setVisibility(hasData ? View.GONE : View.VISIBLE);
        commentsScrollView.setVisibility(hasData ? View.VISIBLE : View.GONE);

        // Find the last dev message as the highlight target.
        int lastDevIdx = -1;
        // Scans back from the end for the newest comment not marked fromPlayer; for comments
        // [team, player, team, player] that is index 2. Only that comment can be highlighted.
        for (int i = total - 1; i >= 0; i--) {
            JSONObject c = comments.optJSONObject(i);
            if (c != null && !c.optBoolean("fromPlayer", false)) { lastDevIdx = i; break; }
        }
        for (int i = 0; i < total; i++) {
            JSONObject c = comments.optJSONObject(i);
            if (c == null) continue;
            // Highlighting also needs the comment to count as unread; with no unread flag at all
            // commentIsUnread returns true, so the newest team reply is highlighted by default.
            boolean highlight = (i == lastDevIdx) && commentIsUnread(c);
            commentsColumn.addView(commentRow(c, highlight));
        }
    }

    /**
     * The first key present wins, checked as unread, then isNew, then new; {"isNew": false, "new":
     * true} counts as read because isNew is checked first. A comment with none of the keys counts
     * as unread.
     */
    private boolean commentIsUnread(JSONObject comment) {
        if (comment.has("unread")) return comment.optBoolean("unread", true);
        if (comment.has("isNew")) return comment.optBoolean("isNew", true);
        if (comment.has("new")) return comment.optBoolean("new", true);
        return true;
    }

    /**
     * Builds one chat row. fromPlayer decides alignment, bubble color and author label; the
     * highlight adds an accent border and the New pill, and only for team comments.
     */
    private View commentRow(JSONObject comment, boolean highlighted) {
        String author = comment.optString("author", "");
        String body = comment.optString("body", "");
        boolean fromPlayer = comment.optBoolean("fromPlayer", false);
        JSONArray media = comment.optJSONArray("media");

        int textPrimary = BugpunchTheme.color("textPrimary", 0xFFFFFFFF);
        int accentChat = BugpunchTheme.color("accentChat", 0xFF336199);
        int textMuted = BugpunchTheme.color("textMuted", 0xFF8C90A0);
        int cardBorder = BugpunchTheme.color("cardBorder", 0xFF2A3240);

        // Row container — bubble (left for dev, right for player).
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes player bubbles to the far side; team bubbles stay at the start.
        row.setGravity(fromPlayer ? android.view.Gravity.END : android.view.Gravity.START);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(6);
        row.setLayoutParams(rowLp);

        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setColor(fromPlayer ? accentChat : cardBorder);
        bg.setCornerRadius(dp(12));
        if (highlighted && !fromPlayer) {
            bg.setStroke(dp(1), accentChat);
        }
        bubble.setBackground(bg);
        bubble.setPadding(dp(10), dp(8), dp(10), dp(8));
        bubble.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bubble.setMinimumWidth(dp(60));
        row.addView(bubble);

        // Header row (author + timestamp)
        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bubble.addView(headerRow);

        TextView authorView = new TextView(activity);
        // Player comments always show the localized "You"; team comments show the author, or the
        // localized "Team" when it is empty.
        String who = fromPlayer ? BugpunchStrings.text("issueAuthorYou", "You")
                : (TextUtils.isEmpty(author)
                    ? BugpunchStrings.text("issueAuthorTeam", "Team") : author);
        authorView.setText(who);
        authorView.setTextColor(fromPlayer ? 0xFFFFFFFF : accentChat);
        authorView.setTypeface(Typeface.DEFAULT_BOLD);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        headerRow.addView(authorView);

        // "New" pill — shown only on the most recent dev comment while the
        // server still flags it as unread.
        if (highlighted && !fromPlayer) {
            TextView pill = new TextView(activity);
            pill.setText(BugpunchStrings.text("issueNewPill", "New"));
            pill.setTextColor(0xFFFFFFFF);
            pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            pill.setTypeface(Typeface.DEFAULT_BOLD);
            pill.setAllCaps(true);
            pill.setPadding(dp(6), dp(1), dp(6), dp(1));
            android.graphics.drawable.GradientDrawable pillBg =
                    new android.graphics.drawable.GradientDrawable();
            pillBg.setColor(accentChat);
            pillBg.setCornerRadius(dp(8));
            pill.setBackground(pillBg);
            LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pLp.leftMargin = dp(6);
            headerRow.addView(pill, pLp);
        }

        // Relative timestamp
        String ts = relativeTime(comment.optString("createdAt", ""));
        if (!ts.isEmpty()) {
            TextView tsView = new TextView(activity);
            tsView.setText("\u00B7 " + ts);
            tsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tsView.setTextColor(fromPlayer ? 0xB3FFFFFF : textMuted);
            LinearLayout.LayoutParams tsLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tsLp.leftMargin = dp(6);
            headerRow.addView(tsView, tsLp);
        }

        if (body != null && !body.isEmpty()) {
            TextView bodyView = new TextView(activity);
            bodyView.setText(body);
            bodyView.setTextColor(fromPlayer ? 0xFFFFFFFF : textPrimary);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    BugpunchTheme.sp("fontSizeBody", 14));
            // Text width budget: 45% of the card in landscape, where the thread pane is narrower,
            // else the whole card; then 86% of that minus 40dp. At density 2, a 1440px landscape
            // card gives round(648 * 0.86) - 80 = 477px, and an 840px portrait card gives 722 - 80
            // = 642px.
            int maxBubble = lastLandscape
                    ? Math.round(cardWidthPx * 0.45f) : cardWidthPx;
            maxBubble = Math.round(maxBubble * 0.86f) - dp(40);
            bodyView.setMaxWidth(maxBubble);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyLp.topMargin = dp(2);
            bubble.addView(bodyView, bodyLp);
        }

        // Comment-embedded media — horizontal scroll of tiles below the body.
        if (media != null && media.length() > 0) {
            HorizontalScrollView hs = new HorizontalScrollView(activity);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout gallery = new LinearLayout(activity);
            gallery.setOrientation(LinearLayout.HORIZONTAL);
            hs.addView(gallery);
            // Comment tiles are built by the same fillGallery and mediaTile path as the report
            // gallery, only smaller.
            fillGallery(gallery, media, dp(76));
            LinearLayout.LayoutParams hsLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hsLp.topMargin = dp(6);
            bubble.addView(hs, hsLp);
        }
        return row;
    }

    /** "just now", "5m ago", "3h ago", "2d ago", else a short date; "" when unparseable. */
    private String relativeTime(String iso) {
        // Null or empty input gives "" and the caller then omits the timestamp.
        if (iso == null || iso.isEmpty()) return "";
        long time;
        try {
            String trimmed = iso.trim();
            // Only the first 19 characters, the pattern's seconds-precision part, are parsed, and
            // as UTC; a string shorter than that fails to match the pattern and returns "".
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = fmt.parse(trimmed.length() >= 19 ? trimmed.substring(0, 19) : trimmed).getTime();
        } catch (Throwable t) {
            return "";
        }
        // Future times clamp to zero and show "just now". A comment 7,200 seconds old is under
        // 86,400, so 7200 / 3600 gives "2h ago"; ten days exceeds 604,800 and falls through to a
        // month-and-day date.
        long secs = (System.currentTimeMillis() - time) / 1000L;
        if (secs < 0L) secs = 0L;
        if (secs < 60L) return "just now";
        if (secs < 3600L) return (secs / 60L) + "m ago";
        if (secs < 86400L) return (secs / 3600L) + "h ago";
        if (secs < 604800L) return (secs / 86400L) + "d ago";
        return new SimpleDateFormat("MMM d", Locale.US).format(new Date(time));
    }

    /**
     * Posted so the scroll runs after the freshly added rows are laid out; scrolling at once would
     * stop at the old bottom.
     */
    private void scrollCommentsToBottom() {
        if (commentsScrollView instanceof ScrollView) {
            final ScrollView sv = (ScrollView) commentsScrollView;
            sv.post(new Runnable() {
                @Override public void run() { sv.fullScroll(View.FOCUS_DOWN); }
            });
        }
    }

    /**
     * Matches substrings of the lowercased category, or of the label when the category is empty,
     * in a fixed order: in-progress words, then fixed, then closed. "closed - fixed" gets the
     * fixed color because "fixed" is tested first; anything unmatched gets the reported color.
     */
    private int statusColor(String category, String label) {
        String key = (category == null || category.isEmpty() ? label : category).toLowerCase();
        if (key.contains("progress") || key.contains("triag") || key.contains("review")) {
            return BugpunchTheme.color("statusInProgress", 0xFFB7791F);
        }
        if (key.contains("fixed") || key.contains("resolv") || key.contains("done")
                || key.contains("complete")) {
            return BugpunchTheme.color("statusFixed", 0xFF2F855A);
        }
        if (key.contains("closed") || key.contains("wont") || key.contains("duplicate")
                || key.contains("declin")) {
            return BugpunchTheme.color("statusClosed", 0xFF4A5568);
        }
        return BugpunchTheme.color("statusReported", 0xFF4A5568);
    }

    /**
     * Example: type "bug" and id "42" produce /api/v1/issues/bug/42, which http() appends to the
     * server URL.
     */
    private String detailPath() {
        return "/api/v1/issues/:type/:id"
                .replace(":type", issueType).replace(":id", issueId);
    }

    /**
     * Same substitution as detailPath with /comment appended; used only for the POST in
     * postComment.
     */
    private String commentPath() {
        return "/api/v1/issues/:type/:id/comment"
                .replace(":type", issueType).replace(":id", issueId);
    }

    // ── Gallery / attachment tiles ────────────────────────────────────────

    private void fillGallery(LinearLayout host, JSONArray items, int tilePx) {
        if (host == null) return;
        host.removeAllViews();
        int n = items != null ? items.length() : 0;
        for (int i = 0; i < n; i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            View tile = mediaTile(o, tilePx);
            if (tile != null) host.addView(tile);
        }
    }

    /** Square thumbnail tile with rounded corners. */
    private FrameLayout squareTile(int px) {
        // Clipping to the outline makes the rounded background also round the thumbnail's corners;
        // the 8dp right margin spaces tiles in a row.
        FrameLayout box = new FrameLayout(activity);
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setColor(BugpunchTheme.color("cardBorder", 0xFF2A3240));
        bg.setCornerRadius(dp(8));
        box.setBackground(bg);
        box.setClipToOutline(true);
        box.setElevation(dp(4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
        lp.rightMargin = dp(8);
        lp.topMargin = dp(3);
        lp.bottomMargin = dp(3);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Reads "url", falling back to "Url"; an item with neither yields no tile. The type defaults
     * to image, and only a case-insensitive "video" gets the play glyph, duration badge and in-app
     * player; everything else opens through BugpunchHttp.openServerFile.
     */
    private View mediaTile(JSONObject item, int tilePx) {
        String kind = item.optString("type", "image");
        final String url = item.optString("url", item.optString("Url", ""));
        if (url.isEmpty()) return null;
        final boolean isVideo = "video".equalsIgnoreCase(kind);

        FrameLayout tile = squareTile(tilePx);
        tile.setClickable(true);
        if (isVideo) {
            tile.setOnClickListener(v -> playVideoInApp(url));
        } else {
            tile.setOnClickListener(v -> openServerMediaFile(url, v));
        }

        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tile.addView(iv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (isVideo) {
            // Play glyph overlay.
            FrameLayout.LayoutParams plLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plLp.gravity = android.view.Gravity.CENTER;
            TextView play = new TextView(activity);
            play.setText("\u25B6");
            play.setTextColor(0xFFFFFFFF);
            play.setShadowLayer(4, 0, 1, 0x99000000);
            // Glyph size in pixels is 30% of the tile but never under 20dp: a 100dp tile at
            // density 2 gives max(40, 60) = 60px.
            play.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(dp(20), tilePx * 0.3f));
            tile.addView(play, plLp);

            // Duration label — filled in asynchronously once MediaMetadataRetriever
            // reads the duration; sits at the bottom-right of the tile.
            TextView duration = new TextView(activity);
            duration.setTextColor(0xFFFFFFFF);
            duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            duration.setTypeface(Typeface.DEFAULT_BOLD);
            duration.setGravity(android.view.Gravity.CENTER);
            duration.setPadding(dp(4), dp(1), dp(4), dp(1));
            android.graphics.drawable.GradientDrawable dBg =
                    new android.graphics.drawable.GradientDrawable();
            dBg.setColor(0xBF000000);
            dBg.setCornerRadius(dp(4));
            duration.setBackground(dBg);
            duration.setVisibility(View.GONE);
            FrameLayout.LayoutParams durLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            durLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
            durLp.rightMargin = dp(3);
            durLp.bottomMargin = dp(3);
            tile.addView(duration, durLp);

            // The duration label stays hidden unless extraction reads a duration.
            generatePoster(url, iv, duration);
        } else {
            // Image — loaded asynchronously by BugpunchImageLoader.
            BugpunchImageLoader.load(activity, url, iv, tilePx, null);
        }
        return tile;
    }

    /** Asynchronously pull the first video frame + duration. Sets the ImageView
     * bitmap and makes the duration label visible on success. */
    private void generatePoster(final String url, final ImageView iv, final TextView durLabel) {
        net.execute(new Runnable() {
            @Override public void run() { extractFrame(url, iv, durLabel); }
        });
    }

    /**
     * Runs on the thread pool and always posts its result back, so the image view and label are
     * only touched on the UI thread.
     */
    private void extractFrame(String url, ImageView iv, TextView durLabel) {
        Bitmap frame = null;
        String durationText = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Server URLs, absolute or starting with "/", go through the resolver with the base
            // headers; local files use the plain setDataSource path.
            if (url.startsWith("http://") || url.startsWith("https://") || (url.startsWith("/") && !new File(url).isFile())) {
                String resolved = BugpunchImageLoader.resolveUrl(url);
                Map<String,String> headers = BugpunchHttp.baseHeaders(activity);
                // Passes the same base headers the JSON requests use, or an empty map when there
                // are none.
                if (headers != null) mmr.setDataSource(resolved, headers);
                else mmr.setDataSource(resolved, new HashMap<String,String>());
            } else {
                mmr.setDataSource(url);
            }
            // Grab the frame at 0.1s.
            frame = mmr.getFrameAtTime(100_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (dur != null) {
                // Milliseconds rounded to the nearest second: "125400" gives (125400 + 500) / 1000
                // = 125, shown as " 2:05 " with a space either side for the badge.
                long ms = Long.parseLong(dur);
                int totalSec = (int) ((ms + 500) / 1000);
                durationText = String.format(Locale.US, " %d:%02d ", totalSec / 60, totalSec % 60);
            }
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "poster generation failed: " + t.getMessage());
        } finally {
            // Released in finally so the retriever is freed on success and on failure alike.
            try { mmr.release(); } catch (Throwable ig) { }
        }
        final Bitmap frameFinal = frame;
        final String durFinal = durationText;
        // Posts even when both results are null, in which case setPosterFrame changes nothing.
        ui.post(new Runnable() {
            @Override public void run() { setPosterFrame(frameFinal, iv, durFinal, durLabel); }
        });
    }

    /**
     * A null frame leaves the tile's plain background; a null label, as staged chips pass, skips
     * the duration.
     */
    private static void setPosterFrame(Bitmap frame, ImageView iv, String durText, TextView durLabel) {
        if (frame != null) iv.setImageBitmap(frame);
        if (durText != null && durLabel != null) {
            durLabel.setText(durText);
            durLabel.setVisibility(View.VISIBLE);
        }
    }

    private void openServerMediaFile(String url, View v) {
        BugpunchHttp.openServerFile(activity, url);
    }

    /** Decode a local file as a thumbnail. Uses inSampleSize to keep the
     * decoded bitmap modest; CENTER_CROP scaling on the ImageView handles the
     * exact tile geometry. */
    private void decodeLocalThumb(final String path, final ImageView iv, final int targetPx) {
        net.execute(new Runnable() {
            @Override public void run() { decodeThumbnail(path, targetPx, iv); }
        });
    }

    /**
     * Two passes: a bounds-only decode reads the size, then the sample doubles until the longest
     * side fits within twice the tile. A 108px tile gives target 216, and a 4000px photo ends at
     * sample 32, about 125px. If the probe fails the size is -1, the sample stays 1, and the
     * second decode decides.
     */
    private void decodeThumbnail(String path, int targetPx, final ImageView iv) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, probe);
            int srcMax = Math.max(probe.outWidth, probe.outHeight);
            int target = Math.max(targetPx * 2, 1); // 2× the tile size
            int sample = 1;
            while (srcMax / sample > target) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(sample, 1);
            bmp = BitmapFactory.decodeFile(path, opts);
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "local thumb decode failed: " + t.getMessage());
        }
        final Bitmap bitmap = bmp;
        // A failed decode posts nothing, leaving the chip's plain background.
        if (bitmap == null) return;
        ui.post(new Runnable() {
            @Override public void run() { setThumbnail(iv, bitmap); }
        });
    }

    private static void setThumbnail(ImageView iv, Bitmap bmp) {
        iv.setImageBitmap(bmp);
    }

    // ── Attach flow ────────────────────────────────────────────────────────

    private void onAttachTapped(View v) {
        // Item ids 1 to 4 are what menuItemSelected switches on; changing one means changing the
        // other.
        android.widget.PopupMenu menu = new android.widget.PopupMenu(activity, v);
        menu.getMenu().add(0, 1, 0, BugpunchStrings.text("attachScreenshot", "\uD83D\uDCF7  Screenshot"));
        menu.getMenu().add(0, 2, 1, BugpunchStrings.text("attachRecordVideo", "\uD83C\uDFA5  Record video"));
        menu.getMenu().add(0, 3, 2, BugpunchStrings.text("issueAttachImage", "\uD83D\uDDBC  Attach image"));
        menu.getMenu().add(0, 4, 3, BugpunchStrings.text("issueAttachVideo", "\uD83C\uDFAC  Attach video"));
        menu.setOnMenuItemClickListener(item -> menuItemSelected(item));
        menu.show();
    }

    private boolean menuItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == 1) {
            // Screenshot via the capture pill; the dialog steps aside while capturing.
            BugpunchCapturePill.captureScreenshot(null, "jpg", 90,
                dialog::hide, dialog::show, this::attachmentPicked);
            return true;
        }
        if (id == 2) {
            // Video recording uses the same hide and re-show callbacks and attaches only a kept
            // recording; hide keeps the Dialog alive, so its views and the pending list survive
            // the capture.
            BugpunchCapturePill.captureVideo(null,
                dialog::hide, dialog::show, (path, kept) -> { if (kept) attachmentPicked(path); });
            return true;
        }
        // The boolean selects video picking; the result comes back through attachmentPicked, which
        // drops a null path.
        if (id == 3) { BugpunchImagePicker.pick(activity, false, this::attachmentPicked); return true; }
        if (id == 4) { BugpunchImagePicker.pick(activity, true,  this::attachmentPicked); return true; }
        return false;
    }

    /**
     * Shared callback for the capture tools and both pickers; a null path adds nothing.
     */
    private void attachmentPicked(String path) {
        if (path == null) return;
        onMediaPicked(path);
    }

    private void onMediaPicked(String path) {
        if (path == null || path.isEmpty()) return;
        // Staging is capped at ten; further picks are ignored with no chip and no message.
        if (pending.size() >= 10) return;
        // Image or video is decided by extension alone; an unrecognised extension is staged as an
        // image with image/jpeg.
        boolean isVideo = isVideoPath(path);
        final PendingAttachment att = new PendingAttachment();
        att.path = path;
        att.type = isVideo ? "video" : "image";
        att.mime = mimeForPath(path, isVideo);

        // Staged chip — compact square tile w/ delete button.
        FrameLayout chip = squareTile(dp(54));
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        chip.addView(iv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (isVideo) {
            // Staged video chips reuse poster extraction with a local path, which takes the plain
            // setDataSource branch, and pass no duration label.
            generatePoster(path, iv, null);
            TextView play = new TextView(activity);
            play.setText("\u25B6");
            play.setTextColor(0xFFFFFFFF);
            play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pl.gravity = android.view.Gravity.CENTER;
            chip.addView(play, pl);
        } else {
            // Async decode so the panel doesn't stall on large JPEGs.
            decodeLocalThumb(path, iv, dp(54));
        }

        // Remove "×" — small dark dot at top-right.
        TextView rm = new TextView(activity);
        rm.setText("\u00D7");
        rm.setTextColor(0xFFFFFFFF);
        rm.setTypeface(Typeface.DEFAULT_BOLD);
        rm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        rm.setGravity(android.view.Gravity.CENTER);
        android.graphics.drawable.GradientDrawable rmBg =
                new android.graphics.drawable.GradientDrawable();
        rmBg.setColor(0xCC000000);
        rmBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        rm.setBackground(rmBg);
        rm.setClickable(true);
        // The lambda captures this entry, so the button removes its own chip however many others
        // were removed before it.
        rm.setOnClickListener(v -> chipRemoveTapped(att, v));
        FrameLayout.LayoutParams rmLp = new FrameLayout.LayoutParams(dp(18), dp(18));
        rmLp.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
        rmLp.topMargin = dp(1);
        rmLp.rightMargin = dp(1);
        chip.addView(rm, rmLp);

        // The chip is stored before the upload starts so a failed upload removes exactly this
        // tile.
        att.chip = chip;
        pending.add(att);
        stagedStrip.addView(chip);
        refreshStagedVisibility();

        // Upload in the background right away; on failure the chip is removed.
        uploadPending(att);
    }

    /**
     * Used by the chip's remove button and by failed uploads; for an entry already removed nothing
     * changes, since removeView and List.remove ignore absent items.
     */
    private void removePendingAttachment(PendingAttachment att) {
        if (att == null) return;
        if (att.chip != null) stagedStrip.removeView(att.chip);
        pending.remove(att);
        refreshStagedVisibility();
    }

    /**
     * Removal does not stop an upload in flight; its result later lands on an entry no longer in
     * pending, so it is never sent.
     */
    private void chipRemoveTapped(PendingAttachment att, View clicked) {
        removePendingAttachment(att);
    }

    private void refreshStagedVisibility() {
        stagedScroll.setVisibility(pending.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Without a server URL or base headers the chip is dropped at once and nothing uploads.
     * Trailing slashes are trimmed, so a server URL ending in "//" still joins the path with a
     * single slash.
     */
    private void uploadPending(final PendingAttachment att) {
        String serverUrl = BugpunchRuntime.getServerUrl();
        Map<String, String> headers = BugpunchHttp.baseHeaders(activity);
        if (serverUrl == null || serverUrl.isEmpty() || headers == null) {
            removePendingAttachment(att);
            return;
        }
        while (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        final String url = serverUrl + "/api/v1/issues/comment-attachments";
        // Set on the UI thread before queuing, so a send tapped immediately already sees this
        // upload as in flight.
        att.uploading = true;
        net.execute(new Runnable() {
            @Override public void run() { uploadAttachment(att, url, headers); }
        });
    }

    /** Raw upload call — runs on the background executor thread. Posts the
     * server url + type back to the main thread; uploadFinished drops the
     * chip on failure. */
    private void uploadAttachment(final PendingAttachment att, String url, Map<String,String> headers) {
        // One-element arrays carry the results out of the try block into the posted runnable,
        // which can only capture final variables.
        final String[] resultUrl = new String[1];
        final String[] resultType = new String[1];
        try {
            // Sends the file as multipart field "file" under its own name, with the MIME type
            // guessed when it was staged.
            BugpunchHttp.Result r = BugpunchHttp.multipartUpload(url, headers,
                    new File(att.path), "file", new File(att.path).getName(),
                    att.mime, 15000, 90000);
            // A non-OK status, an empty body, a parse failure or an exception all leave the url
            // null, which uploadFinished treats as failure.
            if (r.ok && r.body != null && !r.body.isEmpty()) {
                JSONObject obj = new JSONObject(r.body);
                resultUrl[0] = obj.optString("url", "");
                resultType[0] = obj.optString("type", "");
            }
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "uploadPending failed", t);
        }
        ui.post(new Runnable() {
            @Override public void run() {
                uploadFinished(att, resultUrl[0], resultType[0]);
            }
        });
    }

    /**
     * The server's type, when present, replaces the extension guess, and that is the type sent
     * with the comment.
     */
    private void uploadFinished(PendingAttachment att, String url, String type) {
        att.uploading = false;
        if (url == null || url.isEmpty()) { removePendingAttachment(att); return; }
        att.url = url;
        if (type != null && !type.isEmpty()) att.type = type;
    }

    // ── Send flow ──────────────────────────────────────────────────────────

    private void onSend() {
        // Trimmed, so whitespace-only text counts as empty.
        final String body = replyBox.getText().toString().trim();
        // Build the media array from uploaded attachments (already have url+type).
        JSONArray mediaArr = new JSONArray();
        boolean anyUploading = false;
        for (PendingAttachment a : pending) {
            if (a.uploading) { anyUploading = true; continue; }
            if (a.url == null || a.url.isEmpty()) continue;
            try {
                JSONObject m = new JSONObject();
                m.put("type", a.type == null ? "image" : a.type);
                m.put("url", a.url);
                mediaArr.put(m);
            } catch (Throwable ig) { }
        }
        // Retries every 400ms until no entry is uploading, or until the dialog closes; each retry
        // reads the box again, so text typed meanwhile is included.
        if (anyUploading) {
            // Retry once the uploads in flight have finished.
            ui.postDelayed(new Runnable() {
                @Override public void run() { if (!net.isShutdown()) onSend(); }
            }, 400);
            return;
        }
        // Nothing is sent when the text is empty and no upload has finished.
        if (body.isEmpty() && mediaArr.length() == 0) return;
        // The composer is cleared before the network call; the queued task works from its own
        // copies of the text and media array.
        replyBox.setText("");
        hideKeyboard();
        // Clear staged tiles.
        ArrayList<PendingAttachment> copy = new ArrayList<>(pending);
        for (PendingAttachment a : copy) if (a.chip != null) stagedStrip.removeView(a.chip);
        pending.clear();
        refreshStagedVisibility();

        net.execute(new Runnable() {
            @Override public void run() { postComment(body, mediaArr, copy); }
        });
    }

    /**
     * A failed POST puts the text and the staged media back in the composer; the detail is
     * refetched either way, and the thread is re-rendered only if that GET returns a body.
     */
    private void postComment(String body, JSONArray media, List<PendingAttachment> staged) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("body", body);
            // The media key is left out of text-only replies, and the player name and email only
            // when set.
            if (media.length() > 0) payload.put("media", media);
            String name = BugpunchRuntime.getPlayerName();
            String email = BugpunchRuntime.getPlayerEmail();
            if (name != null && !name.isEmpty()) payload.put("playerName", name);
            if (email != null && !email.isEmpty()) payload.put("playerEmail", email);
            if (http("POST", commentPath(), payload.toString()) == null) {
                ui.post(() -> restoreReply(body, staged));
            }
            // Refetch the detail to pick up the new comment.
            String refreshed = http("GET", detailPath(), null);
            if (refreshed == null) return;
            JSONObject obj = new JSONObject(refreshed);
            final JSONObject issue = obj.optJSONObject("issue");
            final JSONArray comments = obj.optJSONArray("comments");
            ui.post(new Runnable() {
                @Override public void run() { applyAfterSend(issue, comments); }
            });
        } catch (Throwable t) {
            BugpunchLog.w(TAG, "onSend failed", t);
        }
    }

    /** Puts a reply whose POST failed back in front of anything typed since, with its media. */
    private void restoreReply(String body, List<PendingAttachment> staged) {
        replyBox.getText().insert(0, replyBox.length() == 0 ? body : body + "\n");
        for (PendingAttachment a : staged) {
            pending.add(a);
            if (a.chip != null) stagedStrip.addView(a.chip);
        }
        refreshStagedVisibility();
    }

    /**
     * Re-renders, then scrolls to the bottom of the rebuilt thread.
     */
    private void applyAfterSend(JSONObject issue, JSONArray comments) {
        renderDetail(issue, comments);
        scrollCommentsToBottom();
    }

    // ── Video playback overlay ─────────────────────────────────────────────
    //
    // Custom overlay with a TextureView-backed MediaPlayer.

    private void playVideoInApp(String url) {
        // Needs overlayHost, so it only works once buildAndShow has run; a url that resolves to
        // nothing opens nothing. Any open overlay is torn down first so only one player exists.
        if (url == null || url.isEmpty() || overlayHost == null) return;
        final String absUrl = BugpunchImageLoader.resolveUrl(url);
        if (absUrl == null || absUrl.isEmpty()) return;
        teardownVideoOverlay();

        final int color = BugpunchTheme.color("textPrimary", 0xFFFFFFFF);
        final int bodyColor = BugpunchTheme.color("textMuted", 0xFF8C90A0);
        final int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        final int screenH = activity.getResources().getDisplayMetrics().heightPixels;

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(BugpunchTheme.color("backdrop", 0xCC000000));
        overlay.setClickable(true); // swallow taps
        overlay.setOnClickListener(v -> teardownVideoOverlay()); // tap-outside → close

        // Card — centered.
        final int pad = dp(8);
        final int cardW = Math.min(dp(760), screenW - dp(24));
        // chromeH adds the 40dp title row, the 46dp control row and the card's padding, matching
        // the fixed heights used below.
        final int chromeH = dp(40) + dp(46) + pad * 2;
        final int videoW = cardW - pad * 2;
        int idealH = Math.round(videoW * 9f / 16f);
        int availH = screenH - dp(40) - chromeH;
        // Height is 16:9 of the inner width, shrunk to the free height only when that exceeds
        // 120dp. At density 2 on a 2340x1080 landscape screen: cardW 1520, videoW 1488, idealH
        // 837, availH 1080 - 80 - 204 = 796, so 796. On a 1080x1920 portrait screen 563 fits.
        final int videoH = (availH > dp(120) && idealH > availH) ? availH : idealH;

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(BugpunchPretty.cardBackground(activity));
        BugpunchPretty.applyCardShadow(card);
        card.setClickable(true); // swallow taps so they don't reach the scrim
        card.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = android.view.Gravity.CENTER;
        overlay.addView(card, cardLp);

        // Title row
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(BugpunchStrings.text("issueVideoTitle", "Video"));
        title.setTextColor(color);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView closeBtn = new TextView(activity);
        closeBtn.setText("\u00D7");
        closeBtn.setTextColor(color);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeBtn.setPadding(dp(12), dp(2), dp(6), dp(2));
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(v -> videoCloseTapped(v));
        titleRow.addView(closeBtn);
        card.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        // TextureView — scaled via applyTextureAspect once the video size is
        // known, so portrait uploads aren't stretched into a landscape card
        // (or vice versa).
        FrameLayout videoHolder = new FrameLayout(activity);
        // The black holder shows as the bars around a video that applyTextureAspect scales to fit.
        videoHolder.setBackgroundColor(0xFF000000);
        TextureView textureView = new TextureView(activity);
        FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tvLp.gravity = android.view.Gravity.CENTER;
        videoHolder.addView(textureView, tvLp);
        LinearLayout.LayoutParams holderLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoH);
        holderLp.topMargin = dp(6);
        card.addView(videoHolder, holderLp);

        // Control row
        LinearLayout controlRow = new LinearLayout(activity);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        final TextView playBtn = new TextView(activity);
        playBtn.setText("\u275A\u275A");  // ❚❚ — pause icon while playing
        playBtn.setTextColor(color);
        playBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        playBtn.setPadding(dp(6), dp(6), dp(10), dp(6));
        playBtn.setClickable(true);
        controlRow.addView(playBtn);

        final SeekBar seekBar = new SeekBar(activity);
        // Progress is kept in thousandths of the duration and converted both ways below.
        seekBar.setMax(1000);
        controlRow.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        final TextView timeLabel = new TextView(activity);
        timeLabel.setText("0:00 / 0:00");
        timeLabel.setTextColor(bodyColor);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        timeLabel.setPadding(dp(8), 0, dp(2), 0);
        controlRow.addView(timeLabel);

        LinearLayout.LayoutParams controlLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        controlLp.topMargin = dp(2);
        card.addView(controlRow, controlLp);

        // Added after the backdrop, so it draws above the panel and takes taps while the dialog
        // stays open beneath.
        overlayHost.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoOverlay = overlay;

        // MediaPlayer — drives the TextureView surface.
        videoPlayer = new MediaPlayer();
        // Media usage with the movie content type marks the sound as ordinary media playback.
        videoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());

        playBtn.setOnClickListener(v -> playPauseTapped(playBtn, v));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                MediaPlayer mp = videoPlayer;
                // Only user drags seek; the ticker's own setProgress calls arrive with fromUser
                // false. Progress 250 on a 60000ms video seeks to 15000ms.
                if (!fromUser || mp == null) return;
                try {
                    int duration = mp.getDuration();
                    // The long multiply avoids int overflow: duration times 1000 passes the int
                    // range for videos longer than about 35 minutes.
                    if (duration > 0) mp.seekTo((int) ((long) duration * progress / 1000L));
                } catch (Throwable ig) { }
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });

        // Reschedules itself every 250ms until teardown removes it or clears videoPlayer, and
        // keeps running while paused. Position 30000 of 60000ms sets progress 500 and the label
        // "0:30 / 1:00".
        videoTicker = new Runnable() {
            @Override public void run() {
                MediaPlayer mp = videoPlayer;
                if (mp == null) return;
                try {
                    int d = mp.getDuration();
                    int p = mp.getCurrentPosition();
                    if (d > 0) {
                        seekBar.setProgress((int) ((long) p * 1000L / d));
                        timeLabel.setText(formatClock(p) + " / " + formatClock(d));
                    }
                } catch (Throwable ig) { }
                ui.postDelayed(this, 250);
            }
        };

        // Playback and the ticker start only in onPrepared, after prepareAsync has finished.
        videoPlayer.setOnPreparedListener(mp -> preparedPlayback(textureView, videoHolder, playBtn, mp));
        videoPlayer.setOnVideoSizeChangedListener((mp, w, h) -> videoSizeChanged(textureView, videoHolder, mp, w, h));
        videoPlayer.setOnCompletionListener(mp -> playbackCompleted(playBtn, mp));
        videoPlayer.setOnErrorListener((mp, what, extra) -> playbackError(mp, what, extra));

        // setDataSource runs once the SurfaceTexture is available.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The surface is attached before the data source is prepared so video frames have a
            // target; any failure here closes the overlay.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                MediaPlayer mp = videoPlayer;
                // The overlay may have been closed before the surface became available.
                if (mp == null) return;
                try {
                    videoSurface = new Surface(st);
                    mp.setSurface(videoSurface);
                    Map<String,String> hdrs = BugpunchHttp.baseHeaders(activity);
                    // Uses the resolved absolute URL and the base headers, matching poster
                    // extraction.
                    mp.setDataSource(activity, Uri.parse(absUrl),
                                     hdrs != null ? hdrs : new HashMap<String,String>());
                    mp.prepareAsync();
                } catch (Throwable t) {
                    BugpunchLog.w(TAG, "video setDataSource failed", t);
                    teardownVideoOverlay();
                }
            }
            // Re-fits the transform when the view resizes, once the video's size is known.
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                MediaPlayer mp = videoPlayer;
                if (mp != null && mp.getVideoWidth() > 0) {
                    applyTextureAspect(textureView, w, h, mp.getVideoWidth(), mp.getVideoHeight());
                }
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
    }

    /** Pillarbox / letterbox via TextureView.setTransform so the video renders
     * at its natural aspect ratio instead of stretching to fill the holder. */
    private void applyTextureAspect(TextureView tv, int viewW, int viewH, int vidW, int vidH) {
        // Any non-positive size leaves the transform unchanged. A 1000x500 view with a 1080x1920
        // video gives scale min(0.926, 0.260) = 0.260, so sx = 0.281 and sy = 1.0: a centred
        // column about 281px wide with black bars at the sides.
        if (tv == null || viewW <= 0 || viewH <= 0 || vidW <= 0 || vidH <= 0) return;
        float scale = Math.min(viewW / (float) vidW, viewH / (float) vidH);
        float sx = (vidW * scale) / viewW;
        float sy = (vidH * scale) / viewH;
        Matrix m = new Matrix();
        // Scaling about the view's centre keeps the reduced picture centred.
        m.setScale(sx, sy, viewW / 2f, viewH / 2f);
        tv.setTransform(m);
    }

    /**
     * Only the glyph changes; the ticker keeps running and the player stays allocated until
     * teardown.
     */
    private static void playbackCompleted(TextView playBtn, MediaPlayer mp) {
        playBtn.setText("\u25B6");
    }

    /**
     * If the holder has not been laid out yet its size is zero and applyTextureAspect does
     * nothing; the size-changed callback can fit it later.
     */
    private void preparedPlayback(TextureView tv, FrameLayout videoHolder, TextView playBtn, MediaPlayer mp) {
        try {
            // Fit the TextureView to the holder at the video's aspect ratio.
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                applyTextureAspect(tv, videoHolder.getWidth(), videoHolder.getHeight(),
                                   mp.getVideoWidth(), mp.getVideoHeight());
            }
            mp.start();
            playBtn.setText("\u275A\u275A");
            // The ticker is first scheduled here, together with playback.
            ui.post(videoTicker);
        } catch (Throwable ig) { }
    }

    private void videoSizeChanged(TextureView tv, FrameLayout videoHolder, MediaPlayer mp, int w, int h) {
        if (w > 0 && h > 0) applyTextureAspect(tv, videoHolder.getWidth(), videoHolder.getHeight(), w, h);
    }

    /**
     * Returning true marks the error handled, so the completion listener is not also called.
     */
    private boolean playbackError(MediaPlayer mp, int what, int extra) {
        BugpunchLog.w(TAG, "video playback error: what=" + what + " extra=" + extra);
        teardownVideoOverlay();
        return true;
    }

    /**
     * Rounds to the nearest second: 59600ms gives 60 and shows "1:00". Minutes are not folded into
     * hours, so 3725000ms shows "62:05".
     */
    private String formatClock(int ms) {
        int totalSec = (ms + 500) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSec / 60, totalSec % 60);
    }

    /**
     * The glyph is updated after the call succeeds, so an exception from an invalid player state
     * leaves it unchanged.
     */
    private void playPauseTapped(TextView btn, View clicked) {
        MediaPlayer mp = videoPlayer;
        if (mp == null) return;
        try {
            if (mp.isPlaying()) { mp.pause(); btn.setText("\u25B6"); }
            else { mp.start(); btn.setText("\u275A\u275A"); }
        } catch (Throwable ig) { }
    }

    private void videoCloseTapped(View v) {
        teardownVideoOverlay();
    }

    /**
     * Every step checks for null, so it is harmless with nothing open, as when the dismiss
     * listener or playVideoInApp calls it. videoPlayer is cleared before stop and release, so a
     * late callback reading the field finds null.
     */
    private void teardownVideoOverlay() {
        if (videoTicker != null) { ui.removeCallbacks(videoTicker); videoTicker = null; }
        MediaPlayer mp = videoPlayer; videoPlayer = null;
        if (mp != null) {
            try { mp.stop(); } catch (Throwable ig) { }
            try { mp.release(); } catch (Throwable ig) { }
        }
        if (videoSurface != null) { videoSurface.release(); videoSurface = null; }
        if (videoOverlay != null && overlayHost != null) {
            overlayHost.removeView(videoOverlay);
        }
        videoOverlay = null;
    }

    // ── Misc ───────────────────────────────────────────────────────────────

    /** File-extension sniff — decides image vs video for a staged file. */
    private boolean isVideoPath(String path) {
        // Lowercasing with Locale.US keeps the match independent of the device language; ".MOV"
        // counts as video, while ".mkv" does not and is staged as an image.
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".mp4") || lower.endsWith(".m4v")
                || lower.endsWith(".mov") || lower.endsWith(".webm")
                || lower.endsWith(".3gp");
    }

    /** MIME type keyed on the file's extension; unknown extensions fall back
     * on the video hint (video/mp4 or image/jpeg). */
    private String mimeForPath(String path, boolean isVideoHint) {
        // Checked in order against the lowercased name: "clip.MOV" gives video/quicktime, and
        // "photo.heic" falls to image/jpeg because isVideoPath rejected it.
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".3gp")) return "video/3gpp";
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) return "video/mp4";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return isVideoHint ? "video/mp4" : "image/jpeg";
    }

    /**
     * Returns the body only for OK responses, using 15000 for both timeouts. A missing server URL
     * or headers gives null silently; a failed status gives null after logging the method, path
     * and code.
     */
    private String http(String method, String path, String jsonBody) {
        String urlBase = BugpunchRuntime.getServerUrl();
        Map<String, String> headers = BugpunchHttp.baseHeaders(activity);
        if (urlBase == null || urlBase.isEmpty() || headers == null) return null;
        String full = urlBase + path;
        BugpunchHttp.Result r = BugpunchHttp.jsonRequest(method, full, headers, jsonBody, 15000, 15000);
        if (!r.ok) {
            BugpunchLog.w(TAG, method + " " + path + " \u2192 HTTP " + r.code);
            return null;
        }
        return r.body;
    }
}
