package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Reads an HTML/XHTML page into a Deck, through HandlerContext in html mode: text, headings, paragraphs, lists,
 * line and block breaks, links, images, tables, the title and forms. An element's style: the built-in rules (UA),
 * then the page's style sheets (style blocks and linked sheets) as StyleSheet.collectMatches finds them (with the
 * child and descendant sheets of the elements around it), then its presentational attributes and style="".
 * Block elements get it as their container's style; text gets the part it takes from the inline elements around
 * it. Relative addresses are resolved against the page's address (or its base).
 */
public final class HtmlHandler extends ElementHandler {
    /**
     * The built-in rules are parsed first with number 0, so the page's sheets, numbered from 1,
     * come after them.
     */
    private static final String UA = "h1,h2{font-size:large}h1,h2,h3,h4,h5,h6,b,strong,th,dt{font-weight:bold}"
            + "h1,h2,h3,h4,h5,h6,p,ul,ol,dl,blockquote,pre,form{margin:4px 0}i,em,cite,var,address{font-style:italic}"
            + "u,ins{text-decoration:underline}s,strike,del{text-decoration:line-through}small{font-size:small}"
            + "big{font-size:large}center,caption{text-align:center}ul,ol,dd,blockquote{margin-left:12px}td,th{padding:1px}";
    /**
     * Both lists are wrapped in commas and searched for ",name,", so "b" never matches inside
     * "tbody".
     */
    private static final String BLOCKS = ",body,div,p,h1,h2,h3,h4,h5,h6,ul,ol,li,dl,dt,dd,blockquote,center,form,pre,"
            + "address,header,footer,nav,section,article,aside,main,fieldset,legend,figure,figcaption,caption,noscript,table,hr,";
    private static final String VOID = ",br,img,input,hr,meta,link,base,area,col,param,wbr,embed,source,";
    /** Elements a start tag ends: {tag, the open elements it ends, the elements that stop the search}. */
    private static final String[] AUTO = { "li", ",li,", ",ul,ol,table,", "dt", ",dt,dd,", ",dl,table,", "dd", ",dt,dd,",
            ",dl,table,", "tr", ",tr,", ",table,", "td", ",td,th,", ",tr,table,", "th", ",td,th,", ",tr,table,", "select",
            ",select,", "", "option", ",option,", ",select,", "a", ",a,", "", "form", ",form,", "" };
    /** Style properties that text takes from the inline elements around it. */
    private static final int[] TEXT = { 0, 4, 12, 17, 61, 62, 63 };

    private String base;
    private final StyleSheet sheet = new StyleSheet();
    private int sheets;
    /** Open elements: Object[]{name, child sheets, descendant sheets, text style, int[]{containers, end action, count}}. */
    private final Vector stack = new Vector();
    /** The element whose text is being collected (title, style, script, textarea, button, option), its style and attributes. */
    private String cap;
    private final StringBuffer buf = new StringBuffer();
    private Packet capStyle;
    private String[] capAttr;
    private boolean space = true;
    private boolean head;
    private int pre;

    static {
        MultiME.classLoaded("HtmlHandler");
    }

    public HtmlHandler(Network loader, String url) {
        super(new HandlerContext(), loader, new Deck(), null);
        context.html = true;
        base = url;
        deck.setTarget(url);
        sheet.parse(null, UA, 0);
        // The root entry at index 0 is never removed: find and close only reach index 1 and up.
        stack.addElement(new Object[] { "", new Vector(), new Vector(), new Packet(), new int[3] });
    }

    /** The page at url made from its text; loader fetches the linked style sheets (null: none are read). */
    public static Deck read(Network loader, String url, String text) {
        HtmlHandler h = new HtmlHandler(loader, url);
        h.context.parse(text, h);
        // This ends every element still open at the end of the page.
        h.close(1);
        h.deck.finish(false);
        return h.deck;
    }

    private String at(String name) {
        return context.getAttribute(name);
    }

    private String url(String rel) {
        return StyleSheet.resolveUrl(base, rel.trim());
    }

    /** "prop:value;" for a presentational attribute, "" without it. */
    private String css(String attr, String prop) {
        String v = at(attr);
        return v == null ? "" : prop + ':' + v + ';';
    }

