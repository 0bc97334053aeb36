package unnamed;

import multime.MultiME;

/** Look flags of the widgets. */
public class UiFlags {

    /** Selections are drawn as rounded boxes (set with the touch UI). */
    public static boolean rounded;

    static {
        MultiME.classLoaded("UiFlags");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("UiFlags");
    }

    /**
     * Nothing is reset here, so rounded keeps its value.
     */
    public static void staticSuperCleaningRoutine() {
    }
}
