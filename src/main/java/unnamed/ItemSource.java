package unnamed;

import multime.MultiME;

/** The icons of a grid picker; width is the widest. */
public class ItemSource {

    public int width;
    private final ItemIcon[] icons;

    static {
        MultiME.classLoaded("ItemSource");
    }

    public ItemSource(ItemIcon[] icons) {
        this.icons = icons;
        for (int i = 0; i < icons.length; i++) {
            width = Math.max(width, icons[i].width);
        }
    }

    public int count() {
        return icons.length;
    }

    public ItemIcon iconAt(int i) {
        return icons[i];
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ItemSource");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