    /** Index of the innermost open element named in names, looking no further than one named in stop; -1 if none. */
    private int find(String names, String stop) {
        for (int i = stack.size() - 1; i > 0; i--) {
            String n = "," + ((Object[]) stack.elementAt(i))[0] + ",";
            if (names.indexOf(n) >= 0) return i;
            if (stop.indexOf(n) >= 0) break;
        }
        return -1;
    }

    /** Merges q over p; the font style bits of both count (bold from one rule, italic from another). */
    private static void mix(Packet p, Packet q) {
        // A rule's off bits clear inherited on bits, and its on bits clear off bits: inherited
        // bold followed by a rule turning bold off leaves bold off.
        int on = p.values[61] & ~q.values[62] | q.values[61];
        int off = p.values[62] & ~q.values[61] | q.values[62];
        p.merge(q);
        // The kind is 16 when bits are set, and 0 clears the entry.
        p.put(61, on, on == 0 ? 0 : 16);
        p.put(62, off, off == 0 ? 0 : 16);
    }

    /** Opens a Deck container with style q: 1 block, 3 inline block, 4 table, 5 table row, 6 cell of span. */
    private void box(Packet q, int kind, int span, int[] f) {
        deck.append(q);
        if (kind == 1) deck.beginBlock();
        else if (kind == 3) deck.beginCell();
        else if (kind == 4) deck.beginTable();
        else if (kind == 5) deck.beginRow();
        else deck.beginCell(span);
        // f[0] > 0 tells close to end the container.
        f[0]++;
        space = true;
    }

    public void onAttribute(String name, int hash) {
        String t = name.toLowerCase();
        // Any new tag ends an open option, whose end tag is often left out.
        if ("option".equals(cap)) done();
        // Inside title, style, script, textarea or button, tags are ignored.
        if (cap != null) return;
        // Text is dropped from <head> up to <body> or </head>.
        head = t.equals("head") || head && !t.equals("body");
        boolean block = BLOCKS.indexOf("," + t + ",") >= 0;
        // A block start ends an open p, but not across td, th, li, div or table.
        if (block) close(find(",p,", ",td,th,li,div,table,"));
        for (int i = 0; i < AUTO.length; i += 3) {
            if (AUTO[i].equals(t)) close(find(AUTO[i + 1], AUTO[i + 2]));
        }
        // A cell inside a table with no row open opens a row first.
        if ((t.equals("td") || t.equals("th")) && find(",tr,", ",table,") < 0 && find(",table,", "") > 0) onAttribute("tr", 0);
        Object[] parent = (Object[]) stack.lastElement();
        Hashtable a = new Hashtable();
        for (int i = 0; i < context.names.size(); i++) {
            a.put(((String) context.names.elementAt(i)).toLowerCase(), context.values.elementAt(i));
        }
        Vector rules = new Vector();
        Vector child = new Vector();
        Vector desc = new Vector();
        // Only an a with an href matches the link pseudo-class.
        String pseudo = t.equals("a") && a.get("href") != null ? "link" : null;
        sheet.collectMatches(t, pseudo, a, rules, child, desc);
        Vector pc = (Vector) parent[1];
        Vector pd = (Vector) parent[2];
        // These are the sheets handed down by the parent: its child sheets apply to this element
        // only, while its descendant sheets are passed on.
        for (int i = 0; i < pc.size() + pd.size(); i++) {
            ((StyleSheet) (i < pc.size() ? pc.elementAt(i) : pd.elementAt(i - pc.size()))).collectMatches(t, pseudo, a, rules, child, desc);
        }
        for (int i = 0; i < pd.size(); i++) {
            if (!desc.contains(pd.elementAt(i))) desc.addElement(pd.elementAt(i));
        }
        Packet q = new Packet();
        // Later wins: first the parent's text style, then the matching rules in order, then the
        // attributes, then style="".
        mix(q, (Packet) parent[3]);
        for (int i = 0; i < rules.size(); i++) mix(q, (Packet) rules.elementAt(i));
        String s = css("bgcolor", "background-color") + css("color", "color") + css("align", "text-align") + css("width", "width")
                + css("height", "height") + (at("style") == null ? "" : at("style"));
        if (s.length() > 0) {
            Packet p = new Packet();
            p.parse(new Tokenizer(null, s));
            mix(q, p);
        }
        // Display (property 5) defaults to 38 for block elements and 37 otherwise. Only 37 passes
        // a text style to children; other values open a container, 41 an inline block.
        int d = q.kinds[5] != 0 ? q.values[5] : block ? 38 : 37;
        int[] f = new int[3];
        Packet text = new Packet();
        for (int i = 0; d == 37 && i < TEXT.length; i++) text.put(TEXT[i], q.values[TEXT[i]], q.kinds[TEXT[i]]);
        // Void elements are not pushed, so they need no end tag.
        if (VOID.indexOf("," + t + ",") < 0) stack.addElement(new Object[] { t, child, desc, text, f });
        if (t.equals("table")) box(q, 4, 0, f);
        else if (t.equals("tr")) box(q, 5, 0, f);
        else if (t.equals("td") || t.equals("th")) {
            int cs = Util.parseInt(at("colspan"));
            int rs = Util.parseInt(at("rowspan"));
            // colspan is passed as a positive span and rowspan as a negative one; colspan wins
            // when both are given.
            box(q, 6, cs > 1 ? cs : rs > 1 ? -rs : 0, f);
        } else if (t.equals("hr")) {
            q.put(32, 1, 9);
            q.put(36, 31, 16);
            q.put(28, 0xFF888888, 17);
            box(q, 1, 0, f);
            // hr is an empty block with a fixed style, ended at once.
            deck.endBlock();
        } else if (d != 37 && VOID.indexOf("," + t + ",") < 0) box(q, d == 41 ? 3 : 1, 0, f);
        start(t, q, f);
    }

