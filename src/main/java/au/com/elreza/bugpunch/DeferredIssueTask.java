/*
 * Holds a target and three more references in a Runnable that later makes one of seven static
 * calls, chosen by selector. One constructor fixes selector at 5 for runPushRequest, and the other
 * two take it from the caller. Those two differ in whether the second or third argument lands in
 * first, and each case in run() reads the slots back in its own order.
 */
package au.com.elreza.bugpunch;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Runnable that forwards four captured arguments to one of several static
 * handlers; {@link #selector} picks the handler.
 */
public final class DeferredIssueTask implements Runnable {

    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Values 0 to 5 each have their own case; 6 or any other value runs runReportTask.
     */
    public final int selector;

    /** Generic: (target, text, two refs, kind). */
    public DeferredIssueTask(Object owner, String text, Object extra, Object last, int kind) {
        // Text goes to first and the third argument to second. For kind 1, new
        // DeferredIssueTask(dialog, "s", attachment, "t", 1) calls onUploadFinished(dialog,
        // attachment, "s", "t"). When the second argument is statically a String, Java chooses
        // this overload over the all-Object one as the more specific.
        this.selector = kind;
        this.target = owner;
        this.first = text;
        this.second = extra;
        this.third = last;
    }

    /** BugpunchPush: (four strings) → runPushRequest. */
    public DeferredIssueTask(String fcmToken, String package_, String tlsPin, String env) {
        // The token is kept in first and the package in target, and case 5 passes first before
        // target. runPushRequest therefore gets the four strings in the order given here.
        this.selector = 5;
        this.first = fcmToken;
        this.target = package_;
        this.second = tlsPin;
        this.third = env;
    }

    /** Generic: four captured refs and the handler kind. */
    public DeferredIssueTask(Object owner, Object extra, Object text, Object last, int kind) {
        // The second argument goes to second and the third to first, the reverse of the String
        // constructor. For kind 2, new DeferredIssueTask(view, editText, layout, cb, 2) calls
        // onCommentComposerSent(view, editText, layout, cb).
        this.selector = kind;
        this.target = owner;
        this.second = extra;
        this.first = text;
        this.third = last;
    }

    @Override public final void run() {
        switch (selector) {
            case 0: BugpunchIssueDetailDialog.performUpload((BugpunchIssueDetailDialog) target, (BugpunchIssueDetailDialog.PendingAttachment) second, (String) first, (Map) third); return;
            case 1: BugpunchIssueDetailDialog.onUploadFinished((BugpunchIssueDetailDialog) target, (BugpunchIssueDetailDialog.PendingAttachment) second, (String) first, (String) third); return;
            case 2: BugpunchFeedbackView.onCommentComposerSent((BugpunchFeedbackView) target, (EditText) second, (LinearLayout) first, (Runnable) third); return;
            case 3: BugpunchIssueDetailDialog.extractPosterFrame((BugpunchIssueDetailDialog) target, (String) first, (ImageView) second, (TextView) third); return;
            // Here target holds a Bitmap rather than an owner object, and it becomes applyPoster's
            // first parameter.
            case 4: BugpunchIssueDetailDialog.applyPoster((Bitmap) target, (ImageView) second, (String) first, (TextView) third); return;
            case 5: BugpunchPush.runPushRequest((String) first, (String) target, (String) second, (String) third); return;
            default: {
                BugpunchReportChooser.runReportTask((BugpunchReportChooser) target, (String) first, (String) second, (String) third);
                return;
            }
        }
    }
}
