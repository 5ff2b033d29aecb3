/*
 * Carries a caption, a count, a flag and two object slots into a Runnable that later starts either
 * runScreenshotCapture or runPoll. The two constructors fix selector to 0 or 1. run() reads the
 * shared fields differently per case: as callbacks for a capture, or as two more strings for a
 * poll.
 */
package au.com.elreza.bugpunch;

/**
 * Runnable that forwards captured capture or polling arguments to a static
 * handler; {@link #selector} picks the handler.
 */
public final class DeferredCaptureTask implements Runnable {

    /**
     * Holds the caption for selector 0, but the first poll string (the code argument) for selector
     * 1.
     */
    public final String caption;
    public final int count;
    public final boolean flag;
    /**
     * Both slots hold Runnable and ScreenshotCallback values for selector 0 but Strings for
     * selector 1; run() casts them to match.
     */
    public final Object firstCb;
    public final Object secondCb;
    public final int selector;

    /** BugpunchCapturePill: (caption, n, boolean, cb, screenshot callback) → runScreenshotCapture. */
    public DeferredCaptureTask(String caption, int count, boolean flag, Runnable firstCb, BugpunchCapturePill.ScreenshotCallback secondCb) {
        this.selector = 0;
        this.caption = caption;
        this.count = count;
        this.flag = flag;
        this.firstCb = firstCb;
        this.secondCb = secondCb;
    }

    @Override public final void run() {
        switch (selector) {
            case 0: {
                BugpunchCapturePill.runScreenshotCapture(caption, count, flag, (Runnable) firstCb, (BugpunchCapturePill.ScreenshotCallback) secondCb);
                return;
            }
            default: {
                BugpunchPoller.runPoll(caption, (String) firstCb, (String) secondCb, flag, count);
                return;
            }
        }
    }

    /** BugpunchPoller: (three strings, flag, int) → runPoll. */
    public DeferredCaptureTask(String code, String caption, String token, boolean flag, int count) {
        // Selector 1 is fixed, and the default case casts firstCb and secondCb back to String.
        // runPoll therefore receives (code, caption, token, flag, count) in the order given here.
        this.selector = 1;
        this.caption = code;
        this.firstCb = caption;
        this.secondCb = token;
        this.flag = flag;
        this.count = count;
    }
}
