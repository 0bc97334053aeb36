/*
 * Drives the running browser through its main menu, the # and digit shortcut keys and the key-map
 * editor, and checks the screen, scroll position, selection, saved file or setting that each route
 * produces. One WebClient and AppContext, started once by Phone.start, are shared by all tests.
 * Tests that need the default key map therefore load it first, touch mode is switched back off,
 * and opened screens are disposed or restored for the tests after. Menu items are read from the
 * main menu's private items vector by reflection. Commands are run by their byte codes through
 * runCommand, and keys go through Phone.keys or through press, which also waits for the display's
 * event thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;

/** The main menu, the shortcut keys and the key-map settings on the running program. */
public class MenuKeysTest {
    /**
     * The browser MIDlet shared by every test; key presses are delivered to its display.
     */
    static WebClient m;
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start boots the emulator (its init returns at once after the first call) and
        // returns only once the main screen is current.
        m = Phone.start();
        app = AppContext.getInstance();
    }

    /**
     * Reflection reads the main menu's private items field; Field.get hands back the field's own
     * Vector, so it reflects the menu's current items at the time of the call.
     */
    private static Vector items() throws Exception {
        Field f = ListMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        return (Vector) f.get(app.mainMenu);
    }

    /**
     * Linear search for the Bookmark whose command equals the given code, where the first match
     * wins; a missing code fails the test with an AssertionError instead of returning null.
     */
    private static Bookmark item(int command) throws Exception {
        Vector items = items();
        for (int i = 0; i < items.size(); i++) {
            Bookmark b = (Bookmark) items.elementAt(i);
            if (b.command == command) return b;
        }
        throw new AssertionError("no item " + command);
    }

    @Test
    public void backIsEnabledOnlyWithHistory() throws Exception {
        PageWindow w = app.mainView;
        // Command 89 with no page history yet: item 12 must come out disabled while item 5 is
        // enabled.
        app.runCommand((byte) 89);
        assertFalse(item(12).enabled);
        assertTrue(item(5).enabled);
        app.mainMenu.reset();
        Deck first = Deck.obtain(); // the first page takes the place of the window's blank one: Back needs a second
        first.setTarget("http://127.0.0.1/first");
        w.openSubPage(first);
        Deck next = Deck.obtain();
        next.setTarget("http://127.0.0.1/next");
        // With two sub-pages opened there is now an earlier page, so after command 89 runs again
        // item 12 must be enabled and item 11 disabled.
        w.openSubPage(next);
        app.runCommand((byte) 89);
        assertTrue(item(12).enabled);
        assertFalse(item(11).enabled);
        // Cleanup for the shared window: key -7 goes to the menu and go(-1) is called on the
        // window, the same pair of steps other tests use after opening pages.
        app.mainMenu.keyPressed(-7);
        w.go(-1);
    }

    @Test
    public void menuItemOpensItsScreen() throws Exception {
        app.openMainMenu(app.mainView);
        // Key 51 is the MIDP code for digit 3; with the main menu open it must choose the item
        // that opens a BookmarkPage.
        Phone.keys(m, new int[] { 51 });
        assertTrue(app.mainView.content instanceof BookmarkPage);
        // Closing the screen leaves mainView.content null, which shortcutKeyRunsItsCommand asserts
        // at its end.
        app.mainView.dispose();
    }

    @Test
    public void touchGridTapRunsItsCommand() throws Exception {
        // Touch mode is switched back to 0 before the assertion, so a failing check does not leave
        // later tests in touch mode.
        Theme.touchMode = 1;
        app.openMainMenu(app.mainView);
        // The screen is painted before the item's bounds are read, so the tap uses coordinates
        // from a finished paint.
        Phone.screen();
        Bookmark b = item(4);
        // Press and release at the centre of item 4's rectangle; for example, x 10 and width 40
        // give 10 + 40 / 2 = 30.
        app.pointerPressed(b.x + b.width / 2, b.y + b.height / 2);
        app.pointerReleased(b.x + b.width / 2, b.y + b.height / 2);
        Theme.touchMode = 0;
        assertTrue(app.mainView.content instanceof BookmarkPage);
        app.mainView.dispose();
    }

    @Test
    public void shortcutKeyRunsItsCommand() throws Exception {
        // 35 is KEY_POUND and 50 is digit 2, so # followed by a digit runs the command that the
        // key map binds to that digit.
        Phone.keys(m, new int[] { 35, 50 });
        assertTrue(app.mainView.content instanceof BookmarkPage);
        app.mainView.dispose();
        assertEquals(null, app.mainView.content);
    }

    @Test
    public void swappedBindingIsSavedAndLoadedBack() throws Exception {
        // The editor is built without being shown, and its KeyPressed and commandAction are called
        // directly.
        KeyMapCanvas km = new KeyMapCanvas(app.display, app);
        km.KeyPressed(55);
        assertEquals(1, KeyMapCanvas.commandFor(KeyMapCanvas.findEntryCode(55, false)));
        // OK stores the edited map. loadDefaults then puts key 7 back to 12 in memory only, so
        // Config.load must bring back the stored exchange: key 7 gives 1 and key 0 gives 12. This
        // test leaves that map stored.
        km.commandAction(new Command("", Command.OK, 1), km);
        KeyMapCanvas.loadDefaults();
        assertEquals(12, KeyMapCanvas.commandFor(KeyMapCanvas.findEntryCode(55, false)));
        Config.load();
        assertEquals(1, KeyMapCanvas.commandFor(KeyMapCanvas.findEntryCode(55, false)));
        assertEquals(12, KeyMapCanvas.commandFor(KeyMapCanvas.findEntryCode(48, false)));
    }

    /** Presses keys and waits until the phone has handled them. */
    private static void press(int[] keys) throws Exception {
        // Phone.keys only sends the events; the flag is set by a Runnable that callSerially runs
        // on the display's event thread, after the keys sent before it. The wait is at most 500 ×
        // 10 ms = 5 s and ends without failing.
        Phone.keys(m, keys);
        // A one-element array, because the anonymous Runnable can write into it but cannot assign
        // a local variable.
        final boolean[] done = { false };
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) Thread.sleep(10);
    }

    /** A web page in the main window, read from its HTML and laid out on the screen. */
    private static Deck open(String html) {
        Deck d = HtmlHandler.read(null, "http://127.0.0.1/p", html);
        app.mainView.openSubPage(d);
        Phone.screen();
        return d;
    }

    @Test
    public void keyMapCommandsDoWhatTheyName() throws Exception {
        // Defaults first, since swappedBindingIsSavedAndLoadedBack may have left keys 7 and 0
        // exchanged.
        KeyMapCanvas.loadDefaults();
        PageWindow w = app.mainView;
        StringBuffer html = new StringBuffer();
        // Sixty paragraphs make the page taller than the content area so it can scroll; the linked
        // image and the word needle come last.
        for (int i = 0; i < 60; i++) html.append("<p>line ").append(i).append("</p>");
        Deck d = open(html.append("<a href=\"ext:bmk\"><img src=\"i.png\"></a>needle").toString());
        // Largest scroll offset: content height minus the visible band from contentTop to
        // contentBottom[0]; for example, 2000 − (300 − 20) = 1720.
        int bottom = d.contentHeight() - (AppContext.contentBottom[0] - AppContext.contentTop);
        // Command 34 must scroll down from 0, and command 53 must go to the very end, whose offset
        // is bottom.
        app.runCommand((byte) 34);
        assertTrue(d.scrollY > 0);
        app.runCommand((byte) 53);
        assertEquals(bottom, d.scrollY);
        press(new int[] { 35, 35 }); // ## top of page
        assertEquals(0, d.scrollY);
        app.runCommand((byte) 62);
        // Command 62 shows a TextBox. The search NEEDLE must still select the lowercase word
        // needle and scroll back to the end of the page, where it sits.
        TextBox find = (TextBox) Phone.waitFor(m, TextBox.class);
        find.setString("NEEDLE");
        // OK reaches the TextBox through the emulator's DisplayAccess, so the listener that the
        // application set on that screen handles it.
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(app.okCommand, find);
        assertTrue(TextSelection.getInstance().isSelected(Phone.text(d, "needle")));
        assertEquals(bottom, d.scrollY);
        press(new int[] { 35, 56, 57 }); // #8 Page tools, 9 Copy address
        // The TextBox shown must hold the page's address, d.action; restore then returns to the
        // main screen.
        assertEquals(d.action, ((TextBox) Phone.waitFor(m, TextBox.class)).getString());
        app.restore();
        // The whole PNG resource is read (readFully with length -1 and a 1024-byte buffer) and
        // handed to the first type-3 record that Phone.find returns.
        byte[] png = Util.readFully(getClass().getResourceAsStream("/i26.png"), -1, 1024);
        Object[] img = (Object[]) Phone.find(d, d.contentLayout, 3, null, new Vector()).elementAt(0);
        d.setImage(Deck.recordOf((LayoutNode) img[0], ((Integer) img[1]).intValue()), png); // the image has come
        // One step down, then command 61 opens a dialog page. Value 1 is set to /c/ and the left
        // softkey confirms it, after which the file c/image.png under Phone.files must hold
        // exactly the PNG's bytes.
        w.forwardCommand(Canvas.DOWN, new int[1]);
        app.runCommand((byte) 61);
        w.dialogPage.view.setValue(1, "/c/".toCharArray());
        w.onSoftkey(w.getLeftSoftkey());
        assertArrayEquals(png, Files.readAllBytes(new File(Phone.files, "c/image.png").toPath()));
        press(new int[] { 35, 57, 49 }); // #9 Settings, 1 Full screen
        // Full screen puts contentTop at 0; the #* shortcut must give the top band back.
        assertEquals(0, AppContext.contentTop);
        press(new int[] { 35, 42 }); // #* Full screen again
        assertTrue(AppContext.contentTop > 0);
        // Command -100 must leave the main menu's active index at 1.
        app.runCommand((byte) -100);
        assertEquals(1, app.mainMenu.active);
        app.mainMenu.keyPressed(-7);
        press(new int[] { 42 }); // * previous page
        // After * the resolved page must be a different one from d.
        assertTrue(w.getResolvedPage() != d);
    }

    @Test
    public void keys2To8MoveAndSelectAsTheKeyMapBindsThem() throws Exception {
        // The middle of this test edits the map and its end loads the defaults back, so other
        // tests are not left with the changed keys.
        KeyMapCanvas.loadDefaults();
        Deck d = open("<a href=\"ext:bmk\">one</a><br><a href=\"ext:bmk\">two</a>");
        // With the default map digit 8 moves the focus down. Two presses land on the second link,
        // whose data is kept so it can be compared by identity, and digit 2 must then move off it.
        press(new int[] { 56, 56 });
        byte[] second = d.getFocusedData();
        press(new int[] { 50 });
        assertTrue(d.getFocusedData() != second);
        new KeyMapCanvas(app.display, app).KeyPressed(56); // Down goes to key 0, Home page to key 8
        // After the edit, digit 0 must move down onto the second link again, and digit 5 must then
        // open a BookmarkPage.
        press(new int[] { 48 });
        assertTrue(d.getFocusedData() == second);
        press(new int[] { 53 });
        assertTrue(app.mainView.content instanceof BookmarkPage);
        app.mainView.dispose();
        // Cleanup: close the bookmarks screen, step the window back and load the default bindings.
        app.mainView.go(-1);
        KeyMapCanvas.loadDefaults();
    }

    @Test
    public void everyMenuItemIsChosenByItsDigit() throws Exception {
        Vector items = items();
        for (int i = 0; i < items.size(); i++) {
            // Each item's siblings form a ring that is walked from parent.firstChild until it
            // wraps back. For example, three siblings take two steps and give n = 3. A level with
            // more than nine items could not give each one its own digit from 1 to 9.
            Bookmark first = ((Bookmark) items.elementAt(i)).parent.firstChild;
            int n = 1;
            for (Bookmark b = first.next; b != first; b = b.next) n++;
            assertTrue(n <= 9);
        }
        app.restore(); // the main screen, in place of an alert a test before may have left
        app.openMainMenu(app.mainView);
        press(new int[] { 56, 51 }); // 8 Settings, 3 Shortcut keys
        // KeyMapCanvas must become current; restore then returns to the main screen.
        Phone.waitFor(m, KeyMapCanvas.class);
        app.restore();
    }

    @Test
    public void keyMapBackDropsTheEditWhenNoMapWasStored() throws Exception {
        // With the stored key-map record cleared and the defaults loaded, an edit on key 7 is
        // cancelled. Key 0 must keep its default command 1, because the exchange has not been
        // kept.
        Config.clearRecord(Config.recordNames[1]);
        KeyMapCanvas.loadDefaults();
        KeyMapCanvas km = new KeyMapCanvas(app.display, app);
        km.KeyPressed(55);
        km.commandAction(new Command("", Command.CANCEL, 1), km);
        assertEquals(1, KeyMapCanvas.commandFor(KeyMapCanvas.findEntryCode(48, false)));
    }

    @Test
    public void touchModeIsSwitchedInSettings() throws Exception {
        // # 9 2 switches touch mode; two runs must turn it on and then off, so later tests find it
        // at 0.
        press(new int[] { 35, 57, 50 }); // #9 Settings, 2 Touch mode
        assertEquals(1, Theme.touchMode);
        press(new int[] { 35, 57, 50 });
        assertEquals(0, Theme.touchMode);
    }
}
