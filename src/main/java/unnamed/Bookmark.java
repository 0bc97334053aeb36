package unnamed;

import multime.MultiME;

/**
 * A bookmark or folder (id, parentId -1 = root, flags: 1 folder, 2 read-only, 4 user's, 8 hidden,
 * 16 direct connection; name, url) and also a menu node (label, command -128 = none, kind: 16 back
 * button, 32 outside area, 1 scrolling branch; tree links with circular siblings; the box of the last
 * paint, -1 when not laid out; enabled).
 */
public class Bookmark {

    public short id;
    public short parentId = -1;
    public byte flags;
    public String name;
    public String url;

    /**
     * From here on the fields serve the menu-node role.
     */
    public String label;
    public byte command = -128;
    public byte kind;
    public Bookmark parent;
    public Bookmark firstChild;
    /**
     * Siblings form a circle, so the last child's next is the first child.
     */
    public Bookmark next;
    public Bookmark prev;
    /**
     * The box stays -1 until the node has been painted.
     */
    public short x = -1;
    public short y = -1;
    public short width = -1;
    public short height = -1;
    public boolean enabled = true;

    static {
        MultiME.classLoaded("Bookmark");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Bookmark");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
