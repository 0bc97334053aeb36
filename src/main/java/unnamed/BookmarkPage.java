/*
 * Keeps bookmarks and folders in one shared, persisted list and shows that list as browsable
 * pages. All entries live in the static bookmarks vector. Index 0 holds a placeholder that is
 * reused as the ".." row, and every other entry names its folder through parentId, with -1 meaning
 * the top level. Commands arrive through onAction, handleCommand and keyPressed. They change the
 * vector (add, edit, reorder, move, delete), call markDirtyAndSave to serialize it through Config,
 * and then rebuild the visible folder with refresh or openFolder. Mode 4 renders into the screen's
 * own deck, while other modes open sub-pages in a PageWindow.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Per-page state (mode, moveState, dirty, the commands) sits on the instance, while the entry
 * list, the id counter and the import buffer are static and shared by every page and by the static
 * helpers.
 */
public final class BookmarkPage extends BaseScreen {

    /**
     * Submits the edit and move forms. Its action string picks the branch in onAction.
     */
    private Command2 confirmCommand = null;
    /**
     * Leaves an edit or move form without saving anything.
     */
    private Command2 backCommand = null;
    /**
     * Created only in mode 2, where it takes the left softkey and opens the selected entry.
     */
    private Command2 listCommand = null;

    /**
     * Set by every save and never cleared here. While it is set, commit asks the app to reload.
     */
    private boolean dirty = false;
    /**
     * Element 0 is never a real entry, so every loop over this vector starts at index 1.
     * readBookmarks, parseDefaults and addDefaults each add that placeholder first.
     */
    public static Vector bookmarks;
    /**
     * Highest id handed out so far. New entries pre-increment it, so with nextId 7 the next entry
     * gets id 8. It is stored after the entry count and restored by readBookmarks.
     */
    private static short nextId;

    /**
     * 4 means sub-mode, drawing into this screen's deck with the full organize menu. 2 shows
     * listCommand on the left and commits on exit. Any other value builds the organize menu and
     * shows both keys.
     */
    private int mode = 0;

    /**
     * Context menu opened by showMenu at the selected row. Its item codes match cases in
     * handleCommand, and items with code 0 head a submenu.
     */
    private ListMenu menu = null;

    /**
     * Focus tracking for the next rebuild. It is 1 after edit, add, open or move-to-folder, 0
     * after delete or reorder, and -1 after a softkey or an explicit reset. populateForm restores
     * the saved focus and scroll only when it is 0 or -1.
     */
    private byte moveState = 0;

    /**
     * Decoded import text collected by appendData and consumed once by loadBookmarks.
     */
    private static StringBuffer pendingData;

    static {
        MultiME.classLoaded("ab");
        // The vector starts empty. The placeholder at index 0 arrives only when readBookmarks
        // finds stored data.
        bookmarks = new Vector();
        nextId = 1;
        pendingData = null;
    }

    public BookmarkPage(final AppContext aContext, final PageWindow aWindow) {
        // Without an explicit mode the page uses list mode 2.
        this(aContext, aWindow, 2);
    }

    public BookmarkPage(final AppContext aContext, final PageWindow aWindow, final int aMode) {
        super(aContext, aWindow);

        mode = aMode;

        // The left key opens the current menu. The right key either closes that menu, goes up one
        // folder, or commits at the top level.
        leftKey = new Command2(StringTable.get(3), (short) -1);
        rightKey = new Command2(StringTable.get(8), (short) -1);
        confirmCommand = new Command2(StringTable.get(26), (short) -1);
        backCommand = new Command2(StringTable.get(8), (short) -1);

        // Mode 4 passes no right key. setCommands then supplies app.backKey because the left key
        // is leftKey.
        if (mode == 4) {
            buildCommands();
            setCommands(leftKey, null);
        }
        else if (mode == 2) {
            listCommand = new Command2(StringTable.get(29), (short) -1);
            setCommands(listCommand, rightKey);
        }
        else {
            buildCommands();
            setCommands(leftKey, rightKey);
        }
        // Built in every mode, but showMenu opens it only in sub-mode.
        menu = new ListMenu(10, -120, app, (byte) 0);
        menu.addItem(StringTable.get(35), (byte) 6, null);
        menu.addItem(StringTable.get(13), (byte) 11, null);
        menu.addItem(StringTable.get(18), (byte) 12, null);
        menu.addItem(StringTable.get(14), (byte) 13, null);
        menu.addItem(StringTable.get(15), (byte) 14, null);
        // addItem returns a handle that the next two items take as their parent, which nests them
        // under this entry.
        final Bookmark addressMenu = menu.addItem(StringTable.get(39), (byte) 0, null);
        menu.addItem(StringTable.get(405), (byte) 8, addressMenu);
        menu.addItem(StringTable.get(406), (byte) 9, addressMenu);
        menu.addItem(StringTable.get(40), (byte) 35, null);
    }

    private final boolean isSubMode() {
        if (mode == 4) return true;
        return false;
    }

    /**
     * In sub-mode the app's menu key goes straight to the view's softkeys. A leftKey paired with
     * null or the back key gets app.backKey on the right, so openFolder's setCommands(leftKey,
     * null) ends as (leftKey, backKey). Outside sub-mode both keys go to the window, and nothing
     * happens when the window is null.
     */
    public final void setCommands(final Command2 left, final Command2 right) {
        if (isSubMode()) {
            if (left == app.menuKey) {
                currentView().setSoftkeys(left, right);
            }
            else {
                Command2 realRight = right;
                if (left == leftKey && (right == null || right == app.backKey)) {
                    realRight = app.backKey;
                }
                super.setCommands(left, realRight);
            }
        }
        else {
            if (window != null) window.setSoftkeys(left, right);
        }
    }

    /**
     * Sub-mode uses the menu that buildCommands stores in super.menu. Other modes use the window's
     * main panel.
     */
    private final ListMenu currentMenu() {
        if (isSubMode()) {
            return super.menu;
        }
        else {
            return window.mainPanel;
        }
    }

    private final PageWindow currentView() {
        return isSubMode() ? app.currentView() : window;
    }

    /**
     * Every lookup of the cursor and its row goes through here, so in sub-mode they all read this
     * screen's deck.
     */
    private Deck currentForm() {
        return isSubMode() ? deck : currentView().getResolvedPage();
    }

    /**
     * Sub-mode reuses its own deck and bumps refCount so the caller can treat it like an obtained
     * deck. Other modes get a fresh Deck.obtain.
     */
    private final Deck newForm() {
        final Deck f;
        if (isSubMode()) {
            deck.refCount++;
            f = deck;
        }
        else {
            f = Deck.obtain();
        }
        return f;
    }

    /**
     * Only a fresh deck needs opening as a sub-page. The reused sub-mode deck is already on
     * screen.
     */
    private final void attachForm(final Deck deck) {
        if (!isSubMode()) {
            window.openSubPage(deck);
        }
    }

    /**
     * Clears the sub-mode deck and lays it out across the app area before content is rewritten
     * into it. The width is areaRight - areaLeft. Outside sub-mode, or without a deck, it does
     * nothing.
     */
    private final void drawSelection() {
        if (isSubMode() && deck != null) {
            deck.setDirty(true);
            deck.reset();
            deck.drawFlags |= 6;
            deck.setLayout(9);
            deck.setBounds(AppContext.areaLeft, AppContext.areaTop, AppContext.areaRight - AppContext.areaLeft);
            deck.setScroll(AppContext.areaBottom, AppContext.areaRight - deck.scrollY);
            deck.relayout();
        }
    }

