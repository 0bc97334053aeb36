package unnamed;

import multime.MultiME;

/**
 * What a HandlerContext reports a document to: onAttribute when an element starts (its attributes are in the
 * context meanwhile), setValue with the text before each tag, assignAttribute when an element ends.
 * Names come with the hashCode() of their lower-case form.
 */
public abstract class ElementHandler {
    /**
     * May be null; reset then has nothing to clear.
     */
    public HandlerContext context;
    /** The loader the document came through. */
    public Network loader;
    /** The page being built from the document, and its window (null where nothing is built). */
    public Deck deck;
    public PageWindow window;

    static {
        MultiME.classLoaded("ElementHandler");
    }

    /**
     * deck and window are null for documents that build no page.
     */
    public ElementHandler(HandlerContext context, Network loader, Deck deck, PageWindow window) {
        this.context = context;
        this.loader = loader;
        this.deck = deck;
        this.window = window;
    }

    /** An element starts: its name and the hash of its lower-case name. */
    public abstract void onAttribute(String name, int hash);

    /** An element ends. */
    public abstract void assignAttribute(String name, int hash);

    /** The text (entities decoded, trimmed) met before the next tag, "" when there is none. */
    public abstract void setValue(String text);

    /** Ready for another document. */
    public void reset() {
        // A subclass that overrides reset has to call this, or the context keeps the old
        // document's state.
        if (context != null) context.reset();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ElementHandler");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
