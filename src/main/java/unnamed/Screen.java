package unnamed;

import multime.MultiME;

/** The screen the widgets are shown on: its size and the soft-key labels of the widget shown. */
public class Screen {

    /** Label keys of the left and right soft keys: "j2" select, "q" cancel, "t" back. */
    static String left;
    static String right;

    static {
        MultiME.classLoaded("Screen");
    }

    public static void setSoftKey(String leftKey, String rightKey) {
        left = leftKey;
        right = rightKey;
    }

    /** The text of a soft-key label key. */
    static String label(String key) {
        // Any key other than "j2" and "q", such as "t", gives text 8.
        return StringTable.get("j2".equals(key) ? 29 : "q".equals(key) ? 116 : 8);
    }

    public static int getWidth() {
        return AppContext.screenWidth;
    }

    public static int getHeight() {
        return AppContext.screenHeight;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Screen");
    }

    public static void staticSuperCleaningRoutine() {
        // Cleared with the other statics; setSoftKey sets both again.
        left = right = null;
    }
}
