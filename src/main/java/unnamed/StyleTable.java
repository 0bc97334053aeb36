package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * The computed styles of a page (Deck.styles): row n is the Packet of the records whose tag index
 * (attribute 0) is n. Equal styles share a row.
 */
public final class StyleTable {

    static {
        MultiME.classLoaded("StyleTable");
    }

    final Vector rows = new Vector();
    private final Hashtable index = new Hashtable();

    /** The row of a computed style, added when new. */
    final int add(Packet p) {
        // The key lists each set property as index:kind:value, e.g. "3:9:12;60:16:111;". Packets
        // with the same set properties therefore map to one row.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 64; i++) {
            if (p.kinds[i] != 0) {
                sb.append(i).append(':').append(p.kinds[i]).append(':').append(p.values[i]).append(';');
            }
        }
        String key = sb.toString();
        Integer n = (Integer) index.get(key);
        if (n == null) {
            n = new Integer(rows.size());
            // The packet is kept by reference, so changing it afterwards does not change its key.
            rows.addElement(p);
            index.put(key, n);
        }
        return n.intValue();
    }

    final Packet row(int tag) {
        return tag >= 0 && tag < rows.size() ? (Packet) rows.elementAt(tag) : null;
    }

    /** Unit kind of the property: 0 unset, 1 percent, 9 px, 16 keyword, 17 colour. */
    public final int kind(int tag, int prop) {
        Packet p = row(tag);
        return p == null || prop >= 64 ? 0 : p.kinds[prop];
    }

    /** Raw value; when unset: -1 for keyword and index properties, 111 (baseline) for vertical-align, else 0. */
    public final int value(int tag, int prop) {
        Packet p = row(tag);
        if (p != null && prop < 64 && p.kinds[prop] != 0) {
            return p.values[prop];
        }
        // These defaults also apply to an unknown tag and to a property of 64 or more.
        return prop == 60 ? 111 : prop == 5 || prop == 7 || prop == 16 || prop >= 48 && prop <= 51 ? -1 : 0;
    }

    /** The value in px, a percentage taken of base. */
    public final int scaledValue(int tag, int prop, int base) {
        int v = value(tag, prop);
        // A percentage is truncated: 50 with base 320 gives 160, and 33 with base 10 gives 3.
        // Unset gives 0.
        return kind(tag, prop) == 1 ? v * base / 100 : kind(tag, prop) == 0 ? 0 : v;
    }

    final void clear() {
        rows.removeAllElements();
        index.clear();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("StyleTable");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
