/*
 * Pairs an image with its width and height, taken from it when constructed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/** An image with its size, drawn centred by Painter.drawIcon. */
public class ItemIcon {

    public Image image;
    public int width;
    public int height;

    static {
        MultiME.classLoaded("ItemIcon");
    }

    /**
     * Assigning image later does not update width and height.
     */
    public ItemIcon(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ItemIcon");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
