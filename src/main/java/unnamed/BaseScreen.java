package unnamed;

import multime.MultiME;

/**
 * A screen shown in a page window (bookmarks, files, downloads): the window hands it keys,
 * soft-key commands and menu commands before its own handling.
 */
public abstract class BaseScreen {
    public AppContext app;
    public PageWindow window;
    /** The panel's page in sub mode. */
    public Deck deck;
    /** The options menu that the window's left soft key opens. */
    public ListMenu menu;
    public Command2 leftKey;
    public Command2 rightKey;
    /** Focus index to restore after the page is built again, -1 = none. */
    public int savedIndex = -1;
    public String path;
    public short currentId = -1;
    public int pendingHash = -1;

    static {
        MultiME.classLoaded("BaseScreen");
    }

    /**
     * window may be null. setCommands then uses app.currentView().
     */
    public BaseScreen(AppContext app, PageWindow window) {
        this.app = app;
        this.window = window;
    }

    /**
     * Soft keys go to the owning window, or to the app's current view when there is none.
     */
    public void setCommands(Command2 left, Command2 right) {
        (window != null ? window : app.currentView()).setSoftkeys(left, right);
    }

    /** Builds the screen's first page into the deck. */
    public abstract void openRoot(Deck deck);

    public abstract void keyPressed(int key, int[] repeats);

    public abstract void onAction(Command2 command);

    public abstract void handleAction(byte command);

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("BaseScreen");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
