/*
 * Defers either runApplyHours on a chat view or the bridge's own method a. Each takes one object
 * and two booleans from the captured fields. Each constructor fixes selector to 0 or 1. Only case
 * 0 is a static call; the default calls a on the stored bridge instance.
 */
package au.com.elreza.bugpunch;

import android.webkit.WebView;

import com.tapjoy.TJAdUnitJSBridge;

/**
 * Runnable that forwards a target, a payload and two flags to a handler;
 * {@link #selector} picks the handler.
 */
public final class DeferredChatBridgeTask implements Runnable {

    public final Object target;
    public final Object payload;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final int selector;

    /** BugpunchChatView: (chat, two flags, text) → runApplyHours. */
    public DeferredChatBridgeTask(BugpunchChatView chat, boolean flagOne, boolean flagTwo, String bundle) {
        // The flags keep their order, so runApplyHours receives (chat, flagOne, flagTwo, bundle).
        this.selector = 0;
        this.target = chat;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.payload = bundle;
    }

    /** TJAdUnitJSBridge: (bridge, web view, two flags) → bridge.a. */
    public DeferredChatBridgeTask(TJAdUnitJSBridge bridge, WebView view, boolean cached, boolean message) {
        this.selector = 1;
        this.target = bridge;
        this.payload = view;
        this.flagOne = cached;
        this.flagTwo = message;
    }

    @Override public final void run() {
        switch (selector) {
            case 0: BugpunchChatView.runApplyHours((BugpunchChatView) target, flagOne, flagTwo, (String) payload); return;
            // Only 0 and 1 are ever stored, so this branch runs only for the bridge constructor. A
            // null target throws NullPointerException on this instance call.
            default:
                ((TJAdUnitJSBridge) target).a((WebView) payload, flagOne, flagTwo); return;
        }
    }
}
