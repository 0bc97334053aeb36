package unnamed;

import multime.MultiME;

/** Draws the records LayoutNode does not draw itself: the list rows of the internal pages, framed nodes. */
public final class ElementPainter {

    static {
        MultiME.classLoaded("ElementPainter");
    }

    /** List rows: 55, 56, 60 downloads, 57 files, 59 bookmarks; the row data is deck.entries[param 0]. */
    public static void paint(Painter g, byte[] rec, Deck deck) {
        int t = rec[0];
        // Only 55, 56, 57, 59 and 60 are drawn here, and deck.entries is not touched for other
        // types.
        if (t < 55 || t > 60 || t == 58) {
            return;
        }
        // Vector.elementAt throws when param 0 is out of the range of deck.entries.
        Object entry = deck.entries.elementAt(LayoutNode.readParam(rec, Deck.ENTRY_PARAMS, 0));
        if (t == 57) {
            FileBrowser.paintItem(g, deck, rec, entry);
        } else if (t == 59) {
            BookmarkPage.paintItem(g, deck, rec, entry);
        } else {
            // Types 55, 56 and 60 all go to DownloadScreen.
            DownloadScreen.paint(g, deck, rec, entry);
        }
    }

    /** A type-51 node: a frame round its box. */
    public static void paintSpecial(Painter g, byte[] data) {
        // save and restore keep the frame colour from leaking into nodes drawn later.
        g.save();
        g.setColor(Theme.colors[299]);
        // The left edge is the high half of packed field 1, and the top is the low half.
        g.strokeBounds(LayoutNode.getPackedHigh(data, 1), LayoutNode.getPackedLow(data, 1), LayoutNode.getWidth(data),
                LayoutNode.getHeight(data));
        g.restore();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ElementPainter");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
