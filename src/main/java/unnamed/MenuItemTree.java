package unnamed;

import multime.MultiME;

/**
 * A node of a TLV message (see TlvCodec): field number {@link #tag}, value {@link #type}, the value or the
 * child fields (children[i] is field i), and {@link #next}, the next occurrence of the same field.
 */
public final class MenuItemTree {
    /** Value types: 1 int (Integer), 2 text (String), 3 bytes (byte[]), 4 struct (children). */
    public byte type;
    public int tag;
    /** 0 = present, -1 = absent (after TlvCodec.read). */
    public int status = -1;
    public Object value;
    public MenuItemTree next;
    public MenuItemTree[] children;

    static {
        MultiME.classLoaded("MenuItemTree");
    }

    public MenuItemTree(int tag, int type, Object value) {
        this.tag = tag;
        this.type = (byte) type;
        this.value = value;
        // Only a node made with a value counts as present.
        if (value != null) status = 0;
    }

    /** A struct field whose children are made from spec: one character per field, I int, S text, B bytes, T struct. */
    public MenuItemTree(int tag, String spec) {
        this(tag, 4, null);
        children = new MenuItemTree[spec.length()];
        for (int i = 0; i < children.length; i++) {
            // A letter outside ISBT gives type 0. T makes a struct with no children, and each
            // child's tag is its index.
            int t = "ISBT".indexOf(spec.charAt(i)) + 1;
            children[i] = t == 4 ? new MenuItemTree(i, "") : new MenuItemTree(i, t, null);
        }
    }

    /** A fresh, empty node of the same shape (for another occurrence of a repeated field). */
    final MenuItemTree shape() {
        // Tag, type and child shape are copied, but no values and no next; the copy is absent
        // (status -1).
        MenuItemTree n = new MenuItemTree(tag, type, null);
        if (children != null) {
            n.children = new MenuItemTree[children.length];
            for (int i = 0; i < children.length; i++) n.children[i] = children[i].shape();
        }
        return n;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("MenuItemTree");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
