/*
 * Splits a CSS source string into tokens one at a time, keeping only the current token. The
 * constructor reads the first token, and each advance call replaces type and value with the next
 * one while pos only moves forward. Lookahead goes through at(), which reads past the end as '\0',
 * so no step needs its own bounds check. Whitespace and comments are skipped in the same loop that
 * can report them as one -14 token.
 */
package unnamed;

import multime.MultiME;

/**
 * CSS tokenizer used by StyleSheet (selectors) and Packet (declarations).
 * Token codes: -1 end, -2 identifier, -3 at-keyword (without '@'), -4 string (unquoted), -5 number with its
 * unit ("12px", "50%", "1.5em"), -6 hash (without '#'), -9 url(...) (the address), -10 function name
 * (the '(' is consumed), -14 whitespace (only from advance(true)), -17 "~=", -18 "|=", any other character
 * is its own code. {@link #value} is never null. Comments, "&lt;!--", "--&gt;" and "@charset ...;" are skipped.
 */
public final class Tokenizer {

    static {
        MultiME.classLoaded("Tokenizer");
    }

    /**
     * The code of the current token. A plain character's code is its char value, so character
     * codes are never negative and cannot clash with the special codes.
     */
    public int type;
    public String value;
    private final String src;
    /**
     * The index of the next unread char. After an unterminated string it is one past the length,
     * and every check uses < len or >= len, so that position still reads as the end.
     */
    private int pos;

    /** Reads the first token at once. */
    public Tokenizer(String url, String css) {
        // A null source becomes empty, so the first advance yields the -1 end token.
        src = css == null ? "" : css;
        advance(false);
    }

    private char at(int i) {
        // Returning '\0' past the end lets the pos + 1 and pos + 2 lookaheads run without checks,
        // because '\0' is not a name char, a digit or a quote.
        return i < src.length() ? src.charAt(i) : '\0';
    }

    private static boolean isName(char c) {
        // Every char from 128 up counts as a name char, so non-ASCII identifiers stay whole. The
        // backslash is included so that an escape can start or continue a name.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '\\' || c >= 128;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private String name() {
        StringBuffer sb = new StringBuffer();
        while (pos < src.length() && isName(at(pos))) {
            char c = at(pos++);
            // The backslash is dropped and the next char is kept literally, even if it is not a
            // name char. For example, a\.b gives "a.b".
            if (c == '\\' && pos < src.length()) {
                c = at(pos++);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Moves to the next token; with keepSpace a run of whitespace and comments gives one -14 token. */
    public void advance(boolean keepSpace) {
        int len = src.length();
        while (true) {
            int start = pos;
            while (pos < len) {
                char c = at(pos);
                if (c == '/' && at(pos + 1) == '*') {
                    int e = src.indexOf("*/", pos + 2);
                    // An unterminated comment consumes the rest of the source.
                    pos = e < 0 ? len : e + 2;
                } else if (c <= ' ') {
                    pos++;
                } else {
                    break;
                }
            }
            // A run made only of comments also gives -14, because comments are skipped in the same
            // loop as spaces.
            if (keepSpace && pos > start) {
                type = -14;
                value = " ";
                return;
            }
            if (pos >= len) {
                type = -1;
                value = "";
                return;
            }
            char c = at(pos);
            char n = at(pos + 1);
            if (src.startsWith("<!--", pos)) {
                pos += 4;
                // continue restarts the outer loop with start = pos, so whitespace after "<!--" or
                // "-->" becomes its own -14 token when keepSpace is set.
                continue;
            }
            if (src.startsWith("-->", pos)) {
                pos += 3;
                continue;
            }
            if (c == '@') {
                pos++;
                value = name();
                // The comparison is case-sensitive. "@charset" is dropped through the next ';', or
                // to the end if there is none. An '@' before a non-name char gives -3 with an
                // empty value.
                if ("charset".equals(value)) {
                    int e = src.indexOf(';', pos);
                    pos = e < 0 ? len : e + 1;
                    continue;
                }
                type = -3;
                return;
            }
            if (c == '#') {
                pos++;
                value = name();
                type = -6;
                return;
            }
            if (c == '"' || c == '\'') {
                pos++;
                StringBuffer sb = new StringBuffer();
                while (pos < len && at(pos) != c) {
                    char d = at(pos++);
                    if (d == '\\' && pos < len) {
                        d = at(pos++);
                    }
                    sb.append(d);
                }
                pos++;
                value = sb.toString();
                type = -4;
                return;
            }
            // This matches "5", ".5", "+3" and "-.5", but not "-x" or "-". Dots are not counted,
            // so "1.2.3" stays one number.
            if (isDigit(c) || c == '.' && isDigit(n) || (c == '-' || c == '+') && (isDigit(n) || n == '.' && isDigit(at(pos + 2)))) {
                start = pos++;
                while (pos < len && (isDigit(at(pos)) || at(pos) == '.')) {
                    pos++;
                }
                if (at(pos) == '%') {
                    pos++;
                } else {
                    // The unit stops at a backslash and is not unescaped. For example, "12px" has
                    // value "12px" and "50%" has value "50%".
                    while (pos < len && isName(at(pos)) && at(pos) != '\\') {
                        pos++;
                    }
                }
                value = src.substring(start, pos);
                type = -5;
                return;
            }
            // A '-' starts an identifier only when a name char follows. A lone '-' falls through
            // to the single-char case.
            if (isName(c) && !(c == '-' && !isName(n))) {
                value = name();
                type = -2;
                // The '(' must follow the name directly; "rgb (" gives an identifier and then '('.
                if (at(pos) == '(') {
                    pos++;
                    type = -10;
                    // The body runs to the first ')' whatever quotes it holds. The first and last
                    // chars are cut without checking that they match. For example, url( 'a.png' )
                    // trims to 'a.png' and then gives a.png.
                    if ("url".equals(value.toLowerCase())) {
                        int e = src.indexOf(')', pos);
                        e = e < 0 ? len : e;
                        String u = src.substring(pos, e).trim();
                        if (u.length() > 1 && (u.charAt(0) == '"' || u.charAt(0) == '\'')) {
                            u = u.substring(1, u.length() - 1);
                        }
                        pos = e + 1;
                        value = u;
                        type = -9;
                    }
                }
                return;
            }
            pos++;
            if (n == '=' && (c == '~' || c == '|')) {
                pos++;
                type = c == '~' ? -17 : -18;
                value = c + "=";
                return;
            }
            // For example, '{' gives type 123 and value "{".
            type = c;
            value = String.valueOf(c);
            return;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Tokenizer");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
