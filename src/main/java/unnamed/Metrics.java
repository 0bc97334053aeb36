package unnamed;

import multime.MultiME;

/** Lengths for layout: text line height and the CSS length keywords (border widths, auto). */
public final class Metrics {

    static {
        MultiME.classLoaded("Metrics");
    }

    public static int lineHeight(int font) {
        return Util.lineHeight(font);
    }

    /** Keyword code (see Packet) in px: thin 1, medium 3, thick 5; auto and others 0. */
    public static int resolveUnit(int keyword) {
        return keyword == 11 ? 1 : keyword == 12 ? 3 : keyword == 13 ? 5 : 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Metrics");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