    /**
     * Records where focus should return after the next rebuild. Example: cmd 13 sets moveState 0,
     * stores the selected entry's hash in pendingHash and the deck's scrollPos in savedIndex, so
     * the moved entry is refocused. Cmd 11 sets moveState 1, so nothing is restored. Codes not
     * listed here change nothing.
     */
    private void updateKeyState(final int cmd) {
        Bookmark bm = null;
        // Delete (12) skips the lookup so the neighbour hash its caller already stored in
        // pendingHash survives.
        if (cmd != 12) bm = selectedBookmark();
        if (cmd == 11 || cmd == 21 || cmd == 22 || cmd == 1 || cmd == 13 || cmd == 14 || cmd == 12
                || cmd == 15 || cmd == 2 || cmd == 3 || cmd == 53) {
            if (cmd == 11 || cmd == 21 || cmd == 22 || cmd == 1 || cmd == 53 || cmd == 15) {
                moveState = 1;
            }
            else {
                moveState = 0;
            }
            if (bm != null) {
                pendingHash = bm.hashCode();
            }
            savedIndex = deck.scrollPos;
        }
        else if (cmd == -7 || cmd == -6 || cmd == -1) {
            moveState = -1;
        }
    }

    /**
     * Sub-mode draws into its own deck, so only the window mode has something to close.
     */
    private final void hideMenu() {
        if (!isSubMode()) {
            window.dispose();
        }
    }

    /**
     * Reloads the stored list, then fills the given deck with the top-level entries.
     */
    public final void openRoot(final Deck deck) {
        goToRootLevel();
        openFolderForm(deck, "/", (short) -1);
    }

    /**
     * Replaces the in-memory vector and nextId with the stored copy.
     */
    public final void goToRootLevel() {
        currentId = -1;
        reloadNextId();
    }

    /**
     * Adds one row per entry whose parentId equals currentId, in vector order, so vector order is
     * display order. Constants.addItem receives the vector index and the row number. After the
     * rows, the method appends the extra top-level node, restores saved focus and scroll, and
     * picks a default cursor.
     */
    public final void populateForm(final Deck form) {
        form.flags |= 5;
        // When styleBits lacks 32 the form is built in update mode and then finished and selected
        // at the end. Otherwise rows are only added.
        final boolean writing = !Util.hasFlag(form.styleBits, 32);
        AppContext.getInstance().getDialogs();
        if (writing) form.setUpdating(true);
        final int count = bookmarks.size();
        int idx = 0;
        if (currentId != -1) {
            // element 0 is reused as the ".." entry leading to the parent folder
            final Bookmark parent = (Bookmark) bookmarks.elementAt(0);
            parent.id = findById(currentId).parentId;
            parent.parentId = currentId;
            // Flags 3 set the folder bit, so opening the row calls openFolder with the parent's
            // id. They also set bit 2, which the edit, delete, move-to-folder and duplicate checks
            // refuse.
            parent.flags = 3;
            idx++;
            Constants.addItem(form, 0, 0);
        }
        form.currentNode = form.contentLayout;
        // idx keeps counting displayed rows, so real rows start at 1 when the ".." row is present.
        for (int i = 1; i < count; i++) {
            final Bookmark bm = (Bookmark) bookmarks.elementAt(i);
            final int hash = bm.hashCode();
            if (bm.parentId == currentId) {
                Constants.addItem(form, i, idx++);
                // The first time the tracked entry is added, the cursor goes to its row and
                // pendingHash is cleared so the restore happens only once.
                if (pendingHash == hash && (moveState == -1 || moveState == 0)) {
                    form.currentNode = form.contentLayout;
                    form.cursorIndex = form.contentLayout.childCount - 1;
                    pendingHash = -1;
                }
            }
        }
        // The top level gets an extra icon node for the resource key "ext:e:u:bsc", labelled with
        // string 34, after all entries.
        if (currentId == -1) {
            form.addNode(form.createIcon(Util.loadBytes("ext:e:u:bsc"), 1, 0, null, null), "ext:e:u:bsc", StringTable
                    .get(34), form.color);
        }
        // The scroll position saved by updateKeyState is reapplied only when a cursor row exists
        // and moveState allows it, and then it is cleared.
        if (savedIndex != -1 && form.currentNode != null && form.cursorIndex != -1
                && (moveState == -1 || moveState == 0)) {
            form.focusIndex = form.scrollPos = savedIndex;
            savedIndex = -1;
        }
        // With no cursor yet, focus skips the ".." row when another row exists. Example: a folder
        // holding one bookmark has two children, so row 1 is chosen. The top level always takes
        // row 0.
        if (form.currentNode != null && form.cursorIndex == -1) {
            if (form.currentNode.childCount > 1 && currentId != -1) {
                form.defaultIndex = 1;
                form.cursorIndex = 1;
            }
            else {
                form.defaultIndex = 0;
                form.cursorIndex = 0;
            }
        }
        if (writing) {
            form.finish(true);
            form.view.select(form.currentNode, form.cursorIndex, 0);
        }
    }

    /**
     * path and currentId must be set before populateForm, which filters on currentId. Exceptions
     * are swallowed, so a failed build leaves the form partly filled.
     */
    private void openFolderForm(final Deck form, final String action, final short domain) {
        drawSelection();
        path = action;
        currentId = domain;
        try {
            form.setTarget("ext:bmk");
            // At the top level the title gets only a space after string 6, and inside a folder it
            // gets the path.
            form.setTitle(Util.labelOf(StringTable.get(6), " " + (currentId == -1 ? "" : path)));
            populateForm(form);
        }
        catch (final Exception ex) {
        }
    }

    /**
     * Linear scan from index 1, so the placeholder never matches even after its id is set. It
     * returns the first match, or null when there is none.
     */
    private static Bookmark findById(final int id) {
        Bookmark bm = null;
        final int count = bookmarks.size();
        for (int i = 1; i < count; i++) {
            bm = (Bookmark) bookmarks.elementAt(i);
            if (bm.id == id) {
                return bm;
            }
        }
        return null;
    }

    /**
     * Direct children in vector order. It returns an empty array, not null, when there are none.
     */
    private static Bookmark[] childrenOf(final int parentId) {
        final int count = bookmarks.size();
        final Vector result = new Vector();
        Bookmark bm = null;
        for (int i = 1; i < count; i++) {
            bm = (Bookmark) bookmarks.elementAt(i);
            if (bm.parentId == parentId) {
                result.addElement(bm);
            }
        }
        final Bookmark[] array = new Bookmark[result.size()];
        result.copyInto(array);
        return array;
    }

    /**
     * Builds radio group "cl" with "-1" (top level) first, then one option per folder by id,
     * marking the current folder. The add-bookmark branch of onAction parses the chosen value as
     * the parentId.
     */
    private void addCatalogFields(final Deck form) {
        form.addElement(0, "cl", form.color, false);
        form.addRadioOption(StringTable.get(31), "-1", false);
        final int count = bookmarks.size();
        for (int i = 1; i < count; i++) {
            final Bookmark bm = (Bookmark) bookmarks.elementAt(i);
            if ((bm.flags & 1) == 1) {
                final int key = bm.id;
                final boolean isCurrent = key == currentId;
                form.addRadioOption(bm.name, String.valueOf(key), isCurrent);
            }
        }
        form.end(0);
    }

