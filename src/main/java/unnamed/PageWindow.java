package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * A window of the main screen: its web pages with their history, or the pages of the screen it shows
 * (bookmarks, files, downloads), its soft keys and menus. Keys reach the screen first, then the window.
 */
public final class PageWindow implements CommandListener {
    /**
     * The screen shown, or null while the window shows web pages; it decides which page stack is
     * in use.
     */
    public BaseScreen content;
    /** The screen's options menu and the menu open over the page. */
    public ListMenu mainPanel;
    public ListMenu menuPanel;
    /** The window that opened this one (a file picker's form). */
    public PageWindow opener;
    /** The loader of the page that is coming. */
    public Network pageLoader;
    /**
     * The dialog page on top while a dialog is open, else null; while set the window counts as
     * busy.
     */
    public Deck dialogPage;
    /** The loading status shown in the title bar, or null. */
    public String status;

    private final AppContext app;
    /**
     * Web history: index is the current page, -1 when there is none, and pages after it are the
     * forward history.
     */
    private final Vector pages = new Vector();
    private int index = -1;
    /**
     * A screen's pages: the last is the current one, and at most 4 are kept.
     */
    private final Vector screenPages = new Vector();
    private Command2 left;
    private Command2 right;
    private Command2 dialogOk;
    private Command2 dialogCancel;
    private Command2 savedLeft;
    private Command2 savedRight;
    private byte confirmMode;
    private byte confirmCmd;
    private boolean confirmed;
    private TextBox editor;
    private byte[] editing;
    private Deck laid;
    private int laidVersion;
    /**
     * -1 never equals a real width, so the next paint lays the page out again.
     */
    private int laidWidth = -1;
    private int viewHeight;
    /**
     * Set by fetch and read by onLoaded: true puts the coming page in place of the current one.
     */
    private boolean replacing;
    /** The uploads of the form being sent, taken by the loader of its request. */
    DownloadScreen uploader;

    static {
        MultiME.classLoaded("PageWindow");
    }

    public PageWindow(AppContext app) {
        this.app = app;
        left = app.menuKey;
        right = app.backKey;
        // The blank page the window starts with; the first page with an action takes its place
        // (see openSubPage).
        openSubPage(Deck.obtain());
    }

    public static void addItem(Deck deck, int type, int w, int h, Object data) {
        deck.addEntry(type, w, h, data);
    }

    private Vector stack() {
        return content != null ? screenPages : pages;
    }

    public final Deck getResolvedPage() {
        Vector s = stack();
        // A screen always shows its last page; the web history shows the page at index, which may
        // have forward pages above it.
        int i = content != null ? s.size() - 1 : index;
        return i < 0 || i >= s.size() ? null : (Deck) s.elementAt(i);
    }

    /** Shows a screen in this window (null closes the one shown); root: build its first page. */
    public final void openScreen(BaseScreen screen, boolean root) {
        if (content != null) {
            // An open options menu is reset first, since the screen it belongs to goes away.
            if (mainPanel != null && mainPanel.active == 1) mainPanel.reset();
            content = null;
            mainPanel = null;
            screenPages.removeAllElements();
            dialogPage = null;
            setSoftkeys(app.menuKey, app.backKey);
        }
        if (screen != null) {
            if (dialogPage != null) onSoftkey(dialogCancel); // a screen over a dialog ends it as its Cancel does
            content = screen;
            mainPanel = screen.menu;
            if (root) {
                Deck first = Deck.obtain();
                screen.openRoot(first);
                // openRoot may already have opened a page of its own; only an empty stack gets the
                // first page.
                if (screenPages.isEmpty()) openSubPage(first);
            }
        }
        invalidatePage();
    }

    public final void openSubPage(Deck deck) {
        if (content == null) {
            // the first page takes the place of the blank one the window starts with
            if (index == 0 && deck.action != null && ((Deck) pages.elementAt(0)).action == null) index = -1;
            while (pages.size() > index + 1) pages.removeElementAt(pages.size() - 1);
            pages.addElement(deck);
            index = pages.size() - 1;
        } else {
            deck.owner = content;
            content.deck = deck;
            // a page of an id the screen already shows (a folder again) goes back to it, and only the last few are kept:
            // a screen goes back only from a form to its list
            for (int i = 0; i < screenPages.size(); i++) {
                String id = ((Deck) screenPages.elementAt(i)).action;
                if (id != null && id.equals(deck.action)) {
                    // Drops the page of the same id and everything above it; the new page is added
                    // in its place below.
                    screenPages.setSize(i);
                    break;
                }
            }
            screenPages.addElement(deck);
            // Only the 4 newest pages stay; the oldest is dropped.
            if (screenPages.size() > 4) screenPages.removeElementAt(0);
        }
        invalidatePage();
    }

