package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A page: a LayoutNode tree of byte[] records (the format LayoutNode reads), the texts, images, styles and
 * form values they refer to, focus and scroll.
 *
 * Building: the builder appends to the innermost open container (the root, a block, a row or a cell). A style
 * set with setStyle(css) or append(Packet) applies to the next element created; colour, font, line-height,
 * text-align and decoration are inherited from the open containers.
 *
 * Records: [type][x,y packed int][w,h packed int][u16 attribute length][attributes][parameters]. Attributes:
 * 0 tag index into styles (only when styled), 1 flags byte (1 image loaded, 2 size fixed, 8 size resolved,
 * 16 read-only), 2 control id (form controls). Parameters by type, see the *_PARAMS layouts.
 */
public final class Deck {

    static {
        MultiME.classLoaded("Deck");
    }

    /** 0 text: text index, line-run index (-1 none). */
    public static final byte[] TEXT_PARAMS = { 2, 2 };
    /** 25 block: kind (0 root, 1 block, 2 row, 3 cell), hidden (1 = not laid out or drawn). */
    public static final byte[] BREAK_PARAMS = { 1, 1 };
    /** 14 link start: href, target, reserved, state (-1 none, 1 visited). */
    public static final byte[] ANCHOR_PARAMS = { 5, 5, 1, 1 };
    /** 3 image: image index, alt text. */
    public static final byte[] INPUT_PARAMS = { 2, 5 };
    /** 17 image-like: image index, alt text. */
    public static final byte[] OTHER_PARAMS = { 2, 5 };
    /** 7 text field: max length, line mode (1 single, 2 multi), input type (3 password), hint. */
    public static final byte[] TEXT_FIELD_PARAMS = { 2, 1, 1, 5 };
    /** 6 file field: file type (16 camera), button state, default label, accepted extensions, max size (-1 any). */
    public static final byte[] FILE_PARAMS = { 1, 1, 5, 5, 4 };
    /** 13 button: button type. */
    public static final byte[] BUTTON_PARAMS = { 1 };
    /** 21 table cell: span (&gt;0 colspan, &lt;0 rowspan | 0x80). */
    public static final byte[] SPAN_PARAMS = { 1 };
    /** 55-60 list rows: parameter 0 is the index of the row's entry in entries. */
    public static final byte[] ENTRY_PARAMS = { 2 };
    /** Size code of each attribute id. */
    public static final byte[] ATTR_TYPES = new byte[128];
    /**
     * Style keys that computed() copies from the open container into every new element.
     */
    private static final int[] INHERITED = { 4, 7, 12, 16, 17 };
    /**
     * The first int of a saved page; read() rejects a stream that starts with anything else.
     */
    private static final int MAGIC = 0x55485431;

    static {
        // Each attribute is an id byte followed by ATTR_TYPES[id] bytes. The tag and control id
        // take 2 bytes each, and the flags take 1.
        ATTR_TYPES[0] = 2;
        ATTR_TYPES[1] = 1;
        ATTR_TYPES[2] = 2;
    }

    public String title;
    /** Page id or address ("ext:bmk", "ext:fls", ...). */
    public String action;
    public int scrollY;
    /** Scroll position kept over a rebuild: finish() scrolls back to it. */
    public int scrollPos;
    public int focusIndex;
    public int defaultIndex = -1;
    public LayoutNode contentLayout;
    public LayoutNode currentNode;
    public int cursorIndex = -1;
    /** Data of the list rows, by their parameter 0. */
    public Vector entries = new Vector();
    /** Camera photos of file fields (photo://UC_Photo_N.png = element N). */
    public Vector photos;
    public FormView view;
    /** Form values by control id (char[]). */
    public Vector strings = new Vector();
    public StyleTable styles = new StyleTable();
    public Vector texts = new Vector();
    public Vector lineRuns = new Vector();
    public Vector items = new Vector();
    public Vector tempRects = new Vector();
    public Vector imageData = new Vector();
    public Vector imageSources = new Vector();
    /** The forms of a web page: Object[]{action address, method ("post"/"get"), int[]{first control id, end id}}. */
    public Vector forms = new Vector();
    public int[] wrapState = new int[4];
    public byte defaultFont;
    /** Font id of the form controls. */
    public int font;
    /** Default text colour of list rows. */
    public int color;
    /** Layout width. */
    public int width;
    public int padding = 2;
    /** Page flags (32 = images deferred). */
    public int flags;
    public int styleBits;
    /** Paint mode for LayoutNode.paint (2 = draw images). */
    public int drawFlags = 2;
    public int layoutMode;
    public int version;
    public int refCount;
    public byte linkState;
    /** 0 new, 1 loading, 2 loaded, 3 stopped. */
    public int loadState;
    public int originX;
    public int originY;
    public int viewLeft;
    public int viewWidth;
    public int viewHeight;
    /** Zoom in 1/256 (256 = 1:1, less = overview). */
    public int zoomLevel = 256;
    public Object owner;
    public Deck nextDeck;
    public Deck previousDeck;
    public boolean visible = true;
    public boolean backgroundLayer;
    /** Read from a saved page. */
    public boolean cached;
    /**
     * These bits are on for every new page. read() overwrites them with the saved value.
     */
    private int options = 1 << 9 | 1 << 10 | 1 << 11 | 1 << 15;
    private boolean dirty;
    private boolean hasTables;
    /**
     * Taken and emptied by computed(), so a style set beforehand applies to exactly one element.
     */
    private Packet pending = new Packet();
    /**
     * This is a stack of Object[]{node, computed style, int[]{kind, line state}}. Element 0 is the
     * root, and close() never removes it.
     */
    private final Vector open = new Vector();
    private int selectId = -1;
    /**
     * p() and ps() fill this parameter buffer; params() takes its bytes and empties it.
     */
    private final ByteArrayOutputStream pb = new ByteArrayOutputStream();

    public Deck() {
        font = defaultFont = AppContext.font;
        width = viewWidth = AppContext.screenWidth;
        color = Theme.colors != null && Theme.colors.length > 141 ? Theme.colors[141] : 0;
        // The view must exist before clearContent(), which clears it.
        view = new FormView(this);
        clearContent();
    }

    public static Deck obtain() {
        return new Deck();
    }

    // ---- record access ----

    public static int readInt(byte[] b, int off) {
        // Big-endian. writeInt and readInt are inverses, so {0,0,1,44} reads as 300.
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
    }