    /**
     * Form modes: 0 adds a bookmark, 1 adds a folder, 2 edits a bookmark, 3 edits a folder, and 4
     * is mode 0 plus hidden field "w". The target "ext:bmk" plus a suffix selects the onAction
     * branch. Fields are n for the name, v for the URL, cl for the folder, i for the id and w for
     * the direct flag.
     */
    private void buildEditForm(final Deck form, int mode, final String name, final String url,
            final int id) {
        drawSelection();
        boolean direct = false;
        try {
            String write = null;
            final String head = "ext:bmk";
            String tail = null;
            form.setUpdating(true);
            switch (mode) {
            case 4:
                direct = true;
                // Case 4 falls through into case 0. Resetting mode also gives it the folder choice
                // added for mode 0 below.
                mode = 0;
            case 0:
                write = StringTable.get(10);
                form.setTitle(write);
                tail = StringTable.get(23);
                form.writeText(tail.toCharArray());
                tail = "-add-bookmark";
                break;
            case 1:
                write = StringTable.get(11);
                form.setTitle(write);
                form.writeText(StringTable.get(11).toCharArray());
                tail = "-add-catalog";
                break;
            case 2:
                write = StringTable.get(27);
                form.setTitle(write);
                tail = StringTable.get(24);
                form.writeText(tail.toCharArray());
                tail = "-mod-bookmark";
                break;
            case 3:
                write = StringTable.get(28);
                form.setTitle(write);
                tail = StringTable.get(22);
                form.writeText(tail.toCharArray());
                tail = "-mod-catalog";
                break;
            default:
            }
            form.setTarget(head + tail);
            form.flags |= 7;
            form.newLine();
            form.addField(0, "n", null, name, null, form.color, 1, 1024, -1, 1, 0, false);
            // The URL stays editable when it is empty or fails TextUtil.isValidUrl. A valid URL
            // passed in is kept as hidden field "v" and cannot be changed in the form.
            if (mode == 2 || mode == 0) {
                if (!Util.notEmpty(url) || !TextUtil.isValidUrl(url)) {
                    form.writeText(StringTable.get(25).toCharArray());
                    form.newLine();
                    form.addField(0, "v", null, url, null, form.color, 1, 1024, -1, 1, 0, false);
                }
                else {
                    form.addHiddenField(0, "v", null, url);
                }
                if (mode == 0) {
                    form.newLine();
                    form.writeText(StringTable.get(22).toCharArray());
                    form.newLine();
                    addCatalogFields(form);
                }
            }
            // The edit branches in onAction look the entry up again by this hidden id.
            if (mode == 2 || mode == 3) {
                form.addHiddenField(0, "i", null, String.valueOf(id));
            }
            if (direct) {
                form.addHiddenField(0, "w", null, "1");
            }
            form.finish(true);
        }
        catch (final Exception ex) {
        }
    }

    public final void openTopFolder() {
        openFolder((short) -1);
    }

    /**
     * Rebuilds the folder currently shown, which is how most commands show their changes.
     */
    private void refresh() {
        openFolder(currentId);
    }

    /**
     * Builds the path by walking parentId links up to the top, pushing names and popping them in
     * reverse. Example: folder 7 "News" inside folder 3 "Misc" pushes News, then Misc, and popping
     * gives "/Misc/News/". It then fills a form, attaches it, sets the softkeys for the mode and
     * repaints.
     */
    private void openFolder(final short folderId) {
        currentId = folderId;
        short id = currentId;
        String fullPath = "/";
        final Stack stack = new Stack();
        Bookmark bm;
        // collect folder names from the current folder up to the root
        for (; id != -1 && (bm = findById(id)) != null; id = bm.parentId) {
            stack.push(bm.name);
        }
        while (stack.size() != 0) {
            final String part = (String) stack.pop();
            fullPath = fullPath + part + "/";
        }
        path = fullPath;
        final Deck form = newForm();
        openFolderForm(form, path, currentId);
        attachForm(form);
        if (isSubMode()) {
            setCommands(leftKey, null);
        }
        else if (mode != 2) {
            setCommands(leftKey, rightKey);
        }
        else {
            setCommands(listCommand, rightKey);
        }
        currentView().invalidatePage();
    }

    /**
     * type is a buildEditForm mode. The id passed is -1, so only the add modes fit here.
     */
    public final void submitForm(final int type, final String initialTitle, final String initialURL) {
        final Deck form = newForm();
        buildEditForm(form, type, initialTitle, initialURL, -1);
        attachForm(form);
        setCommands(confirmCommand, backCommand);
        form.show(true, -1);
    }

    /**
     * True when domain is an ancestor of valid. Example: domain 3 and valid 7, whose parent 5 has
     * parent 3. Entry 7's parent 5 is not 3, so the walk moves to 5, whose parent is 3, and
     * returns true. Valid itself is not compared with domain.
     */
    private static boolean isDescendant(final int domain, final int valid) {
        int id = valid;
        boolean result = false;
        Bookmark bm;
        while (true) {
            bm = findById(id);
            if (bm == null || bm.parentId == -1) break; // a broken chain ends as the top does
            if (bm.parentId == domain) {
                result = true;
                break;
            }
            id = bm.parentId;
        }
        return result;
    }

    /**
     * Only rows whose record starts with type byte 59 are entries. A parameter of the record
     * indexes form.entries, and the first Integer there is read as an index into bookmarks. An
     * out-of-range index gives null.
     */
    public final Bookmark selectedBookmark() {
        final Deck form = currentForm();
        final byte[] data = Deck.recordOf(form.currentNode, form.cursorIndex);
        if (data != null && data[0] == 59) {
            final int tag = LayoutNode.readParam(data, Deck.ENTRY_PARAMS, 0);
            final Object[] info = (Object[]) form.entries.elementAt(tag);
            final int index = ((Integer) info[0]).intValue();
            if (index >= 0 && index < bookmarks.size()) {
                return (Bookmark) bookmarks.elementAt(index);
            }
        }
        return null;
    }