    /** A screen's page in place of its current one; a screen that no longer shows (a late refresh) changes nothing. */
    public final void setPage(Deck deck) {
        if (content != null) put(deck);
    }

    private void put(Deck deck) {
        Vector s = stack();
        if (s.isEmpty()) {
            openSubPage(deck);
        } else {
            deck.owner = content;
            int i = content != null ? s.size() - 1 : index;
            // i > 0: a dialog with no page under it is itself replaced.
            if (dialogPage != null && s.elementAt(i) == dialogPage && i > 0) {
                // an open dialog stays on top: the page under it is replaced, its focus kept
                deck.view.select(deck.contentLayout, ((Deck) s.elementAt(--i)).cursorIndex, 0);
            }
            // The current page, or with a dialog open the page under it, is replaced in place; the
            // stack keeps its size.
            s.setElementAt(deck, i);
        }
    }

    public final void navigateBack() {
        if (content != null) {
            // The screen's first page is never popped; back on it does nothing here.
            if (screenPages.size() > 1) screenPages.removeElementAt(screenPages.size() - 1);
        } else if (index > 0) {
            index--;
        }
        invalidatePage();
    }

    /** Moves in the web history: -1 back, 1 forward. */
    public final void go(int step) {
        // -1 means no neighbour, which is also the case whenever a screen is shown.
        if (historyNeighbor(step) != -1) {
            index += step;
            invalidatePage();
        }
    }

    public final int historyNeighbor(int step) {
        int i = index + step;
        return content == null && i >= 0 && i < pages.size() ? i : -1;
    }

    final void trimHistory() {
        // Keeps at most 3 pages but never drops the current one or those after it: 6 pages at
        // index 4 become 3 pages at index 1.
        while (index > 0 && pages.size() > 3) {
            pages.removeElementAt(0);
            index--;
        }
    }

    /** Drops the pages kept in the history but the current one. */
    public final void clear() {
        Deck d = index >= 0 ? (Deck) pages.elementAt(index) : null; // the web page, also under a screen
        pages.removeAllElements();
        if (d != null) pages.addElement(d);
        // -1 when there was no web page.
        index = pages.size() - 1;
    }

    /** Loads the current page again; force: also while another load runs. */
    public final void reload(boolean force, boolean fromCache) {
        Deck d = getResolvedPage();
        // A reload replaces the current page instead of adding to the history; with nothing to
        // load the splash ends as failed.
        if (d != null && d.action != null && (force || !isLoading())) {
            fetch(d.action, null, null, true);
        } else {
            Network.endSplash(false);
        }
    }

    /** Closes the screen shown, and the window itself when it is an extra one with no page of its own. */
    public final void dispose() {
        openScreen(null, false);
        Deck d = getResolvedPage();
        // The main window is never closed here.
        if (this != app.mainView && (d == null || d.action == null)) app.closeWindow(this);
    }

    public final void setSoftkeys(Command2 l, Command2 r) {
        left = l;
        right = r;
        invalidatePage();
    }

    public final Command2 getLeftSoftkey() {
        return left;
    }

    public final Command2 getRightSoftkey() {
        return right;
    }

    /** The menu open over this window, if any. */
    final ListMenu openMenu() {
        // The screen's options menu takes the keys before the menu opened over the page.
        if (mainPanel != null && mainPanel.active == 1) return mainPanel;
        return menuPanel != null && menuPanel.active == 1 ? menuPanel : null;
    }

    public final boolean isOverlayActive() {
        return menuPanel != null && menuPanel.active == 1;
    }

    public final void openPageAt(Deck deck, int x, int y, ListMenu menu) {
        menuPanel = menu;
        menu.open(this);
        invalidatePage();
    }

