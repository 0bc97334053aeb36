/*
 * Runs the browser against a local VendorServer, whose address is set in the uc.server system
 * property before the MIDlet starts. It checks the exchanges with it: the start-up handshake and
 * the BID settings, keeping the phone's bookmarks at a first handshake, the online bookmarks row,
 * a form's file upload, and the cloud download tasks. The server and the application are shared by
 * all tests, and the server is stopped after the class. Replies arrive on other threads, so most
 * checks poll through waitFor, and page waits until a newly loaded page is shown with the main
 * screen current.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;
import vendor.VendorServer;

/** The exchanges with the vendor's server, against its stand-in (stubs/vendor/VendorServer). */
public class VendorServerTest {
    static WebClient m;
    static AppContext app;
    static String server;

    @BeforeClass
    public static void start() throws Exception {
        // The value that start(0) returns is appended as the port. uc.server is set before
        // Phone.start so that the handshake at start-up already goes to this server.
        server = "http://127.0.0.1:" + VendorServer.start(0);
        System.setProperty("uc.server", server);
        m = Phone.start();
        app = AppContext.getInstance();
        // The handshake is done once sessionId is non-empty; page(null) then waits for the first
        // loaded page.
        waitFor("handshake", new Check() { boolean ok() { return AppContext.sessionId.length() > 0; } });
        page(null);
    }

    /** Waits for the main window to show a page (other than old) and the main screen to be shown. */
    static Deck page(final Deck old) throws Exception {
        // A page counts as loaded when the window is not loading, its resolved page has an address
        // and is not old, and the AppContext itself is current.
        waitFor("a page", new Check() {
            boolean ok() {
                Deck d = app.mainView.getResolvedPage();
                return !app.mainView.isLoading() && d != null && d != old && d.action != null && Phone.current(m) == app;
            }
        });
        return app.mainView.getResolvedPage();
    }

    @AfterClass
    public static void stop() throws Exception {
        VendorServer.stop();
    }

    abstract static class Check {
        abstract boolean ok() throws Exception;
    }