    public static int readShort(byte[] b, int off) {
        // Unsigned 16 bits, from 0 to 65535.
        return (b[off] & 255) << 8 | b[off + 1] & 255;
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    /** The record of child index of node (a child node's own record), or null. */
    public static byte[] recordOf(LayoutNode node, int index) {
        if (node == null || index < 0 || index >= node.childCount) {
            return null;
        }
        Object c = node.children[index];
        // A child node stands for its own record.
        return c instanceof byte[] ? (byte[]) c : ((LayoutNode) c).data;
    }

    /** Takes part in the flow (link marks do not). */
    public static boolean isLayoutTag(byte type) {
        return type != 14 && type != 15;
    }

    /** Has no box of its own to size. */
    public static boolean isEmptyTag(byte type) {
        return type == 0 || type == 2 || type == 14 || type == 15;
    }

    public static boolean isMeasurable(byte type) {
        return type == 3 || type == 17;
    }

    public static boolean isMediaType(byte type) {
        return type == 3 || type == 17 || type == 28;
    }

    /** Form controls that draw their own frame. */
    public static boolean isCompactTag(byte type) {
        return type >= 4 && type <= 9 || type == 13;
    }

    public static boolean isDrawable(byte type) {
        return type != 2 && type != 14 && type != 15;
    }

    /** Links, form controls and list rows. */
    public static boolean isFocusable(byte type) {
        return type == 14 || type >= 4 && type <= 9 || type == 13 || type >= 55 && type <= 60;
    }

    private static int flagPos(byte[] rec) {
        // The attributes start at 11, after the u16 length at 9. For a record with a tag and a
        // control id, the length is 8: the tag is at 11-13, the flags id at 14 with its value at
        // 15, and the control id at 16-18.
        int end = readShort(rec, 9) + 11;
        for (int p = 11; p < end; p += ATTR_TYPES[rec[p]] + 1) {
            if (rec[p] == 1) {
                return p + 1;
            }
        }
        // -1 when the record has no flags attribute; flagsOf() then reports 0 and markResolved()
        // does nothing.
        return -1;
    }

    public static int flagsOf(byte[] rec) {
        int p = flagPos(rec);
        return p < 0 ? 0 : rec[p] & 255;
    }

    /** The size may still be set from attributes or image data. */
    public static boolean isSizedByAttr(byte[] rec) {
        return (flagsOf(rec) & 8) == 0;
    }

    public static void markResolved(byte[] rec) {
        int p = flagPos(rec);
        if (p > 0) {
            rec[p] |= 8;
        }
    }

    /** x,y of rec in the page; parent is rec's node, grand the node above it. */
    public static void positionIn(LayoutNode grand, LayoutNode parent, byte[] rec, int[] out) {
        // A record's x,y are relative to its node, so each enclosing node's offset is added on the
        // way up to the root.
        out[0] = LayoutNode.getPackedHigh(rec, 1);
        out[1] = LayoutNode.getPackedLow(rec, 1);
        for (LayoutNode n = parent; n != null; n = n.parent) {
            out[0] += LayoutNode.getPackedHigh(n.data, 1);
            out[1] += LayoutNode.getPackedLow(n.data, 1);
        }
    }

    /** x,y of rec (a record, node record or line run) inside start's parent. */
    public final void positionOf(LayoutNode start, byte[] rec, int[] out) {
        if (!locate(start, rec, 0, 0, out)) {
            out[0] = 0;
            out[1] = 0;
        }
    }

    private boolean locate(LayoutNode n, byte[] rec, int ox, int oy, int[] out) {
        byte[] d = n.data;
        if (d == rec) {
            out[0] = ox + LayoutNode.getPackedHigh(d, 1);
            out[1] = oy + LayoutNode.getPackedLow(d, 1);
            return true;
        }
        ox += LayoutNode.getPackedHigh(d, 1);
        oy += LayoutNode.getPackedLow(d, 1);
        for (int i = 0; i < n.childCount; i++) {
            Object c = n.children[i];
            if (c instanceof LayoutNode) {
                if (locate((LayoutNode) c, rec, ox, oy, out)) {
                    return true;
                }
                continue;
            }
            byte[] r = (byte[]) c;
            // A text record is matched both as itself (k = -1) and through each of its line runs.
            byte[][] runs = r[0] == 0 ? runsOf(r) : null;
            for (int k = -1; k < (runs == null ? 0 : runs.length); k++) {
                byte[] q = k < 0 ? r : runs[k];
                if (q == rec) {
                    out[0] = ox + LayoutNode.getPackedHigh(q, 1);
                    out[1] = oy + LayoutNode.getPackedLow(q, 1);
                    return true;
                }
            }
        }
        return false;
    }

    private byte[][] runsOf(byte[] text) {
        int i = LayoutNode.readParam(text, TEXT_PARAMS, 1);
        // null while the run index is -1, which is the case before layout and after read().
        return i < 0 || i >= lineRuns.size() ? null : (byte[][]) lineRuns.elementAt(i);
    }

    // ---- state ----

    public final boolean isScaled() {
        return zoomLevel < 256;
    }

    public final int scale(int v) {
        // At zoomLevel 128, 100 becomes 50.
        return v * zoomLevel >> 8;
    }

    public final int scaleWidth(int v) {
        // At least 1, so a 1 px width at zoom 128 (which would shift to 0) stays 1.
        return Math.max(1, v * zoomLevel >> 8);
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isBackgroundLayer() {
        return backgroundLayer;
    }

    public final boolean isLoading() {
        return loadState == 1;
    }

    public final boolean isStopped() {
        return loadState == 3;
    }

    public final boolean isCached() {
        return cached;
    }

    /** Page option n (bits 9, 10, 11, 15: web-page features, on until an internal page clears them). */
    public final boolean hasFlag(int n) {
        return (options & 1 << n) != 0;
    }

    public final void clearOption(int n) {
        options &= ~(1 << n);
    }

    public final void setTitle(String s) {
        title = s;
    }

    public final void setTarget(String s) {
        action = s;
    }

    public final void setLayout(int mode) {
        layoutMode = mode;
    }

    public final void setCount(int n) {
        refCount = n;
    }

    public final void setDirty(boolean b) {
        dirty = b;
    }

    /** (left, top) is where the owner shows the page; width is the layout width. */
    public final void setBounds(int left, int top, int w) {
        width = viewWidth = w;
    }

    public final void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * The height comes first here, the reverse of setViewport.
     */
    public final void setScroll(int h, int w) {
        viewHeight = h;
        viewWidth = w;
    }

    /** Layout width (h: -1 = as tall as the content). */
    public final void setContentSize(int w, int h) {
        // A w of 0 or less keeps the current width.
        if (w > 0) {
            width = w;
        }
    }

    // ---- building ----

    /** Empties the page: content, form, focus and scroll. */
    public final void reset() {
        clearContent();
        scrollY = scrollPos = 0;
    }

    private synchronized void clearContent() {
        texts.removeAllElements();
        lineRuns.removeAllElements();
        entries.removeAllElements();
        imageData.removeAllElements();
        imageSources.removeAllElements();
        forms.removeAllElements();
        styles.clear();
        view.clear();
        Packet p = new Packet();
        // The root's padding goes in as style keys 39 and 41. It becomes a tag only when padding >
        // 0.
        p.put(39, padding, 9);
        p.put(41, padding, 9);
        contentLayout = new LayoutNode();
        // The root is a type 25 record of kind 0, not hidden.
        contentLayout.data = record(25, padding > 0 ? styles.add(p) : -1, -1, p(0, 1).p(0, 1).params());
        open.removeAllElements();
        // The root's own style is empty, so nothing is inherited from it. Its state is kind 0 with
        // the line empty.
        open.addElement(new Object[] { contentLayout, new Packet(), new int[2] });
        pending = new Packet();
        selectId = -1;
        currentNode = null;
        cursorIndex = -1;
        hasTables = false;
        loadState = 0;
        // Marked dirty so that the next ensureLayout() lays the empty page out.
        dirty = true;
    }

    public final void beginLayout() {
        clearContent();
    }

    public final void endLayout() {
        finish(false);
    }

    public final void beginBody() {
        clearContent();
    }

    public final void beginContent() {
        closeAll();
    }

    public final void endContent() {
        closeAll();
    }

    /** true: starts building anew; false: ends it (finish(true)). */
    public final void setUpdating(boolean start) {
        if (start) {
            clearContent();
        } else {
            finish(true);
        }
    }

    /** Ends building: closes what is open, marks the page loaded, lays it out now if asked. */
    public final void finish(boolean layout) {
        // Closing first gives an open select its final width before any layout.
        closeAll();
        loadState = 2;
        dirty = true;
        // Bumped on every finish and every setImage().
        version++;
        if (layout) {
            relayout();
        }
        // contentHeight() lays the page out if needed, so this happens even when layout is false.
        // With content 1000, view 300 and scrollPos 900, scrollY becomes 700.
        if (scrollPos > 0) {
            scrollY = Math.max(0, Math.min(scrollPos, contentHeight() - viewHeight));
        }
    }

    /** finish(layout), then focus child index of the root (-1: keep the focus, or take the first). */
    public final void finish(boolean layout, int index) {
        finish(layout);
        if (index >= 0) {
            focus(contentLayout, index, 0);
        } else if (getFocusedData() == null) {
            // Takes the first focusable in document order; content of hidden blocks is skipped.
            Vector f = new Vector();
            focusables(contentLayout, f);
            if (f.size() > 0) {
                Object[] o = (Object[]) f.elementAt(0);
                focus((LayoutNode) o[0], ((Integer) o[1]).intValue(), 0);
            }
        }
    }

    public final void show(boolean layout, int index) {
        finish(layout, index);
    }

    public final void end() {
        finish(false);
    }

    /** Ends the open element of a kind: 0 the open select, else the innermost container. */
    public final void end(int kind) {
        // With no select open, end(0) ends the innermost container instead.
        if (kind == 0 && selectId >= 0) {
            closeSelect();
        } else {
            endTag();
        }
    }

    /** Ends the innermost open element (select, cell, row or block). */
    public final void endTag() {
        if (selectId >= 0) {
            closeSelect();
        } else {
            close();
        }
    }

    private void closeAll() {
        if (selectId >= 0) {
            closeSelect();
        }
        // Leaves only the root.
        while (open.size() > 1) {
            close();
        }
    }

    private Object[] top() {
        return (Object[]) open.lastElement();
    }

    private int[] state() {
        return (int[]) top()[2];
    }

    /** Appends a record or node to the open container; inline 1 = on the line, 0 = ends it, -1 = neither. */
    private synchronized void add(Object c, int inline) {
        LayoutNode n = (LayoutNode) top()[0];
        // Doubles the child array when it is full.
        if (n.childCount == n.children.length) {
            Object[] a = new Object[n.childCount * 2];
            System.arraycopy(n.children, 0, a, 0, n.childCount);
            n.children = a;
        }
        n.children[n.childCount++] = c;
        if (c instanceof LayoutNode) {
            ((LayoutNode) c).parent = n;
        }
        // Link marks pass -1, so they leave the line state as it is.
        if (inline >= 0) {
            // state()[1] records whether the open line has content; addEntry() reads it.
            state()[1] = inline;
        }
        dirty = true;
    }

    private Deck p(int v, int bytes) {
        while (bytes-- > 0) {
            // Writes the low bytes of v, high first: p(-1, 2) writes FF FF, and p(300, 2) writes
            // 01 2C.
            pb.write(v >> (bytes << 3));
        }
        return this;
    }

    private Deck ps(String s) {
        // A u16 length then the bytes, so null and "" are written the same way.
        byte[] b = s == null ? new byte[0] : Util.toBytes(s);
        p(b.length, 2);
        pb.write(b, 0, b.length);
        return this;
    }

    private byte[] params() {
        byte[] b = pb.toByteArray();
        pb.reset();
        return b;
    }

    private byte[] record(int type, int tag, int id, byte[] params) {
        // The flags attribute (2 bytes) is always there; a tag and a control id add 3 bytes each.
        // Bytes 1-8 (x,y and w,h) stay 0 until layout or setPackedValue.
        int a = 2 + (tag >= 0 ? 3 : 0) + (id >= 0 ? 3 : 0);
        byte[] r = new byte[11 + a + params.length];
        r[0] = (byte) type;
        writeShort(r, 9, (short) a);
        int p = 11;
        if (tag >= 0) {
            writeShort(r, p + 1, (short) tag);
            p += 3;
        }
        // The tag's id byte at 11 was left 0 by the new array. The flags value starts as 0.
        r[p] = 1;
        p += 2;
        if (id >= 0) {
            r[p] = 2;
            writeShort(r, p + 1, (short) id);
            p += 3;
        }
        System.arraycopy(params, 0, r, p, params.length);
        return r;
    }

    /** The style of a new element: inherited part of the container's, then extra, then the pending style. */
    private Packet computed(Packet extra) {
        Packet base = (Packet) top()[1];
        Packet cs = new Packet();
        for (int i = 0; i < INHERITED.length; i++) {
            int k = INHERITED[i];
            cs.put(k, base.values[k], base.kinds[k]);
        }
        if (extra != null) {
            cs.merge(extra);
        }
        // Merged in order: inherited keys, then extra, then pending.
        cs.merge(pending);
        pending = new Packet();
        // In this code, 61 holds font-style bits to add, 62 bits to remove, and 63 a size. They
        // are folded into font key 7 and then cleared.
        if ((cs.kinds[61] | cs.kinds[62] | cs.kinds[63]) != 0) {
            Font f = Util.getFont(cs.kinds[7] != 0 ? cs.values[7] : defaultFont);
            // With no size given, the current font's size is kept.
            int size = cs.kinds[63] != 0 ? cs.values[63] : f.getSize();
            cs.put(7, Util.fontOf((f.getStyle() | cs.values[61]) & ~cs.values[62], size), 16);
            cs.put(61, 0, 0);
            cs.put(62, 0, 0);
            cs.put(63, 0, 0);
        }
        return cs;
    }

    private int tag(Packet extra) {
        return tagOf(computed(extra));
    }

    private int tagOf(Packet cs) {
        // An empty style gives -1, so the record carries no tag attribute.
        return cs.isEmpty() ? -1 : styles.add(cs);
    }

    private void setFlags(byte[] r, int f) {
        // Overwrites the whole flags byte. Records made by record() always have one.
        r[flagPos(r)] = (byte) f;
    }

    private int lineHeight() {
        return Util.lineHeight(font);
    }

    /** Width available to a control on a line. */
    private int avail() {
        // With width 240 and padding 2, this is 234.
        return (width > 0 ? width : AppContext.screenWidth) - (padding << 1) - 2;
    }

    /** Adds style to the next element created (merged with what is pending). */
    public final void append(Packet p) {
        pending.merge(p);
    }

    /** Parses CSS declarations ("color:#f00; border-bottom:1px solid #ccc") for the next element. */
    public final void setStyle(String css) {
        Packet p = new Packet();
        p.parse(new Tokenizer(null, css));
        append(p);
    }

    public final void writeText(char[] text) {
        if (text == null || text.length == 0) {
            return;
        }
        // The text's index is its position in texts. The line-run index is -1 until layout.
        int t = texts.size();
        texts.addElement(text);
        add(record(0, tag(null), -1, p(t, 2).p(-1, 2).params()), 1);
    }

    public final void addText(String s) {
        if (s != null) {
            writeText(s.toCharArray());
        }
    }

    /** A line break. */
    public final void newLine() {
        add(record(2, -1, -1, new byte[0]), 0);
    }

    public final void beginLink(String href, Object target) {
        // Link marks leave the line state alone. The params are href, target, 0 and state -1.
        add(record(14, -1, -1, ps(href).ps(target == null ? null : target.toString()).p(0, 1).p(-1, 1).params()), -1);
    }

    public final void endLink() {
        add(record(15, -1, -1, new byte[0]), -1);
    }

    /** Opens a container node: 1 block, 2 row (a block), 3 cell (inline-block), 4 table, 5 its row, 6 its cell. */
    private void begin(int kind, int span) {
        Packet x = new Packet();
        if (kind == 3) {
            x.put(5, 41, 16);
        }
        Packet cs = computed(x);
        LayoutNode n = new LayoutNode();
        // Kinds 1-3 give type 25. Table kinds 4, 5 and 6 give types 19, 20 and 21.
        int type = kind < 4 ? 25 : kind + 15;
        n.data = record(type, tagOf(cs), -1, kind < 4 ? p(kind, 1).p(0, 1).params() : kind == 6 ? p(span, 1).params() : params());
        // A cell (kind 3) stays on the line; every other container ends it.
        add(n, kind == 3 ? 1 : 0);
        // The node's computed style is kept on the stack, so its children inherit from it.
        open.addElement(new Object[] { n, cs, new int[] { kind, 0 } });
        hasTables |= kind == 4;
    }

    private void close() {
        if (open.size() > 1) {
            int kind = state()[0];
            open.removeElementAt(open.size() - 1);
            // After an inline cell the line continues; after a block it has ended.
            state()[1] = kind == 3 ? 1 : 0;
        }
    }

    public final void beginBlock() {
        begin(1, 0);
    }

    /** Starts a table: beginRow and beginCell inside it make its rows and cells (table layout). */
    public final void beginTable() {
        begin(4, 0);
    }

    public final void endBlock() {
        close();
    }

    /** Starts a row (a block line, or a table row in a table); an open row ends first. */
    public final void beginRow() {
        // endRow(false) first closes an open table cell and the open row. The row kind depends on
        // whether the container is then a table.
        endRow(false);
        begin(state()[0] == 4 ? 5 : 2, 0);
    }

    /** Ends the open row, or else the line. */
    public final void endRow() {
        endRow(true);
    }

    private void endRow(boolean orLine) {
        if (state()[0] == 6) {
            close();
        }
        int k = state()[0];
        if (k == 2 || k == 5) {
            close();
        } else if (orLine && k != 4) {
            newLine();
        }
    }

    /** Starts a cell: an inline block that sits beside the content around it, or a cell of a table row. */
    public final void beginCell() {
        beginCell(0);
    }

    /** A cell; in a table, span &gt; 0 is its colspan, span &lt; 0 its rowspan (-n). */
    public final void beginCell(int span) {
        // Closes an open table cell so that cells do not nest.
        if (state()[0] == 6) {
            close();
        }
        // A rowspan of 2 is stored as 0x82. Only table cells (kind 6) keep the span.
        begin(state()[0] == 5 ? 6 : 3, span < 0 ? -span | 0x80 : span);
    }

    /**
     * A form control. type: 0 text field (7), 1 button (13, value = label), 2 file field (6, hint = default
     * label). id is the element id (not used by layout); hint is shown while the value is empty; color and
     * readOnly as named; rows: lines of text; width: -1 = the line; lineMode 1 single, 2 multi-line;
     * inputType: text field 3 = password, file field 16 = camera, button its type.
     */
    public final void addField(int type, String name, Object id, String value, Object hint, int color, int rows,
            int maxLen, int width, int lineMode, int inputType, boolean readOnly) {
        field(type, name, value, hint, color, rows, maxLen, width, 0, lineMode, inputType, readOnly, null);
    }

    /** A file field (see addField) for files of the types accept names (its accept attribute; null = any type). */
    public final void addFileField(String name, Object hint, String accept) {
        field(2, name, null, hint, 0, 1, -1, -1, 0, 1, 0, false, accept);
    }

    /** A text field of the given size from UTF-8 name and value (see addField). */
    public final void addInput(int type, byte[] name, byte[] id, byte[] value, Object hint, int w, int h, int maxLen,
            int lineMode, int rows, int inputType) {
        field(type, name == null ? null : Util.decodeUtf8(name), value == null ? null : Util.decodeUtf8(value), hint, 0, rows,
                maxLen, w, h, lineMode, inputType, false, null);
    }

    private void field(int type, String name, String value, Object hint, int color, int rows, int maxLen, int w, int h,
            int lineMode, int inputType, boolean readOnly, String accept) {
        String label = hint == null ? null : hint.toString();
        // Type 0 gives record 7, type 1 gives 13, and type 2 gives 6.
        int t = type == 1 ? 13 : type == 2 ? 6 : 7;
        int lh = lineHeight();
        // The control id is the value's slot in the view. Its record slot is filled below, once
        // the record exists.
        int id = view.add(name, null, value, null);
        if (t == 7) {
            p(maxLen, 2).p(lineMode, 1).p(inputType, 1).ps(label);
        } else if (t == 6) {
            p(inputType, 1).p(0, 1).ps(label).ps(accept).p(maxLen, 4);
        } else {
            p(inputType, 1);
            // A button is sized from its label: the label's width plus 10, or 10 with none. Any
            // width passed in is ignored.
            w = value == null ? 10 : Util.stringWidth(font, value) + 10;
        }
        Packet x = new Packet();
        x.set(4, color, (byte) 17);
        // A colour style is made only for a non-zero colour.
        byte[] r = record(t, tag(color != 0 ? x : null), id, params());
        setFlags(r, readOnly ? 16 : 0);
        // A width of 0 or less takes the line; a height of 0 or less takes rows lines plus 6. With
        // 2 rows and a line height of 16 that is 38; rows below 1 count as 1.
        LayoutNode.setPackedValue(r, 5, w > 0 ? w : avail(), h > 0 ? h : Math.max(1, rows) * lh + 6);
        view.records.setElementAt(r, id);
        add(r, 1);
    }

    /** A hidden field. */
    public final void addHiddenField(int type, String name, Object id, String value) {
        // Only registers the value with the view. No record is added, so the field is never laid
        // out or focused.
        view.add(name, null, value, null);
    }

    /** A hidden field from UTF-8 name and value. */
    public final void addValue(byte[] name, Object id, byte[] value, int type) {
        view.add(name == null ? null : Util.decodeUtf8(name), null, value == null ? null : Util.decodeUtf8(value), null);
    }

    /** A radio button (type 0) of group name, or a checkbox (type 1), submitting value when checked. */
    public final void addSelect(int type, String name, String value, boolean checked) {
        int t = type == 1 ? 4 : 5;
        // The value starts as "1" or "0"; value is what is submitted when checked.
        int id = view.add(name, null, checked ? "1" : "0", value);
        byte[] r = record(t, tag(null), id, new byte[0]);
        Image ic = Config.getIcon(t == 4 ? 17 : 15);
        // Without an icon, the control is 12 by 12.
        LayoutNode.setPackedValue(r, 5, ic == null ? 12 : ic.getWidth(), ic == null ? 12 : ic.getHeight());
        view.records.setElementAt(r, id);
        add(r, 1);
    }

    /** Starts a drop-down list (select) named name; addRadioOption adds its options, end(0) ends it. */
    public final void addElement(int type, String name, int color, boolean multiple) {
        // The value starts as "0", the first option's index. The extras hold {labels, values}.
        int id = view.add(name, null, "0", new Object[] { new Vector(), new Vector() });
        byte[] r = record(9, tag(null), id, new byte[0]);
        // A placeholder width of 40; closeSelect() sets the real one.
        LayoutNode.setPackedValue(r, 5, 40, lineHeight() + 6);
        view.records.setElementAt(r, id);
        add(r, 1);
        selectId = id;
    }

    /** An option of the open select. */
    public final void addRadioOption(String label, String value, boolean selected) {
        // Options given with no select open are ignored.
        if (selectId >= 0) {
            Object[] x = (Object[]) view.extras.elementAt(selectId);
            ((Vector) x[0]).addElement(label == null ? "" : label);
            ((Vector) x[1]).addElement(value == null ? label : value);
            if (selected) {
                // The value is the option's index as text. When several options are selected, the
                // last one wins.
                strings.setElementAt(String.valueOf(((Vector) x[0]).size() - 1).toCharArray(), selectId);
            }
        }
    }

    private void closeSelect() {
        byte[] r = (byte[]) view.records.elementAt(selectId);
        Vector labels = (Vector) ((Object[]) view.extras.elementAt(selectId))[0];
        int w = 0;
        for (int i = 0; i < labels.size(); i++) {
            w = Math.max(w, Util.stringWidth(font, (String) labels.elementAt(i)));
        }
        // The widest label plus 32, capped at the line width. The height is kept.
        LayoutNode.setPackedValue(r, 5, Math.min(avail(), w + 32), LayoutNode.getHeight(r));
        selectId = -1;
        dirty = true;
    }

    /** An image record (not added); data: its bytes (flag 1 set), else src is its address. */
    private byte[] image(byte[] data, Object src, Object alt, int w, int h, int flags, Packet x) {
        int idx = imageSources.size();
        // The bytes are decoded only when a dimension is missing. Bytes that do not decode are
        // dropped, so src is kept and flag 1 stays off.
        if (data != null && (w <= 0 || h <= 0)) {
            try {
                Image im = Image.createImage(data, 0, data.length);
                w = im.getWidth();
                h = im.getHeight();
            } catch (Exception e) {
                data = null;
            }
        }
        if (data != null) {
            flags |= 1;
        }
        // imageSources and imageData grow together, so idx indexes both.
        imageSources.addElement(data != null ? data : src);
        byte[] size = null;
        // The size is kept only when both sides are positive. Otherwise setImage() takes it from
        // the bytes.
        if (w > 0 && h > 0) {
            size = new byte[8];
            writeInt(size, 0, w);
            writeInt(size, 4, h);
        }
        imageData.addElement(size);
        byte[] r = record(3, tag(x), -1, p(idx, 2).ps(alt == null ? null : alt.toString()).params());
        setFlags(r, flags);
        if (size != null) {
            LayoutNode.setPackedValue(r, 5, w, h);
        }
        return r;
    }

    /** An image: its bytes or address src, alt text, size (0: from the image), flags (1 loaded, 2 fixed size). */
    public final void addImage(byte[] data, Object src, Object alt, int w, int h, int flags) {
        add(image(data, src, alt, w, h, flags, null), 1);
    }

    /** The bytes of the image of rec have come: it takes their size (unless it has one) and is drawn. */
    public final synchronized void setImage(byte[] rec, byte[] data) {
        // Bytes that fail to decode throw here, before any state changes.
        Image im = Image.createImage(data, 0, data.length);
        int k = LayoutNode.readParam(rec, INPUT_PARAMS, 0);
        byte[] size = (byte[]) imageData.elementAt(k);
        imageSources.setElementAt(data, k);
        // A size given when the image was added wins over the image's own.
        LayoutNode.setPackedValue(rec, 5, size != null ? readInt(size, 0) : im.getWidth(), size != null ? readInt(size, 4) : im.getHeight());
        setFlags(rec, flagsOf(rec) | 1);
        dirty = true;
        version++;
    }

    /** An image record sized from its bytes for addNode; gap: space after it in px. */
    public final byte[] createIcon(byte[] data, int flags, int gap, Object src, Object alt) {
        // Returns null when there is neither bytes nor an address.
        if (data == null && src == null) {
            return null;
        }
        Packet x = new Packet();
        // The gap becomes style 23 only when it is positive.
        x.put(23, gap, 9);
        return image(data, src, alt, 0, 0, flags, gap > 0 ? x : null);
    }

    /** A line of its own: an icon (from createIcon) and text in a colour, as a link when link is not null. */
    public final void addNode(Object icon, Object link, String text, int color) {
        Packet x = new Packet();
        x.set(4, color, (byte) 17);
        // The colour goes to the block, which is the next element created. Key 4 is inherited, so
        // the text takes it.
        append(x);
        beginBlock();
        if (link != null) {
            beginLink(link.toString(), null);
        }
        if (icon instanceof byte[]) {
            // The icon's style was fixed when createIcon ran, against the containers open at that
            // time.
            add(icon, 1);
        }
        addText(text);
        if (link != null) {
            endLink();
        }
        endBlock();
    }

    /** A list row of type (55-60) and size whose parameter 0 is the index of data in entries. */
    public final void addEntry(int type, int w, int h, Object data) {
        int i = entries.size();
        entries.addElement(data);
        // A list row starts on a line of its own. add(r, 0) ends the line after it.
        if (state()[1] != 0) {
            newLine();
        }
        Packet x = new Packet();
        x.put(5, 38, 16);
        byte[] r = record(type, tag(x), -1, p(i, 2).params());
        LayoutNode.setPackedValue(r, 5, w, h);
        add(r, 0);
    }

    // ---- the focused control ----

    public final byte[] getFocusedData() {
        // null while nothing is focused (cursorIndex -1).
        return recordOf(currentNode, cursorIndex);
    }

    /** The focused record (for the commands that act on a form control). */
    public final Object content() {
        return getFocusedData();
    }

    public final boolean isSelectable(LayoutNode node, int index) {
        byte[] r = recordOf(node, index);
        return r != null && isFocusable(r[0]);
    }

    public final String linkTarget() {
        byte[] r = getFocusedData();
        return r != null && r[0] == 14 ? LayoutNode.readString(r, ANCHOR_PARAMS, 0) : null;
    }

    /** Sets the value of the focused control (a file field's path or photo address). */
    public final void setValue(char[] value) {
        int id = AttributeReader.idOf(getFocusedData());
        // Focused elements without a control id are ignored.
        if (id >= 0) {
            view.setValue(id, value);
        }
    }

    /** The value of the focused control in UTF-8, or null. */
    public final byte[] toBytes() {
        byte[] r = getFocusedData();
        if (AttributeReader.idOf(r) < 0) {
            return null;
        }
        char[] c = AttributeReader.readChars(strings, r);
        // An empty value gives null.
        return c.length == 0 ? null : Util.toBytes(new String(c));
    }

    /** Extensions the focused file field accepts ("" = any). */
    public final String getPath() {
        byte[] r = getFocusedData();
        return r != null && r[0] == 6 ? LayoutNode.readString(r, FILE_PARAMS, 3) : null;
    }

    /** Largest file the focused file field takes, -1 = any. */
    public final int getQuota() {
        byte[] r = getFocusedData();
        return r != null && r[0] == 6 ? LayoutNode.readParam(r, FILE_PARAMS, 4) : -1;
    }

    public final boolean isEditable(LayoutNode node, int index) {
        byte[] r = recordOf(node, index);
        // Only types 7 and 8 without the read-only flag 16.
        return r != null && (r[0] == 7 || r[0] == 8) && (flagsOf(r) & 16) == 0;
    }

    /** The element has an image whose bytes are loaded. */
    public final boolean canSave(LayoutNode node, int index) {
        return imageBytes(node, index) != null;
    }

    /** The loaded bytes of the element's image, or null. */
    public final byte[] imageBytes(LayoutNode node, int index) {
        Vector v = elementRecords(node, index, false);
        for (int i = 0; i < v.size(); i++) {
            byte[] r = (byte[]) v.elementAt(i);
            if (isMeasurable(r[0])) {
                int k = LayoutNode.readParam(r, INPUT_PARAMS, 0);
                // Only sources that are already bytes count; an address means the image has not
                // been loaded.
                if (k >= 0 && k < imageSources.size() && imageSources.elementAt(k) instanceof byte[]) {
                    return (byte[]) imageSources.elementAt(k);
                }
            }
        }
        return null;
    }

    /**
     * Find in page: selects s (in any case) in the first text after the one selected before, from the top again
     * past the last, and scrolls to its line in a view of height viewH. False when no text holds it.
     */
    public final synchronized boolean find(String s, int viewH) {
        // Lays the page out first, so that line runs and positions exist.
        ensureLayout();
        Vector v = new Vector();
        textRecords(contentLayout, v);
        TextSelection sel = TextSelection.getInstance();
        int from = 0;
        for (int i = 0; i < v.size(); i++) {
            if (sel.isSelected((byte[]) v.elementAt(i))) {
                // Starts after the last selected text, or at 0 when none is selected.
                from = i + 1;
            }
        }
        s = s.toLowerCase();
        for (int k = 0; k < v.size(); k++) {
            // Wraps around with the modulo. With no texts the loop does not run and find returns
            // false.
            byte[] r = (byte[]) v.elementAt((from + k) % v.size());
            char[] text = (char[]) texts.elementAt(LayoutNode.readParam(r, TEXT_PARAMS, 0));
            int at = new String(text).toLowerCase().indexOf(s);
            if (at >= 0) {
                sel.select(r, at, at + s.length());
                // the line run that holds the start of the match, or the text itself when it has no runs
                byte[] line = r;
                byte[][] runs = runsOf(r);
                // Bytes 9-10 of a run are compared as a character offset. The loop moves past each
                // run whose value there is at most at: with 20 and 45 and a match at 30, it stops
                // on the second run.
                for (int j = 0; runs != null && j < runs.length && (j == 0 || readShort(runs[j - 1], 9) <= at); j++) {
                    line = runs[j];
                }
                int[] p = new int[2];
                positionOf(contentLayout, line, p);
                // Puts the line at the top when the content allows it.
                scrollY = Math.max(0, Math.min(p[1], contentHeight() - viewH));
                return true;
            }
        }
        return false;
    }

    private void textRecords(LayoutNode n, Vector out) {
        for (int i = 0; i < n.childCount; i++) {
            Object c = n.children[i];
            if (c instanceof LayoutNode) {
                textRecords((LayoutNode) c, out);
            } else if (((byte[]) c)[0] == 0) {
                out.addElement(c);
            }
        }
    }

    /** The records of the element at node/index (what a link holds, or the record itself). */
    public final Vector nodeAttributes(LayoutNode node, int index, int mode) {
        return elementRecords(node, index, false);
    }

    private Vector elementRecords(LayoutNode n, int i, boolean runs) {
        Vector v = new Vector();
        byte[] r = recordOf(n, i);
        if (r == null) {
            return v;
        }
        if (r[0] != 14) {
            v.addElement(r);
            return v;
        }
        // A link's records run up to its end mark (15), or to the end of its container. Line
        // breaks and link marks are left out.
        for (int j = i + 1; j < n.childCount; j++) {
            byte[] q = recordOf(n, j);
            if (q[0] == 15) {
                break;
            }
            // When runs are asked for, text is given as its line runs once it has been laid out.
            byte[][] rr = runs && q[0] == 0 && n.children[j] instanceof byte[] ? runsOf(q) : null;
            for (int k = 0; rr != null && k < rr.length; k++) {
                v.addElement(rr[k]);
            }
            if (rr == null && q[0] != 2 && isLayoutTag(q[0])) {
                v.addElement(q);
            }
        }
        return v;
    }

    /** Moves the focus to child index of node (or the next focusable one after it); mode 0 scrolls to it. */
    final synchronized void focus(LayoutNode node, int index, int mode) {
        // A null node means the root. An index below 0 clears the focus.
        currentNode = node == null ? contentLayout : node;
        cursorIndex = index;
        if (index < 0) {
            return;
        }
        int i = index;
        // Searches forward from index first, then backward from index - 1.
        while (i < currentNode.childCount && !isSelectable(currentNode, i)) {
            i++;
        }
        if (i >= currentNode.childCount) {
            for (i = Math.min(index, currentNode.childCount) - 1; i >= 0 && !isSelectable(currentNode, i); i--) {
            }
        }
        cursorIndex = i;
        int[] r = new int[4];
        // Scrolls only once the view height is known.
        if (mode == 0 && i >= 0 && viewHeight > 0 && bounds(currentNode, i, r)) {
            scrollY = Math.max(0, reach(r, viewHeight));
        }
    }

    private void focusables(LayoutNode n, Vector out) {
        for (int i = 0; i < n.childCount; i++) {
            Object c = n.children[i];
            if (c instanceof LayoutNode) {
                byte[] d = ((LayoutNode) c).data;
                // A hidden block (parameter 1 non-zero) is skipped along with everything inside
                // it.
                if (d[0] != 25 || LayoutNode.readParam(d, BREAK_PARAMS, 1) == 0) {
                    focusables((LayoutNode) c, out);
                }
            } else if (isFocusable(((byte[]) c)[0])) {
                out.addElement(new Object[] { n, new Integer(i) });
            }
        }
    }

    /** The box {x, y, w, h} of the element at node/index in page coordinates; false if it has none. */
    private boolean bounds(LayoutNode n, int i, int[] r) {
        ensureLayout();
        Vector v = elementRecords(n, i, true);
        int[] p = new int[2];
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = -1;
        int y1 = -1;
        for (int k = 0; k < v.size(); k++) {
            byte[] q = (byte[]) v.elementAt(k);
            positionOf(contentLayout, q, p);
            x0 = Math.min(x0, p[0]);
            y0 = Math.min(y0, p[1]);
            x1 = Math.max(x1, p[0] + LayoutNode.getWidth(q));
            y1 = Math.max(y1, p[1] + LayoutNode.getHeight(q));
        }
        r[0] = x0;
        r[1] = y0;
        r[2] = x1 - x0;
        r[3] = y1 - y0;
        // false when there are no records or they have no height.
        return y1 > y0;
    }

    /** The scroll position nearest to scrollY that shows the box r in a view of height h. */
    private int reach(int[] r, int h) {
        int s = scrollY;
        // The bottom is checked first and the top last, so a box taller than the view shows its
        // top. A box at 500 with height 400, in a view of 300 scrolled to 0, gives 600 and then
        // 500.
        if (r[1] + r[3] > s + h) {
            s = r[1] + r[3] - h;
        }
        if (r[1] < s) {
            s = r[1];
        }
        return s;
    }

    /** The focused element shows, at least in part, in a view of height h from scrollY. */
    final synchronized boolean focusInView(int h) {
        int[] r = new int[4];
        return bounds(currentNode, cursorIndex, r) && r[1] + r[3] > scrollY && r[1] < scrollY + h;
    }

    /**
     * Moves the focus up (-1) or down (+1) to the next link, control or list row that is in view or at most a
     * step away, scrolling to show it; with none, scrolls by a step. False when nothing changed.
     */
    public final synchronized boolean moveFocus(int dir, int viewH) {
        ensureLayout();
        viewHeight = viewH;
        Vector f = new Vector();
        focusables(contentLayout, f);
        int[] r = new int[4];
        int n = f.size();
        int cur = -1;
        for (int i = 0; i < n; i++) {
            Object[] o = (Object[]) f.elementAt(i);
            // The focus's position in the document-order list, or -1.
            if (o[0] == currentNode && ((Integer) o[1]).intValue() == cursorIndex) {
                cur = i;
            }
        }
        // A focus that is out of view counts as none. The search then starts from the first
        // element (down) or the last (up).
        if (cur >= 0 && !focusInView(viewH)) {
            cur = -1;
        }
        int lh = Util.lineHeight(defaultFont);
        // One line of overlap is kept at each edge. With a line height of 16 and a view of 300,
        // the step is 268; it is never less than one line.
        int step = Math.max(lh, viewH - (lh << 1));
        int max = Math.max(0, contentHeight() - viewH);
        for (int i = cur < 0 ? (dir > 0 ? 0 : n - 1) : cur + dir; i >= 0 && i < n; i += dir) {
            Object[] o = (Object[]) f.elementAt(i);
            LayoutNode node = (LayoutNode) o[0];
            int index = ((Integer) o[1]).intValue();
            // With no focus, elements wholly behind the view in the direction of travel are passed
            // over.
            if (!bounds(node, index, r) || cur < 0 && (dir > 0 ? r[1] + r[3] <= scrollY : r[1] >= scrollY + viewH)) {
                continue;
            }
            int s = Math.min(max, Math.max(0, reach(r, viewH)));
            // The list is in document order, so the first element too far away ends the search,
            // and the view scrolls by a step instead.
            if (Math.abs(s - scrollY) > step) {
                break;
            }
            currentNode = node;
            cursorIndex = index;
            scrollY = s;
            return true;
        }
        int s = Math.max(0, Math.min(max, scrollY + dir * step));
        // false at the top or bottom of the page.
        if (s == scrollY) {
            return false;
        }
        scrollY = s;
        return true;
    }

    // ---- layout and paint ----

    private void ensureLayout() {
        if (dirty) {
            relayout();
        }
    }

    /** Lays out the whole page at its width. */
    public final synchronized void relayout() {
        items.removeAllElements();
        tempRects.removeAllElements();
        // The layout width is capped at 4095.
        int w = Math.min(4095, width > 0 ? width : AppContext.screenWidth);
        if (viewWidth <= 0) {
            viewWidth = w;
        }
        contentLayout.relayout();
        // Table layout (mode 1) is used only when the page has a table.
        contentLayout.layoutContent(w, hasTables ? 1 : 0, this);
        dirty = false;
    }

    public final int contentHeight() {
        ensureLayout();
        return LayoutNode.getHeight(contentLayout.data);
    }

    /** Paints the page from scrollY into the rectangle, with the focus highlight. */
    public final synchronized void paint(Painter g, int x, int y, int w, int h) {
        ensureLayout();
        viewHeight = h;
        // The scroll position is kept so that finish() restores it after a rebuild.
        scrollPos = scrollY;
        g.saveClip();
        g.clipRect(x, y, w, h);
        // Page coordinates start at the view's top left, offset by scrollY. The exact inverse at
        // the end undoes it.
        g.translate(x, y - scrollY);
        linkState = 0;
        contentLayout.paint(g, this, 0, scrollY, w, h, drawFlags);
        Vector v = elementRecords(currentNode, cursorIndex, true);
        if (v.size() > 0) {
            // The highlight is drawn over the content.
            LayoutNode.paintHighlight(g, this, v, 0);
        }
        g.translate(-x, scrollY - y);
        g.restoreClip();
    }

    // ---- saved pages (.uhtml) ----

    /** Writes the page: header, texts, styles, images, entries, form, then the record tree. */
    public final synchronized void write(DataOutputStream o) throws IOException {
        // read() expects these parts in exactly this order.
        o.writeInt(MAGIC);
        writeValue(o, new Object[] { title, action, new int[] { flags, options, layoutMode, width, defaultFont, color,
                padding, styleBits } });
        writeValue(o, texts);
        Vector rows = styles.rows;
        o.writeShort(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Packet p = (Packet) rows.elementAt(i);
            int n = 0;
            // Only style keys 0-63 are saved, each as a key byte, a kind byte and an int.
            for (int k = 0; k < 64; k++) {
                n += p.kinds[k] != 0 ? 1 : 0;
            }
            o.writeByte(n);
            for (int k = 0; k < 64; k++) {
                if (p.kinds[k] != 0) {
                    o.writeByte(k);
                    o.writeByte(p.kinds[k]);
                    o.writeInt(p.values[k]);
                }
            }
        }
        // read() takes these back by position, 0 to 7. view.records is not saved; readNode
        // rebuilds it from the control ids.
        writeValue(o, new Object[] { imageData, imageSources, photos, entries, view.names, view.extras, strings, forms });
        writeNode(o, contentLayout);
    }

    /** Reads a page written by write. */
    public static Deck read(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not a saved page");
        }
        // The constructor's clearContent() builds an empty root; the saved fields replace it
        // below.
        Deck d = new Deck();
        Object[] head = (Object[]) readValue(in);
        d.title = (String) head[0];
        d.setTarget((String) head[1]);
        int[] v = (int[]) head[2];
        d.flags = v[0];
        d.options = v[1];
        d.layoutMode = v[2];
        d.width = v[3];
        d.defaultFont = (byte) v[4];
        d.color = v[5];
        d.padding = v[6];
        d.styleBits = v[7];
        d.texts = (Vector) readValue(in);
        d.styles.clear();
        for (int i = in.readShort(); i > 0; i--) {
            Packet p = new Packet();
            for (int n = in.readByte(); n > 0; n--) {
                int k = in.readByte();
                int kind = in.readByte();
                p.put(k, in.readInt(), kind);
            }
            // Rows are re-added in the order they were written; the records keep the tag indices
            // they were saved with.
            d.styles.add(p);
        }
        Object[] a = (Object[]) readValue(in);
        d.imageData = (Vector) a[0];
        d.imageSources = (Vector) a[1];
        d.photos = (Vector) a[2];
        d.entries = (Vector) a[3];
        d.forms = (Vector) a[7];
        // names, extras and strings are filled in place, so the vectors stay the ones the Deck and
        // its view were built with.
        copy((Vector) a[4], d.view.names);
        copy((Vector) a[5], d.view.extras);
        copy((Vector) a[6], d.strings);
        // One record slot per form value. readNode fills the slots of the controls it finds;
        // hidden fields keep null.
        d.view.records.setSize(d.strings.size());
        d.contentLayout = readNode(in, d);
        // The open stack's root must point at the read tree for building and closeAll() to use it.
        d.open.setElementAt(new Object[] { d.contentLayout, new Packet(), new int[2] }, 0);
        d.cached = true;
        d.loadState = 2;
        // Laid out on first use, which also rebuilds the line runs.
        d.dirty = true;
        return d;
    }

    private static void copy(Vector from, Vector to) {
        to.removeAllElements();
        for (int i = 0; i < from.size(); i++) {
            to.addElement(from.elementAt(i));
        }
    }

    private static void writeNode(DataOutputStream o, LayoutNode n) throws IOException {
        writeValue(o, n.data);
        o.writeShort(n.childCount);
        for (int i = 0; i < n.childCount; i++) {
            Object c = n.children[i];
            o.writeBoolean(c instanceof LayoutNode);
            if (c instanceof LayoutNode) {
                writeNode(o, (LayoutNode) c);
            } else {
                writeValue(o, c);
            }
        }
    }

    private static LayoutNode readNode(DataInputStream in, Deck d) throws IOException {
        LayoutNode n = new LayoutNode();
        n.data = (byte[]) readValue(in);
        // Type 19 is a table (kind 4 + 15), which turns table layout on.
        d.hasTables |= n.data[0] == 19;
        int count = in.readShort();
        // At least 16 slots, so add() always has a non-zero length to double.
        n.children = new Object[Math.max(16, count)];
        for (int i = 0; i < count; i++) {
            Object c;
            if (in.readBoolean()) {
                LayoutNode k = readNode(in, d);
                k.parent = n;
                c = k;
            } else {
                byte[] r = (byte[]) readValue(in);
                if (r[0] == 0) {
                    // Line runs are not saved, so the run index is reset until layout refills
                    // lineRuns.
                    LayoutNode.writeParam(r, TEXT_PARAMS, 1, -1);
                }
                int id = AttributeReader.idOf(r);
                // The slot of each form control is found by its control id.
                if (id >= 0 && id < d.view.records.size()) {
                    d.view.records.setElementAt(r, id);
                }
                c = r;
            }
            n.children[i] = c;
        }
        n.childCount = (short) count;
        return n;
    }

    /** null, String, Integer, byte[], int[], char[], Object[] and Vector of these; other objects as null. */
    private static void writeValue(DataOutputStream o, Object v) throws IOException {
        if (v instanceof String) {
            o.writeByte(1);
            // Stored as a nested char[] value (tag 5).
            writeValue(o, ((String) v).toCharArray());
        } else if (v instanceof Integer) {
            o.writeByte(2);
            o.writeInt(((Integer) v).intValue());
        } else if (v instanceof byte[]) {
            o.writeByte(3);
            o.writeInt(((byte[]) v).length);
            o.write((byte[]) v);
        } else if (v instanceof int[]) {
            int[] a = (int[]) v;
            o.writeByte(4);
            o.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                o.writeInt(a[i]);
            }
        } else if (v instanceof char[]) {
            char[] a = (char[]) v;
            o.writeByte(5);
            o.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                o.writeChar(a[i]);
            }
        } else if (v instanceof Object[] || v instanceof Vector) {
            Object[] a;
            if (v instanceof Vector) {
                a = new Object[((Vector) v).size()];
                ((Vector) v).copyInto(a);
            } else {
                a = (Object[]) v;
            }
            o.writeByte(v instanceof Vector ? 7 : 6);
            o.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                writeValue(o, a[i]);
            }
        } else {
            o.writeByte(0);
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int t = in.readByte();
        if (t == 0) {
            return null;
        }
        if (t == 1) {
            return new String((char[]) readValue(in));
        }
        if (t == 2) {
            return new Integer(in.readInt());
        }
        // Tags 3 and up all carry an int length next.
        int n = in.readInt();
        if (t == 3) {
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }
        if (t == 4 || t == 5) {
            // Only the array for this tag gets length n; the other is empty.
            int[] a = new int[t == 4 ? n : 0];
            char[] c = new char[t == 5 ? n : 0];
            for (int i = 0; i < n; i++) {
                if (t == 4) {
                    a[i] = in.readInt();
                } else {
                    c[i] = in.readChar();
                }
            }
            return t == 4 ? a : c;
        }
        // Tag 6 returns the array and tag 7 the Vector. Both are filled with the same elements.
        Object[] a = new Object[n];
        Vector v = new Vector();
        for (int i = 0; i < n; i++) {
            a[i] = readValue(in);
            v.addElement(a[i]);
        }
        return t == 7 ? v : a;
    }

    public static void staticClinitSuperClone() {
        // Repeats the static registration. ATTR_TYPES was set once by the static initialiser and
        // is not set here.
        MultiME.classLoaded("Deck");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
