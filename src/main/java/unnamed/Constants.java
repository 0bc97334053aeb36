package unnamed;

import multime.MultiME;

/**
 * Values derived from the server settings, and the bookmark rows of the bookmark pages.
 */
public final class Constants {
    /** 1 when a vendor server is set: the cloud features are on. */
    public static int networkMode;
    /** [0] the vendor server, [1] the BID, [2] the page-sharing service. */
    public static String[] settings = new String[3];

    static {
        // Registering the class comes before reset(), so the settings are derived as soon as the
        // class is first used.
        MultiME.classLoaded("Constants");
        reset();
    }

    /** Derives the settings again, after the BID or the server changed. */
    public static void reset() {
        String server = Util.getProperty("uc.server");
        networkMode = Util.notEmpty(server) ? 1 : 0;
        settings[0] = server;
        settings[1] = AppContext.bid;
        // The share address is derived only in mode 1, so it is null whenever no vendor server is
        // set.
        settings[2] = networkMode == 1 ? serviceUrl("share") : null;
    }

    /** The address of a service of the vendor's server, e.g. "u:bsc" → server/u/bsc. */
    public static String serviceUrl(String name) {
        return settings[0] + "/" + name.replace(':', '/');
    }

    /** Appends a bookmark row (type 59) for bookmark index at row position row. */
    public static void addItem(Deck deck, int index, int row) {
        // The row width leaves padding on both sides: with screen width 240 and padding 2 it is
        // 236. The height is the font's line height plus 4.
        PageWindow.addItem(deck, 59, AppContext.screenWidth - (deck.padding << 1), Util.lineHeight(AppContext.font) + 4,
                new Object[] { new Integer(index), new Integer(row) });
    }

    /**
     * Repeats the static initialiser: it registers the class and derives the settings again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Constants");
        reset();
    }

    public static void staticSuperCleaningRoutine() {
        settings = new String[3];
    }
}
