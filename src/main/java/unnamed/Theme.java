package unnamed;

import java.io.InputStream;

import multime.MultiME;

/**
 * The palette (colours, and the font ids of a few list rows) and the display settings.
 * The palette is read from /palette.txt; a skin package (.uct) is a text in the same format laid over it.
 */
public class Theme {

    public static int[] colors;

    /** 1 = touch UI (grid menus). */
    public static int touchMode;

    /** 0 = no file storage (saving media is off); on where JSR-75 files exist. */
    public static int storageMode = System.getProperty("microedition.io.file.FileConnection.version") != null ? 1 : 0;

    /** Page text size: 0 small, 1 medium, 2 large. */
    public static int textSize = 1;

    public static int soundMode;

    /** 1 = images are loaded. */
    public static int imageSetting = 1;

    static {
        MultiME.classLoaded("Theme");
        reset();
    }

    /** Back to the palette of the resource. */
    static void reset() {
        colors = new int[410];
        try {
            InputStream in = Theme.class.getResourceAsStream("/palette.txt");
            // The resource is read whole. If it cannot be read, the class cannot be set up.
            apply(colors, Util.readFully(in, -1, 1024));
            in.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException("palette: " + e);
        }
    }

    /**
     * Reads palette text into pal and returns how many entries it set. Each line: an index, then values
     * for that index and the ones after it: RRGGBB in hex, or fS.Z for the font id of style S and size Z
     * (lcdui constants). '#' starts a comment.
     */
    static int apply(int[] pal, byte[] data) {
        int set = 0;
        int i = 0;
        int len = data.length;
        while (i < len) {
            // Each line starts without an index; its first token sets one.
            int idx = -1;
            while (i < len && data[i] != '\n') {
                if (data[i] == '#') {
                    while (i < len && data[i] != '\n') {
                        i++;
                    }
                } else if ((data[i] & 0xFF) <= ' ') {
                    i++;
                } else {
                    int s = i;
                    while (i < len && (data[i] & 0xFF) > ' ') {
                        i++;
                    }
                    String t = new String(data, s, i - s);
                    if (idx < 0) {
                        idx = Integer.parseInt(t);
                    } else {
                        int dot = t.indexOf('.');
                        // Values fill idx, idx+1 and on. For example, "12 FF0000 f1.8" sets entry
                        // 12 to red and entry 13 to the id of the bold small system font. A bad
                        // token throws NumberFormatException.
                        pal[idx++] = t.charAt(0) == 'f' ? Util.fontOf(Integer.parseInt(t.substring(1, dot)),
                                Integer.parseInt(t.substring(dot + 1))) : Integer.parseInt(t, 16);
                        set++;
                    }
                }
            }
            // Steps over the '\n', or past the end.
            i++;
        }
        return set;
    }

    /** The night theme: the palette's page text (141) is light, so pages keep a dark ground. */
    public static boolean isAltTheme() {
        int c = colors[141];
        // The test is a channel sum above 384, that is, an average over 128. 0xC0C0C0 sums to 576
        // and counts as night.
        return (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF) > 384;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Theme");
        // Rebuilds from the resource, so a skin laid over the palette is gone.
        reset();
    }

    public static void staticSuperCleaningRoutine() {
        colors = null;
    }
}
