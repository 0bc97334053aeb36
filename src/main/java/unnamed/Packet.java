/*
 * Holds one CSS declaration block as two parallel 64-slot arrays, a value and a kind for each
 * property id. parse walks a Tokenizer, gathers up to 16 value tokens per declaration (folding
 * rgb() calls into a hex string), and hands the name and tokens to apply. apply dispatches on the
 * property name to one, box, border, font and fontSize, which convert tokens through keyword,
 * color, length and fraction and store the result with put. length returns its result in the
 * shared lv pair, so callers read lv right after a true return. merge layers blocks over each
 * other and compareTo orders rules for that layering.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import multime.MultiME;

/**
 * One CSS declaration block: a value and a unit kind per property id (the ids LayoutNode reads through
 * the style table). Kinds: 0 unset, 1 percent, 9 px, 16 keyword, 17 colour (stored as 0xFF000000|rgb so that
 * black is not 0; 0 = transparent). Font parts are kept in 61 (style bits set), 62 (style bits cleared) and
 * 63 (lcdui size) until Deck turns them into a font id (prop 7). Also a selector's rule for StyleSheet
 * (order, specificity).
 */
public final class Packet {

    static {
        // Registers the class with MultiME when it initialises; staticClinitSuperClone makes the
        // same call.
        MultiME.classLoaded("Packet");
    }

    /**
     * Source position of the rule; compareTo uses it only when two rules have equal specificity.
     */
    public int order;
    public int specificity;
    /**
     * Indexed by property id 0 to 63; a slot counts as set only when its kind is non-zero,
     * whatever its value holds.
     */
    final int[] values = new int[64];
    final byte[] kinds = new byte[64];
    /**
     * Scratch output of length: lv[0] is the kind (1, 9 or 16) and lv[1] the value; every call
     * overwrites it.
     */
    private final int[] lv = new int[2];

    private static final String[] KW = { "auto", "center", "middle", "thin", "medium", "thick", "repeat-x", "repeat-y",
            "no-repeat", "repeat", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset", "none",
            "hidden", "inline", "block", "inline-block", "list-item", "table", "table-cell", "top", "right", "bottom",
            "left", "justify", "overline", "line-through", "baseline", "text-top", "text-bottom" };
    /**
     * Parallel to KW: KC[i] is the code stored for KW[i]. Several words share a code: "solid"
     * through "outset" all give 31, "none" and "hidden" give 0, "left" and "justify" give 59, and
     * "block", "list-item" and "table" give 38.
     */
    private static final byte[] KC = { 1, 8, 115, 11, 12, 13, 21, 22, 23, 24, 29, 30, 31, 31, 31, 31, 31, 31, 0, 0,
            37, 38, 41, 38, 38, 41, 56, 57, 58, 59, 59, 105, 106, 111, 114, 116 };
    private static final String[] COLOR_NAMES = { "black", "white", "red", "green", "blue", "yellow", "gray", "grey",
            "silver", "maroon", "purple", "fuchsia", "lime", "olive", "navy", "teal", "aqua", "orange" };
    /**
     * Parallel to COLOR_NAMES, given as plain rgb; color adds the alpha bits, so "black" is stored
     * as 0xFF000000.
     */
    private static final int[] COLOR_VALUES = { 0, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080,
            0xC0C0C0, 0x800000, 0x800080, 0xFF00FF, 0x00FF00, 0x808000, 0x000080, 0x008080, 0x00FFFF, 0xFFA500 };
    /**
     * The index into SIDES is the side number 0 to 3, added to a base id: margin 22, border colour
     * 26, border width 30, border style 34, padding 38.
     */
    private static final String[] SIDES = { "top", "right", "bottom", "left" };

    /** Sets one property (a colour of kind 17 is given as rgb). */
    public final void set(int prop, int value, byte kind) {
        put(prop, kind == 17 ? value | 0xFF000000 : value, kind);
    }

    /**
     * Stores the value as given, with no alpha added; colour callers pass values that color has
     * already marked.
     */
    final void put(int prop, int value, int kind) {
        values[prop] = value;
        kinds[prop] = (byte) kind;
    }

