package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Text and resource helpers: wrapping into lines, the images shipped as resources ("/" + name + ".png"),
 * and the URL tests and codings the screens use.
 */
public class TextUtil {
    /** Set once the start-up text resources are loaded (Platform.isReadyToInit). */
    static boolean ready;
    /**
     * Created here as well, so staticSuperCleaningRoutine can clear it before initTextUtil runs.
     */
    private static Hashtable images = new Hashtable();
    private static final String HEX = "0123456789ABCDEF";

    static {
        MultiME.classLoaded("TextUtil");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TextUtil");
    }

    public static void staticSuperCleaningRoutine() {
        images.clear();
    }

    /** Start-up: loads the string table and starts an empty image cache. */
    public static void initTextUtil() {
        images = new Hashtable();
        StringTable.load();
        ready = true;
    }

    /** Loads the splash images ("29" to "32") ahead of their first paint. */
    public static void preloadResources() {
        for (int i = 29; i <= 32; i++) loadImage(String.valueOf(i));
    }

    /** Creates the system fonts of every size and style that pages and menus lay out with. */
    public static void createFonts() {
        for (int id = 0; id < 24; id++) Util.getFont(id);
    }

    /** The resource name of list icon n. */
    static String iconName(int n) {
        return "/i" + n + ".png";
    }

    /** The image resource "/" + name + ".png", or null when there is none. Cached unless memory is short. */
    public static Image loadImage(String name) {
        Image img = (Image) images.get(name);
        if (img == null) {
            InputStream in = TextUtil.class.getResourceAsStream("/" + name + ".png");
            if (in == null) return null;
            try {
                img = Image.createImage(in);
            } catch (IOException broken) {
                // A resource that does not decode gives null, like a missing one, and is not
                // cached.
                return null;
            } finally {
                Util.closeQuietly(in);
            }
            // When images are to be released, nothing is cached and each call decodes the resource
            // again.
            if (!Platform.shouldReleaseImages()) images.put(name, img);
        }
        return img;
    }

    public static Image toImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /** Wraps s into lines of at most width pixels in font (or, when font is null, the font with id fontId). */
    public static char[][] wrapText(String s, int width, Font font, int fontId) {
        // When a font is given, fontId is not used.
        int id = font != null ? Util.fontOf(font) : fontId;
        char[] t = s == null ? new char[0] : s.toCharArray();
        Vector lines = new Vector();
        int[] state = new int[3];
        for (int pos = 0, next; pos < t.length; pos = next) {
            // Util.wrapText overwrites state[2]. Resetting it to the full width each pass means it
            // never hands back pos unchanged, so every pass moves on and the loop ends.
            state[2] = width;
            next = Util.wrapText(t, pos, width, id, state);
            int end = next;
            while (end > pos && t[end - 1] <= ' ') end--;
            char[] line = new char[end - pos];
            System.arraycopy(t, pos, line, 0, line.length);
            lines.addElement(line);
        }
        char[][] r = new char[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** A complete address: a scheme (letters, digits, + - .), ':' and more, no spaces; http(s) has "//" and a host. */
    public static boolean isValidUrl(String url) {
        int colon;
        // Rejects blank input, any space, and a colon that is missing, first or last: "a:" and
        // ":x" are false.
        if (isBlank(url) || url.indexOf(' ') >= 0 || (colon = url.indexOf(':')) <= 0 || colon == url.length() - 1) return false;
        for (int i = 0; i < colon; i++) {
            char c = Character.toLowerCase(url.charAt(i));
            if (!(c >= 'a' && c <= 'z' || Character.isDigit(c) || "+-.".indexOf(c) >= 0)) return false;
        }
        String scheme = url.substring(0, colon).toLowerCase();
        return !scheme.startsWith("http") || url.startsWith("//", colon + 1) && url.length() > colon + 3;
    }

    /** One of the program's own pages ("ext:..."). */
    public static boolean isSystemUrl(String url) {
        return url != null && url.toLowerCase().startsWith("ext:");
    }

    /** Not a web page: anything but an http or https address. */
    public static boolean isSpecialUrl(String url) {
        String u = url == null ? "" : url.toLowerCase();
        // Null counts as special.
        return !u.startsWith("http://") && !u.startsWith("https://");
    }

    /** The address of a folder rather than a page: none, or a bookmark folder page ("ext:bmk..."). */
    public static boolean isFolderUrl(String url) {
        return isBlank(url) || url.startsWith("ext:bmk");
    }

    /** A link target that can be opened as a page: not a fragment, script, mail, phone or SMS link. */
    public static boolean isValidTarget(String target) {
        if (isBlank(target)) return false;
        String t = target.trim().toLowerCase();
        return t.charAt(0) != '#' && !t.startsWith("javascript:") && !t.startsWith("mailto:") && !t.startsWith("tel:")
                && !t.startsWith("wtai:") && !t.startsWith("sms:");
    }

    /** Percent-encodes the UTF-8 bytes of s, keeping letters, digits and - _ . * ~. */
    public static String urlEncode(String s) {
        byte[] b = Util.toBytes(s);
        StringBuffer r = new StringBuffer(b.length + 16);
        for (int i = 0; i < b.length; i++) {
            // The & 255 keeps bytes of 128 and up positive: "é" becomes "%C3%A9" and a space
            // becomes "%20".
            int c = b[i] & 255;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*~".indexOf(c) >= 0) {
                r.append((char) c);
            } else {
                r.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return r.toString();
    }

    /** Decodes %XX escapes and '+' (space) with the charset. */
    public static String urlDecode(String s, String charset) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' without two characters after it is kept as it is. Non-hex digits after '%'
            // throw NumberFormatException.
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 128) {
                out.write(c == '+' ? ' ' : c);
            } else {
                // Chars of 128 and up are written as the charset's own bytes.
                byte[] b = String.valueOf(c).getBytes(charset);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), charset);
    }

    /** {host[:port], path and query} of an address, the path "/" when it has none. */
    public static String[] splitUrl(String url) {
        int p = url.indexOf("://");
        p = p < 0 ? 0 : p + 3;
        int hostEnd = url.indexOf('/', p), query = url.indexOf('?', p);
        if (hostEnd < 0 || query >= 0 && query < hostEnd) hostEnd = query;
        if (hostEnd < 0) return new String[] { url.substring(p), "/" };
        return new String[] { url.substring(p, hostEnd), (url.charAt(hostEnd) == '?' ? "/" : "") + url.substring(hostEnd) };
    }
}
