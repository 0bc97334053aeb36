package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Links that installed packages add to the program's pages: each is a row (type 60) on the page whose key it
 * names, drawn with its label and opened on fire.
 */
public final class Extensions {
    /** Page key → Vector of String[]{label, url}. */
    private final Hashtable links = new Hashtable();

    static {
        MultiME.classLoaded("Extensions");
    }

    public final void add(String pageKey, String label, String url) {
        Vector v = (Vector) links.get(pageKey);
        // The list is created on the first link for a key; links added twice are kept twice, in
        // order of adding.
        if (v == null) links.put(pageKey, v = new Vector());
        v.addElement(new String[] { label, url });
    }

    public final void bindPage(Deck deck, String pageKey, AppContext app) {
        Vector v = (Vector) links.get(pageKey);
        // A key with no links adds no rows.
        for (int i = 0; v != null && i < v.size(); i++) {
            // The row spans the screen less the padding on both sides, for example 240 - 2*6 =
            // 228, and is one text line plus 4 pixels high.
            PageWindow.addItem(deck, 60, AppContext.screenWidth - (deck.padding << 1),
                    Util.lineHeight(AppContext.font) + 4, v.elementAt(i));
        }
    }

    public final void paintItem(Painter g, Deck deck, byte[] rec, Object data) {
        g.setColor(deck.color);
        // The label starts 2 pixels in from the node's left edge and is clipped to the row.
        g.drawClippedString(((String[]) data)[0], LayoutNode.getPackedHigh(rec, 1) + 2, LayoutNode.getPackedLow(rec, 1),
                LayoutNode.getPackedHigh(rec, 5) - 4, LayoutNode.getPackedLow(rec, 5), 1, 2, "...", true, 0);
    }

    public final void onItemSelected(Deck deck, byte[] rec, Object data) {
        // Slot 1 of the pair is the url given to add.
        AppContext.getInstance().navigate(((String[]) data)[1]);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Extensions");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
