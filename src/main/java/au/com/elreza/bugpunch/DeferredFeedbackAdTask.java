/*
 * Defers one of two five-argument calls: createFeedbackAsync on a feedback view, or b_2.a for a
 * fullscreen ad. Each constructor fixes selector to 0 or 1. run() casts the shared fields back per
 * case, so the same slot holds different types depending on which constructor was used.
 */
package au.com.elreza.bugpunch;

import com.applovin.impl.c3_2;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

/**
 * Runnable that forwards captured feedback or fullscreen-ad arguments to a
 * static handler; {@link #selector} picks the handler.
 */
public final class DeferredFeedbackAdTask implements Runnable {

    public final Object target;
    public final Object first;
    public final Object second;
    /**
     * A Runnable for selector 0 but a MaxError for selector 1; being typed Object, the field fits
     * both.
     */
    public final Object callback;
    public final boolean flag;
    public final int selector;

    /** BugpunchFeedbackView: (view, email, id, canPost, cb) → createFeedbackAsync. */
    public DeferredFeedbackAdTask(BugpunchFeedbackView view, String email, String id, boolean canPost, Runnable cb) {
        this.selector = 0;
        this.target = view;
        this.first = email;
        this.second = id;
        this.flag = canPost;
        this.callback = cb;
    }

    /** MaxFullscreenAdImpl: (ad, c3, boolean, error) → b_2.a. */
    public DeferredFeedbackAdTask(MaxFullscreenAdImpl.b_2 b2, MaxAd maxAd, boolean visible, c3_2 banner, MaxError error) {
        // The banner goes to second and the error to callback, and run() reads those slots back.
        // So b_2.a receives (b2, maxAd, visible, banner, error).
        this.selector = 1;
        this.target = b2;
        this.first = maxAd;
        this.flag = visible;
        this.second = banner;
        this.callback = error;
    }

    /**
     * Only 0 and 1 are ever stored, so the default branch means the MaxFullscreenAdImpl
     * constructor was used.
     */
    @Override public final void run() {
        switch (selector) {
            case 0: {
                BugpunchFeedbackView.createFeedbackAsync((BugpunchFeedbackView) target, (String) first, (String) second, flag, (Runnable) callback);
                return;
            }
            default: {
                MaxFullscreenAdImpl.b_2.a((MaxFullscreenAdImpl.b_2) target, (MaxAd) first, flag, (c3_2) second, (MaxError) callback);
                return;
            }
        }
    }
}
