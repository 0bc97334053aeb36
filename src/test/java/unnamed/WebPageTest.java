package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;

/** Web pages read on the phone from a server on 127.0.0.1: styles, links, forms, history, saved pages. */
public class WebPageTest {
    static WebClient m;
    static AppContext app;
    static PageWindow w;
    static String base;
    static boolean homeShown;
    static final Vector requests = new Vector();
    /**
     * Volatile, because the test thread sets it and a server thread reads it.
     */
    static volatile boolean hold;
    static final String PAGE = "<html><head><title>Test page</title><link rel=stylesheet href=s.css>"
            + "<style>@namespace x; h1{color:#ff0000} @font-face{color:#00aa00} .note{background-color:#00ff00;background-position:top left}"
            + " div p{text-align:right} a:link{color:#123456}</style>"
            + "</head><body><h1>Head</h1><p class=note>Noted <span style=\"color:#0000ff\">blue</span> text<div><p>Inner</div>"
            + "<p id=x>Linked &amp; more</p><a href=next.html>Next</a> <img src=dot.png alt=dot><br>"
            + "<form action=find><input name=q value=\"a b\"><input type=hidden name=h value=1><input type=submit value=Go></form>"
            + "<form action=post method=post><input type=checkbox name=c value=y checked><select name=s><option value=1>One"
            + "<option value=2 selected>Two</select><textarea name=t>hi</textarea><input type=submit name=ok value=Send></form>"
            + "<table><tr><td>C1<td>C2</table><table style=margin-left:40px><tr><td>Words that fill a whole line of the phone<td>End</table>";

    @BeforeClass
    public static void start() throws Exception {
        base = Phone.server(new Phone.Served() {
            public void serve(Socket s) throws Exception {
                WebPageTest.serve(s);
            }
        });
        // Started directly rather than through Phone.start, so that the home page shown at
        // start-up can be recorded before anything else opens.
        Phone.init();
        m = new WebClient();
        MIDletBridge.getMIDletAccess(m).startApp();
        Phone.waitFor(m, AppContext.class);
        app = AppContext.getInstance();
        w = app.mainView;
        homeShown = w.content instanceof BookmarkPage;
    }

