/*
 * Tests the download manager against a local HTTP server that Phone.server runs, with serve
 * handling each connection. For /SIZE/name the server sends SIZE generated bytes in 4096-byte
 * chunks with 10 ms pauses. It answers a Range start above zero with 206, and redirects /go/...
 * with a 302 to the same path on localhost. Every request head is stored in heads and every Range
 * start in ranges, which the tests inspect afterwards. The tests find rows through the static
 * DownloadScreen.items with item, wait on states with waitState, and act on rows with focus, keys
 * or runModeCommand. The program, server and vectors are shared, and each test uses file names of
 * its own.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;

/** The download manager on the running program, downloading from a throttled server on 127.0.0.1 into Phone.files. */
public class DownloadTest {
    static WebClient m;
    static AppContext app;
    static String base;
    /**
     * The start offsets of Range requests, in arrival order. The resume test compares the last one
     * with the point where it stopped.
     */
    static final Vector ranges = new Vector();
    /**
     * Every raw request head, the redirecting requests included.
     */
    static final Vector heads = new Vector();

    /**
     * Serves /SIZE/name: SIZE bytes of data(SIZE), about 400 KB/s, from the offset of a "Range: bytes=N-";
     * /go/SIZE/name redirects to /SIZE/name on localhost. The request heads are kept in heads.
     */
    @BeforeClass
    public static void start() throws Exception {
        base = Phone.server(new Phone.Served() {
            public void serve(Socket s) {
                DownloadTest.serve(s);
            }
        });
        m = Phone.start();
        app = AppContext.getInstance();
        // Waits up to 1 s for the home page, so the first test does not race it.
        for (int i = 0; i < 50 && app.mainView.content == null; i++) Thread.sleep(20); // the home page comes
    }

