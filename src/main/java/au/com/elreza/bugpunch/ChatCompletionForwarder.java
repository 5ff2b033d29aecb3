/*
 * Adapts one callback object to both capture-pill callback types for a chat view. It keeps the
 * chat view and text given at construction and passes them on with the capture's result. The
 * one-argument onComplete goes to runPerformScreenshotResult and the two-argument one to
 * runNativeVideoResult.
 */
package au.com.elreza.bugpunch;

/**
 * Forwards capture results to the chat view together with the captured text.
 */
public final class ChatCompletionForwarder implements BugpunchCapturePill.VideoCallback, BugpunchCapturePill.ScreenshotCallback {

    public final BugpunchChatView chatView;
    public final String text;

    public ChatCompletionForwarder(BugpunchChatView chatView, String text) {
        this.chatView = chatView;
        this.text = text;
    }

    @Override public void onComplete(String outputPath) {
        BugpunchChatView.runPerformScreenshotResult(chatView, text, outputPath);
    }

    @Override public void onComplete(String msg, boolean success) {
        BugpunchChatView.runNativeVideoResult(chatView, text, msg, success);
    }
}
