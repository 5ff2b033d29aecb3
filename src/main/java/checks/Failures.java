package checks;

public final class Failures {

    private Failures() {}

    /** Reports a state the caller cannot go on from by throwing IllegalStateException. */
    public static void rejectWithMessage(String message) {
        throw new IllegalStateException(message);
    }
}
