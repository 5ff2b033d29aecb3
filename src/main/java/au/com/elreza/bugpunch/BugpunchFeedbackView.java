/*
 * Builds and runs an in-place feedback board inside one vertical LinearLayout: a paged,
 * vote-sorted list, a submit form, a similarity prompt and a detail screen with comments, each
 * shown by clearing mBody and adding a freshly built child. All network work goes through
 * submitNet onto the single-thread mNet executor, and every result is posted to the main-thread
 * Handler before any view or shared list field changes. Screens share state through fields (items,
 * tags, filters, draft attachments), and views are found again by string tags such as listWrap and
 * commentsList because every rebuild creates new views. Hosts call attach to load tags and the
 * list, goBack to leave a child screen, and detach to stop networking.
 */
package au.com.elreza.bugpunch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native, self-contained Feedback / Feature-Request view.
 *
 * <p>Embedded as one programmatic child of a panel's body, it manages its own
 * list ⇄ submit ⇄ detail navigation in place: a paged, scrollable list with
 * search + a Mine toggle, topic-tag filtering, single-vote toggle, a combined
 * Submit view with tag picking + multiple attachments, a multi-attachment
 * detail view, two-way detail comments, and read-on-view.
 */
public class BugpunchFeedbackView extends LinearLayout {

    /** Callbacks the embedding host uses to drive its header. */
    public interface Host {
        /**
         * Receives true each time a submit, detail or similarity screen replaces the list, and
         * false when the list is built again; notifyChild always calls it from the UI thread and
         * stores the same flag in mShowingChildView first, so the flag and the callback never
         * disagree.
         */
        void onChildViewChanged(boolean showingChild);
    }

    /**
     * Log prefix passed to BugpunchLog.w by every warning raised in this class, so all its
     * messages can be filtered together.
     */
    private static final String TAG = "[Bugpunch.FeedbackView]";
    /**
     * Sent as pageSize on each list request and also used to guess hasMore when the server does
     * not say: any page holding 25 or more items counts as "more may follow". An exact final page
     * of 25 therefore triggers one further fetch, which returns no items and sets hasMore false.
     */
    private static final int LIST_PAGE_SIZE = 25;

    /** Mutable state for one attachment pending upload — staged until saved. */
    public static class PendingAttachment {
        /**
         * Absolute path of the captured or chosen file; uploadAttachment streams it as the
         * multipart body, and the strip chips decode their preview from it on the UI thread.
         */
        final String localPath;
        String type = "image";
        /**
         * Requested mime type; uploadAttachment falls back to video/mp4 or image/jpeg when it is
         * null or empty, and replaces it with the server's value on success.
         */
        String mime;
        /**
         * Pixel size reported by the upload response; zero means unknown, and attachmentsArray
         * then leaves width and height out of the request.
         */
        int width, height;
        /**
         * Written on the network thread by uploadAttachment and polled by postComment;
         * attachmentsArray drops any attachment whose url is still null or empty.
         */
        String url;            // filled once the upload completes (null otherwise)
        public PendingAttachment(String localPath) { this.localPath = localPath; }
    }

    // Palette, resolved from the theme in applyTheme().
    private int COLOR_BG, COLOR_HEADER, COLOR_CARD, COLOR_BORDER, COLOR_TEXT,
            COLOR_TEXT_DIM, COLOR_TEXT_MUTED, COLOR_ACCENT, COLOR_ACCENT_FEEDBACK;

    /**
     * The embedding activity, used as the Context for every view, as the source of display density
     * for dp, for the stable device id, and as the target of bringHostBack's relaunch intent.
     */
    private final Activity mHost;
    /**
     * Header callbacks; may be null, in which case screen changes are simply not reported, and
     * setHostHooks can replace it at any time.
     */
    private Host mHostHooks;
    /**
     * Holds exactly one child, the current screen; each show method calls removeAllViews before
     * adding its screen, and every findViewWithTag lookup searches beneath this container.
     */
    private LinearLayout mBody;
    /**
     * True while a submit, detail or similarity screen is shown; goBack uses it to decide whether
     * to return to the list, and attach skips the list fetch while it is set.
     */
    private boolean mShowingChildView = false;

    /** Attachments staged on the submit view, uploading / uploaded. */
    private final List<PendingAttachment> mSubmitDraftAttachments = new ArrayList<>();
    /** Attachments staged on the detail-view comment composer. */
    private final List<PendingAttachment> mCommentDraftAttachments = new ArrayList<>();

    // List-view state.
    private final List<JSONObject> mItems = new ArrayList<>();
    /**
     * Raw text from the search box; rebuildListInto trims and lowercases it at filter time and
     * keeps items whose lowercased title contains it as a substring.
     */
    private String mListSearchFilter = "";
    private EditText mListSearchField;
    /**
     * This row, the filter strip and the scroll view are hidden together by rebuildListInto when a
     * completed load returns no items; all three are null until the first buildListBody.
     */
    private View mListSearchRow;        // hidden while empty
    private LinearLayout mFilterStrip;  // hidden while empty
    private View mListScroll;           // hidden while empty
    /**
     * Visible only when a load has finished and mItems is empty; a search or filter that hides
     * every item shows a message inside the list instead.
     */
    private TextView mListEmptyState;   // shown for empty list / no results

    /** Topic tags the user can filter by + tag on submit (populated lazily). */
    private final List<JSONObject> mTags = new ArrayList<>();
    /**
     * Set only after a tag reply parses; while false, each attach requests the tags again, and
     * once true fetchTags returns immediately for the life of the view.
     */
    private boolean mTagsLoaded = false;
    /** Tag ids currently active as a list filter (any-of match). */
    private final Set<String> mFilterTagIds = new LinkedHashSet<>();
    /** Tag ids selected on the submit form. */
    private final Set<String> mSubmitTagIds = new LinkedHashSet<>();
    /** Container of the tag picker on the submit form (null when not shown). */
    private LinearLayout mSubmitTagPicker;

    /** When true the list shows only items the player created. */
    private boolean mMineOnly = false;
    /**
     * Last page number applied to mItems; fetchList(true) asks for this plus one, and a fresh load
     * sets it to the page the server reports, or 1 when it reports none.
     */
    private int mListPage = 1;
    /**
     * Whether another page may exist; gates both the Load more footer and the scroll-triggered
     * fetch in maybeFetchNextListPage.
     */
    private boolean mListHasMore = false;
    /**
     * Prevents overlapping list requests; fetchList sets it before queueing, and the posted result
     * clears it on success, on HTTP failure and on parse failure alike.
     */
    private boolean mListLoading = false;
    /**
     * False until the first page is applied; it separates the Loading… text from the No matches
     * text and is required before the whole-screen empty state can appear.
     */
    private boolean mListLoaded = false;

    // Detail-view state.
    private JSONObject mDetailItem;

    // Last-seen submission used to re-issue create(bypassSimilarity) when the
    // user posts anyway from the similarity prompt.
    private String mPendingTitle;
    /**
     * Both pending fields are reset to empty on each new submit screen and set from the submit
     * click; Post mine anyway reads them because the form's text fields are gone once the prompt
     * replaces it.
     */
    private String mPendingDescription;

    /**
     * All HTTP requests, uploads and the comment wait loop run here one at a time in submission
     * order, so an upload queued before a create or comment request has finished before that
     * request is built.
     */
    private final ExecutorService mNet = Executors.newSingleThreadExecutor();
    private final ExecutorService mImageNet = Executors.newFixedThreadPool(2);
    /**
     * Posts results to the main looper; mItems, mTags and the list flags are written only from
     * posted runnables or UI callbacks, so those fields are only touched on the UI thread.
     */
    private final Handler mUi = new Handler(Looper.getMainLooper());

    /**
     * Theme colours must be resolved before setBackgroundColor and before any screen is built, so
     * applyTheme runs first; construction ends on the list screen with its first fetch already
     * queued.
     */
    public BugpunchFeedbackView(Activity host, Host hostHooks) {
        super(host);
        this.mHost = host;
        this.mHostHooks = hostHooks;
        applyTheme();
        setOrientation(VERTICAL);
        setBackgroundColor(COLOR_BG);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mBody = new LinearLayout(host);
        mBody.setOrientation(VERTICAL);
        addView(mBody, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        showListView();
    }

    /**
     * Reads the palette once per instance; each key falls back to the given ARGB default when the
     * theme lacks it, while the feedback accent is fixed and ignores the theme. Header and card
     * read the same key, so they always match.
     */
    private void applyTheme() {
        COLOR_BG = BugpunchTheme.color("backdrop", 0xFF101216);
        COLOR_HEADER = BugpunchTheme.color("cardBackground", 0xFF1B1F25);
        COLOR_CARD = BugpunchTheme.color("cardBackground", 0xFF1B1F25);
        COLOR_BORDER = BugpunchTheme.color("cardBorder", 0xFF2A3139);
        COLOR_TEXT = BugpunchTheme.color("textPrimary", 0xFFF1F4F7);
        COLOR_TEXT_DIM = BugpunchTheme.color("textSecondary", 0xFFB8C2CF);
        COLOR_TEXT_MUTED = BugpunchTheme.color("textMuted", 0xFF8B95A2);
        COLOR_ACCENT = BugpunchTheme.color("accentPrimary", 0xFF336199);
        COLOR_ACCENT_FEEDBACK = 0xFFC25A1A;
    }

    // =============================================================
    // LIST VIEW
    // =============================================================

    public void showListView() {
        // Clearing the picker reference stops a late tag reply from rebuilding a submit form that
        // is no longer on screen.
        mSubmitTagPicker = null;
        mDetailItem = null;
        notifyChild(false);
        mBody.removeAllViews();
        mBody.addView(buildListBody(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Always asks for page 1 and replaces mItems on success; if a request is already in flight
        // this call returns early and the pending one fills the new screen instead.
        fetchList();
    }

    /**
     * Builds the list screen top to bottom — caption, search row with the All/Mine toggle, tag
     * filter strip, scrolling list, empty-state text and New feedback button — and stores the
     * pieces that rebuildListInto toggles in fields before calling it once to fill the list from
     * whatever mItems already holds.
     */
    private View buildListBody() {
        LinearLayout root = new LinearLayout(mHost);
        root.setOrientation(VERTICAL);
        root.setBackgroundColor(COLOR_BG);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));

        TextView hint = new TextView(mHost);
        hint.setText(BugpunchStrings.text("feedbackSubtitle",
                "Suggest what to build next, or vote on what others have asked for."));
        hint.setTextColor(COLOR_TEXT_DIM);
        // One step above the theme's caption size, so 13sp with the default of 12; the same rule
        // is used for the other secondary texts on this screen.
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
        hint.setPadding(0, 0, 0, dp(10));
        root.addView(hint);

        LinearLayout searchRow = new LinearLayout(mHost);
        searchRow.setOrientation(HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams searchRowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        searchRowLp.bottomMargin = dp(8);
        root.addView(searchRow, searchRowLp);
        mListSearchRow = searchRow;

        EditText search = new EditText(mHost);
        search.setHint(BugpunchStrings.text("feedbackSearchHint", "Search feedback…"));
        search.setHintTextColor(COLOR_TEXT_MUTED);
        search.setTextColor(COLOR_TEXT);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        search.setBackground(pillBg(COLOR_HEADER, dp(8), dp(1), COLOR_BORDER));
        search.setPadding(dp(12), dp(8), dp(12), dp(8));
        search.setSingleLine(true);
        // The filter outlives the screen, so the rebuilt box shows it.
        search.setText(mListSearchFilter);
        // Only changes the keyboard's action key; filtering already happens on every text change,
        // so pressing it has no extra effect.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 lets the search box take all horizontal space left after the
        // wrap-content All/Mine toggle and its 8dp margin.
        searchRow.addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mListSearchField = search;

        // All / Mine selector — refreshes the list when toggled.
        LinearLayout segmented = buildMineToggle(() -> {
            // Looked up by tag rather than captured, since the list container is created further
            // down this method; null when another screen is showing.
            LinearLayout wrap = (LinearLayout) mBody.findViewWithTag("listWrap");
            if (wrap != null) rebuildListInto(wrap);
        });
        LayoutParams segLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        segLp.leftMargin = dp(8);
        searchRow.addView(segmented, segLp);

        // Topic-tag filter strip (hidden until tags load).
        LinearLayout filterStrip = new LinearLayout(mHost);
        filterStrip.setOrientation(VERTICAL);
        LayoutParams filterLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        filterLp.bottomMargin = dp(8);
        root.addView(filterStrip, filterLp);
        mFilterStrip = filterStrip;
        // Fills the strip from tags already loaded; with none it stays GONE until fetchTags posts
        // its result and rebuilds it.
        rebuildFilterStrip();

        // Scrollable list.
        final ScrollView scroll = new ScrollView(mHost);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the list all vertical space not taken by the caption,
        // search row, strip and button.
        root.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mListScroll = scroll;

        final LinearLayout listWrap = new LinearLayout(mHost);
        listWrap.setOrientation(VERTICAL);
        scroll.addView(listWrap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Every scroll event re-checks the distance to the bottom; maybeFetchNextListPage ignores
        // events while a page is loading, so fast scrolling queues at most one request.
        scroll.setOnScrollChangeListener(
                (View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    maybeFetchNextListPage(scroll);
                });
        // Set before any lookup can run; fetchListAsync, toggleVote, the filter chips and the Mine
        // toggle all find this container through the listWrap tag.
        listWrap.setTag("listWrap");

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each keystroke re-filters the items already in memory; search never sends a request,
            // so it only searches loaded pages.
            @Override public void afterTextChanged(Editable s) {
                mListSearchFilter = s.toString();
                BugpunchFeedbackView.this.rebuildListInto(listWrap);
            }
        });

        // Empty state shown over the whole list region when there's nothing to show.
        TextView empty = new TextView(mHost);
        empty.setText(BugpunchStrings.text("feedbackEmptyState",
                "No feature requests yet.\nBe the first to suggest something!"));
        empty.setTextColor(COLOR_TEXT_MUTED);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), dp(32), dp(24), dp(24));
        // Starts GONE; only rebuildListInto shows it, once a load has finished with zero items.
        empty.setVisibility(View.GONE);
        // Shares the weighted slot with the scroll view; exactly one of the two is visible at a
        // time, so the hidden one takes no space.
        root.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mListEmptyState = empty;

