/*
 * Drives the bookmark manager inside the running program through commands, key presses and form
 * fields, then reads the stored list back to check each result. All tests share one program and
 * one store. With NAME_ASCENDING, aFirstStart… runs first against the default list and zDeleteAll…
 * runs last, while the tests in between add their own entries. stored() and names() reload the
 * list from the store on every call, so their assertions see what was written, not the in-memory
 * list. yes() answers the question dialogs that replaces and deletes raise.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cn.uc.application.app.WebClient;

/** The bookmark manager on the running program: its forms and checks, moves, deletes and the stored list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkTest {
    static WebClient m;
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        // The program is started once for the whole class, so entries added by one test remain for
        // the later ones.
        m = Phone.start();
        app = AppContext.getInstance();
    }

    /** The manager at the top level, opened as the main menu does. */
    private static BookmarkPage open() {
        app.runCommand((byte) 4);
        // The cast fails if anything other than the bookmark list is the main view's content.
        return (BookmarkPage) app.mainView.content;
    }

    private static Deck page() {
        // This is the page shown in the current window, which is often a form pushed by a command
        // rather than the list itself.
        return app.currentView().getResolvedPage();
    }

    /** Fills the fields of the form shown and presses Save. */
    private static void save(String[] fields) throws Exception {
        Deck d = page();
        // Fields come in name/value pairs. For example, {"n", "News"} sets field n to "News". An
        // empty array keeps the form's prefilled values.
        for (int i = 0; i < fields.length; i += 2) d.view.setValue(d.view.names.indexOf(fields[i]), fields[i + 1].toCharArray());
        // Key -6 saves the form; the tests also use it to confirm a folder choice.
        Phone.keys(m, new int[] { -6 });
    }

    private static void add(BookmarkPage p, int cmd, String[] fields) throws Exception {
        // Command 21 opens the bookmark form (fields n and v) and 22 the folder form (field n
        // only). The new entry goes into the folder currently shown.
        p.handleCommand((byte) cmd, null);
        save(fields);
    }

    /** Moves the focus down the list to the named entry. */
    private static BookmarkPage select(String name) {
        BookmarkPage p = (BookmarkPage) app.currentView().content;
        // Focus goes back to the first entry, so the search always steps down from the top.
        page().view.select(page().contentLayout, 0, 0);
        // The search stops after at most 40 steps; if the name is not reached, the next line fails
        // the test.
        for (int i = 0; i < 40 && (p.selectedBookmark() == null || !name.equals(p.selectedBookmark().name)); i++) page().moveFocus(1, 400);
        assertEquals(name, p.selectedBookmark().name);
        return p;
    }

    /** The stored list, read back as a start reads it. */
    private static Bookmark stored(String name) {
        // Clearing first means the list holds only what the store returns.
        BookmarkPage.bookmarks.removeAllElements();
        BookmarkPage.reloadBookmarks();
        Vector v = BookmarkPage.bookmarks;
        // Element 0 is skipped; it is the one left after delete all, when the size is 1. The first
        // match by name wins, and null means there is none.
        for (int i = 1; i < v.size(); i++) if (name.equals(((Bookmark) v.elementAt(i)).name)) return (Bookmark) v.elementAt(i);
        return null;
    }

    /** The names in the folder, in their order. */
    private static String names(short folder) {
        // This call is made only for its reload; its result is ignored.
        stored("");
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < BookmarkPage.bookmarks.size(); i++) {
            Bookmark b = (Bookmark) BookmarkPage.bookmarks.elementAt(i);
            // Folder -1 is the top level. The names come in list order, so these strings check how
            // moves reorder entries.
            if (b.parentId == folder) sb.append(b.name).append(' ');
        }
        return sb.toString().trim();
    }

    private static void yes() throws Exception {
        Phone.waitFor(m, Alert.class);
        // The private yes Command is read by reflection and fired at the displayed screen, as
        // pressing Yes would.
        Field f = Dialogs.class.getDeclaredField("yes");
        f.setAccessible(true);
        app.getDialogs().commandAction((Command) f.get(app.getDialogs()), Phone.current(m));
    }

    @Test
    public void aFirstStartHasTheDefaultBookmarks() throws Exception {
        open();
        // Action "ext:bmk" marks the top-level list.
        assertEquals("ext:bmk", page().action);
        assertEquals(4, page().entries.size());
        assertNotNull(stored("Vendor Website"));
        // Disposing closes the manager, so the next open() starts again at the top level.
        app.mainView.dispose();
    }

    @Test
    public void addFolderThenABookmarkInsideItAndLeave() throws Exception {
        BookmarkPage p = open();
        add(p, 22, new String[] { "n", "News" });
        assertEquals(StringTable.get(42), Phone.toast());
        select("News");
        // Key 8 opens the selected folder; its path appears in the title.
        Phone.keys(m, new int[] { 8 });
        assertEquals(StringTable.get(6) + " /News/", page().title);
        assertEquals(1, page().entries.size());
        add(p, 21, new String[] { "n", "Paper", "v", "http://127.0.0.1/paper" });
        // Paper was added while News was shown, so its parent is News.
        assertEquals(stored("News").id, stored("Paper").parentId);
        assertEquals(2, page().entries.size());
        // Each -7 goes up one level. From the top level it closes the manager, so the main view
        // has no content.
        Phone.keys(m, new int[] { -7 });
        assertEquals(StringTable.get(6) + " ", page().title);
        Phone.keys(m, new int[] { -7 });
        assertNull(app.mainView.content);
    }

    @Test
    public void addTheCurrentPageFromTheMainMenuKeepsThePageShown() throws Exception {
        // The port is bound but never accepted, so the address is reachable yet nothing answers
        // it.
        ServerSocket server = new ServerSocket(0);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/current";
        Deck web = Deck.obtain();
        web.setTarget(url);
        web.setTitle("Current");
        app.mainView.openSubPage(web);
        app.runCommand((byte) 5);
        // Command 5 prefills the current page's title and address, so saving with no fields stores
        // the url as "Current".
        save(new String[0]);
        assertNull(app.mainView.content);
        assertEquals(url, stored("Current").url);
        // the page is drawn again, not fetched again
        assertSame(web, page());
        assertFalse(app.mainView.isLoading());
        server.close();
    }

    @Test
    public void emptyNameOrAddressIsRefused() throws Exception {
        BookmarkPage p = open();
        add(p, 21, new String[] { "n", "", "v", "http://127.0.0.1/e" });
        assertEquals(StringTable.get(33), Phone.toast());
        // The failed save leaves the form open, so this second save edits the same form.
        save(new String[] { "n", "Named", "v", "" });
        assertEquals(StringTable.get(33), Phone.toast());
        assertEquals("ext:bmk-add-bookmark", page().action);
        assertNull(stored("Named"));
        app.mainView.dispose();
    }

    @Test
    public void duplicateNameAsksToReplaceAndDuplicateFolderIsRefused() throws Exception {
        BookmarkPage p = open();
        add(p, 21, new String[] { "n", "Twin", "v", "http://127.0.0.1/1" });
        add(p, 21, new String[] { "n", "Twin", "v", "http://127.0.0.1/2" });
        // A second bookmark named Twin raises the replace question. Yes overwrites the url, and
        // there is still only one Twin at the top level.
        yes();
        assertEquals("http://127.0.0.1/2", stored("Twin").url);
        String top = names((short) -1);
        assertEquals(top.indexOf("Twin"), top.lastIndexOf("Twin"));
        add(p, 22, new String[] { "n", "Box" });
        add(p, 22, new String[] { "n", "Box" });
        // A duplicate folder is refused with toast 41, and no question is asked.
        assertEquals(StringTable.get(41), Phone.toast());
        // a question that yes answers with another question: yes to that one runs its action too
        final boolean[] asked = new boolean[1];
        app.getDialogs().confirm("1", new Runnable() {
            public void run() {
                app.getDialogs().confirm("2", new Runnable() {
                    public void run() {
                        asked[0] = true;
                    }
                });
            }
        });
        yes();
        yes();
        assertTrue(asked[0]);
        app.mainView.dispose();
    }

    @Test
    public void editRenamesABookmark() throws Exception {
        BookmarkPage p = open();
        add(p, 21, new String[] { "n", "Old", "v", "http://127.0.0.1/old" });
        short id = stored("Old").id;
        // Command 11 opens the edit form. Saving only a new name keeps the id and the url.
        select("Old").handleCommand((byte) 11, null);
        assertEquals("ext:bmk-mod-bookmark", page().action);
        save(new String[] { "n", "Renamed" });
        assertEquals(id, stored("Renamed").id);
        assertEquals("http://127.0.0.1/old", stored("Renamed").url);
        app.mainView.dispose();
    }

    @Test
    public void moveUpDownToTopAndToBottom() throws Exception {
        BookmarkPage p = open();
        add(p, 22, new String[] { "n", "Moves" });
        select("Moves");
        // Dir is opened first, so M1 to M3 are added inside it.
        Phone.keys(m, new int[] { 8 });
        short dir = stored("Moves").id;
        add(p, 21, new String[] { "n", "M1", "v", "http://127.0.0.1/1" });
        add(p, 21, new String[] { "n", "M2", "v", "http://127.0.0.1/2" });
        add(p, 21, new String[] { "n", "M3", "v", "http://127.0.0.1/3" });
        // Starting from M1 M2 M3, command 13 moves an entry up one (M1 M3 M2), 14 moves it down
        // one (M3 M1 M2), 2 moves it to the top (M2 M3 M1) and 3 to the bottom (M3 M1 M2).
        select("M3").handleCommand((byte) 13, null);
        assertEquals("M1 M3 M2", names(dir));
        select("M1").handleCommand((byte) 14, null);
        assertEquals("M3 M1 M2", names(dir));
        select("M2").handleCommand((byte) 2, null);
        assertEquals("M2 M3 M1", names(dir));
        select("M2").handleCommand((byte) 3, null);
        assertEquals("M3 M1 M2", names(dir));
        app.mainView.dispose();
    }

    @Test
    public void moveIntoAnotherFolderButNotIntoItsOwnSubfolder() throws Exception {
        BookmarkPage p = open();
        add(p, 22, new String[] { "n", "Outer" });
        add(p, 21, new String[] { "n", "Loose", "v", "http://127.0.0.1/l" });
        select("Outer");
        Phone.keys(m, new int[] { 8 });
        add(p, 22, new String[] { "n", "Inner" });
        Phone.keys(m, new int[] { -7 });
        String outer = String.valueOf(stored("Outer").id), inner = String.valueOf(stored("Inner").id);
        // Command 15 opens the folder chooser. extras holds the offered folder ids as strings: -1
        // is offered, but not the moved folder or its subfolder.
        select("Outer").handleCommand((byte) 15, null);
        assertEquals("ext:bmk-list-catalog", page().action);
        assertTrue(page().view.extras.contains("-1"));
        assertFalse(page().view.extras.contains(outer));
        assertFalse(page().view.extras.contains(inner));
        Phone.keys(m, new int[] { -7 });
        select("Loose").handleCommand((byte) 15, null);
        FormView v = page().view;
        // records and extras are parallel, so the index of a folder id in extras selects its row.
        v.toggle((byte[]) v.records.elementAt(v.extras.indexOf(inner)));
        Phone.keys(m, new int[] { -6 });
        assertEquals(inner, String.valueOf(stored("Loose").parentId));
        assertEquals(StringTable.get(6) + " /Outer/Inner/", page().title);
        app.mainView.dispose();
    }

    @Test
    public void moveOntoASameNamedEntryReplacesItAfterARestart() throws Exception {
        BookmarkPage p = open();
        add(p, 22, new String[] { "n", "Dest" });
        add(p, 21, new String[] { "n", "Same", "v", "http://127.0.0.1/moved" });
        select("Dest");
        Phone.keys(m, new int[] { 8 });
        // A second Same is placed in Dest, so the move onto it raises the replace question, and
        // yes keeps the moved url.
        add(p, 21, new String[] { "n", "Same", "v", "http://127.0.0.1/replaced" });
        Phone.keys(m, new int[] { -7 });
        String dest = String.valueOf(stored("Dest").id);
        select("Same").handleCommand((byte) 15, null);
        FormView v = page().view;
        v.toggle((byte[]) v.records.elementAt(v.extras.indexOf(dest)));
        Phone.keys(m, new int[] { -6 });
        yes();
        assertEquals("Same", names(stored("Dest").id));
        assertEquals("http://127.0.0.1/moved", stored("Same").url);
        // a folder onto a same-named folder: the replaced one goes with what it holds
        add(p, 22, new String[] { "n", "Sub" });
        select("Sub");
        Phone.keys(m, new int[] { 8 });
        add(p, 21, new String[] { "n", "Kid", "v", "http://127.0.0.1/kid" });
        Phone.keys(m, new int[] { -7, -7 });
        add(p, 22, new String[] { "n", "Sub" });
        select("Sub").handleCommand((byte) 15, null);
        v = page().view;
        v.toggle((byte[]) v.records.elementAt(v.extras.indexOf(dest)));
        Phone.keys(m, new int[] { -6 });
        yes();
        assertEquals("Same Sub", names(stored("Dest").id));
        assertNull(stored("Kid"));
        app.mainView.dispose();
    }

    @Test
    public void deleteAFolderWithWhatItHoldsAfterTheQuestion() throws Exception {
        BookmarkPage p = open();
        add(p, 22, new String[] { "n", "Gone" });
        select("Gone");
        Phone.keys(m, new int[] { 8 });
        add(p, 21, new String[] { "n", "GoneToo", "v", "http://127.0.0.1/g" });
        Phone.keys(m, new int[] { -7 });
        // Command 12 deletes only after the question; until yes, the folder is still stored.
        select("Gone").handleCommand((byte) 12, null);
        assertNotNull(stored("Gone"));
        yes();
        assertNull(stored("Gone"));
        assertNull(stored("GoneToo"));
        app.mainView.dispose();
    }

    @Test
    public void openABookmarkHereOrInANewWindowAndShowItsAddress() throws Exception {
        ServerSocket server = new ServerSocket(0);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/slow";
        add(open(), 21, new String[] { "n", "Slow", "v", url });
        // Command 8 shows the address in a TextBox. After restore, key 8 opens the bookmark in the
        // main view and closes the manager, and the page stays loading because the port never
        // answers.
        select("Slow").handleCommand((byte) 8, null);
        assertEquals(url, ((TextBox) Phone.waitFor(m, TextBox.class)).getString());
        app.restore();
        Phone.keys(m, new int[] { 8 });
        assertNull(app.mainView.content);
        assertTrue(app.mainView.isLoading());
        app.mainView.stopLoading(0);
        // the bookmark panel (main menu, Page tools, item 4) over the page: a bookmark in a new window, then Hide
        Phone.keys(m, new int[] { -6, 55, 52 });
        PageWindow panel = app.currentView();
        assertTrue(panel != app.mainView && panel.content instanceof BookmarkPage);
        // Command 6 opens the bookmark in a new window, making three views: the main view, the
        // panel and the new one.
        select("Slow").handleCommand((byte) 6, null);
        PageWindow opened = app.currentView();
        assertEquals(3, app.views.size());
        assertTrue(opened != panel && opened.isLoading());
        opened.stopLoading(0);
        app.showWindow(panel);
        ((BookmarkPage) panel.content).handleCommand((byte) 35, null);
        // Command 35 hides the panel: it leaves the views, and the main view becomes current.
        assertSame(app.mainView, app.currentView());
        assertFalse(app.views.contains(panel));
        app.closeWindow(opened);
        server.close();
    }

    @Test
    public void zDeleteAllEmptiesTheStore() throws Exception {
        // Command 4 on the manager page asks before deleting everything. Afterwards the reloaded
        // list holds only the element the helpers skip.
        open().handleCommand((byte) 4, null);
        yes();
        assertEquals(0, page().entries.size());
        stored("");
        assertEquals(1, BookmarkPage.bookmarks.size());
        app.mainView.dispose();
    }
}
