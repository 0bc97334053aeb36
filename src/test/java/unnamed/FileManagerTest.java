/*
 * Tests FileBrowser, the file manager that command 44 opens, along with the file and folder
 * pickers a form field opens and the saved-pages list, over real folders that folder creates under
 * Phone.files/c. Each test makes its own folder (fm1 to fm6) and points FileBrowser.currentDir,
 * DownloadScreen.lastFileFolder or lastPageFolder at it. It then uses listed to wait until the
 * window shows that path, and select to focus a row by name before firing it or calling
 * handleAction with an action code. Results are read from Phone.toast, from files on disk, or from
 * a field value read back with AttributeReader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** The file manager and the file and folder pickers on the running program, on folders made under Phone.files. */
public class FileManagerTest {
    static WebClient m;
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the program starts, so the first root entry carries c/photos/ as its path.
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        m = Phone.start();
        app = AppContext.getInstance();
    }

    /** A folder c/name holding the given files (name, text) and empty folders (name ending in '/'). */
    private static File folder(String name, String[] items) throws Exception {
        File dir = new File(Phone.files, "c/" + name);
        dir.mkdirs();
        // items holds pairs. A folder's text is null and unused. A folder must come before files
        // placed inside it, as "to/" does before "to/a.txt".
        for (int i = 0; i < items.length; i += 2) {
            if (items[i].endsWith("/")) new File(dir, items[i]).mkdirs();
            else Files.write(new File(dir, items[i]).toPath(), items[i + 1].getBytes());
        }
        return dir;
    }

    private static Deck page() {
        return app.currentView().getResolvedPage();
    }

    /** Waits until the current window lists the folder path. */
    private static void listed(String path) throws Exception {
        // Waits up to 4 s for the page to finish loading (loadState 2) with the wanted path.
        for (int i = 0; i < 200 && !(page().loadState == 2 && path.equals(app.currentView().content.path)); i++) Thread.sleep(20);
        assertEquals(path, app.currentView().content.path);
        assertEquals("ext:fls", page().action);
    }

    /** The names of the rows listed. */
    private static String rows() {
        StringBuffer sb = new StringBuffer();
        // Each entry is an Object[] with the shown name at index 0.
        for (int i = 0; i < page().entries.size(); i++) sb.append(((Object[]) page().entries.elementAt(i))[0]).append(' ');
        return sb.toString().trim();
    }

    /** Focuses the row of the name; fire: open it. */
    private static void select(String name, boolean fire) throws Exception {
        Deck d = page();
        // Focus starts at the first row. The row's entry index is read from its record's
        // ENTRY_PARAMS, and the search gives up after 20 steps.
        d.view.select(d.contentLayout, 0, 0);
        for (int i = 0; i < 20 && !name.equals(((Object[]) d.entries.elementAt(LayoutNode.readParam(d.getFocusedData(), Deck.ENTRY_PARAMS, 0)))[0]); i++) d.moveFocus(1, 400);
        if (fire) Phone.keys(m, new int[] { 8 });
    }

    @Test
    public void browseRootsFoldersFirstGoUpCloseAndComeBack() throws Exception {
        folder("fm1", new String[] { "a.txt", "x", "zdir/", null });
        FileBrowser.currentDir = "/";
        app.runCommand((byte) 44);
        listed("/");
        // The root shows a StringTable entry 554 row first, then the c drive.
        assertEquals(StringTable.get(554) + " c", rows());
        assertEquals("c/photos/", ((Object[]) page().entries.elementAt(0))[1]);
        select("c", true);
        listed("/c/");
        select("fm1", true);
        listed("/c/fm1/");
        // The ".." row comes first, then folders, then files.
        assertEquals("... zdir a.txt", rows());
        // This key goes up one level.
        Phone.keys(m, new int[] { -7 });
        listed("/c/");
        // Action 101 closes the manager, which leaves the main view without content.
        app.currentView().content.handleAction((byte) 101);
        assertNull(app.mainView.content);
        // Reopening starts in /c/, the folder last shown, not in the root.
        app.runCommand((byte) 44);
        listed("/c/");
        Phone.keys(m, new int[] { -7 });
        listed("/");
        Phone.keys(m, new int[] { -7 });
        assertNull(app.mainView.content);
    }

    @Test
    public void copyPasteRenameShowAndDeleteAFile() throws Exception {
        // to/a.txt starts as a longer text, so the check for "hello" shows the paste overwrote it
        // completely.
        File dir = folder("fm2", new String[] { "a.txt", "hello", "to/", null, "to/a.txt", "an older, longer copy" });
        FileBrowser.currentDir = "/c/fm2/";
        app.runCommand((byte) 44);
        listed("/c/fm2/");
        BaseScreen fb = app.mainView.content;
        select("a.txt", false);
        // Action 23 copies the focused file and action 3 pastes it into the folder now shown, each
        // with its toast.
        fb.handleAction((byte) 23);
        assertEquals(StringTable.get(530), Phone.toast());
        select("to", true);
        listed("/c/fm2/to/");
        fb.handleAction((byte) 3);
        assertEquals(StringTable.get(535), Phone.toast());
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "to/a.txt").toPath())));
        // the stream copy of a form's file or photo tells whether all of it went out
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(FileBrowser.copyStream("c/fm2/a.txt", out, new Network(app), null, 0, 1, false));
        assertEquals("hello", out.toString());
        Deck form = Deck.obtain();
        form.photos = new Vector();
        // form.photos is empty, so there are no bytes for UC_Photo_3 and the copy reports false.
        assertFalse(FileBrowser.copyStream("photo://UC_Photo_3.png", out, new Network(app), form, 0, 1, true));
        select("a.txt", false);
        // Action 24 opens the rename page. The new name goes into its field "n" and the next key
        // confirms it.
        fb.handleAction((byte) 24);
        assertEquals("ext:fls-rename", page().action);
        Phone.keys(m, new int[] { -8 });
        page().view.setValue(page().view.names.indexOf("n"), "b.txt".toCharArray());
        Phone.keys(m, new int[] { -6 });
        assertEquals(StringTable.get(189), Phone.toast());
        listed("/c/fm2/to/");
        assertEquals("... b.txt", rows());
        select("b.txt", false);
        // Action 25 shows the attributes. The texts, joined with '|', must hold the name, the
        // folder, and a size of 5B for the five bytes of "hello".
        fb.handleAction((byte) 25);
        assertEquals("ext:fls-attribute", page().action);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < page().texts.size(); i++) shown.append((char[]) page().texts.elementAt(i)).append('|');
        assertTrue(shown.toString(), shown.toString().indexOf("b.txt|" + StringTable.get(523) + ":|/c/fm2/to/|" + StringTable.get(524) + ":|5B|") > 0);
        Phone.keys(m, new int[] { -7 });
        assertEquals("... b.txt", rows());
        // This key asks for a delete through an Alert. Its yes command is private and is reached
        // by reflection.
        Phone.keys(m, new int[] { -8 });
        Phone.waitFor(m, Alert.class);
        Field yes = Dialogs.class.getDeclaredField("yes");
        yes.setAccessible(true);
        app.getDialogs().commandAction((Command) yes.get(app.getDialogs()), Phone.current(m));
        assertEquals(StringTable.get(189), Phone.toast());
        assertFalse(new File(dir, "to/b.txt").exists());
        // Action 101 closes the manager so later tests start without it.
        fb.handleAction((byte) 101);
    }

    @Test
    public void pickAFileForAFormFieldWithinItsSizeLimitOrClearIt() throws Exception {
        folder("fm3", new String[] { "small.txt", "12345", "big.txt", "more than ten bytes" });
        Deck form = Deck.obtain();
        form.setTarget("http://127.0.0.1/form");
        // A file field with a size limit of 10 bytes. "more than ten bytes" is 19 bytes and is
        // refused, while "12345" is accepted.
        form.addField(2, "f", null, null, null, 0, 1, 10, -1, 1, 0, false);
        form.finish(true, -1);
        app.mainView.openSubPage(form);
        DownloadScreen.lastFileFolder = "/c/fm3/";
        // The key on the field shows a List, and the same key again opens the browser at
        // lastFileFolder.
        Phone.keys(m, new int[] { -5 });
        Phone.waitFor(m, javax.microedition.lcdui.List.class);
        Phone.keys(m, new int[] { -5 });
        listed("/c/fm3/");
        select("big.txt", true);
        assertEquals(StringTable.get(160) + "10B", Phone.toast());
        select("small.txt", true);
        // An accepted file closes the picker and returns to the main view, with the path stored in
        // the field.
        assertEquals(app.mainView, app.currentView());
        assertEquals("/c/fm3/small.txt", new String(AttributeReader.readChars(form.strings, form.getFocusedData())));
        // The picker is opened again, and action 103 empties the field.
        app.mainView.performAction(Canvas.FIRE);
        Phone.waitFor(m, javax.microedition.lcdui.List.class);
        Phone.keys(m, new int[] { -5 });
        listed("/c/fm3/");
        app.currentView().content.handleAction((byte) 103);
        assertEquals("", new String(AttributeReader.readChars(form.strings, form.getFocusedData())));
    }

    @Test
    public void pickAFileOfATypeTheFieldDoesNotAccept() throws Exception {
        folder("fm6", new String[] { "a.txt", "x", "b.png", "y" });
        DownloadScreen.lastFileFolder = "/c/fm6/";
        // only a list of extensions is checked: image/* (a MIME type) takes the .png, as any file
        String[] accepts = { ".png", "image/*" };
        for (int i = 0; i < accepts.length; i++) {
            // The form is parsed from HTML, and one moveFocus puts the focus on its file input.
            Deck form = HtmlHandler.read(null, "http://127.0.0.1/form", "<form><input type=\"file\" name=\"f\" accept=\"" + accepts[i] + "\"></form>");
            app.mainView.openSubPage(form);
            form.moveFocus(1, 400);
            Phone.keys(m, new int[] { -5 });
            Phone.waitFor(m, javax.microedition.lcdui.List.class);
            Phone.keys(m, new int[] { -5 });
            listed("/c/fm6/");
            // Only with ".png" is a.txt refused, with toast StringTable entry 161. In both passes
            // b.png is stored.
            if (i == 0) {
                select("a.txt", true);
                assertEquals(StringTable.get(161), Phone.toast());
            }
            select("b.png", true);
            assertEquals("/c/fm6/b.png", new String(AttributeReader.readChars(form.strings, form.getFocusedData())));
        }
    }

    @Test
    public void pickAFolderForAFormFieldAndKeepItAsTheDefault() throws Exception {
        folder("fm4", new String[] { "in/", null });
        Deck form = Deck.obtain();
        form.addField(0, "dir", null, "", null, 0, 1, 256, -1, 1, 0, false);
        form.finish(true, -1);
        app.mainView.openSubPage(form);
        DownloadScreen.lastFileFolder = "/c/fm4/";
        // A separate window whose opener is the main view. FileBrowser mode 1 picks a folder.
        PageWindow w = new PageWindow(app);
        w.opener = app.mainView;
        app.showWindow(w);
        w.openScreen(new FileBrowser(app, w, 1, 0), true);
        listed("/c/fm4/");
        select("in", true);
        listed("/c/fm4/in/");
        // Action 100 takes the folder shown. It is stored in the field and kept as lastFileFolder.
        w.content.handleAction((byte) 100);
        assertEquals("/c/fm4/in/", new String(AttributeReader.readChars(form.strings, form.getFocusedData())));
        assertEquals("/c/fm4/in/", DownloadScreen.lastFileFolder);
        assertEquals(app.mainView, app.currentView());
    }

    @Test
    public void savedPagesListFoldersAndSavedPagesAndOpenOne() throws Exception {
        File dir = folder("fm5", new String[] { "note.txt", "x", "old/", null });
        Deck saved = Deck.obtain();
        saved.setTitle("Saved one");
        saved.addText("kept text");
        saved.finish(true);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "p.uhtml")));
        saved.write(out);
        out.close();
        DownloadScreen.lastPageFolder = "/c/fm5/";
        // Command 102 lists saved pages: note.txt is left out, while p.uhtml and the old folder
        // appear.
        app.runCommand((byte) 102);
        listed("/c/fm5/");
        assertFalse(rows().indexOf("note.txt") >= 0);
        assertTrue(rows().indexOf("p.uhtml") > 0 && rows().indexOf("old") > 0);
        select("p.uhtml", true);
        // Opening a saved page closes the browser and shows the page with its stored title.
        assertNull(app.mainView.content);
        assertEquals("Saved one", app.mainView.getResolvedPage().title);
    }
}
