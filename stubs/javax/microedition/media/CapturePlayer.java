/*
 * Stand-in for the phone camera (a JSR-135 capture:// player with its VideoControl), which a PC running
 * MicroEmulator does not have. The camera "sees" a scene it draws: a sky, a sun moving with the time, hills.
 * In USE_DIRECT_VIDEO mode the device draws the live view over the canvas: here that is done by wrapping
 * MicroEmulator's DisplayAccess of the MIDlet while the view is visible. getSnapshot returns the current
 * frame as a PNG it encodes itself (stored deflate blocks), since MIDP has no PNG encoder.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

final class CapturePlayer implements Player, VideoControl, DisplayAccess {

    private static int[] crcTable;
    private int state = UNREALIZED;
    private Canvas canvas;
    private boolean fullScreen;
    /** The MIDlet's own display access, which this one wraps while the live view is visible. */
    private DisplayAccess screen;
    private MIDletAccess midlet;

    public void realize() { state = Math.max(state, REALIZED); }
    public void prefetch() { state = Math.max(state, PREFETCHED); }
    public void start() { state = STARTED; }
    public void stop() { state = Math.min(state, PREFETCHED); }
    public void deallocate() { stop(); }

    public void close() {
        setVisible(false);
        state = CLOSED;
    }

    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "image/png"; }
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener l) { }
    public void removePlayerListener(PlayerListener l) { }
    public Control[] getControls() { return new Control[] { this }; }
    public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }

    // ---- VideoControl ----

    public Object initDisplayMode(int mode, Object arg) {
        canvas = (Canvas) arg;
        return null;
    }

    public void setDisplayFullScreen(boolean full) { fullScreen = full; }

    public synchronized void setVisible(boolean visible) {
        if (midlet == null && canvas != null && (midlet = MIDletBridge.getMIDletAccess()) != null) {
            screen = midlet.getDisplayAccess();
        }
        if (screen != null) {
            midlet.setDisplayAccess(visible ? (DisplayAccess) this : screen);
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public byte[] getSnapshot(String type) throws MediaException {
        if (state < REALIZED) {
            throw new MediaException("Not started");
        }
        int w = 160, h = 120;
        Image img = Image.createImage(w, h);
        scene(img.getGraphics(), 0, 0, w, h, System.currentTimeMillis());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        try {
            return png(rgb, w, h);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /** One frame of what the camera sees at time t, in the box. */
    static void scene(Graphics g, int x, int y, int w, int h, long t) {
        g.setClip(x, y, w, h);
        int sky = h * 2 / 3;
        for (int i = 0; i < sky; i++) {
            int k = i * 255 / sky;
            g.setColor((0x20 + k / 2) << 16 | (0x60 + k / 3) << 8 | 0xC0 + k / 5);
            g.drawLine(x, y + i, x + w, y + i);
        }
        int s = h / 5;
        g.setColor(0xFFE040);
        g.fillArc(x + (int) (t / 50 % (w + s)) - s, y + h / 8, s, s, 0, 360);
        g.setColor(0xF4F4F4);
        int cx = x + w - (int) (t / 80 % (w + 2 * s));
        g.fillArc(cx, y + h / 4, s * 2, s / 2 + 2, 0, 360);
        g.setColor(0x3C9A3C);
        g.fillArc(x - w / 4, y + h / 2, w, h, 0, 180);
        g.setColor(0x2C7A2C);
        g.fillArc(x + w / 3, y + h * 3 / 5, w, h, 0, 180);
        g.fillRect(x, y + h * 4 / 5, w, h - h * 4 / 5);
        if (t / 500 % 2 == 0) {
            g.setColor(0xE00000);
            g.fillArc(x + w - 12, y + 4, 8, 8, 0, 360);
        }
    }

    /** An 8-bit RGB PNG of the pixels: IHDR, one IDAT of stored deflate blocks, IEND. */
    static byte[] png(int[] rgb, int w, int h) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (i % w == 0) {
                raw[n++] = 0; // filter: none
            }
            raw[n++] = (byte) (rgb[i] >> 16);
            raw[n++] = (byte) (rgb[i] >> 8);
            raw[n++] = (byte) rgb[i];
        }
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        DataOutputStream z = new DataOutputStream(zb);
        z.writeShort(0x7801);
        int a = 1, b = 0;
        for (int i = 0; i < n; i++) {
            a = (a + (raw[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        for (int off = 0; off < n; off += 65535) {
            int len = Math.min(65535, n - off);
            z.write(off + len == n ? 1 : 0);
            z.write(len);
            z.write(len >> 8);
            z.write(~len);
            z.write(~len >> 8);
            z.write(raw, off, len);
        }
        z.writeInt(b << 16 | a);
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pb);
        p.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream hb = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(hb);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(p, "IHDR", hb.toByteArray());
        chunk(p, "IDAT", zb.toByteArray());
        chunk(p, "IEND", new byte[0]);
        return pb.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes();
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt(~crc(crc(~0, t), data));
    }

    private static int crc(int c, byte[] b) {
        if (crcTable == null) {
            int[] tb = new int[256];
            for (int i = 0; i < 256; i++) {
                int v = i;
                for (int k = 0; k < 8; k++) {
                    v = (v & 1) != 0 ? 0xEDB88320 ^ v >>> 1 : v >>> 1;
                }
                tb[i] = v;
            }
            crcTable = tb;
        }
        for (int i = 0; i < b.length; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ c >>> 8;
        }
        return c;
    }

    // ---- the MIDlet's display access, with the live view drawn over the canvas ----

    public void paint(Graphics g) {
        screen.paint(g);
        if (screen.getCurrent() == canvas) {
            int w = canvas.getWidth(), h = canvas.getHeight();
            int vw = fullScreen ? w : w * 3 / 4, vh = fullScreen ? h : h * 3 / 4;
            scene(g, (w - vw) / 2, (h - vh) / 2, vw, vh, System.currentTimeMillis());
            g.setClip(0, 0, w, h);
        }
    }

    public void commandAction(Command c, Displayable d) { screen.commandAction(c, d); }
    public Display getDisplay() { return screen.getDisplay(); }
    public void keyPressed(int k) { screen.keyPressed(k); }
    public void keyRepeated(int k) { screen.keyRepeated(k); }
    public void keyReleased(int k) { screen.keyReleased(k); }
    public void pointerPressed(int x, int y) { screen.pointerPressed(x, y); }
    public void pointerReleased(int x, int y) { screen.pointerReleased(x, y); }
    public void pointerDragged(int x, int y) { screen.pointerDragged(x, y); }
    public boolean isFullScreenMode() { return screen.isFullScreenMode(); }
    public void serviceRepaints() { screen.serviceRepaints(); }
    public Displayable getCurrent() { return screen.getCurrent(); }
    public DisplayableUI getCurrentUI() { return screen.getCurrentUI(); }
    public void setCurrent(Displayable d) { screen.setCurrent(d); }
    public void sizeChanged() { screen.sizeChanged(); }
    public void repaint() { screen.repaint(); }
    public void clean() { screen.clean(); }
}
