/*
 * Sets up a MicroEmulator phone with no window for the tests and gives helpers that drive it. They
 * start the browser MIDlet, wait for screens, press keys, paint the main screen, read toasts, find
 * layout records in a page and serve HTTP on the loopback address. init must run before any MIDlet
 * is created; it sets up only once, so start and each test class may call it. The helpers poll
 * with sleeps and bounded retries: waitFor fails with an AssertionError when a screen never
 * appears, while start and toast just return after their time is up.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import cn.uc.application.app.WebClient;

/** The phone for the tests: MicroEmulator with no window, RMS in memory, a file system in target/. */
final class Phone {
    /**
     * Root of the phone's file system, a new folder under target/ for each JVM run; the tests read
     * and write files in its c subfolder.
     */
    static File files;
    /**
     * Set at the end of init; because init is synchronized, callers running at the same time still
     * set up only once.
     */
    private static boolean ready;

    static synchronized void init() throws Exception {
        if (ready) return;
        // An emulator context with no window: NoUiDisplayComponent stands for the screen, the J2SE
        // classes give display, fonts and input, and resources come from the test class path.
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common c = new Common(ctx);
        // Record stores kept in memory, so nothing saved in one JVM run is found by the next.
        c.setRecordStoreManager(new MemoryRecordStoreManager());
        c.setDevice(DeviceImpl.create(ctx, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // nanoTime keeps the folder distinct between runs; c is created up front because the tests
        // save into it.
        files = new File("target/phone-files-" + System.nanoTime());
        new File(files, "c").mkdirs();
        Map p = new HashMap();
        // fsRoot sets the root of file connections to that folder, and the trailing slash lets
        // paths be joined to it.
        p.put("fsRoot", files.getAbsolutePath() + "/");
        new FileSystem().registerImplementation(p);
        ready = true;
    }

    /** {node, index} of each record of type (with text s, for type 0) in the page, in order. */
    static Vector find(Deck d, LayoutNode n, int type, String s, Vector out) {
        // Depth-first over the layout tree: a LayoutNode child is searched in turn, and any other
        // child matches on its record's first byte, with type 0 also comparing the text at
        // d.texts[param 0] against s. Matches are appended in tree order, so elementAt(0) is the
        // first one on the page.
        for (int i = 0; i < n.childCount; i++) {
            Object c = n.children[i];
            byte[] rec = Deck.recordOf(n, i);
            if (c instanceof LayoutNode) {
                find(d, (LayoutNode) c, type, s, out);
            } else if (rec[0] == type && (s == null
                    || new String((char[]) d.texts.elementAt(LayoutNode.readParam(rec, Deck.TEXT_PARAMS, 0))).equals(s))) {
                out.addElement(new Object[] { n, new Integer(i) });
            }
        }
        return out;
    }

    static byte[] text(Deck d, String s) {
        // The first text record equal to s; if there is none, elementAt(0) throws
        // ArrayIndexOutOfBoundsException.
        Object[] f = (Object[]) find(d, d.contentLayout, 0, s, new Vector()).elementAt(0);
        return Deck.recordOf((LayoutNode) f[0], ((Integer) f[1]).intValue());
    }

    /** Serves one connection of a test's web server. */
    interface Served {
        void serve(Socket s) throws Exception;
    }

    /** A web server on 127.0.0.1, each connection served on its own thread; its base address. */
    static String server(final Served handler) throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback; the
        // returned base address carries the chosen port.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                // The accept loop ends on its first exception. A handler's exception is rethrown
                // unchecked and ends only that connection's thread.
                while (true) {
                    try {
                        final Socket s = server.accept();
                        new Thread() {
                            public void run() {
                                try {
                                    handler.serve(s);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        // Daemon, so this thread never keeps the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Starts the browser as the phone does and waits for its main screen. */
    static WebClient start() throws Exception {
        init();
        WebClient m = new WebClient();
        // startApp through MIDletBridge starts the MIDlet as the emulator would.
        MIDletBridge.getMIDletAccess(m).startApp();
        waitFor(m, AppContext.class);
        // the start-up ends with the home page (splash mode 1) shown in the main window
        PageWindow w = AppContext.getInstance().mainView;
        // Waits at most 500 × 20 ms = 10 s until the splash is gone and the window shows either a
        // screen or a page that has an address; the main screen must then be current again.
        for (int i = 0; i < 500 && (m.splash != null || w.content == null && w.getResolvedPage().action == null); i++) {
            Thread.sleep(20);
        }
        waitFor(m, AppContext.class);
        w.openScreen(null, false); // the tests start from the main window, not the home page
        return m;
    }

    static Displayable current(WebClient m) {
        return Display.getDisplay(m).getCurrent();
    }

    /**
     * Polls the current Displayable every 20 ms, up to 500 times (10 s); the AssertionError names
     * both the class wanted and what is shown instead.
     */
    static Displayable waitFor(WebClient m, Class type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable d = current(m);
            if (type.isInstance(d)) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("not shown: " + type.getName() + ", current: " + current(m));
    }

    /** Presses keys on what the phone shows, one after the other. */
    static void keys(WebClient m, int[] codes) throws InterruptedException {
        // Each key is pressed and released straight into the emulator's DisplayAccess, with 60 ms
        // between keys so the application can react before the next one; the codes are MIDP key
        // codes, for example 35 for # and 48–57 for the digits.
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        for (int i = 0; i < codes.length; i++) {
            da.keyPressed(codes[i]);
            da.keyReleased(codes[i]);
            Thread.sleep(60);
        }
    }

    /** Waits for the next toast of the main screen, and returns it. */
    static String toast() throws Exception {
        // Polls AppContext's private toast field by reflection for up to 200 × 20 ms = 4 s, then
        // clears it so the next call waits for a new toast; returns null if none came.
        java.lang.reflect.Field f = AppContext.class.getDeclaredField("toast");
        f.setAccessible(true);
        AppContext app = AppContext.getInstance();
        for (int i = 0; i < 200 && f.get(app) == null; i++) Thread.sleep(20);
        String t = (String) f.get(app);
        f.set(app, null);
        return t;
    }

    /** What the main screen shows now, painted into an image. */
    static Image screen() {
        AppContext app = AppContext.getInstance();
        // An off-screen image the size of the screen, painted by the screen's own paint method, so
        // tests can read its pixels.
        Image img = Image.createImage(app.getWidth(), app.getHeight());
        app.paint(img.getGraphics());
        return img;
    }
}