        // Runs before the first response arrives, so it shows Loading… on a first visit, or the
        // previous rows when mItems still holds an earlier load.
        rebuildListInto(listWrap);

        // CTA: New feedback.
        TextView cta = new TextView(mHost);
        cta.setText(BugpunchStrings.text("feedbackNewButton", "+ New feedback"));
        cta.setTextColor(0xFFFFFFFF);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        cta.setTypeface(Typeface.DEFAULT_BOLD);
        cta.setGravity(Gravity.CENTER);
        cta.setClickable(true);
        cta.setFocusable(true);
        cta.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable ctaBg = new GradientDrawable();
        ctaBg.setColor(COLOR_ACCENT_FEEDBACK);
        ctaBg.setCornerRadius(dp(8));
        cta.setBackground(ctaBg);
        // The button only switches screens; all draft state is reset inside showSubmitView.
        cta.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showSubmitView(); }
        });
        LayoutParams ctaLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ctaLp.topMargin = dp(8);
        root.addView(cta, ctaLp);

        return root;
    }

    /** Rebuild the visible list rows (filtered by search, Mine and tags), or the empty state. */
    private void rebuildListInto(LinearLayout listWrap) {
        // Rows are rebuilt from scratch on every call, so votes and filter changes only need to
        // change the JSON or the filter fields and call this again.
        listWrap.removeAllViews();

        // Emptiness is judged on the unfiltered items: if the server returned items but the
        // filters hide them all, the No matches message appears in the list instead of this
        // screen-wide empty state.
        boolean emptyAfterLoad = mListLoaded && mItems.isEmpty();
        // For a loaded but empty list, show the empty state and hide
        // the search row + filters + list. The CTA stays.
        if (mListSearchRow != null) mListSearchRow.setVisibility(emptyAfterLoad ? View.GONE : View.VISIBLE);
        if (mFilterStrip != null) mFilterStrip.setVisibility(emptyAfterLoad ? View.GONE : View.VISIBLE);
        if (mListScroll != null) mListScroll.setVisibility(emptyAfterLoad ? View.GONE : View.VISIBLE);
        if (mListEmptyState != null) mListEmptyState.setVisibility(emptyAfterLoad ? View.VISIBLE : View.GONE);
        if (emptyAfterLoad) return;

        // Filters combine with AND: with query "dark", Mine on and one tag chosen, an item is kept
        // only if its lowercased title contains "dark", its createdBy equals this device's author
        // id, and it carries that tag.
        String query = mListSearchFilter == null ? "" : mListSearchFilter.trim().toLowerCase(Locale.ROOT);
        String ownId = ownAuthorId();
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject item : mItems) {
            if (query.length() > 0) {
                // Field lookups try the camelCase key first and fall back to the PascalCase one, a
                // pattern repeated for every item field in this class; the camelCase value wins
                // when both exist.
                String title = item.optString("title", item.optString("Title", "")).toLowerCase(Locale.ROOT);
                if (title.indexOf(query) < 0) continue;
            }
            if (mMineOnly) {
                String createdBy = item.optString("createdBy", item.optString("CreatedBy", ""));
                // Without a stable device id, Mine hides every item, since an empty own id never
                // counts as a match.
                if (ownId.isEmpty() || !createdBy.equals(ownId)) continue;
            }
            // Within the tag filter the match is OR: selecting two tags keeps items carrying
            // either of them.
            if (!mFilterTagIds.isEmpty() && !itemHasAnyTag(item, mFilterTagIds)) continue;
            visible.add(item);
        }

        if (visible.isEmpty()) {
            TextView msg = new TextView(mHost);
            // Before the first load this reads Loading…; afterwards it means items exist but the
            // search, Mine or tag filters hide them all.
            msg.setText(mListLoaded ? BugpunchStrings.text("feedbackNoMatches", "No feedback matches your search.")
                    : BugpunchStrings.text("feedbackLoading", "Loading…"));
            msg.setTextColor(COLOR_TEXT_MUTED);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
            msg.setGravity(Gravity.CENTER);
            msg.setPadding(dp(40), dp(40), dp(40), dp(40));
            listWrap.addView(msg);
            return;
        }

        for (JSONObject item : visible) {
            listWrap.addView(buildListRow(item));
        }
        // The footer is added only while more pages may exist, so it disappears once the server
        // says there are none.
        if (mListHasMore) {
            listWrap.addView(buildListFooter());
        }

        // If the page barely fills the viewport, pull the next page after layout.
        listWrap.post(() -> {
            View parent = (View) listWrap.getParent();
            if (parent instanceof ScrollView) maybeFetchNextListPage((ScrollView) parent);
        });
    }

    /** Fetch the next page once the user has scrolled near the bottom of the list. */
    private void maybeFetchNextListPage(ScrollView scroll) {
        // Exits when there is no scroll view, nothing more to load, or a page already loading;
        // this keeps repeated scroll events from piling up requests.
        if (scroll == null || !mListHasMore || mListLoading) return;
        View content = scroll.getChildAt(0);
        // A bottom of 0 means the content has not been laid out yet, so no distance can be
        // measured and nothing is fetched.
        if (content == null || content.getBottom() <= 0) return;
        // Example: content bottom 3000px, scrollY 1700, viewport height 1100 gives remaining
        // 200px; at density 2 the dp(96) threshold is 192px, so nothing loads yet, but scrolling
        // 10px further gives 190 and fetches the next page.
        int remaining = content.getBottom() - (scroll.getScrollY() + scroll.getHeight());
        if (remaining <= dp(96)) fetchList(true);
    }

    /**
     * Returns an unstyled label; styleSeg sets its background and text colour, so buildMineToggle
     * styles both labels before the toggle is shown.
     */
    private TextView buildSegLabel(String label) {
        TextView tv = new TextView(mHost);
        tv.setText(label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        return tv;
    }

    /**
     * Active segments get a filled accent background with white text; inactive ones clear the
     * background so the toggle's own border and header colour show through.
     */
    private void styleSeg(TextView tv, boolean active) {
        if (active) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(COLOR_ACCENT_FEEDBACK);
            bg.setCornerRadius(dp(6));
            tv.setBackground(bg);
            tv.setTextColor(0xFFFFFFFF);
        } else {
            tv.setBackground(null);
            tv.setTextColor(COLOR_TEXT_DIM);
        }
    }

    /** "Load more" footer at the bottom of the list; tapping it fetches the next page. */
    private View buildListFooter() {
        // Built anew on every rebuild, so its text reflects mListLoading at that moment; a tap
        // while a page loads does nothing because fetchList returns early.
        TextView tv = new TextView(mHost);
        tv.setText(mListLoading
                ? BugpunchStrings.text("feedbackLoadingMore", "Loading…")
                : BugpunchStrings.text("feedbackLoadMore", "Load more"));
        tv.setTextColor(COLOR_TEXT_DIM);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(12), dp(12), dp(12), dp(12));
        tv.setClickable(!mListLoading);
        tv.setFocusable(!mListLoading);
        tv.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { fetchList(true); } });
        return tv;
    }

    /**
     * Builds one card: an info column with an unread dot, title, tag chips, body preview and
     * author/comment line, then an optional thumbnail and the vertical vote pill. Tapping the card
     * opens detail for this same JSONObject, so later changes to it, such as votes, are seen by
     * both screens.
     */
    private View buildListRow(final JSONObject item) {
        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        bg.setStroke(dp(1), COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        row.setBackground(bg);
        row.setPadding(dp(12), dp(10), dp(8), dp(10));
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showDetailView(item); }
        });
        LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(6);
        row.setLayoutParams(rowLp);

        // Info column: title + tags + body preview + author.
        LinearLayout info = new LinearLayout(mHost);
        info.setOrientation(VERTICAL);
        row.addView(info, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // A positive unread reply count puts a small accent dot before the title; zero or a
        // missing key shows none.
        int unread = item.optInt("unreadReplyCount", item.optInt("UnreadReplyCount", 0));
        LinearLayout titleRow = new LinearLayout(mHost);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        info.addView(titleRow);

        if (unread > 0) {
            View dot = new View(mHost);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(COLOR_ACCENT_FEEDBACK);
            dot.setBackground(dotBg);
            LayoutParams dotLp = new LayoutParams(dp(8), dp(8));
            dotLp.rightMargin = dp(6);
            titleRow.addView(dot, dotLp);
        }

        TextView title = new TextView(mHost);
        title.setText(item.optString("title", item.optString("Title", "(untitled)")));
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(title);

        JSONArray tags = item.optJSONArray("tags");
        if (tags == null) tags = item.optJSONArray("Tags");
        View tagRow = buildTagChipRow(tags);
        if (tagRow != null) {
            LayoutParams chipLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            chipLp.topMargin = dp(4);
            info.addView(tagRow, chipLp);
        }

        String body = item.optString("body", item.optString("Body", ""));
        if (body != null && body.length() > 0) {
            String clean = stripMarkdownForPreview(body);
            // Previews over 160 characters are cut to 157 plus an ellipsis, so a 200-character
            // body shows 158 characters; setMaxLines(3) may then shorten it further on screen.
            String preview = clean.length() > 160 ? clean.substring(0, 157) + "…" : clean;
            TextView bodyTv = new TextView(mHost);
            bodyTv.setText(preview);
            bodyTv.setTextColor(COLOR_TEXT_DIM);
            bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
            bodyTv.setMaxLines(3);
            LayoutParams bodyLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bodyLp.topMargin = dp(2);
            info.addView(bodyTv, bodyLp);
        }

        JSONArray attachments = item.optJSONArray("attachments");
        if (attachments == null) attachments = item.optJSONArray("Attachments");
        int commentCount = item.optInt("commentCount", item.optInt("CommentCount", 0));
        // Only a non-empty array counts; the thumbnail then still needs an image entry with a url
        // or local path, otherwise no thumbnail column is added.
        boolean hasAttachments = attachments != null && attachments.length() > 0;

        String author = item.optString("authorName", item.optString("AuthorName", ""));
        boolean hasAuthor = author != null && author.length() > 0;
        // The meta line is skipped entirely when there is neither author nor comment; when both
        // are present the comment badge gets a 10dp left gap.
        if (hasAuthor || commentCount > 0) {
            LinearLayout meta = new LinearLayout(mHost);
            meta.setOrientation(HORIZONTAL);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams metaLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            metaLp.topMargin = dp(2);
            if (hasAuthor) {
                TextView a = buildRowMetaBadge(BugpunchStrings.text("feedbackByAuthor", "by") + " " + author);
                meta.addView(a);
            }
            if (commentCount > 0) {
                // Singular wording only for exactly one: 1 comment, but 3 comments.
                TextView c = buildRowMetaBadge("\uD83D\uDCAC " + commentCount + (commentCount == 1 ? " comment" : " comments"));
                // The cast holds because buildRowMetaBadge already gave the badge LinearLayout
                // params.
                if (hasAuthor) ((LinearLayout.LayoutParams) c.getLayoutParams()).leftMargin = dp(10);
                meta.addView(c);
            }
            info.addView(meta, metaLp);
        }

        // Thumbnail column — only when the item has an image attachment.
        // Hidden for video-only attachments so we don't show a useless frame.
        View thumb = hasAttachments ? buildRowThumb(firstImageAttachment(attachments)) : null;
        if (thumb != null) {
            LayoutParams thumbLp = new LayoutParams(dp(72), dp(72));
            thumbLp.leftMargin = dp(10);
            row.addView(thumb, thumbLp);
        }

        // Vote state is read from the item itself; toggleVote writes these same camelCase keys
        // before rebuilding, so the new values take precedence here.
        boolean hasVote = item.optBoolean("hasMyVote", item.optBoolean("HasMyVote", false));
        int votes = item.optInt("voteCount", item.optInt("VoteCount", 0));
        View pill = buildVotePill(hasVote, votes, /*horizontal*/ false, new Runnable() {
            @Override public void run() { toggleVote(item); }
        });
        LayoutParams voteLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        voteLp.leftMargin = dp(12);
        row.addView(pill, voteLp);

        return row;
    }

    private TextView buildRowMetaBadge(String text) {
        TextView tv = new TextView(mHost);
        tv.setText(text);
        tv.setTextColor(COLOR_TEXT_DIM);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
        tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    private JSONObject firstImageAttachment(JSONArray arr) {
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a == null) continue;
            String type = a.optString("type", "");
            String mime = a.optString("mime", "");
            if (!"video".equals(type) && !mime.startsWith("video/")) return a;
        }
        return null;
    }

    /**
     * Returns null when the attachment has neither url nor local path, so the row gets no
     * thumbnail column. A remote url is handed to BugpunchImageLoader at 72dp; otherwise the local
     * file is decoded on the calling thread.
     */
    private View buildRowThumb(JSONObject a) {
        if (a == null) return null;
        final String url = a.optString("url", a.optString("Url", ""));
        final String localPath = a.optString("localPath", "");
        if (url.length() == 0 && localPath.length() == 0) return null;

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        bg.setStroke(dp(1), COLOR_BORDER);
        bg.setCornerRadius(dp(8));

        FrameLayout frame = new FrameLayout(mHost);
        frame.setBackground(bg);
        // Clipping to the outline keeps the centre-cropped image inside the rounded corners of the
        // background.
        frame.setClipToOutline(true);

        final ImageView img = new ImageView(mHost);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(img, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The placeholder sits above the image and is hidden only when a local bitmap is set or
        // the loader's callback runs.
        TextView placeholder = new TextView(mHost);
        placeholder.setText("\uD83D\uDCF7");  // camera
        placeholder.setTextColor(0xFFFFFFFF);
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        placeholder.setGravity(Gravity.CENTER);
        frame.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (url.length() > 0) {
            BugpunchImageLoader.load(mHost, url, img, dp(72), () -> placeholder.setVisibility(View.GONE));
        } else {
            // Local decodes target 72dp; decodeSampled keeps the bitmap no larger than about twice
            // that along its longest side.
            Bitmap bmp = decodeSampled(localPath, dp(72));
            if (bmp != null) {
                img.setImageBitmap(bmp);
                placeholder.setVisibility(View.GONE);
            }
        }
        return frame;
    }

    /**
     * Vertical (default) or horizontal vote pill. The vertical layout (arrow
     * over count) is used on the list row; the horizontal layout (arrow +
     * "N vote(s)") is what the single-item detail view shows. When
     * {@code hasVote} is true the pill is fully accent-filled with white
     * content; unvoted is a soft-bordered chip.
     */
    private View buildVotePill(boolean hasVote, int votes, boolean horizontal, Runnable onTap) {
        // Builds a fresh pill for the current state; it is never updated in place, because a tap
        // leads the caller to rebuild the whole screen.
        LinearLayout pill = new LinearLayout(mHost);
        pill.setOrientation(horizontal ? HORIZONTAL : VERTICAL);
        pill.setGravity(Gravity.CENTER);
        pill.setClickable(true);
        pill.setFocusable(true);
        int padH = dp(horizontal ? 12 : 10);
        int padV = dp(8);
        pill.setPadding(padH, padV, padH, padV);
        // A 48dp minimum in both directions keeps the pill a usable tap target even when the count
        // is a single digit.
        pill.setMinimumWidth(dp(48));
        pill.setMinimumHeight(dp(48));
        applyVoteFill(pill, hasVote);
        pill.setOnClickListener(v -> onTap.run());

        TextView arrow = new TextView(mHost);
        arrow.setText("\u25B2");  // ▲
        arrow.setTextColor(hasVote ? 0xFFFFFFFF : COLOR_TEXT_DIM);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, horizontal ? 13 : 12);
        arrow.setGravity(Gravity.CENTER);
        pill.addView(arrow);

        TextView count = new TextView(mHost);
        // The horizontal form spells out the count, e.g. 1 vote or 12 votes; the vertical form
        // shows just the number under the arrow.
        count.setText(horizontal ? (votes + (votes == 1 ? " vote" : " votes")) : Integer.toString(votes));
        count.setTextColor(hasVote ? 0xFFFFFFFF : COLOR_TEXT);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, horizontal ? 13 : 12);
        count.setTypeface(Typeface.DEFAULT_BOLD);
        count.setGravity(Gravity.CENTER);
        LayoutParams countLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (horizontal) countLp.leftMargin = dp(6);
        else countLp.topMargin = dp(1);
        pill.addView(count, countLp);
        return pill;
    }

    /**
     * Voted pills use the accent for both fill and stroke so the border blends into the fill;
     * unvoted ones use the header colour with the normal border.
     */
    private void applyVoteFill(View v, boolean hasVote) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(hasVote ? COLOR_ACCENT_FEEDBACK : COLOR_HEADER);
        bg.setStroke(dp(1), hasVote ? COLOR_ACCENT_FEEDBACK : COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        v.setBackground(bg);
    }

    /**
     * Two-segment All/Mine control bound to mMineOnly; tapping the side that is already active
     * does nothing, so onChange only runs on a real switch. Styling is applied once at creation
     * and again through updateSeg on each switch.
     */
    private LinearLayout buildMineToggle(Runnable onChange) {
        LinearLayout seg = new LinearLayout(mHost);
        seg.setOrientation(HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_HEADER);
        bg.setStroke(dp(1), COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        seg.setBackground(bg);
        seg.setPadding(dp(2), dp(2), dp(2), dp(2));

        TextView allBtn = buildSegLabel(BugpunchStrings.text("feedbackFilterAll", "All"));
        TextView mineBtn = buildSegLabel(BugpunchStrings.text("feedbackFilterMine", "Mine"));
        final Runnable updateSeg = new Runnable() { @Override public void run() {
            styleSeg(allBtn, !mMineOnly);
            styleSeg(mineBtn, mMineOnly);
        } };
        allBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (mMineOnly) { mMineOnly = false; updateSeg.run(); onChange.run(); }
            }
        });
        mineBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (!mMineOnly) { mMineOnly = true; updateSeg.run(); onChange.run(); }
            }
        });
        seg.addView(allBtn);
        seg.addView(mineBtn);
        updateSeg.run();
        return seg;
    }

    // ----------------------------------------------------------------
    // Tag chips + filter strip
    // ----------------------------------------------------------------

    /** Compact read-only tag chip row for list rows + the detail view. */
    private View buildTagChipRow(JSONArray tags) {
        // Null or empty input returns null so callers can skip adding a row; entries that are not
        // objects are skipped, and if none remain the result is also null.
        if (tags == null || tags.length() == 0) return null;
        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        boolean added = false;
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag == null) continue;
            TextView chip = buildTagChip(tag);
            // Every chip after the first gets a 6dp left gap; the cast is valid because
            // buildTagChip already set LinearLayout params.
            if (added) ((LinearLayout.LayoutParams) chip.getLayoutParams()).leftMargin = dp(6);
            row.addView(chip);
            added = true;
        }
        return added ? row : null;
    }

    /**
     * Read-only chip: text in the tag colour over a fill of that colour at alpha 0x4D, with a
     * stroke at alpha 0x80; a tag without a name shows an empty chip.
     */
    private TextView buildTagChip(JSONObject tag) {
        String name = tag != null ? tag.optString("name", "") : "";
        int color = tagColor(tag);
        TextView chip = new TextView(mHost);
        chip.setText(name);
        chip.setTextColor(color);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) - 1);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setMaxLines(1);
        chip.setPadding(dp(7), dp(2), dp(7), dp(2));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(withAlpha(color, 0x4D));
        bg.setStroke(dp(1), withAlpha(color, 0x80));
        bg.setCornerRadius(dp(9));
        chip.setBackground(bg);
        chip.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return chip;
    }

    /** Toggleable tag chip used by the filter strip + submit form. */
    private TextView buildToggleTagChip(JSONObject tag, boolean selected) {
        // Selected chips invert to white text on a solid tag-colour fill with no stroke;
        // unselected ones use the tag colour for text and a 1dp stroke over a faint alpha-0x22
        // fill.
        int color = tagColor(tag);
        TextView chip = new TextView(mHost);
        chip.setText(tag != null ? tag.optString("name", "") : "");
        chip.setTextColor(selected ? 0xFFFFFFFF : color);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setMaxLines(1);
        chip.setGravity(Gravity.CENTER);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setPadding(dp(12), dp(7), dp(12), dp(7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(selected ? color : withAlpha(color, 0x22));
        bg.setStroke(dp(selected ? 0 : 1), color);
        bg.setCornerRadius(dp(16));
        chip.setBackground(bg);
        chip.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return chip;
    }

    /**
     * Parses the tag's color string with Color.parseColor; an empty, missing or unparsable value
     * falls back to the feedback accent, so every chip always gets a colour.
     */
    private int tagColor(JSONObject tag) {
        String hex = tag != null ? tag.optString("color", "") : "";
        if (hex != null && hex.length() > 0) {
            try {
                return Color.parseColor(hex);
            } catch (Throwable ignored) {}
        }
        return COLOR_ACCENT_FEEDBACK;
    }

    private int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB: withAlpha(0xFFC25A1A, 0x4D) gives 0x4DC25A1A.
        // Alpha is masked to 8 bits first, so values above 255 wrap.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Rebuild the horizontal tag-filter strip under the filter controls. */
    private void rebuildFilterStrip() {
        // Null while a submit or detail screen is shown, which keeps a late tag reply from
        // touching views that are no longer on screen.
        if (mFilterStrip == null) return;
        mFilterStrip.removeAllViews();
        if (mTags.isEmpty()) {
            mFilterStrip.setVisibility(View.GONE);
            return;
        }
        mFilterStrip.setVisibility(View.VISIBLE);
        HorizontalScrollView hs = new HorizontalScrollView(mHost);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(HORIZONTAL);
        hs.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFilterStrip.addView(hs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        boolean added = false;
        for (final JSONObject tag : mTags) {
            String id = tag.optString("id", "");
            // Tags without an id are left out, since they could never match an item's tag id.
            if (id.length() == 0) continue;
            final boolean selected = mFilterTagIds.contains(id);
            TextView chip = buildToggleTagChip(tag, selected);
            chip.setOnClickListener(new OnClickListener() {
                // A tap adds or removes the id, then rebuilds the strip to restyle every chip and
                // rebuilds the list; the strip's horizontal scroll position returns to the start
                // because a new scroll view is created.
                @Override public void onClick(View v) {
                    if (mFilterTagIds.contains(id)) mFilterTagIds.remove(id);
                    else mFilterTagIds.add(id);
                    rebuildFilterStrip();
                    LinearLayout listWrap = (LinearLayout) mBody.findViewWithTag("listWrap");
                    if (listWrap != null) rebuildListInto(listWrap);
                }
            });
            if (added) ((LinearLayout.LayoutParams) chip.getLayoutParams()).leftMargin = dp(6);
            row.addView(chip);
            added = true;
        }
    }

    /** True when any tag on the item matches one of the filter ids (OR). */
    private boolean itemHasAnyTag(JSONObject item, Set<String> ids) {
        // Items without a tags array never match, so any active tag filter hides untagged items.
        JSONArray tags = item.optJSONArray("tags");
        if (tags == null) tags = item.optJSONArray("Tags");
        if (tags == null) return false;
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag != null && ids.contains(tag.optString("id", ""))) return true;
        }
        return false;
    }

    /**
     * Fresh load: asks for page 1 and replaces mItems.
     */
    private void fetchList() { fetchList(false); }

    private void fetchList(final boolean append) {
        // Only one list request at a time; a call made while one is pending is dropped rather than
        // queued.
        if (mListLoading) return;
        // Appending asks for the page after the last one applied, e.g. page 3 after page 2; a
        // fresh load always asks for page 1.
        final int page = append ? mListPage + 1 : 1;
        mListLoading = true;
        submitNet(() -> fetchListAsync(page, append));
    }

    private void fetchListAsync(final int page, final boolean append) {
        // Always sorted by votes on the server; search, Mine and tag filters are never sent, so an
        // item on a page not yet loaded stays hidden until that page arrives.
        String path = "/api/feedback?sort=votes&page=" + page + "&pageSize=" + LIST_PAGE_SIZE;
        String res = http("GET", path, null);
        // A failed request only clears the loading flag; mItems and mListLoaded keep their values,
        // so the screen keeps its previous rows or its Loading… text.
        if (res == null) {
            mUi.post(() -> {
                mListLoading = false;
            });
            return;
        }
        try {
            String trimmed = res.trim();
            JSONArray arr;
            boolean hasMore;
            int respPage = page;
            // Accepts either an object wrapping items, hasMore and page, or a bare array; for a
            // bare array hasMore is inferred from a full page and the requested page number is
            // kept.
            if (trimmed.startsWith("{")) {
                JSONObject root = new JSONObject(trimmed);
                arr = root.optJSONArray("items");
                if (arr == null) arr = root.optJSONArray("Items");
                if (arr == null) arr = new JSONArray();
                hasMore = root.optBoolean("hasMore", root.optBoolean("HasMore", arr.length() >= LIST_PAGE_SIZE));
                respPage = root.optInt("page", root.optInt("Page", page));
            } else {
                arr = new JSONArray(trimmed);
                hasMore = arr.length() >= LIST_PAGE_SIZE;
            }
            final List<JSONObject> parsed = new ArrayList<>();
            // getJSONObject throws on an entry that is not an object, which sends the whole page
            // to the catch block instead of skipping that entry.
            for (int i = 0; i < arr.length(); i++) parsed.add(arr.getJSONObject(i));
            final int finalPage = respPage;
            final boolean finalHasMore = hasMore;
            mUi.post(() -> {
                // Replacement happens only here, on the UI thread, after a successful parse, so a
                // failed refresh leaves the old rows visible.
                if (!append) mItems.clear();
                for (JSONObject cur : parsed) {
                    // Appended pages skip items whose id is already listed, so an item returned
                    // again on a later page is not shown twice; a fresh load adds every item.
                    if (append && containsFeedbackItem(cur)) continue;
                    mItems.add(cur);
                }
                mListPage = finalPage;
                mListHasMore = finalHasMore;
                mListLoading = false;
                mListLoaded = true;
                LinearLayout listWrap = (LinearLayout) mBody.findViewWithTag("listWrap");
                if (listWrap != null) rebuildListInto(listWrap);
            });
        } catch (Throwable th) {
            BugpunchLog.w(TAG, "list parse failed", th);
            mUi.post(() -> {
                mListLoading = false;
            });
        }
    }

    /** True when an item with the same id is already in the loaded list. */
    private boolean containsFeedbackItem(JSONObject item) {
        // Items without an id are never treated as duplicates and are always appended.
        String id = item.optString("id", item.optString("Id", ""));
        if (id.length() == 0) return false;
        for (JSONObject cur : mItems) {
            if (id.equals(cur.optString("id", cur.optString("Id", "")))) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------
    // Tags
    // ----------------------------------------------------------------

    /** Fetch the topic-tag list once (used for filter strip + submit picker). */
    private void fetchTags() {
        // Once tags are loaded every later call returns at once; until then each call queues a new
        // request.
        if (mTagsLoaded) return;
        submitNet(() -> {
            // A failed request leaves mTagsLoaded false, so the next attach tries again; only an
            // object's tags array is read here, unlike the list, which also accepts a bare array.
            String res = http("GET", "/api/feedback/tags", null);
            if (res == null) return;
            try {
                JSONArray arr = new JSONObject(res.trim()).optJSONArray("tags");
                if (arr == null) arr = new JSONArray();
                final List<JSONObject> parsed = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject tag = arr.optJSONObject(i);
                    if (tag != null) parsed.add(tag);
                }
                mUi.post(() -> {
                    mTags.clear();
                    mTags.addAll(parsed);
                    // Each consumer refreshes only if its container is currently on screen;
                    // otherwise it reads mTags the next time it is built.
                    mTagsLoaded = true;
                    if (mFilterStrip != null) rebuildFilterStrip();
                    if (mSubmitTagPicker != null) rebuildSubmitTagPicker();
                });
            } catch (Throwable th) {
                BugpunchLog.w(TAG, "tags parse failed", th);
            }
        });
    }

    // ----------------------------------------------------------------
    // SUBMIT VIEW
    // ----------------------------------------------------------------

    private void showSubmitView() {
        // Each visit starts a blank draft: pending text, staged attachments and selected tags from
        // an earlier form are discarded.
        mPendingTitle = "";
        mPendingDescription = "";
        mSubmitDraftAttachments.clear();
        mSubmitTagIds.clear();
        // Dropping the strip reference stops a tag reply from rebuilding the list strip that is no
        // longer shown.
        mFilterStrip = null;
        mDetailItem = null;
        notifyChild(true);
        mBody.removeAllViews();
        mBody.addView(buildSubmitBody(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the form as a scrolling card: a header with back chevron and two-part wordmark, the
     * idea area (its first line becomes the title), optional details, tag picker, attachment
     * button with its preview strip, then Cancel and Submit. Submit stays disabled until the idea
     * has non-whitespace text, and a tap runs the similarity check before any item is created.
     */
    private View buildSubmitBody() {
        // Backdrop ScrollView so the form stays reachable in short windows.
        ScrollView scroll = new ScrollView(mHost);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(COLOR_BG);
        FrameLayout pageFrame = new FrameLayout(mHost);
        pageFrame.setPadding(dp(14), dp(14), dp(14), dp(14));
        scroll.addView(pageFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(mHost);
        card.setOrientation(VERTICAL);
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        // These surfaces use fixed translucent ARGB values rather than the theme palette, so theme
        // colours do not reach the card or its border.
        card.setBackground(pillBg(0xEE171A20, dp(16), dp(1), 0x36FFFFFF));
        BugpunchPretty.applyCardShadow(card);
        pageFrame.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header row: [chevron]  wordmark      (... nothing on the right)
        LinearLayout header = new LinearLayout(mHost);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams headerLp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(36));
        card.addView(header, headerLp);

        TextView chevron = new TextView(mHost);
        chevron.setText("\u2039");
        chevron.setTextColor(COLOR_TEXT);
        chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        chevron.setGravity(Gravity.CENTER);
        chevron.setClickable(true);
        chevron.setFocusable(true);
        chevron.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { showListView(); } });
        header.addView(chevron, new LayoutParams(dp(36), dp(36)));

        LinearLayout wordmark = new LinearLayout(mHost);
        wordmark.setOrientation(HORIZONTAL);
        wordmark.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams wordLp = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wordLp.leftMargin = dp(4);
        header.addView(wordmark, wordLp);
        wordmark.addView(buildWordmarkPart("Bug", COLOR_TEXT, 19));
        wordmark.addView(buildWordmarkPart("punch", COLOR_ACCENT_FEEDBACK, 19));

        // Weighted empty view that pushes any later header content to the right edge.
        header.addView(new View(mHost), new LayoutParams(0, 0, 1));

        // Frosted inner field card.
        LinearLayout fieldCard = new LinearLayout(mHost);
        fieldCard.setOrientation(VERTICAL);
        fieldCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        fieldCard.setBackground(pillBg(0xDD20242B, dp(9), dp(1), 0x1EFFFFFF));
        // Height 0 with weight 1 lets the field card fill the space between the header and the
        // action row.
        LayoutParams fcLp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        fcLp.topMargin = dp(12);
        card.addView(fieldCard, fcLp);

        // Step 1 — what's the idea (required).
        addSubmitStepLabel(fieldCard,
                BugpunchStrings.text("feedbackFeatureIdeaLabel", "What would you like to see?"), null);
        // Its text is replaced with 0/1000 by buildSubmitTextArea; after that the idea watcher
        // rewrites it as length/1000 on every change.
        final TextView ideaCounter = buildCounter("0/1000");
        final EditText idea = buildSubmitTextArea(
                BugpunchStrings.text("feedbackFeatureIdeaHint", "Short title on the first line, details below…"),
                92, 1000, ideaCounter);
        // The fixed 128dp height is larger than the 92dp minimum passed in, so the fixed height is
        // what applies.
        fieldCard.addView(idea, new LayoutParams(LayoutParams.MATCH_PARENT, dp(128)));
        // Must be added directly after the text area: its negative top margin lifts it into that
        // area's bottom padding.
        overlayCounter(fieldCard, ideaCounter);

        addSubmitGap(fieldCard, 12);

        // Step 2 — optional details.
        addSubmitStepLabel(fieldCard,
                BugpunchStrings.text("feedbackDetailsLabel", "Any extra details?"), null);
        final TextView detailsCounter = buildCounter("0/500");
        final EditText details = buildSubmitTextArea(
                BugpunchStrings.text("feedbackDetailsHint", "Optional — add specifics"),
                44, 500, detailsCounter);
        fieldCard.addView(details, new LayoutParams(LayoutParams.MATCH_PARENT, dp(72)));
        overlayCounter(fieldCard, detailsCounter);

        // Topic tags to apply (fetched asynchronously — picker fills in once
        // the tag list arrives).
        buildSubmitTagPicker(fieldCard);

        addSubmitGap(fieldCard, 14);

        // Attachments — multi-image / video.
        final LinearLayout strip = new LinearLayout(mHost);
        strip.setOrientation(HORIZONTAL);
        // Stays GONE until rebuildSubmitStrip finds at least one staged attachment.
        strip.setVisibility(View.GONE);
        LayoutParams stripLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        stripLp.topMargin = dp(8);

        TextView attach = buildAttachButton("\uD83D\uDCF7  " + BugpunchStrings.text("feedbackDropzone", "Add screenshot or file"));
        attach.setOnClickListener(new OnClickListener() {
            // The submit strip is passed and the comment strip left null, so chosen files go to
            // mSubmitDraftAttachments.
            @Override public void onClick(View v) { showAttachChooser(v, /*comment*/ false, null, strip); }
        });
        fieldCard.addView(attach, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        fieldCard.addView(strip, stripLp);

        // Action row: Cancel (outline) + Submit (filled), pushed to the right.
        LinearLayout actions = new LinearLayout(mHost);
        actions.setOrientation(HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams actionsLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(14);
        card.addView(actions, actionsLp);
        actions.addView(new View(mHost), new LayoutParams(0, 0, 1));

        TextView cancel = makeOutlineButton(BugpunchStrings.text("cancel", "Cancel"));
        cancel.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { showListView(); } });
        LayoutParams cancelLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelLp.rightMargin = dp(10);
        actions.addView(cancel, cancelLp);

        final TextView submit = makeFilledButton("\uD83D\uDCA1  " + BugpunchStrings.text("feedbackFeatureSubmit", "Submit Feature Request"));
        // Starts disabled and dimmed to 40% since the idea is empty on a new form.
        submit.setEnabled(false);
        submit.setAlpha(0.4f);
        actions.addView(submit);

        // Dirty tracking — enable submit as soon as the idea is non-empty.
        idea.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the raw character count including whitespace, e.g. 42/1000; the length
                // filter keeps it at or below 1000.
                ideaCounter.setText(s.length() + "/1000");
            }
            @Override public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, matching the trim applied when the form is
                // submitted.
                boolean empty = s.toString().trim().length() == 0;
                submit.setEnabled(!empty);
                submit.setAlpha(empty ? 0.4f : 1f);
            }
        });

        submit.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                String ideaText = idea.getText().toString().trim();
                if (ideaText.length() == 0) return;
                String detailsText = details.getText().toString().trim();
                // Example: idea "Dark mode\nFor night play" with details "Please" gives title
                // "Dark mode" and description "For night play\n\nPlease".
                String title = titleFromIdea(ideaText);
                String description = descriptionFromIdea(ideaText, detailsText);
                // Saved so Post mine anyway on the similarity prompt can resend the same text
                // after this form is gone.
                mPendingTitle = title;
                mPendingDescription = description;
                // Kept disabled for the whole check-and-create sequence so a second tap cannot
                // submit twice; the onDone runnable restores it on every path, including failures.
                submit.setEnabled(false);
                submit.setAlpha(0.4f);
                submit.setText(BugpunchStrings.text("feedbackChecking", "Checking…"));
                checkSimilarityThenSubmit(title, description, new Runnable() {
                    @Override public void run() {
                        submit.setEnabled(true);
                        submit.setAlpha(1f);
                        submit.setText("\uD83D\uDCA1  " + BugpunchStrings.text("feedbackFeatureSubmit", "Submit Feature Request"));
                    }
                });
            }
        });

        strip.setTag("submitStrip");
        return scroll;
    }

    /** Add the tag picker container to the submit form and fill it from the loaded tags. */
    private void buildSubmitTagPicker(LinearLayout parent) {
        // The picker container is kept in a field so a tag reply arriving later can fill it in
        // place.
        LinearLayout picker = new LinearLayout(mHost);
        picker.setOrientation(VERTICAL);
        parent.addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSubmitTagPicker = picker;
        rebuildSubmitTagPicker();
    }

    /** Rebuild the toggleable tag chips on the submit form. */
    private void rebuildSubmitTagPicker() {
        // Rebuilds everything, including the gap and label, so it can run any number of times;
        // with no tags loaded the whole block is GONE and takes no space.
        if (mSubmitTagPicker == null) return;
        mSubmitTagPicker.removeAllViews();
        if (mTags.isEmpty()) {
            mSubmitTagPicker.setVisibility(View.GONE);
            return;
        }
        mSubmitTagPicker.setVisibility(View.VISIBLE);
        addSubmitGap(mSubmitTagPicker, 12);
        addSubmitStepLabel(mSubmitTagPicker, BugpunchStrings.text("feedbackTagsLabel", "Tags (optional)"), null);
        HorizontalScrollView hs = new HorizontalScrollView(mHost);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(HORIZONTAL);
        hs.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSubmitTagPicker.addView(hs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        boolean added = false;
        for (final JSONObject tag : mTags) {
            String id = tag.optString("id", "");
            if (id.length() == 0) continue;
            TextView chip = buildToggleTagChip(tag, mSubmitTagIds.contains(id));
            chip.setOnClickListener(v -> {
                // Selected ids keep their tap order in the LinkedHashSet, which is the order
                // createFeedback sends them; tapping again removes the id.
                if (mSubmitTagIds.contains(id)) mSubmitTagIds.remove(id);
                else mSubmitTagIds.add(id);
                rebuildSubmitTagPicker();
            });
            if (added) ((LinearLayout.LayoutParams) chip.getLayoutParams()).leftMargin = dp(6);
            row.addView(chip);
            added = true;
        }
    }

    /** Character counter shown under each textarea. */
    private TextView buildCounter(String initial) {
        // Small 11sp muted text aligned to the end so it sits at the bottom right of its text
        // area.
        TextView tv = buildSubmitText(initial, COLOR_TEXT_MUTED, 11, false);
        tv.setGravity(Gravity.END);
        return tv;
    }

    private TextView buildSubmitText(String msg, int color, int sizeSp, boolean bold) {
        TextView tv = new TextView(mHost);
        tv.setText(msg);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setIncludeFontPadding(true);
        return tv;
    }

    private TextView buildWordmarkPart(String text, int color, int sizeSp) {
        TextView tv = buildSubmitText(text, color, sizeSp, true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    private void addSubmitGap(LinearLayout parent, int heightDp) {
        View gap = new View(mHost);
        // A 1px-wide empty view used only for vertical spacing.
        parent.addView(gap, new LayoutParams(1, dp(heightDp)));
    }

    /**
     * The second line is optional and drawn only when non-empty; every caller here passes null, so
     * only the question is added.
     */
    private void addSubmitStepLabel(LinearLayout parent, String question, String escape) {
        TextView q = buildSubmitText(question, COLOR_TEXT, 14, true);
        LayoutParams qLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        qLp.bottomMargin = dp(8);
        parent.addView(q, qLp);
        if (escape != null && !escape.isEmpty()) {
            TextView e = buildSubmitText(escape, COLOR_TEXT_DIM, 12, false);
            LayoutParams eLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The negative top margin pulls the optional line up under the question.
            eLp.topMargin = -dp(6);
            eLp.bottomMargin = dp(8);
            parent.addView(e, eLp);
        }
    }

    private EditText buildSubmitTextArea(String hint, int minDp, int maxLen, TextView counter) {
        EditText et = new EditText(mHost);
        styleTextInput(et, true);
        et.setHint(hint);
        et.setMinHeight(dp(minDp));
        // LengthFilter refuses input past maxLen, so a counter reads at most 1000/1000 or 500/500.
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        // The 22dp bottom padding leaves room for the counter that overlayCounter lifts into the
        // box.
        et.setPadding(dp(12), dp(10), dp(12), dp(22));
        if (counter != null) counter.setText("0/" + maxLen);
        return et;
    }

    private void overlayCounter(LinearLayout parent, TextView counter) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The -23dp top margin moves the counter up into the preceding text area's 22dp bottom
        // padding; this only works when it is added right after that area.
        lp.topMargin = -dp(23);
        lp.rightMargin = dp(12);
        parent.addView(counter, lp);
    }

    private TextView buildAttachButton(String text) {
        TextView tv = buildSubmitText(text, COLOR_TEXT_DIM, 13, false);
        tv.setGravity(Gravity.CENTER);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setPadding(dp(14), dp(9), dp(14), dp(9));
        // Fixed translucent fill and white stroke, rounded to 18dp, independent of the theme
        // palette.
        tv.setBackground(pillBg(0x44171A20, dp(18), dp(1), 0x66FFFFFF));
        return tv;
    }

    // =============================================================
    // DETAIL VIEW
    // =============================================================

    private void showDetailView(final JSONObject item) {
        // Keeps the same JSONObject as the list row, so votes cast here also update the list.
        mDetailItem = item;
        // Comment drafts from a previously opened item are discarded.
        mCommentDraftAttachments.clear();
        mFilterStrip = null;
        mSubmitTagPicker = null;
        notifyChild(true);
        mBody.removeAllViews();
        mBody.addView(buildDetailBody(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        String itemId = item.optString("id", item.optString("Id", ""));
        // Comments load in the background into the placeholder list that buildDetailBody just
        // created; markReadIfAuthor runs right after.
        fetchComments(itemId);
        markReadIfAuthor(item, itemId);
    }

    /**
     * Builds detail from mDetailItem alone with no network call, so toggleVote can rebuild it at
     * any time; comments are filled in later by renderComments. A null item gives a single error
     * line.
     */
    private View buildDetailBody() {
        ScrollView scroll = new ScrollView(mHost);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(COLOR_BG);
        LinearLayout pad = new LinearLayout(mHost);
        pad.setOrientation(VERTICAL);
        pad.setPadding(dp(12), dp(12), dp(12), dp(12));
        scroll.addView(pad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        JSONObject item = mDetailItem;
        if (item == null) {
            TextView missing = new TextView(mHost);
            missing.setText(BugpunchStrings.text("feedbackDetailMissing", "Could not load feedback item."));
            missing.setTextColor(COLOR_TEXT_MUTED);
            pad.addView(missing);
            return scroll;
        }

        // Title row: title + vote pill on the right, separated by a leading margin.
        LinearLayout titleRow = new LinearLayout(mHost);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams trLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        trLp.bottomMargin = dp(10);
        pad.addView(titleRow, trLp);

        TextView title = new TextView(mHost);
        title.setText(item.optString("title", item.optString("Title", "(untitled)")));
        title.setTextColor(COLOR_TEXT);
        // One step below the theme's title size, so 16sp with the default of 17.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeTitle", 17) - 1);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        boolean hasVote = item.optBoolean("hasMyVote", item.optBoolean("HasMyVote", false));
        int votes = item.optInt("voteCount", item.optInt("VoteCount", 0));
        View pill = buildVotePill(hasVote, votes, /*horizontal*/ true, new Runnable() {
            @Override public void run() { toggleVote(item); }
        });
        LayoutParams pillLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pillLp.leftMargin = dp(12);
        titleRow.addView(pill, pillLp);

        // Tags
        JSONArray tags = item.optJSONArray("tags");
        if (tags == null) tags = item.optJSONArray("Tags");
        View tagsRow = buildTagChipRow(tags);
        if (tagsRow != null) {
            LayoutParams trowLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            trowLp.bottomMargin = dp(10);
            pad.addView(tagsRow, trowLp);
        }

        String author = item.optString("authorName", item.optString("AuthorName", ""));
        if (author != null && author.length() > 0) {
            TextView byline = new TextView(mHost);
            byline.setText(BugpunchStrings.text("feedbackByAuthor", "by") + " " + author);
            byline.setTextColor(COLOR_TEXT_MUTED);
            byline.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
            LayoutParams bylineLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bylineLp.bottomMargin = dp(10);
            pad.addView(byline, bylineLp);
        }

        String body = item.optString("body", item.optString("Body", ""));
        if (body != null && body.length() > 0) {
            TextView bodyTv = new TextView(mHost);
            bodyTv.setText(body);
            bodyTv.setTextColor(COLOR_TEXT_DIM);
            bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
            bodyTv.setLinkTextColor(0xFF8FBFFF);
            // Only web URLs in the body become tappable links, drawn in a fixed light blue.
            Linkify.addLinks(bodyTv, Linkify.WEB_URLS);
            LayoutParams bodyLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bodyLp.bottomMargin = dp(10);
            pad.addView(bodyTv, bodyLp);
        }

        JSONArray attachments = item.optJSONArray("attachments");
        if (attachments == null) attachments = item.optJSONArray("Attachments");
        // Each attachment becomes a 160dp tile, stacked vertically; entries that are not objects
        // are skipped.
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject att = attachments.optJSONObject(i);
                if (att == null) continue;
                View thumb = buildAttachmentThumb(att);
                if (thumb != null) pad.addView(thumb);
            }
        }

        // Comments header.
        TextView commentsHeader = new TextView(mHost);
        commentsHeader.setText(BugpunchStrings.text("feedbackComments", "Comments"));
        commentsHeader.setTextColor(COLOR_TEXT);
        commentsHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        commentsHeader.setTypeface(Typeface.DEFAULT_BOLD);
        LayoutParams chLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chLp.topMargin = dp(6);
        chLp.bottomMargin = dp(6);
        pad.addView(commentsHeader, chLp);

        // Comments list.
        LinearLayout commentsList = new LinearLayout(mHost);
        commentsList.setOrientation(VERTICAL);
        // renderComments finds this list by tag, since the response arrives after the screen is
        // built.
        commentsList.setTag("commentsList");
        pad.addView(commentsList);

        TextView empty = new TextView(mHost);
        empty.setText(BugpunchStrings.text("feedbackCommentsEmpty", "No comments yet. Be the first to reply."));
        empty.setTextColor(COLOR_TEXT_MUTED);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
        // Placeholder text until comments arrive; renderComments replaces it with rows or the same
        // empty message.
        commentsList.addView(empty);

        // Comment composer.
        pad.addView(buildCommentComposer(item));
        return scroll;
    }

    /** Full-detail attachment thumb; tapping a remote one opens the file. */
    private View buildAttachmentThumb(final JSONObject a) {
        // Shows a local preview first when a local path is set: a first-frame poster for videos or
        // a sampled bitmap for images. With no url that preview is final; with a url the tile
        // becomes tappable to open the server file, and images also load from the url. Videos keep
        // the play glyph over their poster.
        String localPath = a.optString("localPath", "");
        String url = a.optString("url", a.optString("Url", ""));
        String type = a.optString("type", "");
        String mime = a.optString("mime", "");
        boolean isVideo = "video".equals(type) || mime.startsWith("video/");

        int sizeDp = 160;
        LayoutParams lp = new LayoutParams(dp(sizeDp), dp(sizeDp));
        lp.bottomMargin = dp(6);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        bg.setCornerRadius(dp(8));

        FrameLayout frame = new FrameLayout(mHost);
        frame.setLayoutParams(lp);
        frame.setBackground(bg);
        frame.setClipToOutline(true);

        final ImageView img = new ImageView(mHost);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView glyph = new TextView(mHost);
        glyph.setText(isVideo ? "\u25B6" : "\uD83D\uDCF7");
        glyph.setTextColor(0xFFFFFFFF);
        glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        glyph.setGravity(Gravity.CENTER);
        frame.addView(glyph, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Staged thumb first (fast, offline-safe).
        if (localPath.length() > 0) {
            Bitmap bmp = isVideo ? decodeVideoPoster(localPath) : decodeSampled(localPath, dp(sizeDp));
            if (bmp != null) {
                img.setImageBitmap(bmp);
                if (!isVideo) glyph.setVisibility(View.GONE);
                // Returning here leaves local-only tiles without a click handler; a failed local
                // decode falls through to the url branch instead.
                if (url.length() == 0) return frame;
            }
        }
        if (url.length() > 0) {
            frame.setClickable(true);
            frame.setFocusable(true);
            // Opens the server file through BugpunchHttp.openServerFile for both images and
            // videos.
            frame.setOnClickListener(v -> BugpunchHttp.openServerFile(mHost, url));
            if (!isVideo) {
                BugpunchImageLoader.load(mHost, url, img, dp(sizeDp), () -> glyph.setVisibility(View.GONE));
            }
        }
        return frame;
    }

    /**
     * Grabs the frame at time 0 through MediaMetadataRetriever; any failure, such as a missing or
     * unreadable file, gives null, and the retriever is released in every case.
     */
    private Bitmap decodeVideoPoster(String path) {
        if (path == null || path.length() == 0) return null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            return mmr.getFrameAtTime(0);
        } catch (Throwable ignored) {
            return null;
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
    }

    /** Decode a local image, downsampled by powers of two to roughly twice {@code maxPx}. */
    private Bitmap decodeSampled(String path, int maxPx) {
        try {
            // First pass reads only the dimensions without allocating pixels; the second decode
            // uses the computed sample size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            int largest = Math.max(bounds.outWidth, bounds.outHeight);
            // The sample doubles while the longest side exceeds twice maxPx: a 4000px photo with
            // maxPx 144 goes 1, 2, 4, 8, 16 (4000/16 = 250, not above 288) and decodes at about
            // 250px. A failed bounds read leaves the size at -1, so the sample stays 1.
            int sample = 1;
            while (maxPx > 0 && largest / sample > maxPx * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(1, sample);
            // Returns null for unreadable files; callers treat null as no preview and keep their
            // placeholder.
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable th) {
            BugpunchLog.w(TAG, "decodeSampled failed", th);
            return null;
        }
    }

    /**
     * An empty id skips loading, so the placeholder text stays. The parse uses getJSONObject, so
     * one non-object entry drops the whole reply; a good reply is rendered on the UI thread.
     */
    private void fetchComments(final String itemId) {
        if (itemId == null || itemId.length() == 0) return;
        submitNet(() -> {
            // The id is URL-encoded before it is placed in the path segment.
            String res = http("GET", "/api/feedback/" + urlEnc(itemId) + "/comments", null);
            if (res == null) return;
            try {
                JSONObject root = new JSONObject(res);
                JSONArray arr = root.optJSONArray("comments");
                if (arr == null) arr = root.optJSONArray("Comments");
                final List<JSONObject> parsed = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) parsed.add(arr.getJSONObject(i));
                }
                mUi.post(() -> renderComments(parsed));
            } catch (Throwable th) {
                BugpunchLog.w(TAG, "comments parse failed", th);
            }
        });
    }

    private void renderComments(final List<JSONObject> comments) {
        // When no detail screen is shown the lookup finds nothing and the comments are dropped.
        LinearLayout list = (LinearLayout) mBody.findViewWithTag("commentsList");
        if (list == null) return;
        list.removeAllViews();
        if (comments.isEmpty()) {
            TextView empty = new TextView(mHost);
            empty.setText(BugpunchStrings.text("feedbackCommentsEmpty", "No comments yet. Be the first to reply."));
            empty.setTextColor(COLOR_TEXT_MUTED);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
            list.addView(empty);
            return;
        }
        for (JSONObject cur : comments) {
            list.addView(buildCommentRow(cur));
        }
    }

    private View buildCommentRow(final JSONObject c) {
        // Unread highlighting applies only to staff comments; other comments never get the accent
        // border or New badge even if flagged unread.
        boolean isStaff = c.optBoolean("authorIsStaff", c.optBoolean("AuthorIsStaff", false));
        boolean isUnread = isStaff && c.optBoolean("isUnread", c.optBoolean("IsUnread", false));
        String authorName = c.optString("authorName", c.optString("AuthorName", ""));
        // An empty author name shows as Anonymous.
        String displayAuthor = authorName.length() == 0 ? "Anonymous" : authorName;

        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        // Unread staff comments get a 2dp accent border instead of the 1dp normal one.
        bg.setStroke(dp(isUnread ? 2 : 1), isUnread ? COLOR_ACCENT_FEEDBACK : COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        row.setBackground(bg);
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(6);
        row.setLayoutParams(rowLp);

        // Header: author + staff badge + optional unread
        LinearLayout head = new LinearLayout(mHost);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(head);

        TextView author = new TextView(mHost);
        author.setText(displayAuthor);
        author.setTextColor(COLOR_TEXT);
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
        author.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(author);

        if (isStaff) {
            TextView badge = new TextView(mHost);
            badge.setText("staff");
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) - 2);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(dp(4), dp(1), dp(4), dp(1));
            GradientDrawable bb = new GradientDrawable();
            bb.setColor(COLOR_ACCENT);
            bb.setCornerRadius(dp(3));
            badge.setBackground(bb);
            LayoutParams bLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bLp.leftMargin = dp(6);
            head.addView(badge, bLp);
        }

        if (isUnread) {
            TextView newBadge = new TextView(mHost);
            newBadge.setText(BugpunchStrings.text("feedbackNewReply", "New"));
            newBadge.setTextColor(0xFFFFFFFF);
            newBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) - 2);
            newBadge.setTypeface(Typeface.DEFAULT_BOLD);
            newBadge.setPadding(dp(4), dp(1), dp(4), dp(1));
            GradientDrawable nb = new GradientDrawable();
            nb.setColor(COLOR_ACCENT_FEEDBACK);
            nb.setCornerRadius(dp(3));
            newBadge.setBackground(nb);
            LayoutParams nbLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nbLp.leftMargin = dp(6);
            head.addView(newBadge, nbLp);
        }

        // Body / deleted / attachments
        if (!c.isNull("deletedAt") && c.optString("deletedAt", "").length() > 0) {
            TextView deleted = new TextView(mHost);
            deleted.setText("[deleted]");
            deleted.setTextColor(COLOR_TEXT_MUTED);
            deleted.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
            deleted.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            row.addView(deleted);
            return row;
        }
        String body = c.optString("body", c.optString("Body", ""));
        if (body.length() > 0) {
            TextView bodyTv = new TextView(mHost);
            bodyTv.setText(body);
            bodyTv.setTextColor(COLOR_TEXT_DIM);
            bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
            bodyTv.setLinkTextColor(0xFF8FBFFF);
            Linkify.addLinks(bodyTv, Linkify.WEB_URLS);
            LayoutParams bLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bLp.topMargin = dp(2);
            row.addView(bodyTv, bLp);
        }

        // Comment attachments stacked vertically (one per line).
        JSONArray attachments = c.optJSONArray("attachments");
        if (attachments == null) attachments = c.optJSONArray("Attachments");
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject att = attachments.optJSONObject(i);
                if (att == null) continue;
                View thumb = buildAttachmentThumb(att);
                if (thumb != null) row.addView(thumb);
            }
        }

        return row;
    }

    /**
     * Composer: an attachment strip above a row with a camera button, a multi-line text field and
     * a round send button. Send is dimmed and not clickable until there is text or a staged
     * attachment; after a successful post the text, drafts and strip are cleared and the comments
     * are fetched again.
     */
    private View buildCommentComposer(final JSONObject item) {
        LinearLayout wrap = new LinearLayout(mHost);
        wrap.setOrientation(VERTICAL);
        wrap.setBackgroundColor(COLOR_HEADER);
        LayoutParams wrapLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wrapLp.topMargin = dp(12);
        wrap.setLayoutParams(wrapLp);

        // Strip
        final LinearLayout strip = new LinearLayout(mHost);
        strip.setOrientation(HORIZONTAL);
        strip.setPadding(dp(6), dp(6), dp(6), 0);
        strip.setVisibility(View.GONE);
        // Starts GONE and is shown by rebuildCommentStrip once an attachment is staged.
        strip.setTag("commentStrip");
        wrap.addView(strip);

        // Row
        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        wrap.addView(row);

        FrameLayout attach = new FrameLayout(mHost);
        GradientDrawable attachBg = new GradientDrawable();
        attachBg.setShape(GradientDrawable.OVAL);
        attachBg.setColor(COLOR_BORDER);
        attach.setBackground(attachBg);
        attach.setClickable(true);
        attach.setFocusable(true);
        // The comment strip is passed and the submit strip left null, so chosen files go to
        // mCommentDraftAttachments.
        attach.setOnClickListener(v -> showAttachChooser(v, /*comment*/ true, strip, null));
        TextView attachGlyph = new TextView(mHost);
        attachGlyph.setText("\uD83D\uDCF7");
        attachGlyph.setTextColor(COLOR_TEXT);
        attachGlyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        attachGlyph.setGravity(Gravity.CENTER);
        attach.addView(attachGlyph, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LayoutParams attachLp = new LayoutParams(dp(40), dp(40));
        attachLp.rightMargin = dp(8);
        row.addView(attach, attachLp);

        EditText text = new EditText(mHost);
        text.setHint(BugpunchStrings.text("feedbackCommentHint", "Reply to this thread…"));
        text.setHintTextColor(COLOR_TEXT_MUTED);
        text.setTextColor(COLOR_TEXT);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        text.setBackground(pillBg(COLOR_BG, dp(20), dp(1), COLOR_BORDER));
        text.setPadding(dp(14), dp(10), dp(14), dp(10));
        text.setMinHeight(dp(40));
        // The field grows to four lines and then scrolls inside itself.
        text.setMaxLines(4);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setImeOptions(EditorInfo.IME_ACTION_SEND);
        LayoutParams textLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textLp.rightMargin = dp(8);
        row.addView(text, textLp);

        final FrameLayout send = new FrameLayout(mHost);
        GradientDrawable sendBg = new GradientDrawable();
        sendBg.setShape(GradientDrawable.OVAL);
        sendBg.setColor(COLOR_ACCENT_FEEDBACK);
        send.setBackground(sendBg);
        send.setClickable(true);
        send.setFocusable(true);
        TextView sendGlyph = new TextView(mHost);
        sendGlyph.setText("\u27A4");
        sendGlyph.setTextColor(0xFFFFFFFF);
        sendGlyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sendGlyph.setGravity(Gravity.CENTER);
        send.addView(sendGlyph, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        row.addView(send, new LayoutParams(dp(40), dp(40)));

        // Text counts only after trimming, so spaces alone do not enable send; any staged
        // attachment does.
        final Runnable updateSend = new Runnable() {
            @Override public void run() {
                boolean hasContent = text.getText().toString().trim().length() > 0 ||
                        !mCommentDraftAttachments.isEmpty();
                send.setAlpha(hasContent ? 1f : 0.4f);
                // Making it unclickable blocks taps while empty; the click handler also re-checks
                // the same condition.
                send.setClickable(hasContent);
            }
        };
        updateSend.run();
        text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateSend.run(); }
        });

        send.setOnClickListener(v -> {
            String body = text.getText().toString().trim();
            // Re-checked at tap time since the draft list can change after the last update.
            if (body.length() == 0 && mCommentDraftAttachments.isEmpty()) return;
            postComment(item, body, new Runnable() {
                @Override public void run() {
                    text.setText("");
                    rebuildCommentStrip(strip);
                    updateSend.run();
                }
            });
        });
        return wrap;
    }

    /**
     * Copies the staged comment attachments, then on mNet waits for their urls, builds body,
     * playerName and attachments, and posts. On success the sent drafts leave, onSuccess clears the
     * composer and the comments reload; on failure a toast appears and the drafts stay for another
     * try.
     */
    private void postComment(final JSONObject item, final String body, final Runnable onSuccess) {
        final String itemId = item.optString("id", item.optString("Id", ""));
        if (itemId.length() == 0) return;
        // A copy taken on the UI thread, so changes to the draft list during the wait do not
        // change what is sent.
        final List<PendingAttachment> atts = new ArrayList<>(mCommentDraftAttachments);
        submitNet(() -> {
            try {
                // Give in-flight uploads up to 8s to come back with their URLs.
                long deadline = System.currentTimeMillis() + 8000L;
                // One shared 8s deadline, polled every 150ms: with three pending attachments the
                // total wait is still about 8s at most. Uploads queued earlier on the same
                // executor have already finished by now, so the loop only waits on attachments
                // whose upload ended without a url.
                for (PendingAttachment a : atts) {
                    while (a.url == null && System.currentTimeMillis() < deadline) {
                        try {
                            Thread.sleep(150L);
                        } catch (InterruptedException e) {
                            // An interrupt, such as from detach's shutdownNow, stops waiting for
                            // this attachment only; the interrupt flag is cleared, so the next one
                            // polls until the deadline.
                            break;
                        }
                    }
                }
                JSONObject req = new JSONObject();
                req.put("body", body);
                String playerName = BugpunchRuntime.getPlayerName();
                req.put("playerName", playerName == null ? "" : playerName);
                // attachmentsArray drops any attachment still without a url, so the comment is
                // posted without it.
                req.put("attachments", attachmentsArray(atts));
                final boolean ok = http("POST", "/api/feedback/" + urlEnc(itemId) + "/comments", req.toString()) != null;
                mUi.post(() -> {
                    if (ok) {
                        // Only the sent drafts leave; one staged during the post stays.
                        mCommentDraftAttachments.removeAll(atts);
                        if (onSuccess != null) onSuccess.run();
                        fetchComments(itemId);
                        return;
                    }
                    // Failure keeps the text and drafts in the composer so the user can send
                    // again.
                    Toast.makeText(mHost,
                            BugpunchStrings.text("feedbackCommentFailed", "Could not post comment. Please try again."),
                            Toast.LENGTH_SHORT).show();
                });
            } catch (Throwable th) {
                // Exceptions while building the request are only logged; no toast is shown and
                // onSuccess does not run.
                BugpunchLog.w(TAG, "comment failed", th);
            }
        });
    }

    // =============================================================
    // VOTE + MARK-READ
    // =============================================================

    private void toggleVote(final JSONObject item) {
        // Flips the vote in the shared JSON at once, e.g. 5 votes unvoted becomes 6 voted, and
        // rebuilds whichever screen shows the item; then it posts the toggle and overwrites both
        // fields with the server's values.
        boolean hasVote = item.optBoolean("hasMyVote", item.optBoolean("HasMyVote", false));
        int votes = item.optInt("voteCount", item.optInt("VoteCount", 0));
        // Optimistic toggle so the UI flips immediately.
        boolean nowHasVote = !hasVote;
        int newVotes = votes + (hasVote ? -1 : 1);
        try {
            // Written under camelCase keys, which every reader checks first, so they take
            // precedence over PascalCase values from the server.
            item.put("hasMyVote", nowHasVote);
            item.put("voteCount", newVotes);
        } catch (Throwable ignored) {}
        LinearLayout listWrap = (LinearLayout) mBody.findViewWithTag("listWrap");
        if (listWrap != null) rebuildListInto(listWrap);
        final String itemId = item.optString("id", item.optString("Id", ""));
        // Identity check: only the detail screen showing this exact object is rebuilt, and its
        // comments are fetched again into the new list.
        if (mDetailItem == item) {
            mBody.removeAllViews();
            mBody.addView(buildDetailBody(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            fetchComments(itemId);
        }

        // Items without an id keep the local change and are never sent.
        if (itemId.length() == 0) return;
        submitNet(() -> {
            String res = http("POST", "/api/feedback/" + urlEnc(itemId) + "/vote", "{}");
            // A failed request returns without touching the item, so the local values stay as set
            // above.
            if (res == null) return;
            try {
                JSONObject resp = new JSONObject(res);
                // Fields missing from the reply fall back to the item's current, locally toggled
                // values.
                final int serverVotes = resp.optInt("voteCount", item.optInt("voteCount", 0));
                final boolean serverHasVote = resp.optBoolean("hasMyVote", item.optBoolean("hasMyVote", false));
                // Reconcile with the server's counts.
                mUi.post(() -> {
                    try {
                        item.put("voteCount", serverVotes);
                        item.put("hasMyVote", serverHasVote);
                    } catch (Throwable ignored) {}
                    LinearLayout wrap = (LinearLayout) mBody.findViewWithTag("listWrap");
                    if (wrap != null) rebuildListInto(wrap);
                    if (mDetailItem == item) {
                        mBody.removeAllViews();
                        mBody.addView(buildDetailBody(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        fetchComments(itemId);
                    }
                });
            } catch (Throwable th) {
                BugpunchLog.w(TAG, "vote parse failed", th);
            }
        });
    }

    /** Cast a vote for an item by id, then run {@code onDone} on the UI thread. */
    private void voteFor(final String itemId, final Runnable onDone) {
        // An empty id still runs onDone so the caller's navigation happens. Unlike toggleVote, the
        // reply is ignored and no local item changes; onDone runs whether or not the request
        // succeeded.
        if (itemId == null || itemId.length() == 0) {
            if (onDone != null) onDone.run();
            return;
        }
        submitNet(() -> {
            http("POST", "/api/feedback/" + urlEnc(itemId) + "/vote", "{}");
            mUi.post(() -> {
                if (onDone != null) onDone.run();
            });
        });
    }

    /** Fetch an item by id and open its detail view. */
    public void openItemById(final String itemId) {
        // The fetched object is separate from any list row with the same id, so votes cast on this
        // detail screen do not change the list copy; fetch or parse failures leave the current
        // screen as it is.
        if (itemId == null || itemId.isEmpty()) return;
        submitNet(() -> {
            String res = http("GET", "/api/feedback/" + urlEnc(itemId), null);
            if (res == null) return;
            try {
                final JSONObject item = new JSONObject(res.trim());
                mUi.post(() -> showDetailView(item));
            } catch (Throwable th) {
                BugpunchLog.w(TAG, "openItemById parse failed", th);
            }
        });
    }

    /** Mark a reply read on the server if this device authored the item. */
    private void markReadIfAuthor(final JSONObject item, final String itemId) {
        // Only the item's creator, matched by this device's author id, marks it read; other users
        // and devices without an id do nothing.
        if (itemId == null || itemId.isEmpty()) return;
        String createdBy = item.optString("createdBy", item.optString("CreatedBy", ""));
        String own = ownAuthorId();
        if (own == null || own.isEmpty() || !createdBy.equals(own)) return;
        // Zero the HUD badge count immediately so the user sees instant clear.
        BugpunchDebugWidget.setFeedbackUnreadCount(0);
        submitNet(() -> {
            try {
                // The server reply is ignored; http already logs non-OK statuses.
                http("POST", "/api/v1/feedback/" + urlEnc(itemId) + "/read", "{}");
            } catch (Throwable th) {
                BugpunchLog.w(TAG, "feedback markRead failed", th);
            }
        });
    }

    /** "device:<id>" author id the server stores for this device. */
    private String ownAuthorId() {
        // A stable id X gives "device:" followed by X; a null or empty id gives an empty string,
        // which never matches createdBy in Mine or mark-read.
        String id = BugpunchIdentity.getStableDeviceId(mHost);
        return (id != null && !id.isEmpty()) ? ("device:" + id) : "";
    }

    // =============================================================
    // COMMENT ATTACHMENTS
    // =============================================================

    private void rebuildCommentStrip(final LinearLayout strip) {
        // Rebuilds the chips from the draft list; each chip's remove button drops that exact
        // attachment object and rebuilds. Removing does not cancel an upload already queued.
        strip.removeAllViews();
        if (mCommentDraftAttachments.isEmpty()) {
            strip.setVisibility(View.GONE);
            return;
        }
        strip.setVisibility(View.VISIBLE);
        for (final PendingAttachment a : mCommentDraftAttachments) {
            strip.addView(buildAttachmentChip(a, () -> {
                mCommentDraftAttachments.remove(a);
                rebuildCommentStrip(strip);
            }));
        }
    }

    /**
     * Same behaviour as the comment strip, bound to the submit drafts instead.
     */
    private void rebuildSubmitStrip(final LinearLayout strip) {
        strip.removeAllViews();
        if (mSubmitDraftAttachments.isEmpty()) {
            strip.setVisibility(View.GONE);
            return;
        }
        strip.setVisibility(View.VISIBLE);
        for (final PendingAttachment a : mSubmitDraftAttachments) {
            strip.addView(buildAttachmentChip(a, () -> {
                mSubmitDraftAttachments.remove(a);
                rebuildSubmitStrip(strip);
            }));
        }
    }

    /**
     * A 48dp preview decoded on the calling thread from the local file, with a play glyph for
     * videos (black if no frame could be read) and a round remove button pinned to the top-right
     * corner.
     */
    private View buildAttachmentChip(final PendingAttachment a, Runnable onRemove) {
        FrameLayout wrap = new FrameLayout(mHost);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_BG);
        bg.setStroke(dp(1), COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        wrap.setBackground(bg);

        ImageView img = new ImageView(mHost);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        boolean isVideo = "video".equals(a.type) || (a.mime != null && a.mime.startsWith("video/"));
        Bitmap bmp = isVideo ? decodeVideoPoster(a.localPath) : decodeSampled(a.localPath, dp(48));
        if (bmp != null) img.setImageBitmap(bmp);
        else if (isVideo) img.setBackgroundColor(0xFF000000);
        wrap.addView(img, new FrameLayout.LayoutParams(dp(48), dp(48)));

        if (isVideo) {
            TextView play = new TextView(mHost);
            play.setText("\u25B6");
            play.setTextColor(0xFFFFFFFF);
            play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            play.setGravity(Gravity.CENTER);
            wrap.addView(play, new FrameLayout.LayoutParams(dp(48), dp(48)));
        }

        TextView remove = new TextView(mHost);
        remove.setText("\u00D7");
        remove.setTextColor(COLOR_TEXT);
        remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        remove.setTypeface(Typeface.DEFAULT_BOLD);
        remove.setClickable(true);
        remove.setOnClickListener(v -> {
            if (onRemove != null) onRemove.run();
        });
        FrameLayout.LayoutParams rmLp = new FrameLayout.LayoutParams(dp(20), dp(20));
        rmLp.gravity = Gravity.TOP | Gravity.END;
        rmLp.rightMargin = dp(2);
        rmLp.topMargin = dp(2);
        GradientDrawable rmBg = new GradientDrawable();
        rmBg.setShape(GradientDrawable.OVAL);
        rmBg.setColor(COLOR_HEADER);
        remove.setBackground(rmBg);
        remove.setGravity(Gravity.CENTER);
        wrap.addView(remove, rmLp);

        LayoutParams wrapLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wrapLp.rightMargin = dp(6);
        wrap.setLayoutParams(wrapLp);
        return wrap;
    }

    private void showAttachChooser(final View anchor, final boolean isComment,
                                   final LinearLayout commentStrip,
                                   final LinearLayout submitStrip) {
        // Offers four sources by menu id 1 to 4; each ends in stageFeedbackAttachment with the
        // matching type and mime. isComment picks which draft list receives the file, and only
        // that list's strip is non-null.
        PopupMenu menu = new PopupMenu(mHost, anchor);
        menu.getMenu().add(0, 1, 0, BugpunchStrings.text("attachScreenshot", "\uD83D\uDCF7  Screenshot"));
        menu.getMenu().add(0, 2, 1, BugpunchStrings.text("attachRecordVideo", "\uD83C\uDFA5  Record video"));
        menu.getMenu().add(0, 3, 2, BugpunchStrings.text("attachChooseImage", "\uD83D\uDDBC  Choose image"));
        menu.getMenu().add(0, 4, 3, BugpunchStrings.text("attachChooseVideo", "\uD83C\uDFAC  Choose video"));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: {
                        // bringHostBack is passed as a callback, and the path callback stages the
                        // result as a JPEG image; a null path stages nothing.
                        BugpunchCapturePill.captureScreenshot(null, "jpg", 90, null,
                                BugpunchFeedbackView.this::bringHostBack,
                                path -> {
                                    if (path != null) {
                                        stageFeedbackAttachment(path, "image", "image/jpeg",
                                                isComment, commentStrip, submitStrip);
                                    }
                                });
                        return true;
                    }
                    case 2: {
                        BugpunchCapturePill.captureVideo(null, null,
                                BugpunchFeedbackView.this::bringHostBack,
                                (path, ok) -> {
                                    // Only a recording reported as kept is staged; any other file
                                    // that was written is deleted so discarded clips do not pile
                                    // up.
                                    if (path != null && ok) {
                                        stageFeedbackAttachment(path, "video", "video/mp4",
                                                isComment, commentStrip, submitStrip);
                                        return;
                                    }
                                    // Discard a recording that wasn't kept.
                                    if (path != null) {
                                        try {
                                            new File(path).delete();
                                        } catch (Exception ignored) {}
                                    }
                                });
                        return true;
                    }
                    case 3: {
                        BugpunchImagePicker.pick(mHost, false, path -> {
                            if (path != null && !path.isEmpty()) {
                                // The mime for picked images comes from the file extension.
                                stageFeedbackAttachment(path, "image", mimeForPath(path, false),
                                        isComment, commentStrip, submitStrip);
                            }
                        });
                        return true;
                    }
                    case 4: {
                        BugpunchImagePicker.pick(mHost, true, path -> {
                            if (path != null && !path.isEmpty()) {
                                // Picked videos are labelled video/mp4 whatever their container,
                                // the same rule mimeForPath uses for videos.
                                stageFeedbackAttachment(path, "video", "video/mp4",
                                        isComment, commentStrip, submitStrip);
                            }
                        });
                        return true;
                    }
                }
                // Unknown ids return false so the menu treats the click as unhandled.
                return false;
            }
        });
        menu.show();
    }

    /** Bring the host activity back to the front, on its inbox tab. */
    private void bringHostBack() {
        // Starts the host's own class with REORDER_TO_FRONT and SINGLE_TOP, which bring an
        // existing instance forward rather than stacking a new one, copying the current extras and
        // adding bugpunch_inbox_tab set to 1.
        Intent intent = new Intent(mHost, mHost.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent current = mHost.getIntent();
        if (current != null && current.getExtras() != null) {
            intent.putExtras(current.getExtras());
        }
        intent.putExtra("bugpunch_inbox_tab", 1);
        mHost.startActivity(intent);
    }

    /** Image mime type guessed from the file extension (videos are always mp4). */
    private String mimeForPath(String path, boolean isVideo) {
        // Case-insensitive suffix match: photo.PNG gives image/png; any other or missing
        // extension, including .jpg, falls back to image/jpeg.
        if (isVideo) return "video/mp4";
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /** Stage a freshly-captured/chosen file into the right draft list + strip and kick upload. */
    private void stageFeedbackAttachment(final String path, final String type, final String mime,
                                         final boolean isComment,
                                         final LinearLayout commentStrip,
                                         final LinearLayout submitStrip) {
        // Empty paths are ignored before anything is staged.
        if (path == null || path.length() == 0) return;
        final PendingAttachment a = new PendingAttachment(path);
        a.type = type;
        a.mime = mime;
        if (isComment) {
            mCommentDraftAttachments.add(a);
            if (commentStrip != null) rebuildCommentStrip(commentStrip);
        } else {
            mSubmitDraftAttachments.add(a);
            if (submitStrip != null) rebuildSubmitStrip(submitStrip);
        }
        // The chip appears at once from the local file; the upload waits behind any pending
        // network work and fills in the url later.
        submitNet(() -> uploadAttachment(a));
    }

    private void uploadAttachment(final PendingAttachment a) {
        File file = new File(a.localPath);
        // Missing or empty files and missing server config end silently with url still null, so
        // the attachment is later dropped from the request.
        if (!file.exists() || file.length() == 0) return;
        final String baseUrl = BugpunchRuntime.getServerUrl();
        final Map<String, String> headers = BugpunchHttp.baseHeaders(mHost);
        if (baseUrl == null || baseUrl.isEmpty() || headers == null) return;

        boolean isVideo = "video".equals(a.type) || (a.mime != null && a.mime.startsWith("video/"));
        // Limits are 30 MiB for video and 5 MiB for images: a 6,000,000-byte JPEG exceeds
        // 5,242,880 and is refused with a toast, while its chip stays in the draft.
        final long limitBytes = isVideo ? (30L * 1024 * 1024) : (5L * 1024 * 1024);
        if (file.length() > limitBytes) {
            final String msg = isVideo
                    ? BugpunchStrings.text("feedbackVideoTooLarge", "Video is over 30MB — record a shorter clip.")
                    : BugpunchStrings.text("feedbackImageTooLarge", "Image is over 5MB — pick a smaller one.");
            mUi.post(() -> Toast.makeText(mHost, msg, Toast.LENGTH_SHORT).show());
            return;
        }
        String mime = (a.mime == null || a.mime.length() == 0) ?
                (isVideo ? "video/mp4" : "image/jpeg") : a.mime;
        String uploadUrl = baseUrl + "/api/feedback/attachments";
        BugpunchHttp.Result result = BugpunchHttp.multipartUpload(uploadUrl, headers, file,
                "file", file.getName(), mime, 15000, 60000);
        if (!result.ok) {
            BugpunchLog.w(TAG, "attachment upload failed: code=" + result.code + " body=" + result.body);
            return;
        }
        try {
            JSONObject resp = new JSONObject(result.body);
            // A reply without a url leaves url null, so the attachment still counts as not
            // uploaded.
            a.url = resp.optString("url", resp.optString("Url", null));
            a.mime = resp.optString("mime", mime);
            // The type is recomputed from the server's mime so it always agrees with it.
            a.type = (a.mime != null && a.mime.startsWith("video/")) ? "video" : "image";
            a.width = resp.optInt("width", 0);
            a.height = resp.optInt("height", 0);
        } catch (Throwable th) {
            BugpunchLog.w(TAG, "attachment upload response parse failed: " + th.getMessage());
        }
    }

    private JSONArray attachmentsArray(List<PendingAttachment> atts) {
        // Output follows the draft order; width and height are included only when positive, and a
        // missing mime falls back by type.
        JSONArray arr = new JSONArray();
        if (atts == null) return arr;
        for (PendingAttachment a : atts) {
            if (a.url == null || a.url.length() == 0) continue;  // upload didn't finish — drop it
            try {
                boolean isVideo = "video".equals(a.type) || (a.mime != null && a.mime.startsWith("video/"));
                JSONObject item = new JSONObject();
                item.put("type", isVideo ? "video" : "image");
                item.put("url", a.url);
                item.put("mime", a.mime != null ? a.mime : (isVideo ? "video/mp4" : "image/jpeg"));
                if (a.width > 0) item.put("width", a.width);
                if (a.height > 0) item.put("height", a.height);
                arr.put(item);
            } catch (Throwable ignored) {}
        }
        return arr;
    }

    // =============================================================
    // SIMILARITY + CREATE
    // =============================================================

    private void checkSimilarityThenSubmit(final String title, final String description, final Runnable onDone) {
        // Posts title and description to the similarity endpoint and keeps the best match scoring
        // strictly above 0.85: scores 0.80, 0.91 and 0.88 select the 0.91 match. A failed or
        // unparsable reply counts as no match and the item is created directly; a match replaces
        // the form with the similarity prompt.
        submitNet(() -> {
            try {
                JSONObject req = new JSONObject();
                req.put("title", title);
                req.put("description", description);
                String res = http("POST", "/api/feedback/similarity", req.toString());
                JSONObject best = null;
                if (res != null) {
                    try {
                        JSONArray matches = new JSONObject(res).optJSONArray("matches");
                        if (matches != null) {
                            // Only a match scoring above 0.85 counts as a likely duplicate.
                            float bestScore = 0f;
                            for (int i = 0; i < matches.length(); i++) {
                                JSONObject candidate = matches.optJSONObject(i);
                                if (candidate == null) continue;
                                float score = (float) candidate.optDouble("score", 0.0);
                                if (score > 0.85f && score > bestScore) {
                                    best = candidate;
                                    bestScore = score;
                                }
                            }
                        }
                    } catch (Throwable th) {
                        BugpunchLog.w(TAG, "similarity parse failed", th);
                    }
                }
                final JSONObject match = best;
                mUi.post(() -> {
                    if (match != null) {
                        showSimilarityPrompt(match, onDone);
                        return;
                    }
                    // Direct create: onDone restores the submit button and the list is shown
                    // whether or not creation succeeded; any failure toast comes from
                    // createFeedback.
                    createFeedback(title, description, false, () -> {
                        if (onDone != null) onDone.run();
                        showListView();
                    });
                });
            } catch (Throwable th) {
                // Any error in the flow still runs onDone so the submit button is usable again.
                BugpunchLog.w(TAG, "similarity flow failed", th);
                mUi.post(() -> {
                    if (onDone != null) onDone.run();
                });
            }
        });
    }

    /**
     * Builds title, description, an optional bypassSimilarity flag, playerName, attachments and
     * optional tags, then posts them. Drafts and selected tags are cleared only on success; onDone
     * always runs on the UI thread, including after an exception.
     */
    private void createFeedback(final String title, final String description, final boolean bypassSimilarity,
                                 final Runnable onDone) {
        // Copied on the UI thread, which changes the drafts and tags while the request is built.
        final List<PendingAttachment> atts = new ArrayList<>(mSubmitDraftAttachments);
        final List<String> tagIds = new ArrayList<>(mSubmitTagIds);
        submitNet(() -> {
            try {
                JSONObject req = new JSONObject();
                req.put("title", title);
                req.put("description", description);
                if (bypassSimilarity) req.put("bypassSimilarity", true);
                String playerName = BugpunchRuntime.getPlayerName();
                req.put("playerName", playerName == null ? "" : playerName);
                // Only attachments whose upload has already set a url are included.
                req.put("attachments", attachmentsArray(atts));
                // The tags field is left out entirely when no tag was chosen.
                if (!tagIds.isEmpty()) {
                    JSONArray tags = new JSONArray();
                    for (String id : tagIds) tags.put(id);
                    req.put("tags", tags);
                }
                final boolean ok = http("POST", "/api/feedback", req.toString()) != null;
                mUi.post(() -> {
                    if (!ok) {
                        Toast.makeText(mHost,
                                BugpunchStrings.text("feedbackSubmitFailed", "Could not submit feedback. Please try again."),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mSubmitDraftAttachments.clear();
                        mSubmitTagIds.clear();
                    }
                    if (onDone != null) onDone.run();
                });
            } catch (Throwable th) {
                BugpunchLog.w(TAG, "create failed", th);
                mUi.post(() -> {
                    if (onDone != null) onDone.run();
                });
            }
        });
    }

    // ----------------------------------------------------------------
    // Similarity dialog shown over the body view when matches are found.
    // ----------------------------------------------------------------

    private void showSimilarityPrompt(final JSONObject match, final Runnable onDone) {
        // Replaces the form with a prompt about the match: its title, vote count and a body cut to
        // 237 characters plus an ellipsis when over 240. Post mine anyway resends the pending text
        // with bypassSimilarity; Vote for that votes for the match and returns to the list without
        // creating anything.
        notifyChild(true);
        mBody.removeAllViews();
        ScrollView scroll = new ScrollView(mHost);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(COLOR_BG);
        mBody.addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout pad = new LinearLayout(mHost);
        pad.setOrientation(VERTICAL);
        pad.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(pad);

        TextView title = new TextView(mHost);
        title.setText(BugpunchStrings.text("feedbackSimilarTitle", "Similar feedback already exists"));
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeTitle", 17) - 1);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        pad.addView(title);

        TextView intro = new TextView(mHost);
        intro.setText(BugpunchStrings.text("feedbackSimilarIntro", "Sounds similar to:"));
        intro.setTextColor(COLOR_TEXT_DIM);
        intro.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
        LayoutParams introLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        introLp.topMargin = dp(8);
        introLp.bottomMargin = dp(6);
        pad.addView(intro, introLp);

        LinearLayout matchBox = new LinearLayout(mHost);
        matchBox.setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_CARD);
        bg.setStroke(dp(1), COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        matchBox.setBackground(bg);
        matchBox.setPadding(dp(12), dp(12), dp(12), dp(12));
        LayoutParams mbLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mbLp.bottomMargin = dp(10);
        pad.addView(matchBox, mbLp);

        TextView matchTitle = new TextView(mHost);
        matchTitle.setText(match.optString("title", "(untitled)"));
        matchTitle.setTextColor(COLOR_TEXT);
        matchTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14) + 1);
        matchTitle.setTypeface(Typeface.DEFAULT_BOLD);
        matchBox.addView(matchTitle);

        int votes = match.optInt("voteCount", 0);
        TextView votesTv = new TextView(mHost);
        votesTv.setText(votes + (votes == 1 ? " vote" : " votes"));
        votesTv.setTextColor(COLOR_TEXT_MUTED);
        votesTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
        matchBox.addView(votesTv);

        String mb = match.optString("body", "");
        if (mb.length() > 0) {
            TextView bodyTv = new TextView(mHost);
            bodyTv.setText(mb.length() > 240 ? mb.substring(0, 237) + "…" : mb);
            bodyTv.setTextColor(COLOR_TEXT_DIM);
            bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12));
            LayoutParams bLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bLp.topMargin = dp(6);
            matchBox.addView(bodyTv, bLp);
        }

        TextView question = new TextView(mHost);
        question.setText(BugpunchStrings.text("feedbackSimilarQuestion", "Want to vote for that instead?"));
        question.setTextColor(COLOR_TEXT_DIM);
        question.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeCaption", 12) + 1);
        pad.addView(question);

        LinearLayout row = new LinearLayout(mHost);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.END);
        LayoutParams rowLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = dp(12);
        pad.addView(row, rowLp);

        TextView postAnyway = makeOutlineButton(BugpunchStrings.text("feedbackPostAnyway", "Post mine anyway"));
        // Reads the saved pending title and description because the form's text fields were
        // removed when this prompt replaced it.
        postAnyway.setOnClickListener(v -> createFeedback(mPendingTitle, mPendingDescription, true, () -> {
            if (onDone != null) onDone.run();
            showListView();
        }));
        LayoutParams paLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paLp.rightMargin = dp(8);
        row.addView(postAnyway, paLp);

        TextView vote = makeFilledButton(BugpunchStrings.text("feedbackVoteForThat", "Vote for that"));
        // Voting does not run onDone, since the submit button it restores was removed with the
        // form.
        vote.setOnClickListener(v -> voteFor(match.optString("id", match.optString("Id", "")), this::showListView));
        row.addView(vote);
    }

    // =============================================================
    // HELPERS
    // =============================================================

    // Split the free idea textarea into title + description: the first line
    // is the title, the rest is description.
    private String titleFromIdea(String idea) {
        // Takes the first line, trimmed, capped at 180 characters: a 200-character first line
        // becomes its first 177 characters plus three dots, 180 in total.
        int nl = idea.indexOf('\n');
        String head = (nl >= 0 ? idea.substring(0, nl) : idea).trim();
        if (head.length() > 180) head = head.substring(0, 177) + "...";
        return head;
    }

    private String descriptionFromIdea(String idea, String details) {
        // Everything after the first newline, trimmed, then the details joined by a blank line; a
        // one-line idea with no details gives an empty description.
        int nl = idea.indexOf('\n');
        StringBuilder desc = new StringBuilder(nl >= 0 ? idea.substring(nl + 1).trim() : "");
        if (details != null && details.length() > 0) {
            if (desc.length() > 0) desc.append("\n\n");
            desc.append(details);
        }
        return desc.toString();
    }

    // =============================================================
    // NETWORKING (background threads; results posted to the UI thread)
    // =============================================================

    private void submitNet(Runnable task) {
        // After detach shuts the executor down, tasks are dropped silently: the isShutdown check
        // covers the usual case and the catch covers a shutdown between that check and execute.
        try {
            if (!mNet.isShutdown()) mNet.execute(task);
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Blocking, so it runs only on the network thread. Returns the body on success, or null for
     * missing config or any non-OK result, logging a warning; callers treat null as failure and
     * cannot tell the cases apart.
     */
    private String http(String method, String path, String body) {
        String baseUrl = BugpunchRuntime.getServerUrl();
        Map<String, String> headers = BugpunchHttp.baseHeaders(mHost);
        if (baseUrl == null || baseUrl.isEmpty() || headers == null) {
            BugpunchLog.w(TAG, "no server config — skipping " + method + " " + path);
            return null;
        }
        BugpunchHttp.Result result = BugpunchHttp.jsonRequest(
                method, baseUrl + path, headers, body, 15000, 15000);
        if (!result.ok) {
            BugpunchLog.w(TAG, method + " " + path + " → HTTP " + result.code);
            return null;
        }
        return result.body;
    }

    private static String urlEnc(String s) {
        // Form-encodes ids for use in a path segment, so spaces become +; on any failure the raw
        // string is used.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Throwable t) { return s; }
    }

    // =============================================================
    // SHARED UI HELPERS
    // =============================================================

    private GradientDrawable pillBg(int fill, int radius, int strokeW, int strokeColor) {
        // The stroke is applied only when its width is positive, so callers pass 0 for a plain
        // filled shape.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill);
        bg.setCornerRadius(radius);
        if (strokeW > 0) bg.setStroke(strokeW, strokeColor);
        return bg;
    }

    /**
     * Multi-line inputs get four minimum lines and top-start gravity so text begins in the
     * top-left corner of tall boxes; single-line inputs stay on one line.
     */
    private void styleTextInput(EditText et, boolean multiline) {
        et.setTextColor(COLOR_TEXT);
        et.setHintTextColor(COLOR_TEXT_MUTED);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        et.setBackground(pillBg(COLOR_HEADER, dp(8), dp(1), COLOR_BORDER));
        et.setPadding(dp(12), dp(8), dp(12), dp(8));
        if (multiline) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            et.setMinLines(4);
            et.setGravity(Gravity.TOP | Gravity.START);
        } else {
            et.setSingleLine(true);
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    /**
     * Primary action style: white bold text on the fixed feedback accent.
     */
    private TextView makeFilledButton(String text) {
        TextView tv = new TextView(mHost);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_ACCENT_FEEDBACK);
        bg.setCornerRadius(dp(8));
        tv.setBackground(bg);
        return tv;
    }

    /**
     * Secondary action style: dim text on the border colour, with no stroke.
     */
    private TextView makeOutlineButton(String text) {
        TextView tv = new TextView(mHost);
        tv.setText(text);
        tv.setTextColor(COLOR_TEXT_DIM);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, BugpunchTheme.sp("fontSizeBody", 14));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_BORDER);
        bg.setCornerRadius(dp(8));
        tv.setBackground(bg);
        return tv;
    }

    private int dp(int dp) {
        // Rounds dp times density to whole pixels, e.g. 96dp at density 2.625 gives 252px.
        return Math.round(dp * mHost.getResources().getDisplayMetrics().density);
    }

    /** Body preview for the list view — strips inline markdown. */
    private static String stripMarkdownForPreview(String s) {
        // Removes inline code, bold, italic and link markup while keeping their text, turns - and
        // * list markers into bullets and drops numbered-list prefixes; bold is handled before
        // italic so its asterisks are not read as italics. "**Fast** mode" becomes "Fast mode" and
        // "1. Add maps" becomes "Add maps".
        if (s == null || s.length() == 0) return "";
        return s
                .replaceAll("`([^`]+)`", "$1")
                .replaceAll("\\*\\*([^*]+)\\*\\*", "$1")
                .replaceAll("\\*([^*]+)\\*", "$1")
                .replaceAll("\\[([^\\]]+)\\]\\((https?://[^)]+)\\)", "$1")
                .replaceAll("(?m)^\\s*[-*]\\s+", "\u2022 ")
                .replaceAll("(?m)^\\s*\\d+\\.\\s+", "");
    }

    /**
     * Records the flag before calling the host so isShowingChildView already matches when the
     * callback runs.
     */
    private void notifyChild(boolean isChild) {
        mShowingChildView = isChild;
        if (mHostHooks != null) mHostHooks.onChildViewChanged(isChild);
    }

    public boolean isShowingChildView() { return mShowingChildView; }

    /**
     * On a child screen it shows the list, which reloads page 1, and returns true; on the list it
     * returns false so the host handles back itself.
     */
    public boolean goBack() {
        if (mShowingChildView) { showListView(); return true; }
        return false;
    }

    public void setHostHooks(Host hooks) { mHostHooks = hooks; }

    /**
     * The constructor already queued a list fetch, so while that request is pending this one
     * returns early; a later attach reloads page 1.
     */
    public void attach() {
        // Warm the tag list so the filter strip + submit picker are ready.
        fetchTags();
        // Only auto-fetch the list when it is the view being shown.
        if (!mShowingChildView) fetchList();
    }

    /**
     * shutdownNow interrupts the running task and discards queued ones; executors cannot restart,
     * so every later submitNet call is dropped and this view issues no further requests.
     */
    public void detach() {
        mNet.shutdownNow();
        mImageNet.shutdownNow();
    }
}
