package dec;

/**
 * Trace of the engine and the database writer, on the standard error.
 */
public final class LogTrace {
    private LogTrace() {
    }

    public static void log(String message, int level) {
        System.err.println("[" + level + "] " + message);
    }
}
