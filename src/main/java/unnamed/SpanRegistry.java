package unnamed;

import multime.MultiME;

/**
 * Named spans of use (a feature the user has opened, and for how long). flush() ends the open span and sends
 * the spans recorded so far to the vendor server (Network.send, one "name&lt;TAB&gt;milliseconds" line each).
 */
public final class SpanRegistry {
    private static SpanRegistry instance;
    private String name;
    private long start;
    private final StringBuffer done = new StringBuffer();

    static {
        MultiME.classLoaded("SpanRegistry");
    }

    public static SpanRegistry getInstance() {
        if (instance == null) instance = new SpanRegistry();
        return instance;
    }

    /** A span is open. */
    public boolean isActive() {
        return name != null;
    }

    /** The name of the open span, or null. */
    public String currentName() {
        return name;
    }

    /** Opens a span (ending the one open before). */
    public synchronized void open(String spanName) {
        // Ends the previous span first, so spans never overlap and each is recorded once.
        close();
        name = spanName;
        start = System.currentTimeMillis();
    }

    private void close() {
        // Duration is taken when the span ends; one "name\tms\n" line per span.
        if (name != null) done.append(name).append('\t').append(System.currentTimeMillis() - start).append('\n');
        name = null;
    }

    public synchronized void flush() {
        close();
        // Recorded lines are cleared only when send reports success; otherwise they stay and go
        // with the next flush.
        if (done.length() > 0 && new Network(AppContext.getInstance()).send(Util.toBytes(done.toString()))) done.setLength(0);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("SpanRegistry");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
