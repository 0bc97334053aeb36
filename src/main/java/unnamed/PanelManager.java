package unnamed;

import multime.MultiME;

/**
 * The side panel that holds the embedded bookmark list: it is a window of the main screen.
 */
public final class PanelManager {
    private static PanelManager instance;

    static {
        MultiME.classLoaded("PanelManager");
    }

    /**
     * Built on first call and kept until staticSuperCleaningRoutine clears it.
     */
    public static PanelManager instance() {
        if (instance == null) instance = new PanelManager();
        return instance;
    }

    /** Shows the panel: a new window over the current one, holding the bookmark list (BookmarkPage mode 4). */
    public final void show() {
        AppContext app = AppContext.getInstance();
        PageWindow w = app.getWindow((byte) 1);
        // Read before showWindow, so opener is the view the panel was opened over.
        w.opener = app.currentView();
        app.showWindow(w);
        w.openScreen(new BookmarkPage(app, w, 4), true);
    }

    /** Hides the panel: its window closes and the page before it shows again. */
    public final void hide() {
        AppContext app = AppContext.getInstance();
        // Closes whatever view is current, so this must be called while the panel is on top.
        app.closeWindow(app.currentView());
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PanelManager");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