    /** What an element does besides its container. */
    private void start(String t, Packet q, int[] f) {
        String v = at("value");
        String n = at("name");
        if (t.equals("li")) {
            int i = find(",ul,ol,", "");
            int[] l = i > 0 ? (int[]) ((Object[]) stack.elementAt(i))[4] : null;
            // ol items are counted in the list's f[2] ("1. ", "2. "); ul items, and items outside
            // a list, get a bullet.
            write(l != null && "ol".equals(((Object[]) stack.elementAt(i))[0]) ? ++l[2] + ". " : "\u2022 ");
            space = true;
        } else if (t.equals("a") && at("href") != null && !at("href").trim().toLowerCase().startsWith("javascript:")) {
            deck.beginLink(url(at("href")), at("target"));
            f[1] = 1;
        } else if (t.equals("br")) {
            deck.newLine();
            space = true;
        } else if (t.equals("img") && at("src") != null) {
            deck.append(q);
            deck.addImage(null, url(at("src")), at("alt"), Util.parseInt(at("width")), Util.parseInt(at("height")), 0);
            space = false;
        } else if (t.equals("form")) {
            String ac = at("action");
            // The form holds control ids from the next one on; its end is Integer.MAX_VALUE until
            // close sets it.
            deck.forms.addElement(new Object[] { Util.isEmpty(ac) ? deck.action : url(ac), "post".equalsIgnoreCase(at("method")) ? "post" : "get",
                    new int[] { deck.view.names.size(), Integer.MAX_VALUE } });
            f[1] = 3;
        } else if (t.equals("select")) {
            deck.append(q);
            deck.addElement(0, n, 0, at("multiple") != null);
            f[1] = 2;
            space = true;
        } else if (t.equals("input")) {
            String type = at("type") == null ? "text" : at("type").toLowerCase();
            if (type.equals("hidden")) {
                deck.addHiddenField(0, n, null, v);
                return;
            }
            // reset and plain buttons are not shown.
            if (type.equals("reset") || type.equals("button")) return;
            deck.append(q);
            int size = Util.parseInt(at("size"));
            if (type.equals("checkbox") || type.equals("radio")) deck.addSelect(type.equals("checkbox") ? 1 : 0, n, v == null ? "on" : v, at("checked") != null);
            else if (type.equals("submit") || type.equals("image")) deck.addField(1, n, null, v != null ? v : at("alt") != null ? at("alt") : StringTable.get(713), null, 0, 1, 0, -1, 1, 0, false);
            // only a list of extensions is checked: MIME types (image/*) take any file
            else if (type.equals("file")) deck.addFileField(n, StringTable.get(714), at("accept") == null || at("accept").indexOf('/') >= 0 ? null : at("accept"));
            else deck.addField(0, n, null, v, at("placeholder"), 0, 1, Util.parseInt(at("maxlength")),
                    size > 0 ? size * Util.charWidth(deck.font) + 8 : -1, 1, type.equals("password") ? 3 : 0, at("readonly") != null);
            space = false;
        } else if (t.equals("link") && "stylesheet".equalsIgnoreCase(at("rel")) && at("href") != null && loader != null) {
            byte[] b = loader.fetch(url(at("href")));
            // A linked sheet resolves addresses against its own URL, and sheets are numbered in
            // document order. A failed fetch adds no rules.
            if (b != null) sheet.parse(url(at("href")), Util.decodeUtf8(b), ++sheets);
        } else if (t.equals("base") && at("href") != null) {
            // A base element only affects addresses resolved after it.
            base = url(at("href"));
        } else if (t.equals("pre")) {
            pre++;
            f[1] = 4;
        } else if (",title,style,script,textarea,button,".indexOf("," + t + ",") >= 0 || t.equals("option") && find(",select,", "") > 0) {
            cap = t;
            capStyle = q;
            // capAttr holds name, value, selected, type and rows, in the order done reads them.
            capAttr = new String[] { n, v, at("selected"), at("type"), at("rows") };
            buf.setLength(0);
        }
    }