    /**
     * extra holds the vector index and the row number. Rows alternate background colours by row
     * parity unless the alternate theme is on. A folder row gets icon 27 when bit 2 is set and
     * icon 26 otherwise, and a bookmark row gets icon 28. The method returns false without extra
     * or entry.
     */
    public final static boolean paintItem(final Painter g, final Deck form, final byte[] entry,
            final Object extra) {
        if (extra == null) return false;
        final Object[] items = (Object[]) extra;
        final int id = ((Integer) items[0]).intValue();
        final int index = ((Integer) items[1]).intValue();
        final Bookmark bm = (Bookmark) bookmarks.elementAt(id);
        if (entry != null && bm != null) {
            // Param 1 packs x (high) and y (low). Param 5 packs width (high) and height (low).
            final int x = LayoutNode.getPackedHigh(entry, 1);
            final int y = LayoutNode.getPackedLow(entry, 1);
            final int height = LayoutNode.getPackedLow(entry, 5);
            final int width = LayoutNode.getPackedHigh(entry, 5);
            if (!Theme.isAltTheme()) {
                g.setColor((index % 2 == 0) ? Theme.colors[308] : Theme.colors[309]);
                g.fillRect(x, y, width, height);
            }
            // Centres the 15-pixel icon: with height 21 the icon draws at y + 3.
            final int iy = y + ((height - 15) >> 1);
            Image icon = null;
            if ((bm.flags & 1) == 1) {
                if (Util.hasFlag(bm.flags, 2)) {
                    icon = Config.getIcon(27);
                }
                else {
                    icon = Config.getIcon(26);
                }
            }
            else if ((bm.flags & 1) == 0) {
                icon = Config.getIcon(28);
            }
            if (icon != null) g.drawImage(icon, x, iy, 20);
            g.setFont(Theme.colors[245]);
            // An empty name is replaced by a space in the entry itself, not only for this draw.
            if (Util.isEmpty(bm.name)) bm.name = " ";
            g.setColor(form.color);
            // Text starts 15 pixels right of x, past the icon, and is clipped with "..." to the
            // remaining width.
            g.drawClippedString(bm.name, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
            return true;
        }
        else return false;
    }

    public final void onAction(final Command2 c) {
        if (c == null) return;
        else if (c == leftKey) {
            currentMenu().open(currentView());
            currentView().invalidatePage();
        }
        else if (c == rightKey) {
            if (currentMenu() != null && currentMenu().active == 1) {
                currentMenu().reset();
                currentView().invalidatePage();
            }
            else if (currentId != -1) {
                final Bookmark bm = findById(currentId);
                openFolder(bm.parentId);
            }
            else {
                commit();
                app.refresh();
            }
        }
        else if (c == confirmCommand) {
            final Deck form = currentForm();
            final String[][] fields = form.view.getFormValues();
            final Bookmark newItem = new Bookmark();
            if (form.action.equals("ext:bmk-add-bookmark")) {
                final String name = AttributeReader.getAttribute(fields[0], fields[1], "n");
                final String url = AttributeReader.getAttribute(fields[0], fields[1], "v");
                final String direct = AttributeReader.getAttribute(fields[0], fields[1], "w");
                // A missing or non-numeric "cl" leaves -1, so the entry goes to the top level.
                int catalog = -1;
                try {
                    catalog = Integer.parseInt(AttributeReader.getAttribute(fields[0], fields[1], "cl"));
                }
                catch (final Exception badId) {
                    // invalid
                }
                // An empty name or URL shows toast 33 and keeps the form open.
                if (name == null || name.length() == 0 || url == null || url.length() == 0) {
                    app.showToast(StringTable.get(33));
                    return;
                }
                newItem.name = name;
                newItem.url = url;
                // Flags 4 leave the folder bit clear. 0x10 marks direct opening, which
                // openBookmark reads as bit 16.
                newItem.flags = 4;
                if (direct != null) {
                    newItem.flags |= 0x10;
                }
                // The id is consumed before the duplicate check, even when the new entry replaces
                // a duplicate.
                nextId++;
                newItem.id = nextId;
                newItem.parentId = (short) catalog;
                // A same-named bookmark in the target folder is replaced in place through command
                // 33, so it keeps its position.
                final Bookmark dup = findDuplicate(newItem, newItem.parentId);
                if (dup != null) {
                    handleCommand((byte) 33, new Bookmark[] { dup, newItem });
                    app.refresh();
                    return;
                }
                else {
                    addBookmark(newItem);
                }
            }
            else if (form.action.equals("ext:bmk-add-catalog")) {
                final String name = AttributeReader.getAttribute(fields[0], fields[1], "n");
                if (name == null || name.length() == 0) {
                    app.showToast(StringTable.get(33));
                    return;
                }
                newItem.name = Util.normalize(name);
                newItem.url = "";
                // Flags 5 mark a folder. It is created in the folder now shown, and a same-named
                // folder there blocks it with toast 41.
                newItem.flags = 5;
                nextId++;
                newItem.id = nextId;
                newItem.parentId = currentId;
                final Bookmark dup = findDuplicate(newItem, newItem.parentId);
                if (dup != null) {
                    app.showToast(StringTable.get(41));
                    return;
                }
                else {
                    addBookmark(newItem);
                }
            }
            else if (form.action.equals("ext:bmk-mod-bookmark")) {
                final String name = AttributeReader.getAttribute(fields[0], fields[1], "n");
                final String url = AttributeReader.getAttribute(fields[0], fields[1], "v");
                if (name == null || name.length() == 0 || url == null || url.length() == 0) {
                    app.showToast(StringTable.get(33));
                    return;
                }
                else {
                    final String hash = AttributeReader.getAttribute(fields[0], fields[1], "i");
                    // The hidden "i" field from buildEditForm identifies the entry, which is
                    // changed in place and saved.
                    final Bookmark update = findById(Integer.parseInt(hash));
                    update.name = name;
                    update.url = url;
                    markDirtyAndSave();
                }
            }
            else if (form.action.equals("ext:bmk-mod-catalog")) {
                final String name = AttributeReader.getAttribute(fields[0], fields[1], "n");
                if (name == null || name.length() == 0) {
                    app.showToast(StringTable.get(33));
                    return;
                }
                else {
                    final String hash = AttributeReader.getAttribute(fields[0], fields[1], "i");
                    final Bookmark update = findById(Integer.parseInt(hash));
                    update.name = name;
                    markDirtyAndSave();
                }
            }
            else if (form.action.equals("ext:bmk-list-catalog")) {
                final String id = AttributeReader.getAttribute(fields[0], fields[1], "id");
                final String idx = AttributeReader.getAttribute(fields[0], fields[1], "catalog");
                if (idx != null) {
                    final int key = Util.parseInt(id);
                    final int parentId = Util.parseInt(idx);
                    final Bookmark root = findById(key);
                    final Bookmark dup = findDuplicate(root, parentId);
                    if (dup != null && root != dup) {
                        handleCommand((byte) 34, new Bookmark[] { dup, root });
                        app.refresh();
                        return;
                    }
                    else if (dup == null) {
                        setParent(key, parentId);
                        openFolder((short) parentId);
                        return;
                    }
                }
                else {
                    onAction(backCommand);
                }
            }
            // Branches that finish without returning land here. Mode 2 commits and leaves, and
            // other modes rebuild the current folder.
            if (mode != 2) {
                refresh();
            }
            else {
                commit();
                app.refresh();
            }
        }
        else if (c == backCommand) {
            if (mode != 2) {
                refresh();
            }
            else {
                commit();
                app.refresh();
            }
        }
        else if (c == listCommand) {
            // Opens the selected entry in the current view.
            openSelected(false);
        }
        else if (c != null) {
            // Any other command is handed to the view.
            currentView().onSoftkey(c);
        }
    }

    /**
     * Closes the window outside sub-mode. If anything was saved, it also asks the app to reload.
     */
    private final void commit() {
        hideMenu();
        if (dirty) {
            app.reload(true);
        }
    }

    public final void handleAction(final byte aCommand) {
        handleCommand(aCommand, null);
    }

    /**
     * Most codes record focus first. Delete (12) records after choosing a neighbour, and merge
     * (34) resets with -1 itself. Commands 4, 12, 33 and 34 are offered to the view through
     * sendCommandWith first and run here only when the view does not handle them.
     */
    public final void handleCommand(final byte cmd, final Object data) {
        if (cmd != 12 && cmd != 34) {
            updateKeyState(cmd);
        }
        final Deck form = currentForm();
        switch (cmd) {
        case 1:
            // Acts like key 8, which opens the selected entry.
            keyPressed(8, new int[1]);
            break;
        case 2:
            if (form.cursorIndex >= 0) {
                // Moves the entry to the start or end of the vector. Because rows follow vector
                // order, it becomes first or last in its folder.
                moveToEdge(-1);
                refresh();
            }
            break;
        case 3:
            if (form.cursorIndex >= 0) {
                moveToEdge(1);
                refresh();
            }
            break;
        case 4:
            if (!currentView().sendCommandWith((byte) -120, cmd, null)) {
                final BookmarkPage page = this;
                // Runs from the end down to index 1 so removals do not shift entries still to be
                // visited. Entries with hidden bit 8 survive, and the placeholder is kept.
                for (int size = bookmarks.size() - 1; size > 0; size--) {
                    final Bookmark bm = (Bookmark) bookmarks.elementAt(size);
                    if (!isHidden(bm)) bookmarks.removeElementAt(size);
                }
                page.markDirtyAndSave();
                openFolder((short) -1);
            }
            break;
        case 5:
            this.commit();
            app.openLink("u:bsc");
            break;
        case 6:
            if (form.cursorIndex >= 0) {
                // The true argument opens a bookmark in another window in mode 4.
                openSelected(true);
            }
            break;
        case 7:
            app.runCommand((byte) 12);
            break;
        case 8: {
            final Bookmark bookmark = selectedBookmark();
            if (bookmark != null && !TextUtil.isBlank(bookmark.url)) {
                // Shows the name and URL in a dialog only when the URL is not blank.
                app.getDialogs().show(bookmark.name, bookmark.url, null, 14);
            }
            break;
        }
        case 9: {
            final Bookmark current = selectedBookmark();
            if (current != null) {
                app.openUrl(current.url);
            }
            break;
        }
        case 11:
            if (form.cursorIndex >= 0) {
                try {
                    final Bookmark current = selectedBookmark();
                    if (current == null || Util.hasFlag(current.flags, 2)) {
                        return;
                    }
                    final Deck main = newForm();
                    final Bookmark bm = findById(current.id);
                    if (bm == null || isHidden(bm) || Util.hasFlag(bm.flags, 2)) {
                        return;
                    }
                    // (flags & 1) + 2 gives 2 (edit bookmark) for a bookmark and 3 (edit folder)
                    // for a folder. The ".." row (bit 2) and hidden entries are refused.
                    buildEditForm(main, (current.flags & 1) + 2, current.name, current.url, current.id);
                    attachForm(main);
                    setCommands(confirmCommand, backCommand);
                    main.show(true, -1);
                }
                catch (final Exception memErr) {
                }
            }
            break;
        case 12:
            if (form.cursorIndex >= 0) {
                if (!currentView().sendCommandWith((byte) -120, cmd, null)) {
                    final Bookmark current = selectedBookmark();
                    // Focus moves to the next sibling, or the previous one if there is no next.
                    // Example: deleting B from A, B, C focuses C, and deleting C focuses B.
                    Bookmark nc = findSibling(current, 1);
                    if (nc == null) nc = findSibling(current, -1);
                    if (nc != null) pendingHash = nc.hashCode();
                    if (current != null && !Util.hasFlag(current.flags, 2)) {
                        removeRecursive(current.id);
                        markDirtyAndSave();
                    }
                    // With code 12 this sets moveState 0 and savedIndex but keeps the neighbour
                    // hash stored above.
                    updateKeyState(cmd);
                    refresh();
                }
            }
            break;
        case 13:
            if (form.cursorIndex >= 0) {
                // Swaps with the nearest visible sibling above (-1) or below (1).
                moveBookmark(-1);
                refresh();
            }
            break;
        case 14:
            if (form.cursorIndex >= 0) {
                moveBookmark(1);
                refresh();
            }
            break;
        case 15:
            if (form.cursorIndex >= 0) {
                try {
                    final Bookmark current = selectedBookmark();
                    // Builds a radio list named "catalog" holding the top level ("-1") and every
                    // folder except the moved entry itself. For a moved folder its own subfolders
                    // are also left out, since isDescendant(domain, id) is true for them. A hidden
                    // "id" carries the moved entry.
                    if (current == null || isHidden(current)
                            || Util.hasFlag(current.flags, 2)) {
                        return;
                    }
                    final Deck main = newForm();
                    final short domain = current.id;
                    drawSelection();
                    try {
                        String head = "ext:bmk";
                        String tail = "-list-catalog";
                        main.setUpdating(true);
                        main.setTitle(StringTable.get(22));
                        main.setTarget(head + tail);
                        main.flags = 5;
                        final int count = bookmarks.size();
                        final byte[] bmark = Util.loadBytes("ext:li:26");
                        String group = "catalog";
                        main.addSelect(0, group, "-1", true);
                        main.addImage(bmark, null, null, 13, 15, 3);
                        main.writeText(StringTable.get(31).toCharArray());
                        main.newLine();
                        final Bookmark moved = findById(domain);
                        for (int i = 1; i < count; i++) {
                            final Bookmark bm = (Bookmark) bookmarks.elementAt(i);
                            final int id = bm.id;
                            if (id == domain) continue;
                            // a folder cannot be moved into one of its own subfolders
                            else if ((bm.flags & 1) == 1
                                    && ((moved.flags & 1) != 1 || !isDescendant(domain, id))) {
                                main.addSelect(0, group, String.valueOf(id), false);
                                main.addImage(bmark, null, null, 13, 15, 3);
                                main.writeText(bm.name.toCharArray());
                                main.newLine();
                            }
                        }
                        main.addHiddenField(0, "id", null, String.valueOf(domain));
                        main.finish(true);
                    }
                    catch (final Exception ex) {
                    }
                    attachForm(main);
                    setCommands(confirmCommand, backCommand);
                    main.show(true, -1);
                }
                catch (final Exception ex) {
                }
            }
            break;
        case 21:
            // Opens the add-bookmark form, and 22 below the add-folder form.
            submitForm(0, null, null);
            break;
        case 22:
            submitForm(1, null, null);
            break;
        case 31:
            // 7, 31 and 32 are forwarded to app.runCommand.
            app.runCommand((byte) 11);
            break;
        case 32:
            app.runCommand((byte) 12);
            break;
        case 33: {
            if (!currentView().sendCommandWith((byte) -120, cmd, data)) {
                // pair[0] is the existing entry and pair[1] the new one. The new entry takes the
                // old one's vector slot, so its display position is kept.
                final Bookmark[] pair = (Bookmark[]) data;
                final Bookmark duplicate = pair[0];
                final Bookmark bookmark = pair[1];
                final int dupe = bookmarks.indexOf(duplicate);
                bookmarks.setElementAt(bookmark, dupe);
                markDirtyAndSave();
                if (mode != 2) {
                    refresh();
                }
                else {
                    commit();
                    app.refresh();
                }
            }
            break;
        }
        case 34: {
            if (!currentView().sendCommandWith((byte) -120, cmd, data)) {
                updateKeyState(-1);
                // pair[0] is the same-named entry already in the target folder, and pair[1] the
                // entry being moved there.
                final Bookmark[] pair = (Bookmark[]) data;
                final Bookmark book = pair[0];
                final Bookmark catalog = pair[1];
                catalog.parentId = book.parentId; // out of the replaced folder first (it may hold the moved one)
                removeRecursive(book.id); // the replaced folder goes with what it holds
                // The moved entry is attached to the target folder and saved, and that folder is
                // then shown outside mode 2.
                setParent(catalog.id, book.parentId);
                if (mode != 2) {
                    openFolder(catalog.parentId);
                }
                else {
                    commit();
                    app.refresh();
                }
            }
            break;
        }
        case 35:
            // Hides the panel only when a row has the cursor.
            if (form.cursorIndex >= 0) PanelManager.instance().hide();
            break;
        default:
            return;
        }
    }

    /**
     * Appending puts the entry last in its folder. It stays in memory whether the save worked or
     * not: toast 42 reports success and 88 failure.
     */
    private void addBookmark(final Bookmark b) {
        bookmarks.addElement(b);
        AppContext.getInstance().showToast(StringTable.get(markDirtyAndSave() ? 42 : 88));
    }

    /**
     * The parent id is narrowed to short before it is stored, and the change is saved at once.
     */
    private void setParent(final int id, final int parentId) {
        findById(id).parentId = (short) parentId;
        markDirtyAndSave();
    }

    /**
     * Removes depth-first, children before their parent. Hidden entries and bit-2 entries are left
     * in place together with everything below them.
     */
    private final void removeRecursive(final int id) { // remove children
        final Bookmark bm = findById(id);
        if (bm == null || isHidden(bm) || Util.hasFlag(bm.flags, 2)) return;
        final Bookmark[] children = childrenOf(id);
        if (children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                removeRecursive(children[i].id);
            }
        }
        bookmarks.removeElement(bm);
    }

