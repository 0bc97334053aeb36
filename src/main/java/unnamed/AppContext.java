package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import cn.uc.application.app.WebClient;
import multime.FakeDisplay;
import multime.MultiME;

/**
 * The browser's main screen: a title bar, the current page window and the soft-key bar. It holds the page
 * windows, the main menu, toasts and the commands of the menu and the shortcut keys.
 */
public final class AppContext extends Canvas implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int[] contentBottom = new int[1];
    public static int[] headerBounds = new int[2];
    public static int[] toolbarBounds = new int[2];
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static boolean rightAligned;
    public static int layoutMode;
    /** The UI font id. */
    public static byte font;
    /** Full screen (command 123): the page has the room of the title bar too. */
    public static boolean fullScreen;
    public static Vector savedPages = new Vector();
    /** Images wider than this many pixels count as large. */
    public static int sizeLimit = 4096;
    /** The distribution id sent to the server. */
    public static String bid = "352";
    /** The id the server gave at the last handshake; "" asks for a new one. */
    public static String sessionId = "";
    /** The home page the user chose; "" means the server's one. */
    public static String userHomePage = "";
    /** The home page the server named at the handshake. */
    public static String homePage = "ext:bmk";
    /** No bookmarks were stored at this start: until its handshake ends, the server's list may replace the defaults. */
    public static boolean firstStart;

    private static AppContext instance;

    public FakeDisplay display;
    public Command backCommand;
    public Command clearCommand;
    final Command okCommand;
    /** The main window's soft keys: menuKey opens the main menu, backKey goes back (backCommand above is the lcdui Command of the system screens). */
    public Command2 menuKey;
    public Command2 backKey;
    /** The right soft key while a menu is open. */
    public Command2 cancelKey;
    /** The touch menu's back button. */
    public Bookmark backButton = new Bookmark();
    public PageWindow mainView;
    public Vector views = new Vector();
    public int viewIndex;
    public String inputText = "";
    public int inputState;
    /** 0 in the foreground, 1 paused. */
    public int state;
    public int screenMode;
    public Network sender;
    final ListMenu mainMenu;
    /** The main menu's sub-menus, which the key map's Page tools and Settings open. */
    final Bookmark pageTools;
    final Bookmark settings;
    private DownloadScreen downloads;
    private final Dialogs dialogs = new Dialogs();
    private final Extensions extensions = new Extensions();
    private Painter painter;
    private String toast;
    private long toastUntil;
    private TextBox input;
    private String findText = "";
    private boolean hashPrefix;
    private final Timer timer = new Timer();

    static {
        MultiME.classLoaded("AppContext");
    }

    private AppContext() {
        // Full-screen mode is set because this canvas paints its own title bar and soft-key bar.
        setFullScreenMode(true);
        // With no MIDlet instance, display stays null, and refresh then only calls repaint.
        display = WebClient.instance == null ? null : WebClient.instance.display;
        font = Util.fontOf(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        backCommand = new Command(StringTable.get(8), Command.BACK, 1);
        clearCommand = new Command(StringTable.get(556), Command.SCREEN, 2);
        okCommand = new Command(StringTable.get(29), Command.OK, 1);
        menuKey = new Command2(StringTable.get(3), (short) -1);
        backKey = new Command2(StringTable.get(8), (short) -1);
        cancelKey = new Command2(StringTable.get(116), (short) -1);
        backButton.kind = 16;
        backButton.label = StringTable.get(8);
        // measure reads the font for the bar height, so it must follow the font line.
        measure(getWidth(), getHeight());
        mainView = new PageWindow(this);
        // mainView is added first and closeWindow never removes it, so views[0] is always the main
        // window.
        views.addElement(mainView);
        mainMenu = new ListMenu(this);
        // nine items a level at most (digits 1-9 choose them): page commands and settings are sub-menus
        addItems(new int[] { 1, 421, 2, 1, 4, 6, 13, 371, 45, 379, 44, 377 }, null);
        pageTools = mainMenu.addItem(StringTable.get(411), (byte) -128, null);
        settings = mainMenu.addItem(StringTable.get(428), (byte) 122, null);
        mainMenu.addItem(StringTable.get(532), (byte) 23, null);
        addItems(new int[] { 12, 356, 11, 355, 5, 351, 3, 7, 37, 432, 102, 395, 61, 393, 62, 433, 31, 405 }, pageTools);
        addItems(new int[] { 123, 429, 82, 434, 66, 701, 87, 702 }, settings);
    }

    /** Adds main-menu items, {command, text id} pairs, under parent (null: the top level). */
    private void addItems(int[] items, Bookmark parent) {
        // The array must have an even length; an odd one throws at items[i + 1].
        for (int i = 0; i < items.length; i += 2) {
            mainMenu.addItem(StringTable.get(items[i + 1]), (byte) items[i], parent);
        }
    }

    /**
     * This is a lazy singleton. staticSuperCleaningRoutine sets it back to null, and the next call
     * then builds a new screen.
     */
    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    private static void measure(int w, int h) {
        // Both bars are a line plus 4 px high. With a 16 px line on a 240x320 screen, the bars are
        // 20 px and the page gets y 20 to 300. In full screen the page gets y 0 to 300.
        int bar = Util.lineHeight(font) + 4;
        screenWidth = w;
        screenHeight = h;
        contentTop = fullScreen ? 0 : bar;
        contentBottom[0] = h - bar;
        headerBounds[1] = contentTop;
        toolbarBounds[1] = bar;
        areaLeft = 0;
        areaTop = contentTop;
        areaRight = w;
        areaBottom = h - bar;
    }

    /** The start-up, on task 11: settings, key map, bookmarks, downloads, then the handshake. */
    public final void start() {
        KeyMapCanvas.loadDefaults();
        Config.load();
        reloadKeyMap();
        bid = BidSettings.bid;
        BookmarkPage.reloadBookmarks();
        firstStart = BookmarkPage.bookmarks.isEmpty();
        if (firstStart) {
            // a first start: the program's default bookmarks are stored, then read back (ids, placeholder)
            BookmarkPage.saveBookmarks(BookmarkPage.bookmarks, BookmarkPage.addDefaults(BookmarkPage.bookmarks, (short) 1));
            BookmarkPage.reloadBookmarks();
        }
        downloads = new DownloadScreen(this, mainView);
        mainView.setSoftkeys(menuKey, backKey);
        new ActionThread(0, null).start();
    }

    /** Applies the key map to the shortcut keys: the table is read at each key, so only its state resets. */
    public final void reloadKeyMap() {
        hashPrefix = false;
    }

    public static void pause() {
        getInstance().state = 1;
    }

    public static void resume() {
        getInstance().state = 0;
        getInstance().refresh();
    }

    /** Keeps what must outlive the run. */
    public static void shutdown() {
        Config.save();
    }

    /** Frees memory before a retry (of a failed save): the pages kept far back in the histories go. */
    public final void freeMemory(int bytes) {
        for (int i = 0; i < views.size(); i++) {
            ((PageWindow) views.elementAt(i)).trimHistory();
        }
        System.gc();
    }

    public final PageWindow currentView() {
        return (PageWindow) views.elementAt(viewIndex);
    }

    /** Window 1 is a new window; others are the open ones by index. */
    public final PageWindow getWindow(byte index) {
        // Index 1 always makes a new window, and so does any index past the end. Index 0 is the
        // main window.
        if (index == 1 || index >= views.size()) {
            PageWindow w = new PageWindow(this);
            views.addElement(w);
            return w;
        }
        return (PageWindow) views.elementAt(index);
    }

    public final void showWindow(PageWindow w) {
        int i = views.indexOf(w);
        // A window not yet in the list is added at the end and becomes the current one.
        if (i < 0) {
            views.addElement(w);
            i = views.size() - 1;
        }
        viewIndex = i;
        refresh();
    }

    public final void closeWindow(PageWindow w) {
        int i = views.indexOf(w);
        // The main window, or one not in the list, is never closed.
        if (w == mainView || i < 0) return;
        views.removeElementAt(i);
        // Focus goes back to the window that opened this one. It goes to 0 when there is no opener
        // or the opener has closed, since indexOf then gives -1.
        viewIndex = Math.max(0, views.indexOf(w.opener));
        refresh();
    }

    /** Runs a command of the main menu or of a shortcut key. */
    public final void runCommand(byte cmd) {
        PageWindow w = currentView();
        // page may be null (nothing loaded yet), so the cases that read it check for that first.
        Deck page = w.getResolvedPage();
        switch (cmd) {
        case 1:
            navigate(homeUrl());
            break;
        case 2:
            openUrl("http://");
            break;
        case 4:
            w.openScreen(null, false);
            w.openScreen(new BookmarkPage(this, w, 0), true);
            break;
        case 3:
            PanelManager.instance().show();
            break;
        case 5:
            w.openScreen(null, false);
            BookmarkPage add = new BookmarkPage(this, w, 2);
            w.openScreen(add, false);
            add.submitForm(0, page == null ? null : page.title, page == null ? null : page.action);
            break;
        case 11:
        case 12:
            w.go(cmd == 11 ? 1 : -1);
            break;
        case 13:
            new ActionThread(12, this).start();
            break;
        case 21:
        case 22:
            // a screen (the download manager's Back) gives way to the page under it; else the next window shows
            if (w.content != null) w.dispose();
            else viewIndex = (viewIndex + (cmd == 21 ? views.size() - 1 : 1)) % views.size();
            break;
        case 24:
            closeWindow(w);
            break;
        case 28:
            if (page != null && page.linkTarget() != null) {
                PageWindow target = getWindow((byte) 1);
                target.opener = w;
                showWindow(target);
                target.load(page.linkTarget(), null, null);
            }
            break;
        case 23:
            shutdown();
            WebClient.instance.notifyDestroyed();
            break;
        case 44:
        case 102:
            mainView.openScreen(null, false);
            mainView.openScreen(new FileBrowser(this, mainView, 0, cmd == 44 ? 0 : 1), true);
            // The file browser and the download manager always open in the main window, which then
            // becomes current.
            viewIndex = 0;
            break;
        case 45:
            // When the download manager is already shown, it is not opened again.
            if (mainView.content != downloads) {
                mainView.openScreen(null, false);
                // downloads is made here if start() has not run yet. Its soft keys are set again
                // otherwise.
                if (downloads == null) downloads = new DownloadScreen(this, mainView);
                else downloads.setCommands(downloads.leftKey, downloads.rightKey);
                mainView.openScreen(downloads, true);
            }
            viewIndex = 0;
            break;
        case 106:
            navigate("ext:add_dl/");
            break;
        case 37:
        case 61:
            w.askSave(cmd);
            break;
        case 14:
            // the window's previous page: in its history, or of the screen it shows
            w.navigateBack();
            break;
        case 31:
            if (page == null || page.action == null) showInvalidInput();
            else dialogs.show(page.title, page.action, null, 14);
            break;
        case 33:
        case 34:
        case 53:
        case 124:
            // a page up or down, the bottom or the top of the page
            w.scroll(cmd == 33 ? -1 : cmd == 34 ? 1 : cmd == 53 ? Short.MAX_VALUE : -Short.MAX_VALUE);
            break;
        case 62:
            askFind(w);
            // This returns without a refresh: a text box now covers the canvas, and restore()
            // refreshes when it closes.
            return;
        case 82:
            // touch mode: the menus show as a grid to tap; kept with the settings
            Theme.touchMode = 1 - Theme.touchMode;
            UiFlags.rounded = Theme.touchMode == 1;
            Config.save();
            break;
        case 89:
        case 122:
            mainMenu.open(w, cmd == 89 ? pageTools : settings);
            break;
        case -100:
            mainMenu.open(w);
            break;
        case 123:
            fullScreen = !fullScreen;
            // Re-measuring moves contentTop to 0 or back to the bar height, and every window lays
            // out again.
            sizeChanged(getWidth(), getHeight());
            break;
        case 66:
            display.setCurrent(new KeyMapCanvas(display, this));
            // This returns with no refresh, as another screen now takes the display; the same
            // holds for 87.
            return;
        case 87:
            BidSettings.openSettings();
            return;
        }
        refresh();
    }

    /** A command of a screen's menu (mode -120 bookmarks, -121 files, -122 downloads). */
    public final void runModeCommand(byte mode, byte cmd, Object data) {
        BaseScreen s = currentView().content;
        // The download manager lives in the main window (see 45), so its commands reach it even
        // when another window is current.
        if (mode == -122 && !(s instanceof DownloadScreen)) s = mainView.content;
        if (s instanceof BookmarkPage) {
            ((BookmarkPage) s).handleCommand(cmd, data);
        } else if (s != null) {
            s.handleAction(cmd);
        }
        refresh();
    }

    public final String homeUrl() {
        // A user home page that is null or "" falls back to the one the server named.
        return Util.notEmpty(userHomePage) ? userHomePage : homePage;
    }

    public final void navigate(String url) {
        navigate(url, 0);
    }

    public final void navigate(String url, int source) {
        openPage(url, 0, source, currentView());
    }

    /** Opens a page for a host's portal: the url is what is loaded. */
    public final void navigate(String host, int direct, int flags, String url, int source) {
        openPage(url, direct, source, currentView());
    }

    public final void openPage(String url, int direct, int source, PageWindow target) {
        // An empty address does nothing: no window change and no load.
        if (Util.isEmpty(url)) return;
        showWindow(target);
        target.openScreen(null, false);
        target.load(url, null, null);
    }

    /** An internal link of the vendor's service, served by its server. */
    public final void openLink(final String link) {
        // Service links work only in network mode 1; otherwise a toast explains why.
        if (Constants.networkMode != 1) {
            showToast(StringTable.get(626));
            return;
        }
        // The bookmark sync and the load run off the event thread, and the sync finishes before
        // the page is requested.
        new Thread() {
            public void run() {
                // the online bookmarks show what the server has: the phone's bookmarks go up first
                if (link.equals("u:bsc")) Network.syncAll();
                navigate(Constants.serviceUrl(link));
            }
        }.start();
    }

    /** Lets the user edit an address, then opens it. */
    public final void openUrl(String url) {
        // Addresses are capped at 1024 characters.
        input = new TextBox(StringTable.get(1), url, 1024, TextField.URL);
        input.addCommand(okCommand);
        input.addCommand(backCommand);
        input.setCommandListener(this);
        display.setCurrent(input);
    }

    /** Find in page (62): asks for a text, which the page then selects and shows, after the one found before. */
    private void askFind(final PageWindow w) {
        final TextBox box = new TextBox(StringTable.get(433), findText, 64, TextField.ANY);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                Deck page = w.getResolvedPage();
                // The text is kept even on Back, so the next search starts from it.
                findText = box.getString();
                // The height passed is that of the page area between the bars.
                if (c == okCommand && page != null && !page.find(findText, contentBottom[0] - contentTop)) {
                    showToast(StringTable.get(487));
                }
                restore();
            }
        });
        display.setCurrent(box);
    }

    public final void openLocalPage(String path) {
        mainView.openScreen(null, false);
        viewIndex = 0;
        mainView.openLocal(path);
    }

    /** Draws the shown page again (the bookmarks changed under it). */
    public final void reload(boolean force) {
        refresh();
    }

    /** Loads the page again (task 12). */
    public final void load(Deck deck) {
        // A reload happens only if the deck is still the page shown and no screen covers it. A
        // page the user has since left is not loaded again.
        if (deck != null && deck == currentView().getResolvedPage() && currentView().content == null) {
            currentView().reload(true, false);
        }
    }

    public final void showPage(byte window, Deck deck, byte source) {
        PageWindow w = getWindow(window);
        w.opener = currentView();
        showWindow(w);
        w.openSubPage(deck);
    }

    /** Sends a form request (AttributeReader.buildRequest) into the page that collect() prepared. */
    public final void submit(Object[] request, Object[] target) {
        ((PageWindow) target[0]).submit(request);
    }

    /** Leaves the current screen. */
    public final void goBack() {
        currentView().dispose();
    }

    public final Dialogs getDialogs() {
        return dialogs;
    }

    public final Extensions extensions() {
        return extensions;
    }

    public final PageWindow getOpener() {
        return currentView().opener;
    }

    public final void copyText(String text) {
        dialogs.show(null, text, null, 14);
    }

    /** Asks whether to open a finished download (dialog 74). */
    public final void openDialog(byte id, byte kind, final DownloadItem item) {
        dialogs.confirm(StringTable.get(id), new Runnable() {
            public void run() {
                downloads.openFile(item);
            }
        });
    }

    public final void showAlert(String text) {
        dialogs.show(null, text, this, 0);
    }

    public final void showAlert(String text, Displayable next) {
        dialogs.show(null, text, next, 0);
    }

    public final void setUpdated(boolean updated) {
        if (updated) showToast(StringTable.get(548));
    }

    public final void applyPackage(int index) {
        Config.applyPackage(index);
        refresh();
    }

    public final void closeDialog() {
        PageWindow w = currentView();
        if (w.dialogPage != null) {
            w.dialogPage = null;
            w.navigateBack();
        }
    }

    public final void restore() {
        display.setCurrent(this);
        refresh();
    }

    public final void showToast(String text) {
        toast = text;
        // A toast shows for 2500 ms. The repaint at 2600 ms comes after it has expired, so paint
        // drops it then. Any key clears it at once.
        toastUntil = System.currentTimeMillis() + 2500;
        refresh();
        timer.schedule(new TimerTask() {
            public void run() {
                refresh();
            }
        }, 2600);
    }

    public final void showError() {
        showToast(StringTable.get(88));
    }

    public final void showDone() {
        showToast(StringTable.get(189));
    }

    public final void showInvalidInput() {
        showToast(StringTable.get(703));
    }

    public final void showSaveFailed() {
        showToast(StringTable.get(704));
    }

    /** The main screen of LoadingCanvas's home button. */
    public final void applyScreenMode() {
        if (screenMode == 1) {
            navigate(homeUrl());
        }
    }

    /** After the pages were reloaded (LoadingCanvas mode 3). */
    public final void resetSession() {
        viewIndex = 0;
        refresh();
    }

    public static boolean isSupported(String name) {
        return name != null && name.indexOf('.') > 0;
    }

    public static String buildUrl(String prefix, String[] parts) {
        StringBuffer sb = new StringBuffer(prefix);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append('/');
            if (parts[i] != null) sb.append(TextUtil.urlEncode(parts[i]));
        }
        return sb.toString();
    }

    public static void layout(Deck deck) {
        deck.finish(true, -1);
    }

    public final void refresh() {
        repaint();
        // The repaint is flushed at once only in the foreground and while this canvas is the
        // current screen.
        if (display != null && state == 0 && display.getCurrent() == this) serviceRepaints();
    }

    public final void repaint(int what) {
        repaint();
    }

    protected final void sizeChanged(int w, int h) {
        measure(w, h);
        for (int i = 0; i < views.size(); i++) {
            ((PageWindow) views.elementAt(i)).relayout();
        }
    }

    protected final void paint(Graphics g) {
        // The Painter is reused while the platform hands over the same Graphics.
        if (painter == null || painter.graphics != g) painter = new Painter(g);
        Painter p = painter;
        // This catches a size change that was never reported through sizeChanged.
        if (getWidth() != screenWidth || getHeight() != screenHeight) sizeChanged(getWidth(), getHeight());
        PageWindow w = currentView();
        p.setFont(font);
        p.setColor(0xFFFFFF);
        p.fillRect(0, 0, screenWidth, screenHeight);
        // The page is drawn first, and the bars are drawn over it, so anything drawn past its area
        // is covered. The menu and the toast come last, on top.
        w.paint(p, 0, contentTop, screenWidth, contentBottom[0] - contentTop);
        int bar = screenHeight - contentBottom[0];
        p.setColor(0x2F63D8);
        p.fillRect(0, 0, screenWidth, contentTop);
        p.fillRect(0, contentBottom[0], screenWidth, bar);
        p.setColor(0xFFFFFF);
        Deck d = w.getResolvedPage();
        // The title is chosen in this order: the status text, then the page title, then the open
        // screen's path, then the page address.
        String title = w.status != null ? w.status : d == null ? "" : d.title != null ? d.title : w.content != null ? w.content.path : d.action;
        p.drawClippedString(title == null ? "" : title, 2, 0, screenWidth - 4, contentTop, 1, 2, "...", true, 0);
        Command2 left = w.getLeftSoftkey();
        Command2 right = w.getRightSoftkey();
        if (left != null) p.drawString(left.label, 2, contentBottom[0], screenWidth / 2, bar, 1, 2);
        if (right != null) p.drawString(right.label, screenWidth / 2, contentBottom[0], screenWidth / 2 - 2, bar, 3, 2);
        ListMenu m = w.openMenu();
        if (m == null && mainMenu.active == 1) m = mainMenu;
        if (m != null) {
            if (Theme.touchMode == 1) m.paint(p);
            else m.paintAll(p);
        }
        if (toast != null && System.currentTimeMillis() < toastUntil) {
            int th = Util.lineHeight(font) + 6;
            int ty = contentBottom[0] - th - 4;
            p.setColor(0x2A303F);
            p.fillRect(4, ty, screenWidth - 8, th);
            p.setColor(0xFFFFFF);
            p.drawClippedString(toast, 8, ty, screenWidth - 16, th, 2, 2, "...", true, 0);
        }
    }

    protected final void keyPressed(int keyCode) {
        int key = keyCode;
        // Only codes -1 to -5 are turned into game actions. Soft keys -6 and -7, and -8, pass
        // through unchanged.
        int action = keyCode < 0 && keyCode > -6 ? getGameAction(keyCode) : 0;
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) key = action;
        toast = null;
        PageWindow w = currentView();
        if (mainMenu.active == 1) {
            mainMenu.keyPressed(key);
        } else if (w.content != null && (key != -8 || w.dialogPage == null)) {
            w.mainPanel = w.content.menu;
            w.content.keyPressed(key, new int[1]);
        } else {
            w.keyPressed(key);
        }
        refresh();
    }

    protected final void pointerPressed(int x, int y) {
        pointer(x, y, 0);
    }

    protected final void pointerDragged(int x, int y) {
        pointer(x, y, 1);
    }

    protected final void pointerReleased(int x, int y) {
        pointer(x, y, 2);
    }

    /** A tap on an open menu goes to the menu; a tap on a soft-key label presses the soft key. */
    private void pointer(int x, int y, int type) {
        PageWindow w = currentView();
        ListMenu m = mainMenu.active == 1 ? mainMenu : w.openMenu();
        if (m != null) {
            m.pointerEvent(x, y, type);
        } else if (type == 2 && y >= contentBottom[0]) {
            // A tap released on the soft-key bar presses the left key on the left half and the
            // right key on the right half. keyPressed has already refreshed.
            keyPressed(x < screenWidth / 2 ? -6 : -7);
            return;
        }
        refresh();
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /** The program's own pages, by their ext: ids. */
    final void openInternal(PageWindow w, String url) {
        // The new offline-download id is matched anywhere in the address, not only at its start.
        if (url.indexOf("ext:dwo_new:") >= 0) {
            // a new offline download: the cloud section of the download manager shows it being submitted
            runCommand((byte) 45);
            downloads.addDownloadFromCommand(url);
            downloads.onPause();
        } else if (url.startsWith("ext:wo:")) {
            // a page of the vendor's service (an ext: one through its server), e.g. the offline-download offer
            url = url.substring(7);
            if (url.startsWith("ext:") && Constants.networkMode != 1) showToast(StringTable.get(626));
            else openPage(url.startsWith("ext:") ? Constants.serviceUrl("wo") + "?u=" + TextUtil.urlEncode(url) : url, 0, 0, w);
        } else if (url.startsWith("ext:add_dl/")) {
            addDownloadPage(w, url);
      } else if (url.startsWith("ext:dws")) {
            runCommand((byte) 45);
        } else if (url.startsWith("ext:bmk")) {
            runCommand((byte) 4);
        } else if (url.startsWith("ext:fls")) {
            runCommand((byte) 44);
        } else if (url.startsWith("ext:e:")) {
            openLink(url.substring(6));
        }
    }

    /**
     * The add-download page of ext:add_dl/url/referer/cookie/name/link mark/method/body/headers (parts URL-encoded):
     * the address (editable when there is none), the file name and the folder; OK runs addDownload. The fields
     * are named by the index of the part (the folder 8); the parts the user does not see go in hidden fields.
     */
    final void addDownloadPage(PageWindow w, String url) {
        // The 11 characters of "ext:add_dl/" are dropped. Parts: 0 address, 1 referer, 2 cookie, 3
        // name, 4 link mark, 5 method, 6 body, 7 headers. Missing parts become "".
        String[] p = Util.split(url.substring(11), "/");
        Deck d = Deck.obtain();
        d.setTitle(StringTable.get(583));
        String[] f = new String[8];
        for (int i = 0; i < 8; i++) {
            f[i] = i < p.length ? decode(p[i]) : "";
            // The name (3) is always a visible field. The address (0) is hidden only when one was
            // given; otherwise it becomes a visible field with the same name "0".
            if (i != 3 && (i > 0 || f[0].length() > 0)) d.addHiddenField(0, "" + i, null, f[i]);
        }
        d.addText(f[0]);
        if (f[0].length() == 0) addDownloadField(d, 730, 0, 0, "http://");
        addDownloadField(d, 731, 0, 3, f[3].length() > 0 ? f[3] : fileNameOf(f[0]));
        // A last folder of "/" means the roots: the first root is suggested, or "" when there is
        // none.
        String[] roots = "/".equals(DownloadScreen.lastFileFolder) ? FileHandle.open(null, -1).listRoots() : null;
        addDownloadField(d, 732, 2, 8, roots == null ? DownloadScreen.lastFileFolder : roots.length > 0 ? roots[0] : "");
        d.finish(true, -1);
        w.showDialog(d, null, null, StringTable.get(29), (byte) -98, null, StringTable.get(116), (byte) -1, null);
    }

    private static void addDownloadField(Deck d, int label, int type, int name, String value) {
        d.newLine();
        d.addText(StringTable.get(label));
        d.newLine();
        d.addField(type, "" + name, null, value, null, 0, 1, 1024, -1, 1, type, false);
    }

    private static String decode(String s) {
        try {
            return TextUtil.urlDecode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The file name in an address: its last path segment. */
    private static String fileNameOf(String url) {
        int q = url.indexOf('?');
        url = q < 0 ? url : url.substring(0, q);
        return decode(url.substring(url.lastIndexOf('/') + 1));
    }

    /** OK on the add-download page: the download is added and started, and the download manager shows it. */
    final void addDownload(PageWindow w, Deck page) {
        String[][] v = page.view.getFormValues();
        // There are nine slots, the parts 0-7 and the folder 8. Fields whose names fall outside
        // 0-8 are ignored.
        String[] f = new String[9];
        for (int i = 0; i < v[0].length; i++) {
            int k = Util.parseInt(v[0][i]);
            if (k >= 0 && k < 9) f[k] = v[1][i];
        }
        String dir = Util.nonNull(f[8]);
        // The folder is normalised by dropping a leading "/" and ensuring a trailing one, so
        // "/e:/dl" becomes "e:/dl/". An empty folder becomes "/", which the length check below
        // rejects.
        dir = (dir.startsWith("/") ? dir.substring(1) : dir) + (dir.endsWith("/") ? "" : "/");
        if (Util.isEmpty(f[3])) f[3] = fileNameOf(f[0]);
        boolean ok = false;
        try {
            FileHandle h = FileHandle.open(dir, 1);
            ok = dir.length() > 1 && h.exists() && h.isDirectory() && f[0].indexOf("://") > 0 && !f[0].endsWith("://");
            h.close();
        } catch (Exception e) {
            // no such folder (or none given): the page is shown again
        }
        if (!ok) {
            showInvalidInput();
            w.showDialog(page, null, null, StringTable.get(29), (byte) -98, null, StringTable.get(116), (byte) -1, null);
            return;
        }
        // Command 45 ensures the download manager exists and is shown before the item is added to
        // it.
        runCommand((byte) 45);
        DownloadScreen.addItem(f, dir, null);
        downloads.saveAndReset();
    }

    /** Opens the popup list of a select field; the choice becomes its value. */
    final void choose(final Deck deck, final byte[] record) {
        Vector options = deck.view.optionsFor(record);
        if (options == null || options.isEmpty()) return;
        ItemModel m = new ItemModel() {
            public void select(PopupList list, int id) {
                deck.view.selectOption(record, id);
                super.select(list, id);
            }
        };
        for (int i = 0; i < options.size(); i++) m.items.addElement(new ListItem(i, (String) options.elementAt(i), null));
        // The current value selects the starting option; a negative value starts at the first.
        m.initialIndex = Math.max(0, Util.parseInt(new String(AttributeReader.readChars(deck.strings, record))));
        new PopupList(m).show(this);
    }

    final void openMainMenu(PageWindow w) {
        mainMenu.open(w);
        refresh();
    }

    /** A key, or # then a key, runs the command the key map binds to it, or moves as its rows Up to Down say. */
    final void shortcut(int key) {
        // A first # only arms the prefix. A # while armed is looked up as # then #.
        if (key == KEY_POUND && !hashPrefix) {
            hashPrefix = true;
            return;
        }
        short slot = KeyMapCanvas.findEntryCode(key, hashPrefix);
        short cmd = KeyMapCanvas.commandFor(slot);
        // The slot is compared as a character. A slot equal to the code of '2', '4', '5', '6' or
        // '8' moves up, left, fire, right or down.
        int move = "24568".indexOf(slot);
        // Any key other than the arming # clears the prefix.
        hashPrefix = false;
        // -8888 means the key map binds no command to this slot.
        if (cmd != -8888) runCommand((byte) cmd);
        else if (move >= 0) currentView().forwardCommand(new int[] { UP, LEFT, FIRE, RIGHT, DOWN }[move], new int[1]);
    }

    public final void commandAction(Command c, Displayable d) {
        // When MultiME takes the command, this screen does nothing with it.
        if (MultiME.previewCommandAction(this, c, d)) return;
        if (d == input) {
            String url = input.getString();
            // The text is read before the box is dropped. The page loads only on OK and after the
            // canvas is back.
            input = null;
            restore();
            if (c == okCommand) navigate(url);
            return;
        }
        restore();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("AppContext");
    }

    public static void staticSuperCleaningRoutine() {
        // The next getInstance() then builds a new main screen.
        instance = null;
    }
}
