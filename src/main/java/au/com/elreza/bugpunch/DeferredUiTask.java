/*
 * Captures three references and a kind in a Runnable, so a UI or network step can be queued and
 * later run with those arguments. run() casts operand1 to operand3 back to the types each handler
 * takes. The constructors differ mainly in which argument lands in which operand. The same kind
 * can therefore be built through different overloads, as long as the stored types line up with
 * that case's casts.
 */
package au.com.elreza.bugpunch;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that forwards three captured arguments to one of several static
 * handlers; {@link #selector} picks the handler.
 */
public final class DeferredUiTask implements Runnable {

    /**
     * Slots are positional only, and each case in run() decides which parameter they feed. For
     * example, operand1 is the chat view for kind 1 but the callback for kinds 5, 6 and 8.
     */
    public final Object operand1;
    public final Object operand2;
    public final Object operand3;
    /**
     * Kinds 0 to 8 each have their own case; any other value runs runToolAction.
     */
    public final int selector;

    /** BugpunchChatView: (chat, attachment list, draft text) → runSendWithAttachments. */
    public DeferredUiTask(BugpunchChatView chat, ArrayList attachmentPaths, String draft) {
        // The list goes to operand3 and the draft to operand2, which is the order case 1 reads
        // them back in.
        this.selector = 1;
        this.operand1 = chat;
        this.operand3 = attachmentPaths;
        this.operand2 = draft;
    }

    /** Generic: three captured refs and the handler kind. */
    public DeferredUiTask(Object first, Object second, Object third, int kind) {
        // The first argument is stored in operand2 and the second in operand1. So new
        // DeferredUiTask(feedbackView, editText, frame, 2) reaches
        // updateCommentSendState(feedbackView, editText, frame).
        this.selector = kind;
        this.operand2 = first;
        this.operand1 = second;
        this.operand3 = third;
    }

    /** Generic: (kind, text, target, extra ref). */
    public DeferredUiTask(int kind, String text, Object target, Object extra) {
        // Fits kinds that read the target from operand1 and the text from operand2. For kind 3,
        // run() calls toggleVoteAsync(target, text, extra).
        this.selector = kind;
        this.operand1 = target;
        this.operand2 = text;
        this.operand3 = extra;
    }

    /** Generic: (subject, text, callback, kind). */
    public DeferredUiTask(Object subject, String text, Runnable callback, int kind) {
        // When the second and third arguments are statically a String and a Runnable, Java picks
        // this more specific overload over the all-Object one, so this mapping applies. For kind
        // 5, run() calls voteForAsync(subject, text, callback).
        this.selector = kind;
        this.operand3 = subject;
        this.operand2 = text;
        this.operand1 = callback;
    }

    /** BugpunchImageLoader: (view, bitmap, callback) → applyBitmap. */
    public DeferredUiTask(ImageView view, Bitmap bmp, Runnable cb) {
        this.selector = 6;
        this.operand2 = view;
        this.operand3 = bmp;
        this.operand1 = cb;
    }

    /**
     * Each case returns after its single call. Casts of null fields succeed, so nulls reach the
     * handler unchanged.
     */
    @Override public final void run() {
        switch (selector) {
            case 0: BugpunchCapturePill.deliverVideoResult((String) operand2, (Runnable) operand1, (BugpunchCapturePill.VideoCallback) operand3); return;
            case 1: BugpunchChatView.runSendWithAttachments((BugpunchChatView) operand1, (ArrayList) operand3, (String) operand2); return;
            case 2: BugpunchFeedbackView.updateCommentSendState((BugpunchFeedbackView) operand2, (EditText) operand1, (FrameLayout) operand3); return;
            case 3: BugpunchFeedbackView.toggleVoteAsync((BugpunchFeedbackView) operand1, (String) operand2, (JSONObject) operand3); return;
            case 4: BugpunchFeedbackView.styleMineToggle((BugpunchFeedbackView) operand2, (TextView) operand1, (TextView) operand3); return;
            case 5: BugpunchFeedbackView.voteForAsync((BugpunchFeedbackView) operand3, (String) operand2, (Runnable) operand1); return;
            case 6: BugpunchImageLoader.applyBitmap((ImageView) operand2, (Bitmap) operand3, (Runnable) operand1); return;
            case 7: BugpunchIssueDetailDialog.sendComment((BugpunchIssueDetailDialog) operand1, (String) operand2, (JSONArray) operand3); return;
            case 8: BugpunchPerfMonitor.sendSnapshot((JSONObject) operand3, (String) operand2, (Runnable) operand1); return;
            default: BugpunchToolsOverlay.runToolAction((String) operand2, (BugpunchToolsOverlay) operand1, (String) operand3); return;
        }
    }
}