    /**
     * Polls c every 20 ms, up to 300 times (6 s), and fails the test with the name of what never
     * came.
     */
    static void waitFor(String what, Check c) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (c.ok()) return;
            Thread.sleep(20);
        }
        fail("no " + what);
    }

    /** Runs the (not Back) command of the given priority of what the phone shows (an LCDUI screen). */
    static void command(Displayable d, int priority) throws Exception {
        // getCommands is called by reflection with access forced; every command that matches is
        // delivered, not only the first.
        Method gm = Displayable.class.getDeclaredMethod("getCommands");
        gm.setAccessible(true);
        Vector cs = (Vector) gm.invoke(d);
        for (int i = 0; i < cs.size(); i++) {
            Command c = (Command) cs.elementAt(i);
            if (c.getPriority() == priority && c.getCommandType() != Command.BACK) MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(c, d);
        }
    }

    static byte[] get(String url) throws Exception {
        // Reads the whole body through java.net, outside the emulator, for example the file that
        // the server put together.
        InputStream in = new URL(url).openStream();
        byte[] b = Util.readFully(in, -1, 4096);
        in.close();
        return b;
    }

    @Test
    public void handshakeSendsTheBidStoredByTheSettings() throws Exception {
        // the start-up's handshake: what the server sends back is taken over
        assertEquals(server + "/home?bid=352", AppContext.homePage);
        assertTrue(Network.uploadConfig.endsWith("|" + AppContext.sessionId + "|127.0.0.1," + server.substring(17) + ",/upload"));
        assertEquals(server + "/u/bsc", ((Bookmark) BookmarkPage.bookmarks.elementAt(2)).url);
        // Command 87 shows a gate form. After 123 the field must hold 352 again, and after rsRk
        // another form must replace the gate.
        app.runCommand((byte) 87);
        final Form gate = (Form) Phone.waitFor(m, Form.class);
        ((TextField) gate.get(0)).setString("123");
        command(gate, 3);
        assertEquals("352", ((TextField) gate.get(0)).getString());
        ((TextField) gate.get(0)).setString("rsRk");
        command(gate, 3);
        waitFor("settings form", new Check() { boolean ok() { return Phone.current(m) != gate; } });
        final Form settings = (Form) Phone.current(m);
        Phone.keys(m, new int[] { -2, -1, -1, -5 }); // into the regions (on the chosen one, USA), two up: China
        waitFor("the region's BID", new Check() { boolean ok() { return ((TextField) settings.get(0)).getString().equals("999"); } });
        // The settings form's priority-1 command must lead to a handshake whose home page ends in
        // bid=999.
        command(settings, 1);
        waitFor("handshake with the new BID", new Check() { boolean ok() { return AppContext.homePage.endsWith("bid=999"); } });
        // the next start: BidSettings reads its store, the start-up hands its BID to the handshake
        AppContext.homePage = "";
        // bid is set back to 352 and staticClinitSuperClone is called so BidSettings reads its
        // store again. The handshake at start must then carry the stored 999, not 352.
        BidSettings.bid = "352";
        BidSettings.staticClinitSuperClone();
        app.start();
        waitFor("handshake at the next start", new Check() { boolean ok() { return AppContext.homePage.endsWith("bid=999"); } });
        waitFor("the splash", new Check() { boolean ok() { return Phone.current(m) instanceof LoadingCanvas; } });
        page(null);
    }

    @Test
    public void firstHandshakeKeepsTheBookmarksOnThePhone() throws Exception {
        // a phone used without the server (no id yet) has a bookmark of its own, then starts with the server
        Deck web = Deck.obtain();
        // A page titled Mine is bookmarked with command 5 and key -6. The session id is then
        // blanked and saved, so the next start runs a first handshake.
        web.setTarget("http://127.0.0.1/mine");
        web.setTitle("Mine");
        app.mainView.openSubPage(web);
        app.runCommand((byte) 5);
        Phone.keys(m, new int[] { -6 });
        AppContext.sessionId = "";
        Config.save();
        app.start();
        waitFor("a new id", new Check() { boolean ok() { return AppContext.sessionId.length() > 0; } });
        waitFor("the splash", new Check() { boolean ok() { return Phone.current(m) instanceof LoadingCanvas; } });
        page(null);
        // Bookmarks are reloaded from their store, and the phone's own Mine must be the last one,
        // after the server's list.
        BookmarkPage.reloadBookmarks();
        assertEquals("Mine", ((Bookmark) BookmarkPage.bookmarks.lastElement()).name);
    }

    @Test
    public void onlineBookmarksRowOpensItsPage() throws Exception {
        app.runCommand((byte) 4);
        Deck d = app.mainView.getResolvedPage();
        // Focus moves forward at most 20 times until the link target is ext:e:u:bsc; key 8 is then
        // pressed, and the window must load server/u/bsc.
        for (int i = 0; i < 20 && !"ext:e:u:bsc".equals(d.linkTarget()); i++) d.moveFocus(1, 400);
        Phone.keys(m, new int[] { 8 });
        waitFor("the online bookmarks", new Check() {
            boolean ok() { return (server + "/u/bsc").equals(app.mainView.getResolvedPage().action) && !app.mainView.isLoading(); }
        });
    }

    @Test
    public void fileUploadedThroughAFormIsReassembledByteForByte() throws Exception {
        // 2930 random bytes from a fixed seed, so every run uploads the same data; they are saved
        // to c/up.bin under Phone.files, where the file field can name them.
        byte[] data = new byte[2930];
        new Random(9).nextBytes(data);
        FileOutputStream o = new FileOutputStream(new File(Phone.files, "c/up.bin"));
        o.write(data);
        o.close();
        app.openPage(server + "/form", 0, 0, app.mainView);
        Deck d = page(app.mainView.getResolvedPage());
        // The field named file gets the phone path c/up.bin. Focus then goes forward, at most nine
        // steps, until a record of type 13, and FIRE is performed on it.
        d.view.setValue(d.view.names.indexOf("file"), "c/up.bin".toCharArray());
        for (int i = 0; i < 9 && (d.getFocusedData() == null || d.getFocusedData()[0] != 13); i++) d.moveFocus(1, 400);
        app.mainView.performAction(Canvas.FIRE);
        // the answer to the form: the file field's placeholder became a link to the file the server put together
        Deck r = page(d);
        r.moveFocus(1, 400);
        assertArrayEquals(data, get(r.linkTarget()));
        // a read error of the file ends its upload (no empty chunks posted on and on)
        Method chunk = DownloadScreen.class.getDeclaredMethod("readChunk", byte[].class, InputStream.class, int.class);
        chunk.setAccessible(true);
        try {
            chunk.invoke(null, null, new InputStream() { public int read() throws IOException { throw new IOException("card removed"); } }, 1000);
            fail("no error");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    /**
     * The first download item of kind 1 that has a cloud id, or null when the list has none.
     */
    static DownloadItem cloudItem() {
        for (int i = 0; i < DownloadScreen.items.size(); i++) {
            DownloadItem it = (DownloadItem) DownloadScreen.items.elementAt(i);
            if (it.kind == 1 && it.getCloudId() != null) return it;
        }
        return null;
    }

    /** Focuses the (first) cloud row of the download manager and runs a command of its menu. */
    static void onCloudRow(int cmd) throws InterruptedException {
        // the list may be built again by the poll meanwhile: select on the page shown until the row is selected
        for (int k = 0; k < 100 && ((DownloadScreen) app.mainView.content).selectedItem() == null; k++) {
            // Records of type 55 are selected from last to first, so the last call picks the first
            // such row and that row stays selected; the loop tries up to 100 × 20 ms.
            Deck d = app.mainView.getResolvedPage();
            for (int i = d.contentLayout.childCount - 1; i >= 0; i--) {
                if (Deck.recordOf(d.contentLayout, i)[0] == 55) d.view.select(d.contentLayout, i, 0);
            }
            Thread.sleep(20);
        }
        // Mode command -122 with cmd acts on the selected row.
        app.runModeCommand((byte) -122, (byte) cmd, null);
    }

    @Test
    public void cloudTaskAddedListedRenamedAndDeleted() throws Exception {
        // A new cloud download task for server/u/bsc, with its fields separated by |. The check
        // runs mode command -122/20 after 100 ms each round until the cloud item reaches state 4.
        app.navigate("ext:dwo_new:1|" + TextUtil.urlEncode(server + "/u/bsc") + "|bsc.html|0||");
        waitFor("the task done in the cloud", new Check() {
            boolean ok() throws Exception {
                Thread.sleep(100);
                app.runModeCommand((byte) -122, (byte) 20, null);
                return cloudItem() != null && cloudItem().state == 4;
            }
        });
        // The item's URL up to its last slash must be server/cf/sessionId/; for example,
        // …/cf/abc/bsc.html gives …/cf/abc/.
        assertEquals(server + "/cf/" + AppContext.sessionId + "/", cloudItem().url.substring(0, cloudItem().url.lastIndexOf('/') + 1));
        onCloudRow(-99);
        Phone.keys(m, new int[] { -8 }); // Clear cancels the rename page, the download manager stays
        assertTrue(app.mainView.dialogPage == null && app.mainView.content instanceof DownloadScreen);
        onCloudRow(-99);
        Phone.keys(m, new int[] { -5 }); // the rename page opens with its field focused: Return edits it
        TextBox editor = (TextBox) Phone.waitFor(m, TextBox.class);
        editor.setString("renamed.html");
        // The TextBox's priority-1 command takes the new name. Once the main screen is back, key
        // -6 is pressed, and the item must show renamed.html in state 4.
        command(editor, 1);
        Phone.waitFor(m, AppContext.class);
        Phone.keys(m, new int[] { -6 });
        waitFor("the rename", new Check() { boolean ok() { return cloudItem().name.equals("renamed.html") && cloudItem().state == 4; } });
        // Command 13 on the row shows a List, and that List's priority-1 command must remove the
        // cloud item.
        onCloudRow(13);
        command(Phone.waitFor(m, List.class), 1);
        waitFor("the delete", new Check() { boolean ok() { return cloudItem() == null; } });
    }

    @Test
    public void offlineDownloadsWithoutASessionShowTheLoginLink() throws Exception {
        // The session id is replaced by nobody and put back in finally, so later tests keep the
        // real one even when this test fails.
        String id = AppContext.sessionId;
        AppContext.sessionId = "nobody";
        try {
            app.navigate("ext:dws");
            Deck d = app.mainView.getResolvedPage();
            for (int i = 0, n = 0; i < d.contentLayout.childCount; i++) {
                // n counts the type-56 records, and only the third one is selected before digit 5
                // (code 53) is pressed.
                if (Deck.recordOf(d.contentLayout, i)[0] == 56 && ++n == 3) d.view.select(d.contentLayout, i, 0);
            }
            Phone.keys(m, new int[] { 53 });
            waitFor("the login link", new Check() {
                boolean ok() {
                    Deck d = app.mainView.getResolvedPage();
                    // Each round moves the focus one step before reading the link, until it is the
                    // login link with id=nobody.
                    d.moveFocus(1, 400);
                    return ("ext:wo:" + server + "/login?id=nobody").equals(d.linkTarget());
                }
            });
            // isSyncing must be false while there is no real session.
            assertFalse(DownloadScreen.isSyncing());
        } finally {
            AppContext.sessionId = id;
        }
    }
}
