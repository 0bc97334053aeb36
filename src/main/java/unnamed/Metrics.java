package unnamed;

import multime.MultiME;

/** Lengths for layout: the CSS length keywords (border widths, auto). */
public final class Metrics {

    static {
        MultiME.classLoaded("Metrics");
    }

    /** Keyword code (see Packet) in px: thin 1, medium 3, thick 5; auto and others 0. */
    public static int resolveUnit(int keyword) {
        // Auto and unknown codes both give 0, so callers cannot tell them from a zero width.
        return keyword == 11 ? 1 : keyword == 12 ? 3 : keyword == 13 ? 5 : 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Metrics");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