    /**
     * Bit 8 marks hidden entries, which delete, reorder, move and export skip. Null counts as not
     * hidden.
     */
    private final static boolean isHidden(final Bookmark bm) {
        if (bm == null) return false;
        return Util.hasFlag(bm.flags, 8);
    }

    /**
     * Walks from the entry in the given direction to the nearest visible sibling and swaps the two
     * slots. Example: with [placeholder, A(top), F(folder 3), B(top)], moving B up skips F and
     * swaps with A, giving [placeholder, B, F, A]. Index 0 is never reached, and at an edge
     * nothing changes.
     */
    private void moveBookmark(final int direction) {
        final Bookmark current = selectedBookmark();
        if (current == null) return;
        if (isHidden(current)) return;
        final int index = bookmarks.indexOf(current);
        int loc = index + direction;
        final int size = bookmarks.size();
        while (loc > 0 && loc < size) {
            final Bookmark bm = (Bookmark) bookmarks.elementAt(loc);
            if (bm.parentId == current.parentId && bm != current) {
                if (!isHidden(bm)) {
                    bookmarks.setElementAt(bm, index);
                    bookmarks.setElementAt(current, loc);
                    markDirtyAndSave();
                    break;
                }
            }
            loc += direction;
        }
    }

    /**
     * Callers pass -1 or 1. Reinserting at index 1 keeps the entry after the placeholder.
     */
    private void moveToEdge(final int dir) {
        final Bookmark current = selectedBookmark();
        if (current == null) return;
        if (isHidden(current)) return;
        bookmarks.removeElement(current);
        if (dir == -1) {
            bookmarks.insertElementAt(current, 1);
        }
        else if (dir == 1) {
            bookmarks.insertElementAt(current, bookmarks.size());
        }
        markDirtyAndSave();
    }

