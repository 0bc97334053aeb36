/*
 * Holds a fixed array of icons and the largest icon width; ofTexts renders strings into same-size,
 * tinted, transparent icons.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // width stays 0 for an empty array.
        for (int i = 0; i < icons.length; i++) {
            width = Math.max(width, icons[i].width);
        }
    }

    /** Icons that show texts (symbols) in the UI font's text colour on a clear ground, as wide as the widest. */
    public static ItemSource ofTexts(String[] texts) {
        Font f = Painter.font;
        // Starting at 1 keeps the image width positive when there are no texts or all of them are
        // empty.
        int w = 1, h = f.getHeight();
        for (int i = 0; i < texts.length; i++) {
            w = Math.max(w, f.stringWidth(texts[i]));
        }
        ItemIcon[] icons = new ItemIcon[texts.length];
        // One pixel buffer serves all texts, since getRGB overwrites every pixel of it.
        int[] px = new int[w * h];
        for (int i = 0; i < texts.length; i++) {
            Image im = Image.createImage(w, h);
            Graphics g = im.getGraphics();
            g.setFont(f);
            g.setColor(0);
            g.drawString(texts[i], w / 2, 0, Graphics.TOP | Graphics.HCENTER);
            im.getRGB(px, 0, w, 0, 0, w, h);
            for (int k = 0; k < px.length; k++) {
                // The low byte of the inverted pixel becomes alpha, so an anti-aliased grey such
                // as 0xFF808080 gives 127; the colour comes from Theme.colors[33].
                px[k] = ~px[k] << 24 | Theme.colors[33] & 0xFFFFFF; // black: opaque, white: clear
            }
            icons[i] = new ItemIcon(Image.createRGBImage(px, w, h, true));
        }
        return new ItemSource(icons);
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
