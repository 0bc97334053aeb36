package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.uc.application.app.WebClient;

/** The main menu, the shortcut keys and the key-map settings on the running program. */
public class MenuKeysTest {
    static WebClient m;
    static AppContext app;

    @BeforeClass
    public static void start() throws Exception {
        m = Phone.start();
        app = AppContext.getInstance();
    }

    private static Bookmark item(int command) throws Exception {
        Field f = ListMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector items = (Vector) f.get(app.mainMenu);
        for (int i = 0; i < items.size(); i++) {
            Bookmark b = (Bookmark) items.elementAt(i);
            if (b.command == command) return b;
        }
        throw new AssertionError("no item " + command);
    }

    @Test
    public void backIsEnabledOnlyWithHistory() throws Exception {
        PageWindow w = app.mainView;
        app.openMainMenu(w);
        assertFalse(item(12).enabled);
        assertTrue(item(4).enabled);
        app.mainMenu.reset();
        Deck first = Deck.obtain(); // the first page takes the place of the window's blank one: Back needs a second
        first.setTarget("http://127.0.0.1/first");
        w.openSubPage(first);
        Deck next = Deck.obtain();
        next.setTarget("http://127.0.0.1/next");
        w.openSubPage(next);
        app.openMainMenu(w);
        assertTrue(item(12).enabled);
        assertFalse(item(11).enabled);
        app.mainMenu.keyPressed(-7);
        w.go(-1);
    }

    @Test
    public void menuItemOpensItsScreen() throws Exception {
        app.openMainMenu(app.mainView);
        Phone.keys(m, new int[] { 51 });
        assertTrue(app.mainView.content instanceof BookmarkPage);
        app.mainView.dispose();
    }

    @Test
    public void touchGridTapRunsItsCommand() throws Exception {
        Theme.touchMode = 1;
        app.openMainMenu(app.mainView);
        Phone.screen();
        Bookmark b = item(4);
        app.pointerPressed(b.x + b.width / 2, b.y + b.height / 2);
        app.pointerReleased(b.x + b.width / 2, b.y + b.height / 2);
        Theme.touchMode = 0;
        assertTrue(app.mainView.content instanceof BookmarkPage);
        app.mainView.dispose();
    }

    @Test
    public void shortcutKeyRunsItsCommand() throws Exception {
        Phone.keys(m, new int[] { 35, 50 });
        assertTrue(app.mainView.content instanceof BookmarkPage);
        app.mainView.dispose();
        assertEquals(null, app.mainView.content);
    }

    @Test
    public void swappedBindingIsSavedAndLoadedBack() throws Exception {
        KeyMapCanvas km = new KeyMapCanvas(app.display, app);
        km.KeyPressed(55);
        assertEquals(1, KeyMapCanvas.mapKeyCode(KeyMapCanvas.findEntryCode(55, false)));
        km.commandAction(new Command("", Command.OK, 1), km);
        KeyMapCanvas.initSaveImage();
        assertEquals(12, KeyMapCanvas.mapKeyCode(KeyMapCanvas.findEntryCode(55, false)));
        Config.load();
        assertEquals(1, KeyMapCanvas.mapKeyCode(KeyMapCanvas.findEntryCode(55, false)));
        assertEquals(12, KeyMapCanvas.mapKeyCode(KeyMapCanvas.findEntryCode(48, false)));
    }
}
