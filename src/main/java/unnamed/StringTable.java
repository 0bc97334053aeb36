package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * The texts shown to the user, by id, from the resource /strings.txt: UTF-8 lines "id=text" ('#' starts a
 * comment line; "\n" in a text is a line break). Read once, on first use.
 */
public class StringTable {
    private static String[] texts;

    static {
        MultiME.classLoaded("StringTable");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("StringTable");
    }

    public static void staticSuperCleaningRoutine() {
        texts = null;
    }

    /** The text of the id; "" when the table has none. */
    public static String get(int id) {
        if (texts == null) load();
        String s = id >= 0 && id < texts.length ? texts[id] : null;
        return s == null ? "" : s;
    }

    static synchronized void load() {
        // Checked again under the lock: two threads may both have found null in get().
        if (texts != null) return;
        // 800 slots to start; a larger id grows the table to id + 100, e.g. id 850 gives 950
        // slots.
        String[] t = new String[800];
        InputStream in = StringTable.class.getResourceAsStream("/strings.txt");
        try {
            String all = in == null ? "" : Util.decodeUtf8(Util.readFully(in, -1, 4096));
            for (int p = 0, end; p < all.length(); p = end + 1) {
                if ((end = all.indexOf('\n', p)) < 0) end = all.length();
                String line = all.substring(p, end);
                int eq = line.indexOf('=');
                // eq <= 0 also skips lines with nothing before '='.
                if (eq <= 0 || line.charAt(0) == '#') continue;
                int id = Util.parseInt(line.substring(0, eq));
                // Negative ids are skipped.
                if (id < 0) continue;
                if (id >= t.length) {
                    String[] n = new String[id + 100];
                    System.arraycopy(t, 0, n, 0, t.length);
                    t = n;
                }
                t[id] = unescape(line.substring(eq + 1));
            }
        } catch (IOException e) {
            // a broken resource: the texts read so far stay, the rest are ""
        } finally {
            Util.closeQuietly(in);
        }
        // Set even when the resource is missing or broken, so it is loaded only once; missing ids
        // then give "".
        texts = t;
    }

    private static String unescape(String s) {
        int i = s.indexOf('\\');
        // Shortcut when there is no backslash and no trailing CR from a CRLF file.
        if (i < 0 && !s.endsWith("\r")) return s;
        StringBuffer b = new StringBuffer(s.length());
        for (i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash takes the next char: "\n" is a line break, any other pair keeps that
            // char; a lone final backslash stays as is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' ? '\n' : c);
            } else if (c != '\r') {
                b.append(c);
            }
        }
        return b.toString();
    }
}
