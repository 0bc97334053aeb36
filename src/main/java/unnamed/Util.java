package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Static helpers: flags, strings, UTF-8, streams, sizes and times, rectangles, image sizes, fonts and line wrapping.
 * A font id is face << 5 | size << 3 | style: style = the lcdui style bits (bold 1, italic 2, underlined 4);
 * size 0 small, 1 medium, 2 large; face 0 system, 1 monospace, 2 proportional. Id 0 is system plain small;
 * an id out of range is treated as 0.
 */
public class Util {
    /** The "broken image" sentinel the image cache hands out for an image it cannot decode. */
    public static Image missingImage;
    /**
     * There are 88 slots because the largest id is proportional, large and all style bits: 64 + 16
     * + 7 = 87.
     */
    private static final Font[] fonts = new Font[88];

    static {
        MultiME.classLoaded("Util");
        try {
            // Draws a 12x12 grey frame with a red cross.
            Image m = Image.createImage(12, 12);
            Graphics g = m.getGraphics();
            g.setColor(0x808080);
            g.drawRect(0, 0, 11, 11);
            g.setColor(0xFF0000);
            g.drawLine(3, 3, 8, 8);
            g.drawLine(8, 3, 3, 8);
            missingImage = m;
        } catch (Throwable t) {
            // no display device (class loaded outside the phone): there is no sentinel then
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Util");
    }

    public static void staticSuperCleaningRoutine() {
    }

    // ---- fonts
    public static Font getFont(int id) {
        // Fonts are made on first use and kept. Out-of-range ids share slot 0.
        if (id < 0 || id >= fonts.length) id = 0;
        Font f = fonts[id];
        if (f == null) {
            // Size bits 3 fall back to small.
            int face = id >> 5, size = id >> 3 & 3;
            f = fonts[id] = Font.getFont(face == 1 ? Font.FACE_MONOSPACE : face == 2 ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM,
                    id & 7, size == 1 ? Font.SIZE_MEDIUM : size == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        }
        return f;
    }

    /** The id of the system font of an lcdui style and size, e.g. fontOf(0, 8) = plain small. */
    public static byte fontOf(int style, int size) {
        return fontOf(Font.FACE_SYSTEM, style, size);
    }

    public static byte fontOf(Font f) {
        return fontOf(f.getFace(), f.getStyle(), f.getSize());
    }

    private static byte fontOf(int face, int style, int size) {
        // Only the three lcdui style bits are kept. For example, monospace bold medium is 32 | 8 |
        // 1 = 41.
        return (byte) ((face == Font.FACE_MONOSPACE ? 32 : face == Font.FACE_PROPORTIONAL ? 64 : 0)
                | (size == Font.SIZE_MEDIUM ? 8 : size == Font.SIZE_LARGE ? 16 : 0) | style & 7);
    }

    public static int lineHeight(int font) {
        return getFont(font).getHeight();
    }

    /** The width of a wide character ('M'): the unit menus size their cells by. */
    public static int charWidth(int font) {
        return getFont(font).charWidth('M');
    }

    public static int charWidth(int font, char c) {
        return getFont(font).charWidth(c);
    }

    public static int charsWidth(int font, char[] text) {
        return text == null ? 0 : getFont(font).charsWidth(text, 0, text.length);
    }

    public static int substringWidth(int font, char[] text, int off, int len) {
        return len <= 0 ? 0 : getFont(font).charsWidth(text, off, len);
    }

    public static int stringWidth(int font, String s) {
        return s == null ? 0 : getFont(font).stringWidth(s);
    }

    /** The narrowest width a text column of the font should get: four wide characters. */
    public static int minLineWidth(int font) {
        return charWidth(font) << 2;
    }

    /**
     * Fits text[start..] into width pixels. state[2] holds the width of a whole line on entry and the width of the
     * placed run on return. Lines break after spaces, hyphens and CJK characters, and at '\n'; spaces at a break
     * are skipped. Returns the offset where the rest starts when something fits, -1 when no text is left, and start
     * when nothing fits here (the caller starts a new line). A word wider than a whole line is cut between characters.
     */
    public static int wrapText(char[] text, int start, int width, int font, int[] state) {
        int n = text.length;
        if (start >= n) return -1;
        Font f = getFont(font);
        int w = 0, used = 0, brk = -1, brkW = 0;
        for (int i = start; i < n; i++) {
            char c = text[i];
            if (c == '\n') {
                state[2] = used;
                return i + 1;
            }
            // Whitespace never causes an overflow. Its width counts in w but not in the width
            // reported, and the break comes after it.
            if (c <= ' ') {
                brk = i + 1;
                brkW = used;
                w += f.charWidth(' ');
                continue;
            }
            // From U+2E80 up, a break is allowed before the character, though not before the first
            // one of the run.
            if (c >= 0x2E80 && i > start) {
                brk = i;
                brkW = used;
            }
            int cw = f.charWidth(c);
            if (w + cw > width) {
                // On overflow, the text goes back to the last break when there is one in this run.
                if (brk > start) {
                    state[2] = brkW;
                    return brk;
                }
                // Measures the whole word: the part placed so far, plus the rest up to a space, a
                // CJK char or a hyphen.
                int word = w;
                for (int j = i; j < n && text[j] > ' ' && text[j] < 0x2E80; j++) {
                    word += f.charWidth(text[j]);
                    if (text[j] == '-') break;
                }
                // On a partly filled line, a word that fits a whole line is moved to the next
                // line.
                if (width < state[2] && word <= state[2]) return start;
                // Otherwise the word is cut. At least one character is placed, so the caller
                // always advances.
                if (i == start) {
                    w = cw;
                    i++;
                }
                state[2] = w;
                return i;
            }
            used = w += cw;
            if (c == '-' || c >= 0x2E80) {
                brk = i + 1;
                brkW = used;
            }
        }
        // Spaces at the end may push w past width; in that case the width up to the last visible
        // char is reported.
        state[2] = w > width ? used : w;
        return n;
    }

    // ---- texts in records: [u16 length][UTF-8 bytes]
    public static int readLength(byte[] rec, int off) {
        // The length is a big-endian u16.
        return (rec[off] & 255) << 8 | rec[off + 1] & 255;
    }

    /** The text whose length prefix starts at off; "" when off is -1 (no such parameter). */
    public static String readText(byte[] rec, int off) {
        if (rec == null || off < 0 || off + 2 > rec.length) return "";
        // The length is cut to the bytes present, so a truncated record gives a shorter text
        // instead of an exception.
        return utf8(rec, off + 2, Math.min(readLength(rec, off), rec.length - off - 2));
    }

    public static void readTextInto(byte[] data, int off, int len, StringBuffer sb) {
        sb.append(utf8(data, off, len));
    }

    public static String decodeUtf8(byte[] data) {
        return data == null ? null : utf8(data, 0, data.length);
    }

    private static String utf8(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when UTF-8 is unavailable.
            return new String(b, off, len);
        }
    }

    /** UTF-8 bytes; an empty array for null. */
    public static byte[] toBytes(String s) {
        if (s == null) return new byte[0];
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** One byte per char (the low 8 bits): for byte data carried in a String. */
    public static byte[] charsToBytes(char[] c) {
        byte[] b = new byte[c.length];
        // Chars above 255 lose their high bits.
        for (int i = 0; i < c.length; i++) b[i] = (byte) c[i];
        return b;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        // When one side is null, the other is returned itself, not a copy. Both null gives null.
        if (a == null) return b;
        if (b == null) return a;
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The header length of compressed data: 10 for gzip (1F 8B), else 2 (zlib). */
    public static int headerLength(byte[] data) {
        return data.length > 1 && data[0] == 0x1F && (data[1] & 255) == 0x8B ? 10 : 2;
    }

    // ---- strings
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** A name or URL for a one-line row: trimmed, control characters as spaces, "" for null. */
    public static String normalize(String s) {
        if (s == null) return "";
        char[] c = s.trim().toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Only chars below space are replaced, and the trim comes first.
            if (c[i] < ' ') c[i] = ' ';
        }
        return new String(c);
    }

    public static String labelOf(String a, String b) {
        return nonNull(a).concat(nonNull(b));
    }

    public static String join3(String a, String b, String c) {
        return labelOf(labelOf(a, b), c);
    }

    public static String join4(String a, String b, String c, String d) {
        return labelOf(join3(a, b, c), d);
    }

    public static String join6(String a, String b, String c, String d, String e, String f) {
        return labelOf(join3(a, b, c), join3(d, e, f));
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Case-insensitive indexOf; -1 when either string is null. */
    public static int indexOf(String s, String part, int from) {
        return s == null || part == null ? -1 : s.toLowerCase().indexOf(part.toLowerCase(), from);
    }

    /** Splits at every occurrence of sep, keeping empty fields. */
    public static String[] split(String s, String sep) {
        Vector v = new Vector();
        if (s != null) {
            int p = 0, q;
            // sep must not be empty, because indexOf would find it at p again and p would not
            // move. For example, "a,,b" gives {"a", "", "b"}, "" gives {""}, and null gives none.
            while ((q = s.indexOf(sep, p)) >= 0) {
                v.addElement(s.substring(p, q));
                p = q + sep.length();
            }
            v.addElement(s.substring(p));
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** The decimal number in s (spaces around it allowed); -1 when s is null or not a number. */
    public static int parseInt(String s) {
        try {
            // A null s throws NullPointerException, which is caught like a bad number. The input
            // "-1" itself also gives -1.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException notANumber) {
            return -1;
        }
    }

    public static String getProperty(String key) {
        return key == null ? null : System.getProperty(key);
    }

    // ---- flags
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static int setFlag(int value, int flag) {
        return value | flag;
    }

    public static int clearFlag(int value, int flag) {
        return value & ~flag;
    }

    // ---- sizes and times
    /** "512B", "1.5K", "12M", "2.1G". */
    public static String formatSize(long n) {
        // Negative sizes show as "0B".
        if (n < 1024) return (n < 0 ? 0 : n) + "B";
        int unit = 0;
        long d = 1024;
        // The unit stops at G, so d reaches 1024^3 at most.
        while (unit < 2 && n >= d << 10) {
            d <<= 10;
            unit++;
        }
        // Tenths are cut, not rounded: 1536 gives "1.5K" and 12582912 gives "12M". From 100 units
        // up no decimal is shown, so 154112 gives "150K".
        long tenths = n * 10 / d;
        return (tenths / 10) + (tenths < 1000 && tenths % 10 != 0 ? "." + tenths % 10 : "") + "KMG".charAt(unit);
    }

    /** {days, hours, minutes, seconds} of a number of seconds; days is -1 when it is negative. */
    public static int[] splitTime(int seconds) {
        if (seconds < 0) return new int[] { -1, 0, 0, 0 };
        // For example, 90061 seconds gives {1, 1, 1, 1}.
        return new int[] { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
    }

    /** A time in ms as "yyyy-mm-dd hh:mm" (fields 0: the date only); "-" when unknown (0). */
    public static String formatDateTime(int fields, long time) {
        if (time <= 0) return "-";
        // Fields are in the default time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer b = new StringBuffer().append(c.get(Calendar.YEAR));
        pad(b.append('-'), c.get(Calendar.MONTH) + 1);
        pad(b.append('-'), c.get(Calendar.DAY_OF_MONTH));
        if (fields != 0) {
            pad(b.append(' '), c.get(Calendar.HOUR_OF_DAY));
            pad(b.append(':'), c.get(Calendar.MINUTE));
        }
        return b.toString();
    }

    private static void pad(StringBuffer b, int v) {
        b.append(v < 10 ? "0" : "").append(v);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // woken early: the caller goes on
        }
    }

    // ---- streams
    /** Reads to the end of the stream, or max bytes (-1: no limit), bufSize bytes at a time. */
    public static byte[] readFully(InputStream in, int max, int bufSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufSize);
        byte[] buf = new byte[bufSize];
        int n;
        while ((max < 0 || out.size() < max)
                && (n = in.read(buf, 0, max < 0 ? bufSize : Math.min(bufSize, max - out.size()))) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Closes a stream or a connection (null allowed); a failure to close is of no further use. */
    public static void closeQuietly(Object o) {
        try {
            // Anything else, null included, is left alone.
            if (o instanceof InputStream) ((InputStream) o).close();
            else if (o instanceof OutputStream) ((OutputStream) o).close();
            else if (o instanceof Connection) ((Connection) o).close();
        } catch (IOException e) {
            // already broken: nothing left to release
        }
    }

    /** Unlinks a sent request tree (fields in children, repeats chained by next) so its buffers can be collected. */
    public static void recycle(MenuItemTree node) {
        while (node != null) {
            MenuItemTree next = node.next;
            // Children are freed recursively and the next chain in a loop, so long chains of
            // repeats do not deepen the stack.
            for (int i = 0; node.children != null && i < node.children.length; i++) recycle(node.children[i]);
            node.children = null;
            node.value = null;
            node.next = null;
            node = next;
        }
    }

    // ---- geometry and images
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Rectangles are half-open: touching edges do not intersect, and a zero width or height
        // never intersects.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** A copy of the image with every pixel's alpha scaled by alpha/255. */
    public static Image withAlpha(int alpha, Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            // The >>> keeps alpha unsigned. With alpha 128, a full 0xFF pixel becomes 0x80 (255 *
            // 128 / 255).
            px[i] = (px[i] >>> 24) * alpha / 255 << 24 | px[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    /** The big-endian ints of the data (at least two, 0 when absent): an image's size record gives {w, h}. */
    public static int[] parseIntArray(byte[] d) {
        // Trailing bytes short of four are ignored. Null or short data gives {0, 0}.
        int n = d == null ? 0 : d.length >> 2;
        int[] r = new int[Math.max(2, n)];
        for (int i = 0; i < n; i++) r[i] = int32(d, i << 2);
        return r;
    }

    private static int int32(byte[] d, int p) {
        return readLength(d, p) << 16 | readLength(d, p + 2);
    }

    /**
     * The bytes of a built-in resource by its internal id: "ext:li:N" is list icon N, "ext:e:u:bsc" the icon of the
     * online-bookmarks row (the bookmark folder icon, 26). Null when the resource is missing.
     */
    public static byte[] loadBytes(String id) {
        // Any id without the "ext:li:" prefix loads icon 26. A non-number after the prefix gives
        // -1, which is "/i-1.png".
        int icon = id.startsWith("ext:li:") ? parseInt(id.substring(7)) : 26;
        InputStream in = Util.class.getResourceAsStream(TextUtil.iconName(icon));
        if (in == null) return null;
        try {
            return readFully(in, -1, 512);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }
}