    static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            StringBuffer head = new StringBuffer();
            while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.read());
            // The loop above reads one byte per character until the blank line. A request body is
            // never read.
            String h = head.toString();
            heads.addElement(h);
            if (h.startsWith("GET /go/")) {
                // substring(8, ...) skips "GET /go/": for "GET /go/3000/moved.bin HTTP/1.0" it
                // yields "3000/moved.bin", which is appended to the localhost form of base.
                s.getOutputStream().write(("HTTP/1.0 302 Found\r\nLocation: " + base.replace("127.0.0.1", "localhost")
                        + h.substring(8, h.indexOf(' ', 8)) + "\r\n\r\n").getBytes());
                s.close();
                return;
            }
            // The size is the text between the first and second '/'. For "GET
            // /600000/x/run%20me.bin" that is 600000.
            byte[] d = data(Integer.parseInt(h.substring(h.indexOf('/') + 1, h.indexOf('/', h.indexOf('/') + 1))));
            // r + 13 skips the 13 characters of "Range: bytes=". The offset runs up to the '-',
            // and a head without Range means offset 0.
            int r = h.indexOf("Range: bytes="), from = r < 0 ? 0 : Integer.parseInt(h.substring(r + 13, h.indexOf('-', r)));
            // A request for bytes=0- is recorded too, even though it gets a plain 200.
            if (r >= 0) ranges.addElement(Integer.valueOf(from));
            OutputStream out = s.getOutputStream();
            // Resuming at 100000 of 600000 gives "Content-Range: bytes 100000-599999/600000" and
            // Content-Length 500000.
            out.write(((from > 0 ? "HTTP/1.0 206 Partial\r\nContent-Range: bytes " + from + "-" + (d.length - 1) + "/" + d.length
                    : "HTTP/1.0 200 OK") + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (d.length - from) + "\r\n\r\n").getBytes());
            // 4096 bytes per 10 ms is roughly 400 KB/s. That is slow enough for a test to stop a
            // download part way through.
            for (int i = from; i < d.length; i += 4096) {
                out.write(d, i, Math.min(4096, d.length - i));
                out.flush();
                Thread.sleep(10);
            }
            s.close();
        } catch (Exception e) {
            // the phone hung up (a stopped download)
        }
    }

    static byte[] data(int size) {
        byte[] d = new byte[size];
        // The bytes are deterministic, so the final comparison can regenerate them. The i >> 9
        // term shifts the pattern every 512 bytes.
        for (int i = 0; i < size; i++) d[i] = (byte) (i * 31 + (i >> 9));
        return d;
    }

    static DownloadScreen screen() {
        // The cast holds only while the main view shows the download manager, so tests open it
        // first with runCommand 45.
        return (DownloadScreen) app.mainView.content;
    }

    /** The download of that name, once the list holds it (keys are handled on another thread). */
    static DownloadItem item(String fileName) throws InterruptedException {
        // Polls about 2 s, 20 ms apart. It returns null when the name never appears, which the
        // restart test relies on.
        for (int k = 0; k < 100; k++, Thread.sleep(20)) {
            for (int i = 0; i < DownloadScreen.items.size(); i++) {
                DownloadItem it = (DownloadItem) DownloadScreen.items.elementAt(i);
                if (fileName.equals(it.fileName)) return it;
            }
        }
        return null;
    }

    static void waitState(DownloadItem it, int state) throws Exception {
        // Waits up to 10 s. A state reached in time still passes the assertion; a later one fails
        // it.
        for (int i = 0; i < 500 && it.state != state; i++) Thread.sleep(20);
        assertEquals(state, it.state);
    }

    /** The list shown again (as a refresh does, once the ones under way are done) with the section open, the focus on the item. */
    static void focus(DownloadItem it, int section) throws Exception {
        // Command 45 opens the download manager in the main view. The section is set before
        // onResume rebuilds the list.
        app.runCommand((byte) 45);
        DownloadScreen.mode = (byte) section;
        Thread.sleep(100);
        screen().onResume();
        // When moveFocus cannot go further, select jumps back to the first row, so the search
        // wraps. The search gives up after 50 steps.
        for (int i = 0; i < 50 && screen().selectedItem() != it; i++) {
            Deck d = app.mainView.getResolvedPage();
            if (!d.moveFocus(1, 400)) d.view.select(d.contentLayout, 0, 0);
        }
        assertTrue(screen().selectedItem() == it);
    }

    /** Runs the command with that label of the lcdui screen shown. */
    static void command(String label) throws Exception {
        Displayable d = Phone.current(m);
        Method get = Displayable.class.getDeclaredMethod("getCommands");
        get.setAccessible(true);
        Vector cs = (Vector) get.invoke(d);
        for (int i = 0; i < cs.size(); i++) {
            if (((Command) cs.elementAt(i)).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction((Command) cs.elementAt(i), d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** The list as a start reads it from the store. */
    static void restart() {
        DownloadScreen.items.removeAllElements();
        // items is emptied first, so whatever item() finds afterwards comes only from what the new
        // DownloadScreen reads back.
        new DownloadScreen(app, app.mainView);
        app.mainView.setSoftkeys(app.menuKey, app.backKey);
    }

    @Test
    public void addPageRunsTheDownloadStopAndResumeGiveTheSameBytes() throws Exception {
        // The add page gets only the URL; the other five parameters are null.
        app.navigate(AppContext.buildUrl("ext:add_dl/", new String[] { base + "600000/x/run%20me.bin", null, null, null, null, null }));
        Deck page = app.currentView().getResolvedPage();
        String[][] v = page.view.getFormValues();
        // The field named "3" shows the file name with %20 decoded to a space.
        assertEquals("run me.bin", v[1][java.util.Arrays.asList(v[0]).indexOf("3")]);
        // This is the same key the no-such-folder test uses to confirm the add page.
        Phone.keys(m, new int[] { -6 });
        DownloadItem it = item("run me.bin");
        assertEquals("c/", it.folder);
        waitState(it, 0);
        // Waits until at least 100000 of the 600000 bytes have arrived, about a quarter second at
        // the server's pace.
        for (int i = 0; i < 300 && it.downloaded < 100000; i++) Thread.sleep(10);
        focus(it, 1);
        // -5 opens the row's menu and KEY_NUM1 picks its first entry, which stops the download
        // (state 1).
        Phone.keys(m, new int[] { -5, 49 });
        waitState(it, 1);
        File f = new File(Phone.files, "c/run me.bin");
        int at = it.downloaded;
        // The stopped file is partial and exactly as long as the downloaded count.
        assertTrue(at < 600000 && f.length() == at);
        // KEY_NUM2 picks the second menu entry, resuming. State 2 and the completion Alert follow.
        Phone.keys(m, new int[] { -5, 50 });
        waitState(it, 2);
        Phone.waitFor(m, Alert.class); // "Download complete"
        app.restore();
        assertArrayEquals(data(600000), Files.readAllBytes(f.toPath()));
        // The resume must have asked for a Range from the stop point, not from 0. Only then do the
        // joined bytes equal data(600000).
        assertEquals(Integer.valueOf(at), ranges.lastElement());
    }

    @Test
    public void theCookieGoesToTheDownloadsHostNotToTheHostItRedirectsTo() throws Exception {
        app.runCommand((byte) 45);
        // The fields are URL, referer, cookie and name, followed by two nulls; the folder is c/.
        DownloadScreen.addItem(new String[] { base + "go/3000/moved.bin", "", "sid=1", "moved.bin", null, null }, "c/", null);
        screen().saveAndReset();
        waitState(item("moved.bin"), 2);
        Vector sent = new Vector();
        // The heads naming moved.bin are the /go/ request and the redirected one.
        for (int i = 0; i < heads.size(); i++) if (((String) heads.elementAt(i)).indexOf("moved.bin") > 0) sent.addElement(heads.elementAt(i));
        assertEquals(2, sent.size());
        assertTrue((String) sent.elementAt(0), ((String) sent.elementAt(0)).indexOf("Cookie: sid=1") > 0);
        // The cookie went with the first request only: the request to localhost carries none.
        assertTrue((String) sent.elementAt(1), ((String) sent.elementAt(1)).indexOf("Host: localhost") > 0
                && ((String) sent.elementAt(1)).indexOf("Cookie") < 0);
    }

    @Test
    public void aSectionRowGivesThePainterBackItsColour() throws Exception {
        app.runCommand((byte) 45);
        Deck list = app.mainView.getResolvedPage();
        // row[0] is the layout node and row[1] the index that locate the found record.
        Object[] row = (Object[]) Phone.find(list, list.contentLayout, 56, null, new Vector()).elementAt(0);
        Painter p = new Painter(Image.createImage(240, 40).getGraphics());
        // A colour is saved and a different one is set. After painting, the graphics must still
        // hold the set colour, not the saved one and not the row's own.
        p.setColor(0x123456);
        p.save();
        p.setColor(0x654321);
        ElementPainter.paint(p, Deck.recordOf((LayoutNode) row[0], ((Integer) row[1]).intValue()), list);
        assertEquals(0x654321, p.graphics.getColor());
    }

    @Test
    public void okWithNoSuchFolderShowsThePageAgainAndAddsNothing() throws Exception {
        int n = DownloadScreen.items.size();
        app.navigate(AppContext.buildUrl("ext:add_dl/", new String[] { base + "1/n.bin", null, null, null, null, null }));
        Deck page = app.currentView().getResolvedPage();
        // The folder field named "8" is pointed at c/none/, a folder never created.
        page.view.setValue(java.util.Arrays.asList(page.view.getFormValues()[0]).indexOf("8"), "c/none/".toCharArray());
        Phone.keys(m, new int[] { -6 });
        assertEquals(n, DownloadScreen.items.size());
        // The same page object is still the window's dialog page, and the count above shows no row
        // was added.
        assertTrue(page == app.currentView().dialogPage);
        Phone.keys(m, new int[] { -7 });
    }

    @Test
    public void twoRunAtOnceTheThirdWaitsStopAllStopsThem() throws Exception {
        app.runCommand((byte) 45);
        // Three 900000-byte downloads are added, each taking over two seconds at the server's
        // pace.
        for (int i = 0; i < 3; i++) DownloadScreen.addItem(new String[] { base + "900000/q" + i, "", "", "q" + i, null, null }, "c/", null);
        screen().saveAndReset();
        assertEquals(0, item("q0").state);
        assertEquals(0, item("q1").state);
        // Only two run at once; the third is queued with state -1.
        assertEquals(-1, item("q2").state);
        // Mode command 18 stops all of them. The queued one also ends in state 1, and nothing
        // stays pending.
        app.runModeCommand((byte) -122, (byte) 18, null);
        waitState(item("q0"), 1);
        waitState(item("q1"), 1);
        assertEquals(1, item("q2").state);
        assertFalse(DownloadScreen.hasPending());
    }

    @Test
    public void fiftyFinishedAreKeptTheOldestGo() throws Exception {
        app.runCommand((byte) 45);
        // 51 rows, f0 to f50, are added and each is marked finished.
        for (int i = 0; i <= 50; i++) {
            DownloadScreen.addItem(new String[] { base + "1/f", "", "", "f" + i, null, null }, "c/", null);
            screen().setState(item("f" + i), (byte) 2);
        }
        int done = 0;
        for (int i = 0; i < DownloadScreen.items.size(); i++) done += ((DownloadItem) DownloadScreen.items.elementAt(i)).state == 2 ? 1 : 0;
        // Only 50 finished rows remain. The newest, f50, is first.
        assertEquals(50, done);
        assertEquals(DownloadScreen.items.elementAt(0), item("f50"));
    }

    @Test
    public void aRefreshWhileTheManagerIsClosedLeavesTheWindowsPage() throws Exception {
        app.runCommand((byte) 45);
        DownloadScreen s = screen();
        // The screen is kept, then the manager is left. Resuming the closed screen must not
        // replace the page now shown.
        app.goBack();
        Deck shown = app.mainView.getResolvedPage();
        s.onResume();
        assertTrue(shown == app.mainView.getResolvedPage());
    }

    @Test
    public void listKeptOverARestartWithPostBodyDeleteAllFinishedKeepsTheUnfinished() throws Exception {
        app.runCommand((byte) 45);
        // The extra fields are a null, the method "post", the body a=1&b=2 and a header line with
        // the Content-Type.
        DownloadScreen.addItem(new String[] { base + "10/p", "http://r/", "k=v", "p.bin", null, "post", "a=1&b=2",
                "Content-Type: application/x-www-form-urlencoded\r\n" }, "c/", null);
        DownloadScreen.addItem(new String[] { base + "10/d", "", "", "d.bin", null, null }, "c/", null);
        screen().setState(item("d.bin"), (byte) 2);
        // shutdown writes the list to the store, and restart reads it back.
        AppContext.shutdown();
        restart();
        DownloadItem p = item("p.bin"), d = item("d.bin");
        // Flags bit 8 is set for the POST item. contentType holds only the header value, without
        // the name and CRLF.
        assertEquals(base + "10/p|http://r/|k=v|p.bin|c/|8|a=1&b=2|application/x-www-form-urlencoded",
                p.url + "|" + p.referer + "|" + p.cookie + "|" + p.name + "|" + p.folder + "|" + (p.flags & 8) + "|"
                        + new String(p.postBody) + "|" + p.contentType);
        // The unfinished POST item comes back stopped (state 1), not running. The finished one
        // stays finished.
        assertEquals(1, p.state);
        assertEquals(2, d.state);
        focus(d, 2);
        // Mode command 14 asks through a List. The command labelled StringTable entry 29 confirms
        // with the list's current selection.
        app.runModeCommand((byte) -122, (byte) 14, null);
        Phone.waitFor(m, List.class);
        command(StringTable.get(29));
        restart();
        assertEquals(null, item("d.bin"));
        assertEquals(1, item("p.bin").state);
        // After that choice the finished row is gone, but its file remains on disk.
        assertTrue(new File(Phone.files, "c/d.bin").exists());
    }

    @Test
    public void aFinishedSavedPageOpensFromItsRowMenu() throws Exception {
        app.runCommand((byte) 45);
        DownloadScreen.addItem(new String[] { base + "10/k", "", "", "k.uhtml", null, null }, "c/", null);
        Deck saved = Deck.obtain();
        saved.setTitle("kept page");
        // A serialized Deck titled "kept page" is written as the download's file.
        DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(Phone.files, "c/k.uhtml")));
        saved.write(o);
        o.close();
        screen().setState(item("k.uhtml"), (byte) 2);
        focus(item("k.uhtml"), 2);
        // The first entry of the row menu opens the file as a page.
        Phone.keys(m, new int[] { -5, 49 });
        for (int i = 0; i < 200 && !"kept page".equals(app.mainView.getResolvedPage().title); i++) Thread.sleep(10);
        assertEquals("kept page", app.mainView.getResolvedPage().title);
    }

    @Test
    public void renameRenamesTheFileDeleteWithTheFileRemovesBoth() throws Exception {
        app.runCommand((byte) 45);
        DownloadScreen.addItem(new String[] { base + "10/r", "", "", "r.txt", null, null }, "c/", null);
        DownloadItem it = item("r.txt");
        Files.write(new File(Phone.files, "c/r.txt").toPath(), "kept".getBytes());
        screen().setState(it, (byte) 2);
        focus(it, 2);
        // Mode command 3 renames through a TextBox.
        app.runModeCommand((byte) -122, (byte) 3, null);
        ((TextBox) Phone.waitFor(m, TextBox.class)).setString("s.txt");
        command(StringTable.get(29));
        // The rename completes separately, so this waits for fileName to change before checking
        // the disk.
        for (int i = 0; i < 200 && !"s.txt".equals(it.fileName); i++) Thread.sleep(10);
        assertEquals("kept", new String(Files.readAllBytes(new File(Phone.files, "c/s.txt").toPath())));
        assertFalse(new File(Phone.files, "c/r.txt").exists());
        focus(it, 2);
        // Mode command 13 deletes. With List index 0 the file on disk is removed along with the
        // row.
        app.runModeCommand((byte) -122, (byte) 13, null);
        ((List) Phone.waitFor(m, List.class)).setSelectedIndex(0, true);
        command(StringTable.get(29));
        assertFalse(DownloadScreen.items.contains(it));
        assertFalse(new File(Phone.files, "c/s.txt").exists());
    }
}