    /** The soft keys nothing else took: the main menu, a dialog's keys, back. */
    public final void onSoftkey(Command2 c) {
        if (c == null) return;
        if (c == app.menuKey) {
            app.openMainMenu(this);
        } else if (c == dialogOk || c == dialogCancel) {
            Deck dialog = dialogPage;
            // dialogPage is cleared before the soft keys go back, so later keys no longer count as
            // the dialog's.
            dialogPage = null;
            setSoftkeys(savedLeft, savedRight);
            navigateBack();
            // On web pages navigateBack only moves the index; the dialog is also taken out so
            // going forward cannot reach it.
            if (content == null) pages.removeElement(dialog);
            // 37 saves the page and 61 the focused image; v[1] holds the field values, [0] the
            // name and [1] the folder.
            if (c == dialogOk && (c.id == 37 || c.id == 61)) {
                String[][] v = dialog.view.getFormValues();
                Deck d = getResolvedPage();
                if (v[1][0].trim().length() == 0 || v[1][1].length() == 0) {
                    // no name or no folder: as the add-download page, the dialog again
                    app.showInvalidInput();
                    // The same dialog page shows again with the same command, so what was typed
                    // stays.
                    showDialog(dialog, null, null, StringTable.get(29), (byte) c.id, null, StringTable.get(116), (byte) -1, null);
                } else if (c.id == 37) new DownloadScreen(app).saveRecord(v[1][1], v[1][0] + ".uhtml", d);
                else new DownloadScreen(app).saveBytes(v[1][1], v[1][0], d.imageBytes(d.currentNode, d.cursorIndex));
            }
            if (c == dialogOk && c.id == -99 && content instanceof DownloadScreen) {
                // the dialog's field is read from dialogPage, the item from the page under it
                dialogPage = dialog;
                ((DownloadScreen) content).onFileName();
                dialogPage = null;
            }
            // -98: the dialog's values go to addDownload.
            if (c == dialogOk && c.id == -98) app.addDownload(this, dialog);
        } else if (c == app.backKey) {
            // Back stops a load first, then goes back in the history, and only then closes an
            // extra window; the main window with nothing behind it stays.
            if (isLoading()) {
                // back while a page loads: the load stops, as the splash's cancel does
                pageLoader.setAborted(true);
                stopLoading(0);
            } else if (historyNeighbor(-1) != -1) go(-1);
            else if (this != app.mainView) dispose();
        }
    }

    /** Shows a dialog page with its own soft keys; the left one runs its command. */
    public final void showDialog(Deck page, Object a, Object b, String ok, byte okCmd, Object c, String cancel,
            byte cancelCmd, Object d) {
        // These soft keys come back when the dialog's OK or Cancel closes it.
        savedLeft = left;
        savedRight = right;
        dialogOk = new Command2(ok, okCmd);
        dialogCancel = new Command2(cancel, cancelCmd);
        openSubPage(page);
        dialogPage = page;
        setSoftkeys(dialogOk, dialogCancel);
    }

    /**
     * Asks the user before the command of a screen's menu runs. True: the question is shown and the command
     * comes back through AppContext.runModeCommand once confirmed; false: go on now.
     */
    public final boolean sendCommandWith(final byte mode, final byte cmd, final Object data) {
        // The run from confirm() passes here once without asking again.
        if (confirmed && confirmMode == mode && confirmCmd == cmd) {
            confirmed = false;
            return false;
        }
        // a bookmark of the same name: replace it (33 on adding, 34 on moving)? Else the plain question
        app.getDialogs().confirm(StringTable.get(mode == -120 && (cmd == 33 || cmd == 34) ? 757 + cmd : 705), new Runnable() {
            public void run() {
                confirm(mode, cmd, data);
            }
        });
        return true;
    }

    /** The user said yes: run the command again, past the question. */
    final void confirm(byte mode, byte cmd, Object data) {
        confirmMode = mode;
        confirmCmd = cmd;
        confirmed = true;
        app.runModeCommand(mode, cmd, data);
        // Cleared even when the command did not come back through sendCommandWith, so no later
        // command skips the question.
        confirmed = false;
    }

    public final void showWarnings(String[] warnings) {
        StringBuffer sb = new StringBuffer();
        // Warnings joined by single spaces; an empty array shows an empty toast.
        for (int i = 0; i < warnings.length; i++) sb.append(i > 0 ? " " : "").append(warnings[i]);
        app.showToast(sb.toString());
    }

