package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/**
 * Lightweight CSS stylesheet parser and selector matcher.
 *
 * Parses CSS text into a tree of selector nodes. Each rule ending at a node
 * is a Packet holding its declarations, specificity and source order.
 *
 * Supported selector parts:
 *   - Type selectors (body, div, h1, p, etc.) and *
 *   - #id
 *   - .class (including multiple classes: .foo.bar)
 *   - [attr], [attr=value], [attr~=value], [attr|=value]
 *   - Pseudo-classes/elements (:first-line, :before, ...)
 *   - Child combinator (>)
 *   - Descendant combinator (space)
 */
public final class StyleSheet {

    // --- Selector tree nodes ---
    private Hashtable typeRules;          // element name -> StyleSheet
    private Hashtable pseudoRules;      // :pseudo -> StyleSheet

    // Attribute selectors: parallel arrays
    private StringBuffer selectorTypes; // char per attribute rule
    private Vector attrNames;           // String per attribute rule
    private Vector selectorValues;      // Hashtable or StyleSheet per rule

    // Child/descendant combinators
    private StyleSheet childSelector;       // Sub-tree for > combinator
    private StyleSheet descendantSelector;  // Sub-tree for space combinator

    // Rules whose selector ends at this node
    private Vector matchRules;          // Vector of Packet

    // Stats
    private long parseTimeMs;
    private int sourceLength;
    private StringBuffer loadedUrls;

    static {
        MultiME.classLoaded("ad");
    }

    // ---- Parsing ----

    /**
     * Parse CSS text and merge into this stylesheet.
     * @param url source URL
     * @param css CSS text
     * @param specificity base value; a rule's order is specificity * 1000 + its index
     */
    public final StyleSheet parse(String url, String css, int specificity) {
        long t0 = System.currentTimeMillis();

        Tokenizer tk = new Tokenizer(url, css);
        int order = 0;

        while (tk.type != -1) {
            // Handle @rules
            if (tk.type == -3) {
                if ("media".equals(tk.value)) {
                    // @media: parse media query, skip if not screen/handheld/all
                    tk.advance(false);
                    boolean mediaMatch = false;
                    for (;;) {
                        if (tk.type == ',') {
                            // multiple media fields separated by comma
                        } else {
                            String mt = tk.value;
                            if (mt != null && mt.trim().length() != 0) {
                                String mtl = mt.toLowerCase();
                                if (mtl.indexOf("all") != -1
                                    || mtl.indexOf("screen") != -1
                                    || mtl.indexOf("handheld") != -1) {
                                    mediaMatch = true;
                                }
                            } else {
                                mediaMatch = true;
                            }
                        }
                        tk.advance(false);
                        if (tk.type == '{' || tk.type == -1) {
                            break;
                        }
                    }
                    tk.advance(false);

                    // Skip the entire @media block if it doesn't match
                    if (!mediaMatch) {
                        int depth = 1;
                        for (;;) {
                            switch (tk.type) {
                                case '{':
                                    depth++;
                                    break;
                                case -1:
                                    return this;
                                case '}':
                                    depth--;
                                    break;
                            }
                            if (depth <= 0) break;
                            tk.advance(false);
                        }
                        continue;
                    }
                } else if ("import".equals(tk.value)) {
                    tk.advance(false);
                    tk.advance(false);
                    StringBuffer importUrl = new StringBuffer();
                    while (tk.type != ';' && tk.type != -1) {
                        importUrl.append(tk.value);
                        tk.advance(false);
                    }
                    // Skip ';'
                    tk.advance(false);
                    order++;
                    continue;
                } else {
                    // Skip the rest of the rule: up to its ';' or past its block
                    int depth = 0;
                    do {
                        tk.advance(false);
                        depth += tk.type == '{' ? 1 : tk.type == '}' ? -1 : 0;
                    } while (tk.type != -1 && (depth > 0 || tk.type != ';' && tk.type != '}'));
                    tk.advance(false);
                    continue;
                }
                continue;
            }

            // Skip stray '}' at top level
            if (tk.type == '}') {
                tk.advance(false);
                continue;
            }

            if (tk.type != -19 && tk.type != -20) {
                // Parse one or more selectors
                Vector selectors = new Vector();
                selectors.addElement(parseSelector(tk));

                // Groups: a, b, c { ... }
                while (tk.type == ',') {
                    tk.advance(false);
                    selectors.addElement(parseSelector(tk));
                }

                // Parse property declarations
                Packet props = new Packet();
                if (tk.type == '{') {
                    tk.advance(false);
                    props.parse(tk);
                }

                // Distribute properties to all selectors in the group
                for (int i = 0; i < selectors.size(); i++) {
                    Packet sel = (Packet) selectors.elementAt(i);
                    if (sel != null) {
                        sel.order = specificity * 1000 + order;
                        sel.merge(props);
                    }
                }

                // Skip past '}'
                tk.advance(false);
                order++;
            } else {
                // A comment delimiter (<!-- or -->) at top level
                tk.advance(false);
            }
        }

        parseTimeMs += System.currentTimeMillis() - t0;
        sourceLength += css.length();

        if (loadedUrls == null) loadedUrls = new StringBuffer();
        loadedUrls.append(url).append(',');

        return this;
    }

