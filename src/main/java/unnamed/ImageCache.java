package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Decoded page images. A page keeps an image's bytes in Deck.imageSources (a String there is an address
 * not fetched yet); the decoded, size-fitted Image is kept here by those bytes.
 */
public final class ImageCache {

    static {
        MultiME.classLoaded("ImageCache");
    }

    /** Images wider than this (px) get the zoom hint when focused. */
    public static int sizeLimit = 160;
    private static ImageCache instance;
    /** Scratch tiles of the painters ([15] focus shade, [19] dimming). */
    public final Image[] images = new Image[20];
    private final Hashtable cache = new Hashtable();

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /** The size to decode a record's image at: its box, enlarged by the page zoom. */
    public static int[] imageSize(Deck deck, byte[] rec, int w, int h) {
        // The box is returned unchanged, as a new array on each call.
        return new int[] { w, h };
    }

    /** The image of index for the given size; null while its bytes are not there, Util.missingImage if broken. */
    public final Image getImage(Deck deck, LayoutNode owner, int child, int flags, int index, int[] size) {
        Object src = index >= 0 && index < deck.imageSources.size() ? deck.imageSources.elementAt(index) : null;
        if (!(src instanceof byte[])) {
            return null;
        }
        Image im = (Image) cache.get(src);
        // A cached image is decoded again when a positive size is asked for and the cached one
        // differs from it, so one entry per source holds only the last size used.
        if (im == null || size != null && size[0] > 0 && size[1] > 0 && (im.getWidth() != size[0] || im.getHeight() != size[1])) {
            byte[] b = (byte[]) src;
            try {
                im = Image.createImage(b, 0, b.length);
                if (size != null && size[0] > 0 && size[1] > 0) {
                    im = scale(im, size[0], size[1]);
                }
            } catch (Exception e) {
                // A broken image caches Util.missingImage, so the same bytes are not decoded
                // again.
                im = Util.missingImage;
            }
            // More than 32 entries drops the whole table at once, which bounds memory.
            if (cache.size() > 32) {
                cache.clear();
            }
            // Hashtable rejects null values, so a null image is returned without being cached.
            if (im != null) {
                cache.put(src, im);
            }
        }
        return im;
    }

    private static Image scale(Image im, int w, int h) {
        int sw = im.getWidth();
        int sh = im.getHeight();
        if (sw == w && sh == h) {
            return im;
        }
        int[] s = new int[sw * sh];
        im.getRGB(s, 0, sw, 0, 0, sw, sh);
        int[] d = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest neighbour: source row y*sh/h, column x*sw/w; for sw 320 and w 160,
                // target x 10 reads source x 20.
                d[y * w + x] = s[y * sh / h * sw + x * sw / w];
            }
        }
        return Image.createRGBImage(d, w, h, true);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ImageCache");
        sizeLimit = 160;
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