    /** Copies the properties set in p over this block. */
    public final void merge(Packet p) {
        // Only slots that p has set are copied, so unset slots in p keep this block's values.
        // Merging blocks in ascending compareTo order leaves the strongest rule's value in each
        // slot.
        for (int i = 0; i < 64; i++) {
            if (p.kinds[i] != 0) {
                values[i] = p.values[i];
                kinds[i] = p.kinds[i];
            }
        }
    }

    /** Cascade order: specificity, then source order. */
    public final int compareTo(Packet p) {
        // Specificity decides first: a rule of specificity 10 beats one of 1 whatever their order.
        if (specificity != p.specificity) {
            return specificity < p.specificity ? -1 : 1;
        }
        return order < p.order ? -1 : order == p.order ? 0 : 1;
    }

    final boolean isEmpty() {
        for (int i = 0; i < 64; i++) {
            if (kinds[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Reads "name: value; ..." declarations up to '}' or the end; the '}' is not consumed. */
    public final void parse(Tokenizer tk) {
        // Reused for every declaration in the block; only the first n entries belong to the
        // current one.
        int[] tt = new int[16];
        String[] vv = new String[16];
        while (tk.type != -1 && tk.type != '}') {
            // Tokens where a property name is expected (type -2 marks a name) are skipped one at a
            // time.
            if (tk.type != -2) {
                tk.advance(false);
                continue;
            }
            String name = tk.value.toLowerCase();
            tk.advance(false);
            // Without a colon the current token is not consumed, so the loop tests it again as a
            // possible name.
            if (tk.type != ':') {
                continue;
            }
            tk.advance(false);
            int n = 0;
            while (tk.type != -1 && tk.type != ';' && tk.type != '}') {
                // Skips the '!' and the word after it, so "!important" adds no value token.
                if (tk.type == '!') {
                    tk.advance(false);
                    tk.advance(false);
                    continue;
                }
                int t = tk.type;
                String v = tk.value;
                // A function token: up to three numbers are read up to ')', and a percentage is
                // scaled to 0 to 255, so "50%" gives 50*255/100 = 127.
                if (t == -10) {
                    int[] c = new int[3];
                    int k = 0;
                    tk.advance(false);
                    while (tk.type != ')' && tk.type != -1 && tk.type != ';' && tk.type != '}') {
                        if (tk.type == -5 && k < 3) {
                            int x = number(tk.value);
                            c[k++] = tk.value.endsWith("%") ? x * 255 / 100 : x;
                        }
                        tk.advance(false);
                    }
                    // Only functions whose name starts with "rgb" become a hex colour token (-6);
                    // any other function gets type 0.
                    t = v.toLowerCase().startsWith("rgb") ? -6 : 0;
                    // The 0x1000000 bit forces seven hex digits, so substring(1) keeps six with
                    // leading zeros: rgb(0,128,255) gives "10080ff" and then "0080ff". The &255
                    // wraps a channel of 300 to 44.
                    v = Integer.toHexString(0x1000000 | (c[0] & 255) << 16 | (c[1] & 255) << 8 | c[2] & 255).substring(1);
                }
                // Steps past the value token, or past the ')' of a function, but leaves ';' and
                // '}' for the loops above to see.
                if (tk.type != ';' && tk.type != '}') {
                    tk.advance(false);
                }
                if (n < 16) {
                    tt[n] = t;
                    vv[n++] = v;
                }
            }
            // A declaration with no value tokens changes nothing.
            if (n > 0) {
                apply(name, tt, vv, n);
            }
            if (tk.type == ';') {
                tk.advance(false);
            }
        }
    }

    private static int keyword(String v) {
        v = v.toLowerCase();
        for (int i = 0; i < KW.length; i++) {
            if (KW[i].equals(v)) {
                return KC[i];
            }
        }
        return -1;
    }

    /**
     * Truncates toward zero: "12.9" gives 12 and "-3.5" gives -3.
     */
    private static int number(String v) {
        return fraction(v) / 100;
    }

    /** A number token in hundredths ("12.5px" gives 1250). */
    private static int fraction(String v) {
        int ip = 0;
        int fp = 0;
        int fd = -1;
        // Keeps at most two fraction digits and stops at the first other character, the unit.
        // "12.5px" gives 1200 + 5*10 = 1250, and "0.05" gives 5.
        for (int i = v.startsWith("-") || v.startsWith("+") ? 1 : 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '.' && fd < 0) {
                fd = 0;
            } else if (c >= '0' && c <= '9') {
                if (fd < 0) {
                    ip = ip * 10 + c - '0';
                } else if (fd < 2) {
                    fp = fp * 10 + c - '0';
                    fd++;
                }
            } else {
                break;
            }
        }
        int r = ip * 100 + (fd == 1 ? fp * 10 : fp);
        return v.startsWith("-") ? -r : r;
    }

    /**
     * Drops the leading sign, digit and dot characters: "-.5EM" gives "em".
     */
    private static String unit(String v) {
        int i = 0;
        while (i < v.length() && "+-.0123456789".indexOf(v.charAt(i)) >= 0) {
            i++;
        }
        return v.substring(i).toLowerCase();
    }

    /** 0xFF000000|rgb, 0 for transparent, or 1 when the token is not a colour. */
    private static int color(int t, String v) {
        // A three-digit hex such as "f0a" is doubled to "ff00aa". A real result never equals 1,
        // because each colour carries the 0xFF000000 bits and transparent is 0.
        if (t == -6) {
            if (v.length() == 3) {
                v = new StringBuffer().append(v.charAt(0)).append(v.charAt(0)).append(v.charAt(1)).append(v.charAt(1))
                        .append(v.charAt(2)).append(v.charAt(2)).toString();
            }
            try {
                return v.length() == 6 ? Integer.parseInt(v, 16) | 0xFF000000 : 1;
            } catch (Exception e) {
                return 1;
            }
        }
        if (t == -2) {
            v = v.toLowerCase();
            if ("transparent".equals(v)) {
                return 0;
            }
            for (int i = 0; i < COLOR_NAMES.length; i++) {
                if (COLOR_NAMES[i].equals(v)) {
                    return COLOR_VALUES[i] | 0xFF000000;
                }
            }
        }
        return 1;
    }

    /** A length into lv {kind, value}; em = 12px, ex = 6px, pt = 4/3 px. */
    private boolean length(int t, String v) {
        // With no unit a value counts as px. "1.5em" gives 150*12/100 = 18, "12pt" gives
        // 1200*4/300 = 16, and "50%" gives kind 1 with value 50. An unknown unit returns false,
        // and callers then leave their slot unchanged.
        if (t == -5) {
            String u = unit(v);
            int f = fraction(v);
            lv[0] = 9;
            if ("%".equals(u)) {
                lv[0] = 1;
                lv[1] = f / 100;
            } else if ("em".equals(u)) {
                lv[1] = f * 12 / 100;
            } else if ("ex".equals(u)) {
                lv[1] = f * 6 / 100;
            } else if ("pt".equals(u)) {
                lv[1] = f * 4 / 300;
            } else if ("px".equals(u) || u.length() == 0) {
                lv[1] = f / 100;
            } else {
                return false;
            }
            return true;
        }
        int k = t == -2 ? keyword(v) : -1;
        // Of the keywords, only auto (1) and thin, medium, thick (11 to 13) count as lengths,
        // stored with kind 16.
        if (k == 1 || k >= 11 && k <= 13) {
            lv[0] = 16;
            lv[1] = k;
            return true;
        }
        return false;
    }

    /**
     * Turning bits on in one slot removes them from the other slot only if that slot is already
     * set. So "bold" followed by "normal" ends with the bit in 62 and 61 set to 0 but still
     * marked.
     */
    private void fontBits(int bits, boolean on) {
        int a = on ? 61 : 62;
        int b = on ? 62 : 61;
        put(a, values[a] | bits, 16);
        if (kinds[b] != 0) {
            put(b, values[b] & ~bits, 16);
        }
    }

    private void fontSize(int t, String v) {
        int size;
        if (t == -5) {
            int f = fraction(v);
            String u = unit(v);
            // Relative sizes are compared in percent: "120%" and "1.2em" both give 120, which is
            // above 115 and so large. "0.8em" gives 80, which is small.
            if ("%".equals(u) || "em".equals(u)) {
                f = "%".equals(u) ? f / 100 : f;
                size = f < 90 ? Font.SIZE_SMALL : f > 115 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            } else {
                // Absolute sizes are compared in hundredths of a px, with pt turned into px:
                // "12pt" gives 1600, which is not above 1600 and so medium.
                f = "pt".equals(u) ? f * 4 / 3 : f;
                size = f < 1300 ? Font.SIZE_SMALL : f > 1600 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            }
        } else {
            v = v.toLowerCase();
            // "smaller" needs its own test because it does not end with "small"; other words, such
            // as family names, leave slot 63 unchanged.
            if (v.endsWith("small") || "smaller".equals(v)) {
                size = Font.SIZE_SMALL;
            } else if (v.endsWith("large") || "larger".equals(v)) {
                size = Font.SIZE_LARGE;
            } else if ("medium".equals(v)) {
                size = Font.SIZE_MEDIUM;
            } else {
                return;
            }
        }
        put(63, size, 16);
    }

    private void font(int t, String v, int normal) {
        String s = v.toLowerCase();
        // Unitless weights of 600 or more set bold, and other unitless numbers such as 400 clear
        // the normal bits. Any remaining token is tried as a size, so "bold 14px" sets bold and
        // then the medium size.
        if ("bold".equals(s) || "bolder".equals(s) || t == -5 && number(v) >= 600 && unit(v).length() == 0) {
            fontBits(Font.STYLE_BOLD, true);
        } else if ("italic".equals(s) || "oblique".equals(s)) {
            fontBits(Font.STYLE_ITALIC, true);
        } else if ("normal".equals(s) || "lighter".equals(s) || t == -5 && unit(v).length() == 0) {
            fontBits(normal, false);
        } else {
            fontSize(t, v);
        }
    }

    /** Sets base+side for the 1-4 values of a box shorthand (margin, padding, border-width/-color/-style). */
    private void box(int base, int what, int[] tt, String[] vv, int n) {
        for (int side = 0; side < 4; side++) {
            // One value serves all four sides. With two, top and bottom take the first and right
            // and left the second. With three, left copies right: "1px 2px 3px" gives top 1, right
            // 2, bottom 3, left 2. Values past the fourth are ignored.
            int i = n == 1 ? 0 : n == 2 ? side & 1 : n == 3 && side == 3 ? 1 : side;
            one(base + side, what, tt[i], vv[i]);
        }
    }

    /** what: 0 length, 1 colour, 2 border style. */
    private void one(int prop, int what, int t, String v) {
        // A token that is not a valid value for its kind leaves the slot as it was.
        if (what == 1) {
            int c = color(t, v);
            if (c != 1) {
                put(prop, c, 17);
            }
        } else if (what == 2) {
            int k = keyword(v);
            if (k == 0 || k >= 29 && k <= 31) {
                put(prop, k, 16);
            }
        } else if (length(t, v)) {
            put(prop, lv[1], lv[0]);
        }
    }

    /** border shorthand for one side: width, style and colour in any order. */
    private void border(int side, int[] tt, String[] vv, int n) {
        // Each token is sorted in turn: a style keyword goes to style, a number or
        // thin/medium/thick goes to width, and anything else is tried as a colour and dropped if
        // it is not one. "1px solid red" therefore fills all three.
        for (int i = 0; i < n; i++) {
            int k = tt[i] == -2 ? keyword(vv[i]) : -1;
            if (k == 0 || k >= 29 && k <= 31) {
                put(34 + side, k, 16);
            } else if (tt[i] == -5 || k >= 11 && k <= 13) {
                one(30 + side, 0, tt[i], vv[i]);
            } else {
                one(26 + side, 1, tt[i], vv[i]);
            }
        }
    }

    private void apply(String name, int[] tt, String[] vv, int n) {
        int t = tt[0];
        String v = vv[0];
        int k = t == -2 ? keyword(v) : -1;
        int side = -1;
        for (int i = 0; i < 4; i++) {
            // A side word counts only after the start of the name. The last match wins, so
            // "border-left-color" gives 3 and "margin" gives -1.
            if (name.indexOf(SIDES[i]) > 0) {
                side = i;
            }
        }
        if (name.equals("color")) {
            one(4, 1, t, v);
        } else if (name.equals("background-color")) {
            one(0, 1, t, v);
        } else if (name.equals("background")) {
            // Repeat keywords (21 to 24) go to slot 50; every other token is tried as a colour, so
            // tokens that are not colours are ignored.
            for (int i = 0; i < n; i++) {
                int kw = tt[i] == -2 ? keyword(vv[i]) : -1;
                if (kw >= 21 && kw <= 24) {
                    put(50, kw, 16);
                } else {
                    one(0, 1, tt[i], vv[i]);
                }
            }
        } else if (name.equals("background-repeat")) {
            if (k >= 21 && k <= 24) {
                put(50, k, 16);
            }
        } else if (name.equals("background-position")) {
            int last = n > 1 && tt[1] == -2 ? keyword(vv[1]) : -1;
            // Slot 49 takes the vertical part and 48 the horizontal. "center top" puts center in
            // 48 and top in 49. "top 10px" is vertical-first, so top goes to 49 and 10px to 48.
            boolean verticalFirst = k == 56 || k == 58 || last == 57 || last == 59;
            for (int i = 0; i < n && i < 2; i++) {
                int kw = tt[i] == -2 ? keyword(vv[i]) : -1;
                int p = kw == 56 || kw == 58 || kw != 57 && kw != 59 && (i == 1) != verticalFirst ? 49 : 48;
                if (kw == 8 || kw >= 56 && kw <= 59) {
                    put(p, kw, 16);
                } else if (length(tt[i], vv[i])) {
                    put(p, lv[1], lv[0]);
                }
            }
        } else if (name.equals("display")) {
            if (k == 37 || k == 38 || k == 41) {
                put(5, k, 16);
            }
        } else if (name.equals("font-size")) {
            fontSize(t, v);
        } else if (name.equals("font-weight") || name.equals("font-style") || name.equals("font")) {
            for (int i = 0; i < n; i++) {
                // The normal bits cleared are italic for font-style, bold for font-weight, and
                // both for the font shorthand.
                font(tt[i], vv[i], name.equals("font-style") ? Font.STYLE_ITALIC : name.equals("font-weight") ? Font.STYLE_BOLD : Font.STYLE_BOLD | Font.STYLE_ITALIC);
            }
        } else if (name.equals("text-decoration")) {
            for (int i = 0; i < n; i++) {
                String s = vv[i].toLowerCase();
                if ("underline".equals(s)) {
                    fontBits(Font.STYLE_UNDERLINED, true);
                } else if ("none".equals(s)) {
                    // "none" clears the underline bit and also resets line decoration slot 17 to
                    // 0.
                    fontBits(Font.STYLE_UNDERLINED, false);
                    put(17, 0, 16);
                } else if (keyword(s) >= 105 && keyword(s) <= 106) {
                    put(17, keyword(s), 16);
                }
            }
        } else if (name.equals("line-height")) {
            // A unitless line height multiplies 12px: "1.5" gives 150*12/100 = 18, stored as px.
            if (t == -5 && unit(v).length() == 0) {
                put(12, fraction(v) * 12 / 100, 9);
            } else {
                one(12, 0, t, v);
            }
        } else if (name.equals("text-align")) {
            if (k == 8 || k == 57 || k == 59) {
                put(16, k, 16);
            }
        } else if (name.equals("vertical-align")) {
            if (k == 56 || k == 58 || k >= 111 && k <= 116) {
                put(60, k, 16);
            }
        } else if (name.equals("width")) {
            one(42, 0, t, v);
        } else if (name.equals("height") || name.equals("min-height")) {
            // min-height shares slot 43 with height, so whichever comes later in the block wins.
            one(43, 0, t, v);
        } else if (name.startsWith("margin")) {
            if (side >= 0) {
                one(22 + side, 0, t, v);
            } else {
                box(22, 0, tt, vv, n);
            }
        } else if (name.startsWith("padding")) {
            if (side >= 0) {
                one(38 + side, 0, t, v);
            } else {
                box(38, 0, tt, vv, n);
            }
        } else if (name.startsWith("border")) {
            // A name ending in none of the three suffixes is a full border or one-side border
            // shorthand (what 3), parsed token by token for each side it names.
            int what = name.endsWith("-width") ? 0 : name.endsWith("-color") ? 1 : name.endsWith("-style") ? 2 : 3;
            int base = what == 0 ? 30 : what == 1 ? 26 : 34;
            if (what == 3) {
                for (int s = 0; s < 4; s++) {
                    if (side < 0 || side == s) {
                        border(s, tt, vv, n);
                    }
                }
            } else if (side >= 0) {
                one(base + side, what, t, v);
            } else {
                box(base, what, tt, vv, n);
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Packet");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