    /** Ends the collecting of cap's text: the title, a style sheet, a text area, a button or an option. */
    private void done() {
        String s = buf.toString();
        String l = s.trim();
        String[] a = capAttr;
        if (cap.equals("title")) deck.setTitle(l);
        else if (cap.equals("style")) sheet.parse(base, s, ++sheets);
        else if (cap.equals("option")) deck.addRadioOption(l, a[1] != null ? a[1] : l, a[2] != null);
        else if (cap.equals("textarea") || cap.equals("button") && (a[3] == null || a[3].equalsIgnoreCase("submit"))) {
            deck.append(capStyle);
            int rows = Util.parseInt(a[4]);
            if (cap.equals("button")) deck.addField(1, a[0], null, l.length() > 0 ? l : a[1], null, 0, 1, 0, -1, 1, 0, false);
            else deck.addField(0, a[0], null, s.startsWith("\n") ? s.substring(1) : s, null, 0, rows > 0 ? rows : 3, 0, -1, 2, 0, false);
            space = false;
        }
        cap = null;
    }

    /** Ends the open elements from index i on: their links, selects, forms and containers. */
    private void close(int i) {
        // This pops down to index i; an i of 0 or -1 does nothing.
        while (i > 0 && stack.size() > i) {
            int[] f = (int[]) ((Object[]) stack.lastElement())[4];
            stack.removeElementAt(stack.size() - 1);
            if (f[1] == 1) deck.endLink();
            else if (f[1] == 2) deck.end(0);
            else if (f[1] == 3) ((int[]) ((Object[]) deck.forms.lastElement())[2])[1] = deck.view.names.size();
            else if (f[1] == 4) pre--;
            if (f[0] > 0) {
                deck.endBlock();
                space = true;
            }
        }
    }

    public void assignAttribute(String name, int hash) {
        String t = name.toLowerCase();
        if ("option".equals(cap)) done();
        if (cap != null) {
            // While text is being collected, only cap's own end tag counts.
            if (!cap.equals(t)) return;
            done();
        }
        if (t.equals("head")) head = false;
        // An end tag closes the innermost element of its name and everything inside it; an end tag
        // with no open element is ignored.
        if (VOID.indexOf("," + t + ",") < 0) close(find("," + t + ",", ""));
    }

    /** Text: white space collapsed (kept in pre), in the style of the inline elements around it. */
    public void setValue(String s) {
        if (cap != null) {
            buf.append(s);
            return;
        }
        if (head) return;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // In pre, a newline becomes a line break and white space is kept.
            if (pre > 0 && c == '\n') {
                write(b.toString());
                b.setLength(0);
                deck.newLine();
            } else if (c <= ' ' && pre == 0) {
                // Outside pre, a run of white space becomes one space, and none is written after a
                // break or block start.
                if (!space) b.append(' ');
                space = true;
            } else if (c != '\r') {
                // A no-break space is written as a space but is never collapsed.
                b.append(c == '\u00a0' ? ' ' : c);
                space = false;
            }
        }
        write(b.toString());
    }

    private void write(String s) {
        if (s.length() > 0) {
            // Each piece of text takes the text style of the innermost open element.
            deck.append((Packet) ((Object[]) stack.lastElement())[3]);
            deck.addText(s);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("HtmlHandler");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
