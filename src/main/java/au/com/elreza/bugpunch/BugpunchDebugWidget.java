package au.com.elreza.bugpunch;

/** The SDK's HUD state: the number of feedback items with unread replies. */
public final class BugpunchDebugWidget {

    private static volatile int feedbackUnreadCount;

    private BugpunchDebugWidget() {}

    public static void setFeedbackUnreadCount(int count) {
        feedbackUnreadCount = count;
    }

    static int feedbackUnreadCount() {
        return feedbackUnreadCount;
    }
}
