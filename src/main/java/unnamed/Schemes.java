package unnamed;

import multime.MultiME;

/** Address schemes of the browser's own pages. */
public final class Schemes {

    static {
        MultiME.classLoaded("Schemes");
    }

    /** Prefix of internal addresses ("ext:bmk", "ext:fls", ...); a file field holding one shows its label. */
    public static String internalPrefix = "ext:";

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Schemes");
        // Set again here because the cleaning routine sets it to null.
        internalPrefix = "ext:";
    }

    public static void staticSuperCleaningRoutine() {
        internalPrefix = null;
    }
}