    /**
     * Open menus take keys first: the current menu, then this page's context menu, then the view's
     * menu panel. Unhandled keys are forwarded to the view.
     */
    public final void keyPressed(final int key, final int[] keyRepeats) {
        final ListMenu active = currentMenu();
        if (active != null && active.active == 1) {
            active.keyPressed(key);
            return;
        }
        else if (menu != null && menu.active == 1) {
            menu.keyPressed(key);
            return;
        }
        else if (currentView().menuPanel != null && currentView().menuPanel.active == 1) {
            currentView().menuPanel.keyPressed(key);
            return;
        }
        boolean passThrough = false;
        switch (key) {
        // In sub-mode this deletes only when an entry row is selected. Outside sub-mode the key is
        // consumed without action.
        case -8: {
            final BookmarkPage page = this;
            boolean cmd_delete = false;
            if (!page.isSubMode()) {
                cmd_delete = true;
            }
            else {
                final Deck deck = page.currentForm();
                final byte[] data = Deck.recordOf(deck.currentNode, deck.cursorIndex);
                if (data != null && data[0] == 59) {
                    page.handleCommand((byte) 12, null);
                    cmd_delete = true;
                }
            }
            passThrough = !cmd_delete;
            currentView().invalidatePage();
        }
            break;
        case 49:
            showMenu();
            break;
        case 48: {
            final BookmarkPage page = this;
            final PageWindow cp = currentView();
            // Goes back only in sub-mode and only while no overlay is active.
            if (page.isSubMode() && !cp.isOverlayActive()) {
                cp.navigateBack();
            }
            break;
        }
        case 8:
        case 53: {
            passThrough = !openSelected(false);
            break;
        }
        // Leaving a form through its back or confirm softkey resets focus tracking before the
        // softkey's action runs.
        case -7: {
            Command2 action = currentView().getRightSoftkey();
            if (action == backCommand) updateKeyState(-1);
            onAction(action);
            break;
        }
        case -6: {
            Command2 action = currentView().getLeftSoftkey();
            if (action == confirmCommand) updateKeyState(-1);
            onAction(action);
            break;
        }
        default:
            passThrough = true;
            break;
        }
        if (passThrough) {
            currentView().forwardCommand(key, keyRepeats);
        }
    }

    /**
     * Returns false when the cursor row is not selectable or is not an entry, so keyPressed
     * forwards the key. Entering a folder records its hash with moveState 1. Choosing ".." sets
     * moveState -1, so on return to the parent the cursor lands back on the folder just left.
     */
    private boolean openSelected(final boolean handleNewTab) {
        final Deck form = currentForm();
        if (!form.isSelectable(form.currentNode, form.cursorIndex)) return false;
        final Bookmark current = selectedBookmark();
        if (current == null) return false;
        if ((current.flags & 1) == 1) {
            if (Util.hasFlag(current.flags, 2)) {
                updateKeyState(-1);
            }
            else {
                updateKeyState(1);
            }
            openFolder(current.id);
        }
        else if ((current.flags & 1) == 0) {
            updateKeyState(53);
            final short selectedId = current.id;
            openBookmark(selectedId, handleNewTab);
        }
        return true;
    }

