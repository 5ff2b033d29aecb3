/*
 * Wraps a target, a payload and a boolean in a Runnable that later makes one of six static calls,
 * chosen by a kind the caller supplies. All three constructors take the kind as an argument, so
 * the caller must pair it with a payload of the right type. Kind 0 needs an ArrayList, 1 and 4 a
 * String, 2 and 3 a Runnable, and any other value a MaxAd.
 */
package au.com.elreza.bugpunch;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runnable that forwards a target, a payload and a flag to one of several
 * static handlers; {@link #selector} picks the handler.
 */
public final class DeferredChatAdTask implements Runnable {

    /**
     * Passed through as the boolean argument of every case; for kind 0 it is the prevHasMore value
     * given to the chat constructor.
     */
    public final boolean flag;
    public final Object target;
    public final Object payload;
    public final int selector;

    /** Generic: (kind, target, payload, flag). */
    public DeferredChatAdTask(int kind, Object target, Object payload, boolean flag) {
        this.selector = kind;
        this.flag = flag;
        this.target = target;
        this.payload = payload;
    }

    /** Generic: (target, flag, callback, kind). */
    public DeferredChatAdTask(Object target, boolean flag, Runnable cb, int kind) {
        // Stores the Runnable as payload, which suits kinds 2 and 3. For example, new
        // DeferredChatAdTask(feedbackView, true, cb, 2) runs onFeedbackCreated(feedbackView, true,
        // cb).
        this.selector = kind;
        this.target = target;
        this.flag = flag;
        this.payload = cb;
    }

    /** BugpunchChatView: (chat, messages or text, flag) → runMergeFetchedMessages / runAnswerResolutionTask. */
    public DeferredChatAdTask(BugpunchChatView chat, Serializable messages, boolean prevHasMore, int kind) {
        // ArrayList and String both implement Serializable, so this one constructor serves kind 0
        // (a list) and kind 1 (a String). The kind must match the payload, or the cast in run()
        // throws ClassCastException.
        this.selector = kind;
        this.target = chat;
        this.payload = messages;
        this.flag = prevHasMore;
    }

    /**
     * The default branch handles 5 and every other unlisted value.
     */
    @Override public final void run() {
        switch (selector) {
            case 0: BugpunchChatView.runMergeFetchedMessages((BugpunchChatView) target, (ArrayList) payload, flag); return;
            case 1: BugpunchChatView.runAnswerResolutionTask((BugpunchChatView) target, (String) payload, flag); return;
            case 2: BugpunchFeedbackView.onFeedbackCreated((BugpunchFeedbackView) target, flag, (Runnable) payload); return;
            case 3: com.applovin.impl.g0_2.a((com.applovin.impl.g0_2) target, flag, (Runnable) payload); return;
            case 4: com.applovin.impl.t2_2.p(flag, (MaxAdRequestListener) target, (String) payload); return;
            default: com.applovin.impl.t2_2.t(flag, (MaxAdRevenueListener) target, (MaxAd) payload); return;
        }
    }
}
