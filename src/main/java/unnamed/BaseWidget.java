package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A full-screen popup widget shown over the current screen. It hands keys to handleKey(key, mapped,
 * event): key is the key code, or 1048576 for the left soft key, 1048577 the right one, 1048579 clear;
 * mapped is 1048585 right, 1048586 left, 1048587 up, 1048588 down, 1048589 fire (else 0); event is
 * 1 press, 2 repeat, 3 release. updateScroll() runs four times a second while it is shown.
 */
public abstract class BaseWidget extends Canvas {

    public static int scrollbarWidth = 4;

    public int minWidth;

    /** Backdrop: 0 plain, 1 with a line round the screen. */
    public int style;

    private Displayable previous;
    private Timer ticker;
    private Painter painter;

    static {
        MultiME.classLoaded("BaseWidget");
    }

    protected BaseWidget() {
        // Set in the constructor so the size used by layout() in show() is the whole screen.
        setFullScreenMode(true);
    }

    /** Shows the widget; dismiss() goes back to the screen the caller names (getCurrent() may still be a menu). */
    public final void show(Displayable back) {
        // Soft keys, selection and layout are set before setCurrent so the first paint sees them.
        setSoftKeys();
        resetSelection();
        layout();
        previous = back;
        AppContext.getInstance().display.setCurrent(this);
        // The timer thread calls updateScroll() every 250 ms, starting after 250 ms, and not on
        // the UI thread. dismiss() cancels it.
        ticker = new Timer();
        ticker.schedule(new TimerTask() {
            public void run() {
                updateScroll();
            }
        }, 250, 250);
    }

    public final void dismiss() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        // previous is cleared, so a second dismiss() changes no screen.
        if (previous != null) {
            AppContext.getInstance().display.setCurrent(previous);
            previous = null;
        }
    }

    protected final void drawFrame(Painter g, int style) {
        g.setColor(Theme.colors[30]);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (style == 1) {
            g.setColor(Theme.colors[28]);
            g.strokeBounds(0, 0, getWidth(), getHeight());
        }
    }

    protected final void paint(Graphics gr) {
        // Same reuse as BaseCanvas: a new Painter only when the Graphics object changes.
        if (painter == null || painter.graphics != gr) {
            painter = new Painter(gr);
        }
        Painter g = painter;
        g.setFont(Painter.font);
        g.setStyle(0);
        paint(g);
        int w = getWidth();
        // The subclass's paint may have narrowed the clip. Resetting it lets the soft-key bar
        // cover the full width.
        g.setClip(0, 0, w, getHeight());
        // The bar is font height + 2, the same as BaseItemList's bars, so lists stop above it.
        int h = Painter.font.getHeight() + 2;
        int y = getHeight() - h;
        g.setStyle(0);
        g.setColor(Theme.colors[28]);
        g.fillRect(0, y, w, h);
        g.setColor(Theme.colors[32]);
        g.drawString(Screen.label(Screen.left), 2, y, w / 2, h, 1, 2);
        g.drawString(Screen.label(Screen.right), w / 2, y, w / 2 - 2, h, 3, 2);
    }

    protected final void keyPressed(int key) {
        key(key, 1);
    }

    protected final void keyRepeated(int key) {
        key(key, 2);
    }

    protected final void keyReleased(int key) {
        key(key, 3);
    }

    private void key(int key, int event) {
        int action;
        try {
            action = getGameAction(key);
        } catch (IllegalArgumentException e) {
            action = 0; // a key with no game action
        }
        // Raw codes -6, -7 and -8 become 1048576, 1048577 and 1048579, and other codes pass
        // through. The game action is mapped separately, so one key can carry both.
        handleKey(key == -6 ? 1048576 : key == -7 ? 1048577 : key == -8 ? 1048579 : key,
                action == RIGHT ? 1048585 : action == LEFT ? 1048586 : action == UP ? 1048587 : action == DOWN ? 1048588
                        : action == FIRE ? 1048589 : 0, event);
    }

    /** Sets the soft-key labels (Screen.setSoftKey). */
    protected abstract void setSoftKeys();

    protected abstract void resetSelection();

    /** Measures the widget for the screen size. */
    protected abstract void layout();

    protected abstract void paint(Painter g);

    protected abstract void handleKey(int key, int mapped, int event);

    protected abstract void updateScroll();

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("BaseWidget");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