    /** The keys of a window that shows web pages. */
    final void keyPressed(int key) {
        ListMenu m = openMenu();
        if (m != null) m.keyPressed(key);
        else forwardCommand(key, new int[1]);
    }

    /** What a key does when the screen did not take it: focus and scroll, fire, soft keys, shortcuts. */
    public final void forwardCommand(int key, int[] repeats) {
        Deck d = getResolvedPage();
        switch (key) {
        case Canvas.UP:
        case Canvas.DOWN:
            if (d != null) d.moveFocus(key == Canvas.UP ? -1 : 1, viewHeight);
            break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
            scroll(key == Canvas.LEFT ? -1 : 1);
            break;
        case Canvas.FIRE:
            performAction(Canvas.FIRE);
            break;
        case -6:
            onSoftkey(left);
            break;
        case -7:
            onSoftkey(right);
            break;
        case -8:
            if (dialogPage != null) onSoftkey(dialogCancel); // Clear on a dialog is its Cancel
            else if (content == null) go(-1);
            else navigateBack();
            break;
        default:
            app.shortcut(key);
        }
        // Every key repaints, whatever it did.
        invalidatePage();
    }

    /** Scrolls the page by views: -1 a page up, 1 a page down; enough of them reach the top or the bottom. */
    final void scroll(int views) {
        Deck d = getResolvedPage();
        if (d != null) {
            // Clamped to the page: with a view of 100 and content of 250, a page down from 100
            // stops at 150; content shorter than the view stays at 0.
            d.scrollY = Math.max(0, Math.min(d.scrollY + views * viewHeight, d.contentHeight() - viewHeight));
        }
    }

    /** Activates the focused item: follows a link, edits a field, toggles a box, opens a list. */
    public final void performAction(int key) {
        Deck d = getResolvedPage();
        byte[] rec = d == null ? null : d.getFocusedData();
        if (rec == null || !d.focusInView(viewHeight)) return; // paged past the focus: nothing is focused in view
        switch (rec[0]) {
        case 14:
            String url = d.linkTarget();
            if (url != null) app.openPage(url, 0, 0, this);
            break;
        case 7:
        case 8:
            editing = rec;
            // Parameter 2 of a text field set to 3 makes the editor hide what is typed.
            boolean secret = LayoutNode.readParam(rec, Deck.TEXT_FIELD_PARAMS, 2) == 3;
            // 4096 is the editor's maximum size; TextBox rejects a longer starting value with
            // IllegalArgumentException.
            editor = new TextBox(d.title == null ? "" : d.title,
                    new String(AttributeReader.readChars(d.strings, rec)), 4096,
                    secret ? TextField.PASSWORD : TextField.ANY);
            editor.addCommand(app.okCommand);
            editor.addCommand(app.backCommand);
            // The editor's OK and Back reach commandAction through this listener.
            editor.setCommandListener(symbols(editor));
            app.display.setCurrent(editor);
            break;
        case 4:
        case 5:
            d.view.toggle(rec);
            break;
        case 9:
            app.choose(d, rec);
            break;
        case 6:
            if (LayoutNode.readParam(rec, Deck.FILE_PARAMS, 0) != 2) {
                attach();
                break;
            }
            pick(1); // a folder field (input type 2): the folder picker writes the folder in
            break;
        case 13:
            DownloadScreen up = new DownloadScreen(app, d);
            Object[] request = d.view.request(rec, up);
            // The upload screen is kept only when the request has uploads.
            uploader = up.isUploading() ? up : null;
            submit(request);
            break;
        }
        invalidatePage();
    }