    /**
     * Parse a single selector (one CSS rule in a selector group).
     */
    private Packet parseSelector(Tokenizer tk) {
        StyleSheet sel = this;
        int specificity = 0;
        boolean unsupported = false;

        while (true) {
            parts:
            switch (tk.type) {
            default:
                // Done parsing selector parts
                break;

            case -14:
                // whitespace: a descendant or child combinator may follow
                tk.advance(false);
                if (tk.type == '{' || tk.type == ','
                    || tk.type == -1) {
                    continue;
                }
                if (tk.type == '>') {
                    if (sel.childSelector == null) {
                        sel.childSelector = new StyleSheet();
                    }
                    sel = sel.childSelector;
                    tk.advance(false);
                } else {
                    if (sel.descendantSelector == null) {
                        sel.descendantSelector = new StyleSheet();
                    }
                    sel = sel.descendantSelector;
                }
                continue;

            case -2:
                // element name
                if (sel.typeRules == null) {
                    sel.typeRules = new Hashtable();
                }
                sel = getOrCreate(sel.typeRules,
                    tk.value.toLowerCase());
                specificity += 1;
                tk.advance(true);
                continue;

            case -6:
                // #id
                sel = sel.getOrCreateSelector('\b', "id", tk.value);
                specificity += 10000;
                tk.advance(true);
                continue;

            case '*':
                // universal selector
                tk.advance(true);
                continue;

            case '.':
                // .class
                tk.advance(false);
                unsupported = tk.type != -2;
                sel = sel.getOrCreateSelector('\t', "class", tk.value);
                specificity += 100;
                tk.advance(true);
                continue;

            case ':':
                // :pseudo-selector
                tk.advance(false);
                unsupported = tk.type != -2;
                if (sel.pseudoRules == null) {
                    sel.pseudoRules = new Hashtable();
                }
                sel = getOrCreate(sel.pseudoRules, tk.value);
                if ("first-line".equals(tk.value)
                    || "first-letter".equals(tk.value)
                    || "before".equals(tk.value)
                    || "after".equals(tk.value)) {
                    specificity += 1;
                } else {
                    specificity += 100;
                }
                tk.advance(true);
                continue;

            case '>':
                // child combinator
                if (sel.childSelector == null) {
                    sel.childSelector = new StyleSheet();
                }
                sel = sel.childSelector;
                tk.advance(false);
                continue;

            case '[':
                // [attr], [attr=value], [attr~=value], [attr|=value]
                tk.advance(false);
                String attrName = tk.value.toLowerCase();
                tk.advance(false);
                String attrValue = null;

                char op;
                if (tk.type == ']') {
                    op = '\u0007';
                } else {
                    switch (tk.type) {
                    case '=':
                        op = '\b';
                        break;
                    case -17: // ~=
                        op = '\t';
                        break;
                    case -18: // |=
                        op = '\n';
                        break;
                    default:
                        unsupported = true;
                        break parts;
                    }
                    tk.advance(false);
                    if (tk.type != -4) {
                        // attribute value missing
                        unsupported = true;
                        break parts;
                    }
                    attrValue = tk.value;
                    tk.advance(false);
                    specificity += 100;
                }

                sel = sel.getOrCreateSelector(op, attrName, attrValue);
                tk.advance(true);
                continue;
            }

            // Selector complete: attach a new rule to the node reached
            if (!unsupported
                && (tk.type == ',' || tk.type == '{')) {
                Packet match = new Packet();
                match.specificity = specificity;
                if (sel.matchRules == null) {
                    sel.matchRules = new Vector();
                }
                sel.matchRules.addElement(match);
                return match;
            }

            // Skip unsupported selector parts
            while (tk.type != ',' && tk.type != -1
                   && tk.type != '{') {
                tk.advance(false);
            }
            return null;
        }
    }

