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

    public static PanelManager instance() {
        if (instance == null) instance = new PanelManager();
        return instance;
    }

    /** Hides the panel: its window closes and the page before it shows again. */
    public final void hide() {
        AppContext app = AppContext.getInstance();
        app.closeWindow(app.currentView());
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PanelManager");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
