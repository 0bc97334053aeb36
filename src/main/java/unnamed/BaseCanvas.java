/*
 * Wraps the canvas callbacks for subclasses. paint builds a Painter around the Graphics it is
 * given and reuses it while the same Graphics comes back, then calls render. Key presses go
 * straight to handleKey, and refresh() only asks for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A full-screen canvas that paints through a Painter and hands keys to one hook (the splash).
 */
public abstract class BaseCanvas extends Canvas {
    private Painter painter;

    static {
        MultiME.classLoaded("BaseCanvas");
    }

    protected final void paint(Graphics g) {
        if (painter == null || painter.graphics != g) {
            painter = new Painter(g);
        }
        render(painter);
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public final void refresh() {
        repaint();
    }

    public abstract void render(Painter painter);

    public abstract void handleKey(int keyCode);

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("BaseCanvas");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