    private void openBookmark(final short domain, final boolean handleNewTab) {
        final BookmarkPage page = this;
        final Bookmark bm = findById(domain);
        // Bit 16 marks direct opening, passed to openPage as 1.
        final int direct = Util.hasFlag(bm.flags, 16) ? 1 : 0;
        // Mode 4 opens through openPage, in window 1 for a new tab or in the current view
        // otherwise. Other modes navigate only when the URL is non-empty and Config.canShowLinks
        // is set.
        if (page.mode == 4) {
            if (handleNewTab) {
                final PageWindow target = page.app.getWindow((byte) 1);
                page.app.openPage(bm.url, direct, 5, target);
            }
            else {
                page.app.openPage(bm.url, direct, 5, page.app.currentView());
            }
        }
        else {
            if (bm.url != null && bm.url.length() > 0
                    && (Config.canShowLinks)) page.app.navigate(bm.url, 1);
        }
        page.hideMenu();
        page.app.refresh();
    }

    /**
     * Returns whether the write (or its retry) succeeded, so callers such as addBookmark can
     * report it.
     */
    private boolean markDirtyAndSave() {
        dirty = true;
        return saveBookmarks(bookmarks, nextId);
    }

    /**
     * Stores the bookmark list; retries once if the first write fails. False: both writes failed.
     */
    public static boolean saveBookmarks(final Vector data, final int nextIndex) {
        if (!writeBookmarks(data, nextIndex)) {
            // Asks the controller to free memory before the second attempt.
            WebClient.controller.freeMemory(122880);
            return writeBookmarks(data, nextIndex);
        }
        return true;
    }

    /**
     * Serializes all entries after the first one and hands the bytes to the store.
     */
    private static boolean writeBookmarks(final Vector data, final int nextIndex) {
        boolean result = false;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream store = new DataOutputStream(buffer);
        final int count = data.size();
        try {
            // Layout: an int with the entry count minus the placeholder, then a short nextId, then
            // per entry a short id, short parentId, byte flags, UTF name and UTF url.
            // readBookmarks reads the same order. A null name or url makes writeUTF throw, which
            // returns false.
            store.writeInt(count - 1);
            store.writeShort(nextIndex);
            for (int i = 1; i < count; i++) {
                final Bookmark bm = (Bookmark) data.elementAt(i);
                store.writeShort(bm.id);
                store.writeShort(bm.parentId);
                store.writeByte(bm.flags);
                store.writeUTF(bm.name);
                store.writeUTF(bm.url);
            }
            Config.saveBookmarkData(buffer.toByteArray());
            result = true;
        }
        catch (final Exception ex) {
            // IO exception
        }
        finally {
            try {
                store.close();
                buffer.close();
            }
            catch (final Exception io) {
            }
        }
        return result;
    }

    /**
     * Rereads the stored list and nextId into the shared vector.
     */
    public static void reloadBookmarks() {
        reloadNextId();
    }

    private static void reloadNextId() {
        nextId = readBookmarks(bookmarks);
    }

    /**
     * Returns the stored nextId, or 0 with the vector untouched when nothing is stored. The vector
     * is cleared only after the header has been read. A failure partway through leaves the
     * placeholder and the entries read so far.
     */
    private static short readBookmarks(final Vector data) {
        final byte[] source = Config.loadBookmarkData();
        if (source == null) return 0;
        final ByteArrayInputStream buffer = new ByteArrayInputStream(source);
        final DataInputStream store = new DataInputStream(buffer);
        short max = 0;
        try {
            final int count = store.readInt();
            max = store.readShort();
            data.removeAllElements();
            final Bookmark root = new Bookmark();
            root.name = " .. ";
            data.addElement(root);
            for (int i = 0; i < count; i++) {
                final Bookmark bm = new Bookmark();
                bm.id = store.readShort();
                bm.parentId = store.readShort();
                bm.flags = store.readByte();
                bm.name = store.readUTF();
                bm.url = store.readUTF();
                data.addElement(bm);
            }
        }
        catch (final Exception ex) {
            // IO exception
        }
        finally {
            try {
                store.close();
                buffer.close();
            }
            catch (final Exception io) {
            }
        }
        return max;
    }

    /**
     * Builds the sub-mode menu. The organize submenu adds a bookmark (21) or folder (22), moves an
     * entry to top (2) or bottom (3), moves it to another folder (15) and deletes all (4). The
     * address submenu holds 8 and 9, followed by commands 5 and 7.
     */
    private void buildCommands() {
        super.menu = new ListMenu(10, -120, app, (byte) 0);
        super.menu.addItem(StringTable.get(13), (byte) 11, null);
        super.menu.addItem(StringTable.get(18), (byte) 12, null);
        super.menu.addItem(StringTable.get(14), (byte) 13, null);
        super.menu.addItem(StringTable.get(15), (byte) 14, null);
        final Bookmark organizeMenu = super.menu.addItem(StringTable.get(12), (byte) 0, null);
        super.menu.addItem(StringTable.get(10), (byte) 21, organizeMenu);
        super.menu.addItem(StringTable.get(11), (byte) 22, organizeMenu);
        super.menu.addItem(StringTable.get(37), (byte) 2, organizeMenu);
        super.menu.addItem(StringTable.get(38), (byte) 3, organizeMenu);
        super.menu.addItem(StringTable.get(16), (byte) 15, organizeMenu);
        super.menu.addItem(StringTable.get(19), (byte) 4, organizeMenu);
        final Bookmark addressMenu = super.menu.addItem(StringTable.get(39), (byte) 0, null);
        super.menu.addItem(StringTable.get(405), (byte) 8, addressMenu);
        super.menu.addItem(StringTable.get(406), (byte) 9, addressMenu);
        super.menu.addItem(StringTable.get(34), (byte) 5, null);
        super.menu.addItem(StringTable.get(8), (byte) 7, null);
    }

    /**
     * Converts the chars to bytes, inflates them and appends the decoded text to pendingData, so
     * repeated calls add up. Any failure is ignored.
     */
    public static void appendData(final String data) {
        if (Util.isEmpty(data)) return;
        try {
            final byte[] merge = Util.charsToBytes(data.toCharArray());
            final InflaterStream sink = new InflaterStream(new ByteArrayInputStream(merge));
            sink.limit = Integer.MAX_VALUE;
            if (pendingData == null) pendingData = new StringBuffer(256);
            final byte[] temp = Util.readFully(sink, -1, 512);
            Util.readTextInto(temp, 0, temp.length, pendingData);
        }
        catch (final Exception ex) {
        }
    }

    private static short parseDefaults(final String data, final Vector toRoot, short maxId) {
        final String[] splitValues = Util.split(data, "`");
        toRoot.addElement(new Bookmark());
        for (int i = 0; i < splitValues.length; i++) {
            final String bookmark = splitValues[i];
            final String[] parts = Util.split(bookmark, "|");
            String id = null;
            String pid = null;
            String name = null;
            String url = null;
            String direct = null;
            try {
                id = parts[0];
                pid = parts[1];
                name = parts[2];
                url = parts[3];
                direct = parts[4];
            }
            catch (final Exception badFormat) {
                // insuff parts
            }
            try {
                if (!Util.isEmpty(id)) {
                    final short nodeId = Short.parseShort(id);
                    final short catalogId = Util.isEmpty(pid) ? -1 : Short.parseShort(pid);
                    // Tracks the largest id or parent seen. Example: id 4 with parent 9 raises
                    // maxId to 9.
                    if (nodeId > maxId || catalogId > maxId) {
                        maxId = (short) Math.max(nodeId, catalogId);
                    }
                    final Bookmark node = new Bookmark();
                    node.id = nodeId;
                    node.parentId = catalogId;
                    node.name = Util.normalize(name);
                    if (Util.notEmpty(url)) {
                        node.url = Util.normalize(url);
                        node.flags = 4;
                    }
                    else {
                        node.url = "";
                        node.flags = 5;
                    }
                    if ("1".equals(direct)) {
                        node.flags |= 0x10;
                    }
                    toRoot.addElement(node);
                }
            }
            catch (final Exception ex) {
                // parse err
            }
        }
        return maxId;
    }