    /** Get or create attribute-based sub-selector. */
    private StyleSheet getOrCreateSelector(char type, String attrName,
                                            String attrValue) {
        boolean hasValue = (attrValue != null && attrValue.length() > 0);

        // [id...=val] is handled as #id, [class...=val] as .class
        if (type == '\u0001'
            || ("id".equals(attrName) && hasValue)) {
            type = '\b';
        } else if (type == '\u0002'
                   || ("class".equals(attrName) && hasValue)) {
            type = '\t';
        }

        int idx = -1;
        if (this.selectorTypes == null) {
            this.selectorTypes = new StringBuffer();
            this.attrNames = new Vector();
            this.selectorValues = new Vector();
        } else {
            for (int i = 0; i < this.selectorTypes.length(); i++) {
                if (this.selectorTypes.charAt(i) == type
                    && this.attrNames.elementAt(i).equals(attrName)) {
                    idx = i;
                }
            }
        }

        if (type == '\u0007') {
            // [attr] only - presence check
            if (idx == -1) {
                idx = this.selectorTypes.length();
                this.selectorTypes.append(type);
                this.attrNames.addElement(attrName);
                this.selectorValues.addElement(new StyleSheet());
            }
            return (StyleSheet) this.selectorValues.elementAt(idx);
        }

        if (idx == -1) {
            idx = this.selectorTypes.length();
            this.selectorTypes.append(type);
            this.attrNames.addElement(attrName);
            this.selectorValues.addElement(new Hashtable());
        }

        Hashtable valTable = (Hashtable) this.selectorValues.elementAt(idx);
        return getOrCreate(valTable, attrValue);
    }

    private static StyleSheet getOrCreate(Hashtable ht, String key) {
        StyleSheet sel = (StyleSheet) ht.get(key);
        if (sel == null) {
            sel = new StyleSheet();
            ht.put(key, sel);
        }
        return sel;
    }

    // ---- Matching ----

    /**
     * Helper: look up key in a rule table and collect matches if found.
     */
    private static void applyToRule(String tagName, String attrList,
                                     Hashtable attrs, Hashtable rules,
                                     String key, Vector matchRules,
                                     Vector childPtrs, Vector descPtrs) {
        if (key == null || rules == null) return;
        StyleSheet sheet = (StyleSheet) rules.get(key);
        if (sheet != null) {
            sheet.collectMatches(tagName, attrList, attrs,
                                 matchRules, childPtrs, descPtrs);
        }
    }

    /**
     * Collect all rules matching the given element.
     *
     * @param tagName element tag name
     * @param attrList pseudo-class or pseudo-element name to match
     * @param attrs element attributes as name->value
     * @param matchRules accumulator Vector for matching Packets
     * @param childPtrs accumulator Vector for child combinator StyleSheets
     * @param descPtrs accumulator Vector for descendant combinator StyleSheets
     */
    public final void collectMatches(String tagName, String attrList,
                                      Hashtable attrs,
                                      Vector matchRules,
                                      Vector childPtrs,
                                      Vector descPtrs) {
        // Direct match rules
        if (this.matchRules != null && matchRules != null) {
            int sz = this.matchRules.size();
            for (int i = 0; i < sz; i++) {
                Packet rule = (Packet) this.matchRules.elementAt(i);
                // Insert sorted by compareTo
                int insertAt = matchRules.size();
                boolean duplicate = false;
                for (int j = insertAt; j > 0; j--) {
                    Packet existing = (Packet) matchRules.elementAt(j - 1);
                    int cmp = existing.compareTo(rule);
                    if (existing == rule) {
                        duplicate = true;
                        break;
                    }
                    if (cmp < 0) break;
                    if (cmp > 0) insertAt = j - 1;
                }
                if (!duplicate) {
                    matchRules.insertElementAt(rule, insertAt);
                }
            }
        }

        // Attribute-based selectors
        if (this.selectorTypes != null) {
            for (int i = 0; i < this.selectorTypes.length(); i++) {
                char type = this.selectorTypes.charAt(i);
                String attrName = (String) this.attrNames.elementAt(i);
                String attrValue = null;
                if (attrs != null) {
                    attrValue = (String) attrs.get(attrName);
                }
                if (attrValue == null || attrValue.length() == 0) {
                    continue;
                }

                switch (type) {
                default:
                    break;
                case '\b': // [attr=val] or #id
                    applyToRule(tagName, attrList, attrs,
                        (Hashtable) this.selectorValues.elementAt(i),
                        attrValue, matchRules, childPtrs, descPtrs);
                    break;
                case '\u0007': // [attr] presence
                    ((StyleSheet) this.selectorValues.elementAt(i))
                        .collectMatches(tagName, attrList, attrs,
                            matchRules, childPtrs, descPtrs);
                    break;
                case '\t': { // [attr~=val] or .class
                    Hashtable classRules =
                        (Hashtable) this.selectorValues.elementAt(i);
                    String[] classes = splitSpaces(attrValue);
                    for (int k = 0; k < classes.length; k++) {
                        applyToRule(tagName, attrList, attrs,
                            classRules, classes[k],
                            matchRules, childPtrs, descPtrs);
                    }
                    break; }
                case '\n': { // [attr|=val] lang
                    Hashtable langRules =
                        (Hashtable) this.selectorValues.elementAt(i);
                    Enumeration langIter = langRules.keys();
                    while (langIter.hasMoreElements()) {
                        String langKey = (String) langIter.nextElement();
                        if (!attrValue.equals(langKey)
                            && !attrValue.startsWith(
                                new StringBuffer()
                                    .append(langKey).append('-')
                                    .toString())) {
                            continue;
                        }
                        ((StyleSheet) langRules.get(langKey))
                            .collectMatches(tagName, attrList, attrs,
                                matchRules, childPtrs, descPtrs);
                    }
                    break; }
                }
            }
        }

        // Type (element name) selectors
        if (this.typeRules != null) {
            applyToRule(tagName, attrList, attrs,
                this.typeRules, tagName, matchRules, childPtrs, descPtrs);
        }

        // Child combinator
        if (this.childSelector != null && childPtrs != null) {
            childPtrs.addElement(this.childSelector);
        }

        // Pseudo-classes and pseudo-elements
        if (this.pseudoRules != null && attrList != null
            && attrList.length() > 0) {
            applyToRule(tagName, attrList, attrs,
                this.pseudoRules, attrList, matchRules, childPtrs, descPtrs);
        }

        // Descendant combinator
        if (this.descendantSelector != null && descPtrs != null) {
            descPtrs.addElement(this.descendantSelector);
        }
    }

