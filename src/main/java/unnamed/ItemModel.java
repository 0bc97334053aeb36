package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * The rows of a popup choice list (ListItem) and the row chosen first. select() takes the choice: it
 * becomes the first row next time and the list closes; a caller that acts on it overrides select().
 */
public class ItemModel {

    public Vector items = new Vector();
    public int initialIndex;

    static {
        MultiME.classLoaded("ItemModel");
    }

    public final ListItem getItem(int index) {
        return (ListItem) items.elementAt(index);
    }

    public final int idAt(int index) {
        return getItem(index).id;
    }

    /** The index of the row with that id, or -1. */
    public final int indexOfId(int id) {
        // The search runs from the end, so with duplicate ids the last row wins.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (idAt(i) == id) {
                return i;
            }
        }
        return -1;
    }

    public void select(PopupList list, int id) {
        // An id not in the list makes row 0 the first row.
        initialIndex = Math.max(0, indexOfId(id));
        list.dismiss();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ItemModel");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