    /** A file field: the user chooses a file (the file picker, in a new window) or a photo from the camera. */
    private void attach() {
        final List choice = new List(StringTable.get(770), List.IMPLICIT,
                new String[] { StringTable.get(771), StringTable.get(772) }, null);
        choice.addCommand(app.backCommand);
        choice.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable s) {
                // Entry 1 opens the camera and leaves the display as it is; entry 0 restores it
                // and opens the file picker, Back only restores it.
                if (c == List.SELECT_COMMAND && choice.getSelectedIndex() == 1) {
                    CameraCanvas.open();
                    return;
                }
                app.restore();
                if (c == List.SELECT_COMMAND) pick(2);
            }
        });
        app.display.setCurrent(choice);
    }

    /** The file manager in a new window picks a folder (mode 1) or a file (mode 2) for this window's field. */
    private void pick(int mode) {
        PageWindow w = new PageWindow(app);
        w.opener = this;
        app.showWindow(w);
        // The picker's window shows first, then its root page is built in it.
        w.openScreen(new FileBrowser(app, w, mode, 0), true);
    }

    /** The text editor's listener: its Symbols command opens the symbol grid (GridPicker); the choice goes in at the cursor. */
    private CommandListener symbols(final TextBox box) {
        final Command symbols = new Command(StringTable.get(773), Command.SCREEN, 3);
        box.addCommand(symbols);
        return new CommandListener() {
            public void commandAction(Command c, Displayable s) {
                if (c != symbols) {
                    PageWindow.this.commandAction(c, s);
                    return;
                }
                final int at = box.getCaretPosition(); // MicroEmulator puts the cursor at the end when the box shows again
                // The symbols are the space-separated entries of string 774.
                String[] set = Util.split(StringTable.get(774), " ");
                GridPicker grid = new GridPicker(ItemSource.ofTexts(set), set, set);
                grid.listener = new ChoiceListener() {
                    public void onChoice(GridPicker picker) {
                        String t = box.getString(); // not insert(): MicroEmulator's drops the letter after the cursor
                        box.setString(t.substring(0, at) + picker.getSelectedValue() + t.substring(at));
                    }
                };
                grid.show(box);
            }
        };
    }

    public final void commandAction(Command c, Displayable s) {
        // A command taken by MultiME goes no further.
        if (MultiME.previewCommandAction(this, c, s)) return;
        Deck d = getResolvedPage();
        // Only OK writes the edited text into the field; Back drops it, and both close the editor.
        if (c == app.okCommand && editing != null && d != null) {
            d.view.setValue(AttributeReader.idOf(editing), editor.getString().toCharArray());
        }
        editing = null;
        editor = null;
        app.restore();
    }

    /** Puts a value into the focused field of this window's page (a picked folder or file). */
    public final void setText(String text) {
        Deck d = getResolvedPage();
        if (d != null) d.setValue(text.toCharArray());
    }

    public final void focusEntry(int id) {
        Deck d = getResolvedPage();
        // An id past the page's items is ignored.
        if (d != null && d.contentLayout != null && id < d.contentLayout.childCount) {
            d.view.select(d.contentLayout, id, 0);
        }
    }

    public final void activateEntry(int id, int[] repeats) {
        focusEntry(id);
        performAction(Canvas.FIRE);
    }

    public final boolean hasActiveLink() {
        Deck d = getResolvedPage();
        byte[] rec = d == null ? null : d.getFocusedData();
        return rec != null && rec[0] == 14;
    }

    public final boolean isLoading() {
        return pageLoader != null;
    }

    public final boolean isBusy() {
        return isLoading() || dialogPage != null;
    }

    public final boolean isReady(boolean any) {
        return !isLoading() && getResolvedPage() != null;
    }

    public final boolean isExpanded() {
        return AppContext.contentTop == 0;
    }

    /** Stops the page load (tag 0) from the splash's cancel. */
    public final void stopLoading(int tag) {
        // With pageLoader cleared, the page the stopped loader still delivers is dropped by
        // onLoaded.
        pageLoader = null;
        status = null;
        invalidatePage();
    }

    /** Loads a page into this window: web pages through Network, ext: ids into the program's own pages. */
    public final void load(String url, byte[] body, String contentType) {
        fetch(url, body, contentType, false);
    }

    /** replace: the page that comes takes the place of the current one (a reload). */
    private void fetch(String url, byte[] body, String contentType, boolean replace) {
        // ext: pages open at once: no loader is kept and the splash ends as done.
        if (url.startsWith("ext:")) {
            app.openInternal(this, url);
            Network.endSplash(true);
            return;
        }
        status = StringTable.get(184);
        replacing = replace;
        pageLoader = Network.loadPage(this, url, body, contentType);
        invalidatePage();
    }

    /** A page has come: it becomes the window's current one. */
    public final void onLoaded(Network loader, Deck deck) {
        // A loader that was stopped, or replaced by a newer load, is ignored: only the latest load
        // lands.
        if (loader != pageLoader) return;
        pageLoader = null;
        status = null;
        if (deck != null && replacing) put(deck);
        else if (deck != null) openSubPage(deck);
        // Only the main window records the last page.
        if (deck != null && this == app.mainView) Network.lastPage(deck.action);
        // Reset also when no page came, so the next load adds to the history again.
        replacing = false;
        app.refresh();
    }

    /** Opens a saved page (.uhtml); a big one is read on a thread behind the progress splash (mode 2). */
    public final void openLocal(String path) {
        final FileHandle f = FileHandle.open(path, 1);
        long size = 0;
        try {
            // A file that cannot be opened or sized shows an error.
            size = f.size();
        } catch (Exception e) {
            if (f != null) f.close();
            app.showError();
            return;
        }
        // Below 16 KB the page is read at once with no progress (size 0).
        if (size < 16384) {
            readLocal(f, 0);
            return;
        }
        final long all = size;
        Network.showSplash(2);
        new Thread() {
            public void run() {
                readLocal(f, all);
            }
        }.start();
    }

    /** Reads a saved page and shows it; with a size, tells the progress splash how far it got. */
    private void readLocal(FileHandle f, long size) {
        InputStream in = null;
        Deck d = null;
        try {
            in = f.openInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n, shown = 0; (n = in.read(buf)) > 0;) {
                b.write(buf, 0, n);
                // Progress runs in 60 steps sent as increments: for 32768 bytes, 4096 read gives
                // 7, 8192 gives 15 and sends 8.
                int p = size > 0 ? (int) (b.size() * 60 / size) : 0;
                Network.progress(p - shown);
                shown = p;
            }
            d = Deck.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
            openSubPage(d);
        } catch (Exception e) {
            app.showError();
        } finally {
            Util.closeQuietly(in);
            f.close();
            // Only the threaded read has a splash to end; it ends as done when a page was read.
            if (size > 0) Network.endSplash(d != null);
        }
    }

    /**
     * Save page (37) or Save image (61, the focused one): a dialog asks for a name and a folder (picked with the
     * file manager); OK saves the page as .uhtml, or the image's bytes.
     */
    final void askSave(byte cmd) {
        Deck d = getResolvedPage();
        byte[] image = cmd == 61 && d != null ? d.imageBytes(d.currentNode, d.cursorIndex) : null;
        // No dialog on a screen, on a page without an action (the blank one), or for Save image
        // with no focused image.
        if (content != null || d == null || d.action == null || cmd == 61 && image == null) {
            app.showInvalidInput();
            return;
        }
        Deck f = Deck.obtain();
        f.setTitle(StringTable.get(cmd == 61 ? 393 : 432));
        f.addText(StringTable.get(710));
        // an image's name takes the extension of its kind (JPEG, GIF, else PNG)
        String name = image == null ? (Util.isEmpty(d.title) ? "page" : d.title)
                : image[0] == (byte) 0xFF ? "image.jpg" : image[0] == 'G' ? "image.gif" : "image.png";
        // The name field comes first and the folder field second; onSoftkey reads them back as
        // v[1][0] and v[1][1].
        f.addField(0, "n", null, name, null, 0, 1, 64, -1, 1, 0, false);
        f.addText(StringTable.get(711));
        f.addField(2, "d", null, null, StringTable.get(712), 0, 1, -1, -1, 1, 2, false);
        f.finish(false, -1);
        // The dialog's OK carries cmd, which onSoftkey uses to choose what to save.
        showDialog(f, null, null, StringTable.get(29), cmd, null, StringTable.get(116), (byte) -1, null);
    }

    /** Sends a form request made by AttributeReader (collect or buildRequest). */
    public final void submit(Object[] request) {
        if (request == null) return;
        // The request holds the url, the body and the content type, in that order.
        load((String) request[0], (byte[]) request[1], (String) request[2]);
    }

    public final void invalidatePage() {
        app.repaint();
    }

    public final void flush() {
        app.serviceRepaints();
    }

    final void relayout() {
        laidWidth = -1;
    }

    public final void paint(Painter g, int x, int y, int w, int h) {
        // scroll, focus moves and performAction use the height of the last paint; it is 0 before
        // the first paint.
        viewHeight = h;
        Deck d = getResolvedPage();
        if (d == null) return;
        // A page is laid out again only when it, its version or the width changed.
        if (d != laid || d.version != laidVersion || w != laidWidth) {
            d.relayout();
            laid = d;
            laidVersion = d.version;
            laidWidth = w;
        }
        d.paint(g, x, y, w, h);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PageWindow");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