    /**
     * Split a string on spaces.
     */
    private static String[] splitSpaces(String s) {
        int count = 0;
        int len = s.length();
        for (int i = s.indexOf(' ', 0);
             i != -1 && i < len;
             i = s.indexOf(' ', i)) {
            count++;
            if (i >= 0) i++;
        }

        String[] result = new String[count + 1];
        int pos = 0;
        for (int k = 0; k < count; k++) {
            int space = s.indexOf(' ', pos);
            result[k] = s.substring(pos, space);
            pos = space + 1;
        }
        result[count] = s.substring(pos);
        return result;
    }

    // ---- URL Resolution ----

    /**
     * Resolve a relative URL against a base URL.
     */
    public static String resolveUrl(String base, String relative) {
        if (base == null || base.length() == 0) {
            return relative;
        }

        // Check if relative is already absolute
        int colon = relative.indexOf(':');
        if (colon > 1 && colon < 7) {
            return relative;
        }

        // Protocol-relative URL
        if (relative.startsWith("//")) {
            int slashes = base.indexOf("//");
            return new StringBuffer()
                .append(slashes == -1 ? base : base.substring(0, slashes))
                .append(relative)
                .toString();
        }

        // Strip anchor/query from base (a bare anchor keeps the query)
        int hashIdx = base.indexOf('#');
        int queryIdx = relative.startsWith("#") ? -1 : base.indexOf('?');
        if (hashIdx != -1 || queryIdx != -1) {
            if (hashIdx != -1 && queryIdx != -1) {
                queryIdx = Math.min(hashIdx, queryIdx);
            } else if (hashIdx != -1) {
                queryIdx = hashIdx;
            }
            base = base.substring(0, queryIdx);
        }

        // A bare query or anchor keeps the base's path
        if (relative.startsWith("?") || relative.startsWith("#")) {
            return base + relative;
        }

        int protoIdx = base.indexOf(':');

        // Absolute path
        if (relative.startsWith("/")) {
            int slash = base.indexOf('/', protoIdx + 3);
            return new StringBuffer()
                .append(slash == -1 ? base : base.substring(0, slash))
                .append(relative)
                .toString();
        }

        // Relative path
        int lastSlash = base.lastIndexOf('/');
        if (lastSlash > protoIdx + 2) {
            return new StringBuffer()
                .append(base.substring(0, lastSlash + 1))
                .append(relative)
                .toString();
        }

        return new StringBuffer()
            .append(base)
            .append('/')
            .append(relative)
            .toString();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ad");
    }

    public static void staticSuperCleaningRoutine() {}
}
