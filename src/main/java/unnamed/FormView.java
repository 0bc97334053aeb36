package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * The form state of a page (Deck.view). Every control (and hidden field) has an id, its attribute 2, in
 * document order; the values are char[] in Deck.strings by id ("1"/"0" for checkbox and radio, the option
 * index for a select). extras: the submitted value of a checkbox or radio, Object[]{labels, values} of a
 * select.
 */
public final class FormView {

    static {
        MultiME.classLoaded("FormView");
    }

    private final Deck deck;
    final Vector names = new Vector();
    final Vector records = new Vector();
    final Vector extras = new Vector();

    FormView(Deck deck) {
        this.deck = deck;
    }

    /** Registers a control (rec null for a hidden field) and returns its id. */
    final int add(String name, byte[] rec, String value, Object extra) {
        names.addElement(name);
        records.addElement(rec);
        extras.addElement(extra);
        // An id is the index in names, records, extras and deck.strings alike, so all four grow
        // together and clear empties all four.
        deck.strings.addElement(value == null ? null : value.toCharArray());
        return names.size() - 1;
    }

    final void clear() {
        names.removeAllElements();
        records.removeAllElements();
        extras.removeAllElements();
        deck.strings.removeAllElements();
    }

    /** Sets the value of control id (null clears it). */
    public final void setValue(int id, char[] value) {
        // Out-of-range ids are ignored and leave version unchanged.
        if (id >= 0 && id < deck.strings.size()) {
            deck.strings.setElementAt(value, id);
            deck.version++;
        }
    }

    /** The option labels of a select record, or null. */
    public final Vector optionsFor(byte[] rec) {
        int id = AttributeReader.idOf(rec);
        Object x = id >= 0 && id < extras.size() ? extras.elementAt(id) : null;
        return x instanceof Object[] ? (Vector) ((Object[]) x)[0] : null;
    }

    /** Checks or unchecks a checkbox; checks a radio and unchecks the others of its group. */
    public final void toggle(byte[] rec) {
        int id = AttributeReader.idOf(rec);
        // rec[0] is the control type: 4 is a checkbox, 5 a radio; other types are left unchanged.
        if (rec[0] == 4) {
            setValue(id, AttributeReader.readChars(deck.strings, rec)[0] == '1' ? new char[] { '0' } : new char[] { '1' });
        } else if (rec[0] == 5) {
            for (int i = 0; i < records.size(); i++) {
                byte[] r = (byte[]) records.elementAt(i);
                // Radios are grouped by name through String.valueOf, so unnamed radios ("null")
                // form one group.
                if (r != null && r[0] == 5 && String.valueOf(names.elementAt(i)).equals(String.valueOf(names.elementAt(id)))) {
                    // The others are set directly, so only the final setValue bumps version, once
                    // per toggle.
                    deck.strings.setElementAt(new char[] { '0' }, i);
                }
            }
            setValue(id, new char[] { '1' });
        }
    }

    /** Selects option index of a select record. */
    public final void selectOption(byte[] rec, int index) {
        setValue(AttributeReader.idOf(rec), String.valueOf(index).toCharArray());
    }

    /** {names, values} of what the form submits, in document order. */
    public final String[][] getFormValues() {
        // pressed -1 leaves out every type 13 control, and without a DownloadScreen no file is
        // queued.
        return values(0, names.size(), -1, null);
    }

    /**
     * The request (AttributeReader.buildRequest) of the form of the submit button rec: the form's controls, the
     * button itself if named, to the form's action by its method; file fields are queued on up for upload and
     * send its placeholder. A page without forms posts all its controls to its own address.
     */
    public final Object[] request(byte[] rec, DownloadScreen up) {
        int id = AttributeReader.idOf(rec);
        Object[] f = null;
        int[] r = { 0, names.size() };
        for (int i = 0; i < deck.forms.size(); i++) {
            Object[] g = (Object[]) deck.forms.elementAt(i);
            int[] k = (int[]) g[2];
            // The last form whose id range holds the button wins. A form still open has
            // Integer.MAX_VALUE as its end, hence the min below.
            if (id >= k[0] && id < k[1]) {
                f = g;
                r = k;
            }
        }
        String[][] v = values(r[0], Math.min(r[1], names.size()), id, up);
        // The method is 1 when there is no form or the form says post, otherwise 0.
        return AttributeReader.buildRequest(f == null ? deck.action : (String) f[0], f == null || "post".equals(f[1]) ? 1 : 0, 0,
                "UTF-8", null, 0, 0, v[0], v[1], null, null, null);
    }

    private String[][] values(int from, int to, int pressed, DownloadScreen up) {
        Vector n = new Vector();
        Vector v = new Vector();
        for (int id = from; id < to; id++) {
            String name = (String) names.elementAt(id);
            byte[] rec = (byte[]) records.elementAt(id);
            char[] c = (char[]) deck.strings.elementAt(id);
            Object x = extras.elementAt(id);
            String value = c == null ? "" : new String(c);
            // A null record is a hidden field and is taken as type 7.
            int t = rec == null ? 7 : rec[0];
            // Unnamed controls are never sent; a type 13 control is sent only when it is the
            // pressed one.
            if (name == null || t == 13 && id != pressed) {
                continue;
            }
            if (t == 6 && up != null && value.length() > 0) {
                value = up.addUploadPart(value);
            }
            if (t == 4 || t == 5) {
                // An unchecked box or radio sends nothing; a checked one sends its extra, or "on"
                // when it has none.
                if (!"1".equals(value)) {
                    continue;
                }
                value = x == null ? "on" : (String) x;
            } else if (t == 9) {
                Vector values = (Vector) ((Object[]) x)[1];
                // Without a valid option index (empty or out of range) the select is left out.
                int i = Util.parseInt(value);
                if (i < 0 || i >= values.size()) {
                    continue;
                }
                value = (String) values.elementAt(i);
            }
            n.addElement(name);
            v.addElement(value);
        }
        String[][] r = new String[2][n.size()];
        n.copyInto(r[0]);
        v.copyInto(r[1]);
        return r;
    }

    /** Moves the page focus to child index of node (-1: no focus); mode 0 also scrolls it into view. */
    public final void select(LayoutNode node, int index, int mode) {
        deck.focus(node, index, mode);
    }

    /** Makes screen the owner of the page (Deck.owner). */
    public final void attach(Object screen) {
        deck.owner = screen;
    }

    /** A control value in UTF-8 (Deck.toBytes) as text, or null. */
    public final String decode(byte[] b) {
        return b == null ? null : Util.decodeUtf8(b);
    }

    /** Script hooks of an element: this browser runs no scripts, so there is never an answer (null). */
    public final byte[] query(LayoutNode node, long event, LayoutNode[] nodes, int[] indexes) {
        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FormView");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
