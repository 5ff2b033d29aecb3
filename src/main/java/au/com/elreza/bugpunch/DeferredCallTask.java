/*
 * Packs up to three references, a boolean and an integer kind into a Runnable, so that a call can
 * be queued and made later with its arguments intact. run() switches on selector and casts each
 * field back to the type that handler expects. Each typed constructor fixes selector itself. The
 * two generic constructors take the kind from the caller, who must then store arguments whose
 * runtime types match that kind's casts in run(). All fields are final, so the captured values
 * cannot change between construction and any later run().
 */
package au.com.elreza.bugpunch;

import com.applovin.impl.sdk.EventServiceImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runnable that forwards its captured arguments to one of several static
 * handlers; {@link #selector} picks the handler.
 */
public final class DeferredCallTask implements Runnable {

    /**
     * Role varies by selector: a Runnable callback for kinds 0 and 2, the chat view for 1, the
     * event service for 3, and a listener, native view or ad for the AppLovin kinds.
     */
    public final Object target;
    /**
     * Holds the listener for kinds 5, 6, 8 and the default, but a String for kinds 0 to 4 and 7;
     * for kinds 4 and 7 the listener sits in target instead.
     */
    public final Object stringOrListener;
    public final Object thirdRef;
    public final boolean flag;
    /**
     * Values 0 to 8 each have their own case; every other value, such as 9 or -1, falls to the
     * rewarded-listener default.
     */
    public final int selector;

    /** AppLovin listener dispatchers: (flag, listener, text, error). */
    public DeferredCallTask(boolean flag, Object target, String text, MaxError ref, int kind) {
        this.selector = kind;
        this.flag = flag;
        this.target = target;
        this.stringOrListener = text;
        this.thirdRef = ref;
    }

    /** Generic: (kind, three captured refs, flag). */
    public DeferredCallTask(int kind, Object first, Object target, Object ref, boolean flag) {
        this.selector = kind;
        this.flag = flag;
        this.stringOrListener = first;
        this.target = target;
        this.thirdRef = ref;
    }

    /** EventServiceImpl: (String name, Map params, boolean flag) → a(name, params, flag). */
    public DeferredCallTask(EventServiceImpl target, String eventName, Map params, boolean flag) {
        // Selector 3 is fixed, so run() passes the name, params and flag on in the order they
        // arrive here.
        this.selector = 3;
        this.target = target;
        this.stringOrListener = eventName;
        this.thirdRef = params;
        this.flag = flag;
    }

    /** BugpunchFeedbackView: (flag, runnable, message) → onCommentResult. */
    public DeferredCallTask(BugpunchFeedbackView view, boolean flag, Runnable cb, String message) {
        // The view is kept in thirdRef and the callback in target; case 2 reads them back as
        // (view, flag, cb, message), the order onCommentResult takes.
        this.selector = 2;
        this.thirdRef = view;
        this.flag = flag;
        this.target = cb;
        this.stringOrListener = message;
    }

    /** BugpunchCapturePill: (caption, silent, cb, video) → runVideoCapture. */
    public DeferredCallTask(String caption, boolean silent, Runnable cb, BugpunchCapturePill.VideoCallback video) {
        this.selector = 0;
        this.stringOrListener = caption;
        this.flag = silent;
        this.target = cb;
        this.thirdRef = video;
    }

    /** BugpunchChatView: (chat, text, chatJson, appendToHistory) → runAnswerRequestTask. */
    public DeferredCallTask(BugpunchChatView chat, String text, JSONObject chatJson, boolean appendToHistory) {
        this.selector = 1;
        this.target = chat;
        this.stringOrListener = text;
        this.flag = appendToHistory;
        this.thirdRef = chatJson;
    }

    /**
     * Each case makes exactly one call and returns, so nothing falls through. A field whose
     * runtime type differs from that case's cast throws ClassCastException here, not at
     * construction. Null fields pass their casts and reach the handler as null.
     */
    @Override public final void run() {
        switch (selector) {
            case 0: BugpunchCapturePill.runVideoCapture((String) stringOrListener, flag, (Runnable) target, (BugpunchCapturePill.VideoCallback) thirdRef); return;
            case 1: BugpunchChatView.runAnswerRequestTask((BugpunchChatView) target, (String) stringOrListener, (JSONObject) thirdRef, flag); return;
            case 2: BugpunchFeedbackView.onCommentResult((BugpunchFeedbackView) thirdRef, flag, (Runnable) target, (String) stringOrListener); return;
            case 3: EventServiceImpl.a((EventServiceImpl) target, (String) stringOrListener, (Map) thirdRef, flag); return;
            case 4: com.applovin.impl.t2_2.M(flag, (MaxAdListener) target, (String) stringOrListener, (MaxError) thirdRef); return;
            case 5: com.applovin.impl.t2_2.g(flag, (MaxNativeAdListener) stringOrListener, (MaxNativeAdView) target, (MaxAd) thirdRef); return;
            case 6: com.applovin.impl.t2_2.o(flag, (MaxAdListener) stringOrListener, (MaxAd) target, (MaxError) thirdRef); return;
            case 7: com.applovin.impl.t2_2.f(flag, (MaxNativeAdListener) target, (String) stringOrListener, (MaxError) thirdRef); return;
            case 8: com.applovin.impl.t2_2.L(flag, (MaxAdExpirationListener) stringOrListener, (MaxAd) target, (MaxAd) thirdRef); return;
            default: com.applovin.impl.t2_2.e(flag, (MaxRewardedAdListener) stringOrListener, (MaxAd) target, (MaxReward) thirdRef); return;
        }
    }
}
