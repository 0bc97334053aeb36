package unnamed;

import java.util.Vector;

import multime.MultiME;

/** Reads form data: control values from a page's value store (Deck.strings), name/value lists, requests. */
public final class AttributeReader {

    static {
        MultiME.classLoaded("AttributeReader");
    }

    /** The control id of a record (attribute 2), -1 when it is no control. */
    public static int idOf(byte[] rec) {
        // Records shorter than 12 bytes have no control id.
        return rec == null || rec.length < 12 ? -1 : LayoutNode.findAttr(rec, 2);
    }

    /** The value of a control; never null: empty, or "0" for an unset checkbox or radio. */
    public static char[] readChars(Vector store, byte[] rec) {
        int id = idOf(rec);
        char[] c = id >= 0 && id < store.size() ? (char[]) store.elementAt(id) : null;
        if (c == null || c.length == 0) {
            // rec must not be null: when no value is stored, its kind byte is read.
            c = rec[0] == 4 || rec[0] == 5 ? new char[] { '0' } : new char[0];
        }
        return c;
    }

    public static String readText(Vector store, byte[] rec) {
        return new String(readChars(store, rec));
    }

    /** The label of the selected option of a select record ("" if none). */
    public static String selectedLabel(Vector store, Vector options, byte[] rec) {
        // An index outside the option list, or a null list, gives "".
        int i = Util.parseInt(readText(store, rec));
        return options == null || i < 0 || i >= options.size() ? "" : (String) options.elementAt(i);
    }

    /** The value of the control rec if it has one: mode 2 as a String, else as char[]; otherwise null. */
    public static Object find(Vector store, byte[] rec, int mode) {
        if (store == null || rec == null || idOf(rec) < 0) {
            return null;
        }
        char[] c = readChars(store, rec);
        // Checkbox and radio values are never empty (see readChars), so only other controls can
        // give null here.
        return c.length == 0 ? null : mode == 2 ? new String(c) : c;
    }

    /** The value given for key in parallel name and value lists, or null. */
    public static String getAttribute(String[] names, String[] values, String key) {
        // When names is null, the result is null. values must be at least as long as names.
        for (int i = 0; names != null && i < names.length; i++) {
            if (key.equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * A form request as PageWindow.submit takes it: {address, body, content type}. method 1 posts the fields
     * (application/x-www-form-urlencoded, UTF-8), else they are added to the address as a query. The other
     * arguments (enctype, charset, referer, the two numbers, files and the last two) are not needed for that.
     */
    public static Object[] buildRequest(String url, int method, int enctype, String charset, Object referer, int a5, int a6,
            String[] names, String[] values, Object files, Object extra1, Object extra2) {
        StringBuffer q = new StringBuffer();
        for (int i = 0; names != null && i < names.length; i++) {
            if (i > 0) {
                q.append('&');
            }
            encode(q, names[i]);
            q.append('=');
            encode(q, values[i]);
        }
        if (method == 1) {
            return new Object[] { url, Util.toBytes(q.toString()), "application/x-www-form-urlencoded" };
        }
        // A query is appended with "?", or with "&" when the address already has one, so "a?x=1"
        // plus q="a b" becomes "a?x=1&q=a+b". With no fields, the address is unchanged.
        return new Object[] { q.length() == 0 ? url : url + (url.indexOf('?') < 0 ? '?' : '&') + q, null, null };
    }

    private static void encode(StringBuffer sb, String s) {
        byte[] b = Util.toBytes(s);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 255;
            // Letters, digits and "-_.*" pass through, a space becomes "+", and every other byte
            // becomes %XX. For example, "/" (0x2F) becomes "%2F".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    /** An empty page, waiting for content (loading), with layout mode kind. */
    public static Deck createPage(int kind) {
        Deck d = Deck.obtain();
        d.setLayout(kind);
        d.loadState = 1;
        return d;
    }

    /** Where a response goes: {window, mode (Integer), page}. */
    public static Object[] collect(PageWindow window, int mode, Deck page) {
        return new Object[] { window, new Integer(mode), page };
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("AttributeReader");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