    /**
     * Appends a placeholder and four bookmarks with flags 0, numbered upward from max. Example:
     * max 1 gives ids 1 to 4 and returns 5.
     */
    public final static short addDefaults(final Vector toRoot, short max) {
        final String[] names = { "Vendor Forum", "Opera Mod/Test",
                "Vendor Website", "\u0421o\u043e\u0431\u0449\u0435\u0441\u0442/Mobile_\u0412rowsers" };
        final String[] urls = { "ext:a:http://forum.vendor.example", "http://opera-mini.ru/index.html",
                "http://www.vendor.example",
                "http://Spaces.ru/soo/Mobile_Browsers?sid=SESSION_ID" };
        toRoot.addElement(new Bookmark());
        for (int i = 0; i < names.length; i++) {
            final Bookmark item = new Bookmark();
            item.name = Util.normalize(names[i]);
            item.url = Util.normalize(urls[i]);
            item.flags = 0;
            item.id = max++;
            toRoot.addElement(item);
        }
        return max;
    }

    public static boolean loadBookmarks() {
        boolean result = false;
        try {
            // Only pending import text is parsed, with ids starting from 1. The result is saved
            // and replaces the shared vector, and true reports that an import ran. pendingData is
            // dropped afterwards even when it was empty.
            if (pendingData != null && pendingData.length() > 0) {
                result = true;
                final Vector toRoot = new Vector();
                nextId = parseDefaults(pendingData.toString(), toRoot, (short) 1);
                saveBookmarks(toRoot, nextId);
                bookmarks.removeAllElements();
                bookmarks = toRoot;
            }
            pendingData = null;
        }
        catch (Throwable t) {
            result = false;
        }
        return result;
    }

    /**
     * Exports the stored copy, not the in-memory vector. A fixed header record comes first, then
     * each visible entry. Parent -1 is written empty, which parseDefaults reads back as -1. A
     * chunk closes once it passes 10240 chars, so a chunk may overrun by one record.
     */
    public final static String[] exportBookmarks() {
        final Vector temp = new Vector();
        readBookmarks(temp);
        final int size = temp.size();
        StringBuffer sb = new StringBuffer();
        sb.append("id|父id|名称|url|直连标示`");
        Vector result = new Vector(8);
        for (int i = 1; i < size; i++) {
            final Bookmark bm = (Bookmark) temp.elementAt(i);
            if (!isHidden(bm)) {
                sb.append(bm.id).append("|");
                sb.append(bm.parentId == -1 ? "|" : bm.parentId + "|");
                // A "|" inside a name becomes a full-width bar, and one inside a URL becomes "%7C"
                // below, so fields still split on "|".
                sb.append(bm.name.replace('|', '｜')).append("|");
                if (Util.notEmpty(bm.url)) {
                    int last = 0;
                    int index = bm.url.indexOf('|');
                    if (index != -1) {
                        final String url = bm.url;
                        while (index != -1) {
                            sb.append(url.substring(last, index)).append("%7C");
                            last = index + 1;
                            index = url.indexOf('|', last);
                        }
                        sb.append(url.substring(last));
                    }
                    else {
                        sb.append(bm.url);
                    }
                }
                else {
                    sb.append(bm.url);
                }
                sb.append("|");
                if (Util.hasFlag(bm.flags, 16)) {
                    sb.append("1");
                }
                sb.append("`");
                if (sb.length() > 10240) {
                    result.addElement(sb.toString());
                    sb.setLength(0);
                    sb = new StringBuffer();
                }
            }
        }
        if (sb.length() > 0) result.addElement(sb.toString());
        final String[] rv = new String[result.size()];
        result.copyInto(rv);
        result.removeAllElements();
        return rv;
    }

    /**
     * Returns the URL of every stored entry, including folders (empty) and hidden ones. It returns
     * null only when nothing is stored, since stored data always brings the placeholder.
     */
    public static Vector bookmarkUrls() {
        final Vector temp = new Vector();
        readBookmarks(temp);
        if (temp.size() <= 0) return null;
        final Vector result = new Vector();
        for (int i = 1; i < temp.size(); i++) { // element 0 is the placeholder
            final Bookmark bm = (Bookmark) temp.elementAt(i);
            result.addElement(bm.url);
        }
        return result;
    }

    /**
     * Opens the context menu at the form, only in sub-mode and only with an entry row selected.
     */
    public final void showMenu() {
        if (!isSubMode()) return;

        final PageWindow view = currentView();
        final Deck form = currentForm();

        if (!isItemSelected()) return;

        view.openPageAt(form, -1, -1, menu);
        view.invalidatePage();
    }

    /**
     * A duplicate has the same name (case-sensitive) and the same kind, folder or bookmark, under
     * the given parent. Bit-2 entries never match, but hidden ones do. Example: a bookmark "News"
     * does not clash with a folder "News". The first match in vector order is returned.
     */
    private static Bookmark findDuplicate(final Bookmark root, final int parent) {
        if (root == null || root.name == null) return null;
        final boolean isCatalog = Util.hasFlag(root.flags, 1);
        final Bookmark[] children = childrenOf(parent);
        if (children == null || children.length <= 0) return null;
        for (int i = 0; i < children.length; i++) {
            if (root.name.equals(children[i].name) && !Util.hasFlag(children[i].flags, 2)) {
                final boolean isDupCatalog = Util.hasFlag(children[i].flags, 1);
                if (isCatalog == isDupCatalog) {
                    return children[i];
                }
            }
        }
        return null;
    }

    /**
     * Nearest entry in the step direction with the same parentId, never looking at index 0. Hidden
     * entries count. An entry not in the vector gives null because the scan starts at 0 or -2.
     */
    public static Bookmark findSibling(final Bookmark root, final int step) {
        final int key = bookmarks.indexOf(root);
        final int size = bookmarks.size();
        int loc = key + step;
        while (loc > 0 && loc < size) {
            if (((Bookmark) bookmarks.elementAt(loc)).parentId == root.parentId) {
                return (Bookmark) bookmarks.elementAt(loc);
            }
            loc += step;
        }
        return null;
    }

    /**
     * True when the cursor row's record starts with type byte 59, the marker of entry rows.
     */
    public final boolean isItemSelected() {
        final Deck form = currentForm();
        final byte[] current = Deck.recordOf(form.currentNode, form.cursorIndex);
        if (current != null && current[0] == 59) return true;
        return false;
    }

    /**
     * Repeats the static initializer to restore a fresh, empty state.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ab");
        bookmarks = new Vector();
        nextId = 1;
        pendingData = null;
    }

    /**
     * Drops all static state. bookmarks stays null until staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine() {
        bookmarks = null;
        nextId = 0;
        pendingData = null;
    }
}
