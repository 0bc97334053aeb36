package unnamed;

import multime.MultiME;

/** A row of a choice list: an id, a label (null = separator) and an icon (may be null). */
public class ListItem {

    public int id;
    public String label;
    public ItemIcon icon;

    static {
        MultiME.classLoaded("ListItem");
    }

    /**
     * No checks: a null label makes a separator, and a null icon is allowed.
     */
    public ListItem(int id, String label, ItemIcon icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ListItem");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