    /** One request: records "METHOD path body", answers by path. */
    static void serve(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) head.write(in.read());
        String h = head.toString("UTF-8");
        int cl = h.toLowerCase().indexOf("content-length:");
        // "content-length:" is 15 characters; the value runs up to the next CR. Without that
        // header the body is empty.
        byte[] body = new byte[cl < 0 ? 0 : Integer.parseInt(h.substring(cl + 15, h.indexOf('\r', cl)).trim())];
        // Loops because a single read may return fewer bytes than asked.
        for (int n = 0; n < body.length;) n += in.read(body, n, body.length - n);
        String[] line = h.substring(0, h.indexOf('\r')).split(" ");
        // A request is recorded as, for example, "POST /post c=y&s=2&t=hi&ok=Send".
        requests.addElement(line[0] + " " + line[1] + " " + new String(body, "UTF-8"));
        String path = line[1];
        String type = "text/html; charset=utf-8";
        byte[] out;
        if (path.equals("/page.html")) {
            out = PAGE.getBytes("UTF-8");
        } else if (path.equals("/slow.html")) {
            // Held for up to 250 × 20 ms = 5 s while hold is set.
            for (int i = 0; i < 250 && hold; i++) Thread.sleep(20);
            out = PAGE.getBytes("UTF-8");
        } else if (path.equals("/long.html")) {
            StringBuffer b = new StringBuffer("<a href=next.html>Next</a>");
            for (int i = 0; i < 60; i++) b.append("<p>Line ").append(i);
            out = b.toString().getBytes("UTF-8");
        } else if (path.equals("/s.css")) {
            out = "#x{color:#abcdef}".getBytes("UTF-8");
        } else if (path.equals("/dot.png")) {
            InputStream r = WebPageTest.class.getResourceAsStream("/i15.png");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = r.read()) >= 0;) b.write(c);
            out = b.toByteArray();
            type = "image/png";
        } else {
            out = ("<title>" + path.substring(1) + "</title><p>" + path).getBytes("UTF-8");
        }
        OutputStream o = s.getOutputStream();
        // HTTP/1.0 with a Content-Length; the connection closes after one answer.
        o.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length + "\r\n\r\n").getBytes("UTF-8"));
        o.write(out);
        o.close();
        s.close();
    }

    /** Opens url in the main window and waits for its page. */
    static Deck open(String url) throws Exception {
        app.openPage(url, 0, 0, w);
        return waitPage(url);
    }

    static Deck waitPage(String url) throws Exception {
        // Up to 250 × 20 ms = 5 s.
        for (int i = 0; i < 250; i++) {
            Deck d = w.getResolvedPage();
            if (!w.isLoading() && d != null && url.equals(d.action)) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no page " + url);
    }

    static int style(Deck d, byte[] rec, int prop) {
        return d.styles.value(LayoutNode.findTagIndex(rec), prop);
    }

    /** Focuses the n-th record of type, scrolled into the painted view, and activates it. */
    static void press(Deck d, int type, int n) {
        Object[] f = (Object[]) Phone.find(d, d.contentLayout, type, null, new Vector()).elementAt(n);
        // Painting first lets the selection scroll into the laid-out view.
        Phone.screen();
        d.view.select((LayoutNode) f[0], ((Integer) f[1]).intValue(), 0);
        w.performAction(Canvas.FIRE);
    }

    @Test
    public void startUpShowsTheHomePage() {
        assertTrue(homeShown);
    }

    @Test
    public void homePageSplashShowsTheLoadStatus() throws Exception {
        String home = AppContext.homePage;
        AppContext.homePage = base + "slow.html";
        hold = true;
        Network.showSplash(1);
        LoadingCanvas s = (LoadingCanvas) Phone.waitFor(m, LoadingCanvas.class);
        Field status = LoadingCanvas.class.getDeclaredField("status");
        status.setAccessible(true);
        // Status 2 must show while the server holds the home page.
        for (int i = 0; i < 250 && status.getInt(s) != 2; i++) Thread.sleep(20);
        assertEquals(2, status.getInt(s));
        hold = false;
        waitPage(base + "slow.html");
        // The real home page is put back for the later tests.
        AppContext.homePage = home;
        Phone.waitFor(m, AppContext.class);
    }

    @Test
    public void addressWithoutSchemeFailsWithTheMessage() throws Exception {
        app.openPage("www.example.org", 0, 0, w);
        // An address without a scheme must show this message and stop loading.
        assertEquals(StringTable.get(626), Phone.toast());
        for (int i = 0; i < 100 && w.isLoading(); i++) Thread.sleep(20);
        assertTrue(!w.isLoading());
    }

    @Test
    public void pageBecomesDeckWithMatchedStyles() throws Exception {
        Deck d = open(base + "page.html");
        assertEquals("Test page", d.title);
        assertEquals(0xFFFF0000, style(d, Phone.text(d, "Head"), 4));
        Object[] note = (Object[]) Phone.find(d, d.contentLayout, 0, "Noted ", new Vector()).elementAt(0);
        // The background is on the paragraph, so its node's own data is looked up, not the text
        // record.
        assertEquals(0xFF00FF00, style(d, ((LayoutNode) note[0]).data, 0));
        assertEquals(59, style(d, ((LayoutNode) note[0]).data, 48)); // left
        assertEquals(56, style(d, ((LayoutNode) note[0]).data, 49)); // top
        assertEquals(0xFF0000FF, style(d, Phone.text(d, "blue"), 4));
        assertEquals(57, style(d, Phone.text(d, "Inner"), 16));
        assertEquals(0, style(d, Phone.text(d, "Inner"), 4)); // no colour from @font-face
        // This colour comes only from the external s.css rule #x.
        assertEquals(0xFFABCDEF, style(d, Phone.text(d, "Linked & more"), 4));
        assertEquals(0xFF123456, style(d, Phone.text(d, "Next"), 4));
        // Images load after the page; this waits up to 2 s for the bytes.
        for (int i = 0; i < 100 && !(d.imageSources.elementAt(0) instanceof byte[]); i++) Thread.sleep(20);
        assertTrue(d.imageSources.elementAt(0) instanceof byte[]);
        Phone.screen();
        int[] end = new int[2];
        d.positionOf(d.contentLayout, Phone.text(d, "End"), end);
        // The table with a left margin must still end within the screen width.
        assertTrue(end[0] + LayoutNode.getWidth(Phone.text(d, "End")) <= AppContext.screenWidth);
    }

    @Test
    public void relativeLinkLoadsAndHistoryWalks() throws Exception {
        Deck first = open(base + "page.html");
        press(first, 14, 0);
        assertEquals("next.html", waitPage(base + "next.html").title);
        w.go(-1);
        assertEquals(first, w.getResolvedPage());
        w.go(1);
        assertEquals(base + "next.html", w.getResolvedPage().action);
        // The new query replaces the old one, and the fragment is dropped.
        assertEquals(base + "page.html?p=2", StyleSheet.resolveUrl(base + "page.html?p=1#top", "?p=2"));
    }

    @Test
    public void fireAfterPagingPastTheFocusedLinkFollowsNothing() throws Exception {
        Deck d = open(base + "long.html");
        Phone.screen();
        w.forwardCommand(Canvas.DOWN, new int[1]); // the link is focused, then the page scrolled down past it
        w.forwardCommand(Canvas.RIGHT, new int[1]);
        assertEquals(14, d.getFocusedData()[0]);
        w.performAction(Canvas.FIRE);
        assertFalse(w.isLoading());
        assertEquals(d, w.getResolvedPage());
    }

    @Test
    public void getAndPostFormsReachTheServer() throws Exception {
        Deck d = open(base + "page.html");
        press(d, 13, 0);
        // The space in "a b" is sent as '+', and the hidden field is included.
        waitPage(base + "find?q=a+b&h=1");
        d = open(base + "page.html");
        press(d, 13, 1);
        waitPage(base + "post");
        // Only the pressed submit button is sent, along with the checked box, the selected option
        // and the textarea.
        assertEquals("POST /post c=y&s=2&t=hi&ok=Send", requests.lastElement());
    }

    @Test
    public void descriptorFillsItsDownloadDescriptor() {
        DownloadDescriptor dd = new DownloadDescriptor();
        ParamSetter p = new ParamSetter(new HandlerContext(), null);
        p.target = dd;
        p.context.parse("<?xml version=\"1.0\"?><media xmlns=\"http://www.openmobilealliance.org/xmlns/dd\"><type>audio/mpeg</type>"
                + "<objectURI> song.mp3 </objectURI><size>1234</size><name>Song &amp; Dance</name></media>", p);
        assertEquals("song.mp3", dd.objectUri);
        assertEquals("Song & Dance", dd.name);
        assertEquals("audio/mpeg", dd.type);
        assertEquals(1234, dd.size);
    }

    @Test
    public void savedPageReadsBackTheSame() throws Exception {
        Deck d = open(base + "page.html");
        app.runCommand((byte) 37);
        Deck dialog = w.dialogPage;
        dialog.view.setValue(0, "saved".toCharArray());
        dialog.view.setValue(1, "/c/".toCharArray());
        w.onSoftkey(w.getLeftSoftkey());
        assertEquals(d, w.getResolvedPage());
        assertTrue(new File(Phone.files, "c/saved.uhtml").length() > 0);
        app.openLocalPage("/c/saved.uhtml");
        Deck r = w.getResolvedPage();
        // Must be a new page read from the saved file, not the one already shown.
        assertTrue(r != d && r.cached);
        assertEquals(d.title, r.title);
        assertEquals(d.texts.size(), r.texts.size());
        assertEquals(style(d, Phone.text(d, "blue"), 4), style(r, Phone.text(r, "blue"), 4));
        assertEquals(((Object[]) d.forms.elementAt(1))[0], ((Object[]) r.forms.elementAt(1))[0]);
        Phone.screen();
        int[] c1 = new int[2];
        int[] c2 = new int[2];
        r.positionOf(r.contentLayout, Phone.text(r, "C1"), c1);
        r.positionOf(r.contentLayout, Phone.text(r, "C2"), c2);
        assertTrue(c1[1] == c2[1] && c2[0] > c1[0]);
    }

    @Test
    public void aScreenOpenedOverTheSaveDialogEndsItAsItsCancelDoes() throws Exception {
        Deck d = open(base + "page.html");
        app.runCommand((byte) 37);
        Phone.keys(m, new int[] { 49, -7 }); // 1 Saved pages, then its Back
        assertEquals(d, w.getResolvedPage());
        assertTrue(w.dialogPage == null && w.getLeftSoftkey() == app.menuKey);
    }

    @Test
    public void saveWithNoFolderOrNoNameAsksAgainAndSavesNothing() throws Exception {
        open(base + "page.html");
        app.runCommand((byte) 37);
        Deck dialog = w.dialogPage;
        // Each try lacks either the folder or the name.
        String[][] tries = { { "nofolder", "" }, { "", "/c/" } };
        for (int i = 0; i < tries.length; i++) {
            dialog.view.setValue(0, tries[i][0].toCharArray());
            dialog.view.setValue(1, tries[i][1].toCharArray());
            w.onSoftkey(w.getLeftSoftkey());
            assertEquals(dialog, w.dialogPage);
            assertEquals(StringTable.get(703), Phone.toast());
        }
        w.onSoftkey(w.getRightSoftkey());
        // Nothing may be written for either try, after Cancel as well.
        assertFalse(new File(Phone.files, "nofolder.uhtml").exists() || new File(Phone.files, "c/.uhtml").exists());
    }
}
