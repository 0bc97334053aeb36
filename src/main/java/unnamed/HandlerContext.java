package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * A small, lenient XML (and HTML-like) reader: walks the text once and reports elements and text to an
 * ElementHandler. Comments, processing instructions and declarations are skipped, CDATA is text, the entities
 * lt gt amp quot apos nbsp (and a few more) and &amp;#n; &amp;#xh; are decoded, `<x/>` is a start and an end.
 * In html mode the text is passed untrimmed and the content of script and style is raw text up to its end tag.
 */
public final class HandlerContext {
    /** Attribute names and values of the element that has just started. */
    public final Vector names = new Vector();
    public final Vector values = new Vector();
    private final StringBuffer text = new StringBuffer();
    /** HTML: keep the text's white space, read script and style as raw text. */
    public boolean html;
    private static final String[] ENTITIES = { "lt", "gt", "amp", "quot", "apos", "nbsp", "copy", "reg", "middot", "laquo",
            "raquo", "mdash", "ndash", "hellip", "bull" };

    static {
        MultiME.classLoaded("HandlerContext");
    }

    /** The value of an attribute of the current element (name compared case-insensitively), or null. */
    public String getAttribute(String name) {
        for (int i = 0; i < names.size(); i++) {
            // When an attribute is repeated, the first one counts.
            if (name.equalsIgnoreCase((String) names.elementAt(i))) return (String) values.elementAt(i);
        }
        return null;
    }

    public void reset() {
        names.removeAllElements();
        values.removeAllElements();
        text.setLength(0);
    }

    public void parse(String s, ElementHandler h) {
        reset();
        int n = s.length();
        for (int i = 0; i < n;) {
            int lt = s.indexOf('<', i);
            if (lt < 0) lt = n;
            text.append(decode(s.substring(i, lt)));
            // A '<' as the last character is dropped.
            if (lt >= n - 1) break;
            char c = s.charAt(lt + 1);
            if (s.startsWith("<![CDATA[", lt)) {
                // An unclosed CDATA section runs to the end of the text.
                int e = s.indexOf("]]>", lt);
                text.append(s.substring(lt + 9, e < 0 ? n : e));
                i = e < 0 ? n : e + 3;
                continue;
            }
            if (c == '!' || c == '?') {
                boolean comment = s.startsWith("<!--", lt);
                // A comment ends at "-->", other "<!" and "<?" parts at the first '>'. Unclosed
                // ones swallow the rest of the text.
                int e = s.indexOf(comment ? "-->" : ">", lt);
                i = e < 0 ? n : e + (comment ? 3 : 1);
                continue;
            }
            boolean close = c == '/';
            int q = close ? lt + 2 : lt + 1;
            int p = q;
            while (q < n && " \t\r\n/>".indexOf(s.charAt(q)) < 0) q++;
            // A '<' not followed by a name (as in "a < b") stays text.
            if (q == p) {
                text.append('<');
                i = lt + 1;
                continue;
            }
            String name = s.substring(p, q);
            int hash = name.toLowerCase().hashCode();
            // The text before every tag is reported, even when empty; the text after the last tag
            // is reported only when it is not blank.
            h.setValue(html ? text.toString() : text.toString().trim());
            text.setLength(0);
            names.removeAllElements();
            values.removeAllElements();
            boolean empty = false;
            while (q < n && s.charAt(q) != '>') {
                char ch = s.charAt(q);
                // A '/' marks the element empty only if no attribute follows it: "<br/>" is empty,
                // "<a/ href=x>" is not.
                if (ch <= ' ' || ch == '/') {
                    empty = ch == '/';
                    q++;
                    continue;
                }
                int a = q;
                while (q < n && "= \t\r\n/>".indexOf(s.charAt(q)) < 0) q++;
                String attr = s.substring(a, q);
                while (q < n && s.charAt(q) <= ' ') q++;
                String value = "";
                if (q < n && s.charAt(q) == '=') {
                    // White space around '=' is allowed; an unquoted value ends at white space or
                    // '>'.
                    while (++q < n && s.charAt(q) <= ' ') { }
                    char quote = q < n ? s.charAt(q) : ' ';
                    int b = q;
                    if (quote == '"' || quote == '\'') {
                        // An unclosed quote runs to the end of the text.
                        if ((q = s.indexOf(quote, b + 1)) < 0) q = n;
                        value = s.substring(b + 1, q++);
                    } else {
                        while (q < n && " \t\r\n>".indexOf(s.charAt(q)) < 0) q++;
                        value = s.substring(b, q);
                    }
                }
                empty = false;
                names.addElement(attr);
                values.addElement(decode(value));
            }
            // This skips the '>'. i may be n + 1 when the tag has none, hence the Math.min below.
            i = q + 1;
            if (close) {
                h.assignAttribute(name, hash);
            } else {
                h.onAttribute(name, hash);
                if (empty) {
                    h.setValue("");
                    h.assignAttribute(name, hash);
                } else if (html && (name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style"))) {
                    int e = q;
                    // The raw text ends at the first "</" followed by the element's name in any
                    // case.
                    do e = s.indexOf("</", e + 1); while (e >= 0 && !s.regionMatches(true, e + 2, name, 0, name.length()));
                    if (e < 0) e = n;
                    text.append(s.substring(Math.min(i, e), e));
                    i = e;
                }
            }
        }
        if (text.toString().trim().length() > 0) h.setValue(html ? text.toString() : text.toString().trim());
        text.setLength(0);
    }

    /** The text with its character and entity references replaced. */
    public static String decode(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = s.indexOf(';', i);
            // Only a ';' within 9 characters after the '&' makes a reference; otherwise the '&' is
            // kept as text.
            if (c == '&' && semi > i + 1 && semi - i < 10) {
                String e = s.substring(i + 1, semi);
                int v = -1;
                try {
                    if (e.charAt(0) == '#') {
                        // For "&#;" charAt(1) throws, and bad digits throw too; either way the
                        // reference stays text.
                        v = e.charAt(1) == 'x' || e.charAt(1) == 'X' ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    }
                } catch (RuntimeException bad) {
                    v = -1;
                }
                // ENTITIES and this string must keep the same order: name k maps to character k.
                for (int k = 0; k < ENTITIES.length; k++) if (ENTITIES[k].equals(e)) v = "<>&\"'\u00a0\u00a9\u00ae\u00b7\u00ab\u00bb\u2014\u2013\u2026\u2022".charAt(k);
                if (v >= 0) {
                    b.append((char) v);
                    i = semi;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("HandlerContext");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
