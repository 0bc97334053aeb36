/*
 * Captures a photo with the device camera and attaches it to the current page. open installs a new
 * canvas, whose constructor starts two threads: run, which polls the shared state byte every 300
 * ms, and an ActionThread with code 14, which calls startCapture to build the player. Capture
 * requests from a command or key set state 21; the poll turns that into 22 and starts ActionThread
 * code 15, which calls onSnapshot and sets 23 or 24. On 23 the poll shows the static result form.
 * Its save command stores the bytes in the page's photo list under a numbered photo URL, and its
 * retake command opens a fresh canvas.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import javay.microedition.lcdui.Canvas;

import multime.MultiME;

/**
 * Camera capture UI Canvas.
 * Shows a live camera preview, allows snapshot capture,
 * then shows the captured image in a result Form for saving.
 */
public final class CameraCanvas extends Canvas implements Runnable, CommandListener {

    // UI state
    // 11 = initializing
    // 12 = preview running
    // 13 = camera not available
    // 21 = capture requested
    // 22 = taking snapshot
    // 23 = show captured image
    // 24 = snapshot failed
    // -10 = closing
    // -11 = finished
    private byte state = 11;

    /**
     * Set by startCapture and cleared by releasePlayer; a null videoControl makes onSnapshot
     * return without doing anything.
     */
    private Player player = null;
    private VideoControl videoControl = null;

    /**
     * Added to the canvas only once the poll loop sees state 12, so capture cannot be offered
     * before the preview runs.
     */
    private Command captureCommand = new Command(
        StringTable.get(415), Command.OK, 1);
    private Command backCommand = new Command(
        StringTable.get(116), Command.CANCEL, 1);
    /**
     * Read once in the constructor; paint uses these values for the background and for centering.
     */
    private int width = 0;
    private int height = 0;

    /**
     * These two commands belong to the result form, not to the canvas.
     */
    private Command retakeCommand = new Command(
        StringTable.get(416), Command.OK, 0);
    private Command saveCommand = new Command(
        StringTable.get(29), Command.CANCEL, 1);

    /**
     * Static so the snapshot bytes outlive dispose, which drops the canvas before the user chooses
     * save or retake.
     */
    private static byte[] photoData = null;
    /**
     * Built only by the constructor that finds it null, and its listener is that instance.
     * commandAction compares commands with the listener's own fields, which are the same objects
     * added to this form.
     */
    private static Form resultForm = null;
    private static CameraCanvas instance = null;

    static {
        MultiME.classLoaded("ae");
    }

    public static void open() {
        instance = new CameraCanvas();
        AppContext.getInstance().display.setCurrent(instance);
    }

    /**
     * Does nothing once instance is null, so the close in run's catch followed by dispose in its
     * finally releases the player only once.
     */
    private static void dispose() {
        if (instance != null) {
            instance.releasePlayer();
            instance = null;
        }
    }

    /**
     * Releases the camera and the form before restoring the previous screen.
     */
    private static void close() {
        dispose();
        clearResultForm();
        AppContext.getInstance().restore();
    }

    /**
     * A retake reuses any existing result form; a new one is built only after save has cleared it.
     */
    private CameraCanvas() {
        if (resultForm == null) {
            resultForm = new Form("");
            resultForm.addCommand(retakeCommand);
            resultForm.addCommand(saveCommand);
            resultForm.setCommandListener(this);
        }
        this.width = getWidth();
        this.height = getHeight();
        new Thread(this).start();
        new ActionThread(14, this).start();
        setCommandListener(this);
    }

    /**
     * Runs on an ActionThread. Success leaves state 23 for the poll loop to show the form; any
     * failure releases the camera and sets 24, so paint shows the error text.
     */
    public final void onSnapshot() {
        CameraCanvas self = this;
        if (self.videoControl == null) {
            return;
        }
        if (photoData != null) {
            photoData = null;
        }
        try {
            // Under the MMAPI, a null type asks getSnapshot for the default image encoding.
            byte[] data = self.videoControl.getSnapshot(null);
            photoData = data;
            Image img = TextUtil.toImage(data, data.length);
            resultForm.deleteAll();

            // The title is string 138 followed by the formatted byte size of the snapshot.
            StringBuffer title = new StringBuffer();
            title.append(StringTable.get(138))
                 .append(Util.formatSize(
                     photoData == null ? 0L : photoData.length));
            resultForm.setTitle(title.toString());
            resultForm.append(img);
            self.state = 23;
        } catch (Throwable t) {
            self.releasePlayer();
            self.state = 24;
        }
    }

    /**
     * Stops the player only if it is started, then closes it; errors are ignored. The finally
     * block nulls both fields even when closing throws, so later calls do nothing.
     */
    private void releasePlayer() {
        try {
            if (this.videoControl != null) {
                this.videoControl.setVisible(false);
            }
            if (this.player != null) {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                this.player.close();
            }
        } catch (Throwable e) {
        } finally {
            this.videoControl = null;
            this.player = null;
        }
    }

    /**
     * States 11, 13 and 22 draw one centered status string, and state 24 draws four wrapped error
     * messages; the other states paint only the black background. Centering example: width 240 and
     * text width 100 give x = 140 >> 1 = 70, because subtraction binds tighter than the shift.
     */
    protected final void paint(Graphics g) {
        byte currentState = this.state;
        byte fontSize = AppContext.font;
        Font font = Util.getFont(fontSize);
        g.setFont(font);

        // Black background
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);

        // White text
        g.setColor(0xFFFFFF);

        // Status text
        String statusText = null;
        switch (currentState) {
            case 11:
                statusText = StringTable.get(137);
                break;
            case 13:
                statusText = StringTable.get(140);
                break;
            case 22:
                statusText = StringTable.get(141);
                break;
        }

        if (currentState != 11 && currentState != 22
            && currentState != 13) {
            if (currentState == 24) {
                int lineH = font.getHeight();
                int y = 4;
                // The first message is drawn in red and the rest in white; each wrapped line moves
                // y down by the font height plus 4.
                int[] errorIds = { 142, 143, 144, 145 };
                for (int i = 0; i < 4; i++) {
                    if (i == 0) {
                        g.setColor(0xFF0000);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    char[][] lines = TextUtil.wrapText(
                        StringTable.get(errorIds[i]),
                        this.width - 4, null, fontSize);
                    for (int j = 0; j < lines.length; j++) {
                        g.drawString(new String(lines[j]), 4, y, 20);
                        y += lineH + 4;
                    }
                }
            }
        } else {
            int tw = Util.stringWidth(fontSize, statusText);
            int fh = Util.lineHeight(fontSize);
            g.drawString(statusText,
                this.width - tw >> 1,
                this.height - fh >> 1,
                20);// TOP|LEFT
        }
    }

    /**
     * Capture is accepted only in preview state 12. Back sets -10, and the poll loop closes the
     * canvas on its next cycle.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (MultiME.previewCommandAction(this, cmd, d)) {
            return;
        }

        if (cmd == this.captureCommand) {
            if (this.state == 12) {
                this.state = 21;
            }
            return;
        }

        if (cmd == this.backCommand) {
            this.state = -10;
            return;
        }

        if (cmd == this.saveCommand) {
            if (photoData != null) {
                AppContext ctx = AppContext.getInstance();
                Deck deck = ctx.currentView().getResolvedPage();
                byte[] deckBytes = deck.toBytes();
                // The page's current value decides the slot: an existing photo URL means the
                // snapshot replaces that index, otherwise a new URL is made.
                String existingPhoto = deck.view.decode(deckBytes);

                if (deck.photos == null) {
                    deck.photos = new Vector();
                }

                if (!Util.isEmpty(existingPhoto)
                    && existingPhoto.startsWith("photo://UC_Photo_")) {
                    // Replace the photo already referenced at this index
                    int idx = Integer.parseInt(existingPhoto.substring(
                        "photo://UC_Photo_".length(),
                        existingPhoto.indexOf(".png")));
                    deck.photos.setElementAt(photoData, idx);
                } else {
                    String photoUrl = new StringBuffer()
                        .append("photo://UC_Photo_")
                        .append(deck.photos.size())
                        .append(".png").toString();
                    deck.setValue(photoUrl.toCharArray());
                    deck.photos.addElement(photoData);
                }
                photoData = null;
                AppContext.getInstance().restore();
            }
            clearResultForm();
            return;
        }

        // Builds a new canvas and camera; the current result form and its listener stay in use.
        if (cmd == this.retakeCommand) {
            open();
        }
    }

    /**
     * Key 5 or the FIRE game action requests a capture, but only while the preview is running.
     */
    public final void KeyPressed(int keyCode) {
        boolean trigger = false;
        switch (keyCode) {
            case KEY_NUM5:
                trigger = true;
                break;
            default:
                trigger = (getGameAction(keyCode) == FIRE);
                break;
        }
        if (trigger && this.state == 12) {
            this.state = 21;
        }
    }

    /**
     * Owns the state transitions to 22 and -11 and the teardown. Case 23 returns after showing the
     * result form, and any Throwable closes the canvas.
     */
    public final void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }

                switch (this.state) {
                    case -10:
                        close();
                        return;
                    case 12:
                        // This repeats on every poll while in state 12; under MIDP, adding a
                        // command that is already present has no effect.
                        addCommand(this.captureCommand);
                        break;
                    case 13:
                        repaint();
                        break;
                    case 21:
                        // State 22 is set before the snapshot thread starts so the next poll
                        // cannot start a second snapshot.
                        this.state = 22;
                        new ActionThread(15, this).start();
                        break;
                    case 23:
                        // Leaves a state no case handles and drops the canvas before the result
                        // form is shown.
                        this.state = -11;
                        dispose();
                        WebClient.controller.display.setCurrent(
                            resultForm);
                        return;
                    case 24:
                        removeCommand(this.captureCommand);
                        repaint();
                        break;
                }
                repaint();
            }
        } catch (Throwable t) {
            close();
        } finally {
            dispose();
        }
    }

    /**
     * Runs on an ActionThread, so the blocking player setup stays off the poll thread. The locator
     * depends on Platform.isImageCapture. The preview is drawn directly on this canvas at full
     * screen. Any failure sets 13, and back is added either way so the user can leave.
     */
    public final void startCapture() {
        CameraCanvas self = this;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        try {
            self.player = Manager.createPlayer(
                Platform.isImageCapture()
                    ? "capture://image" : "capture://video");
            self.player.realize();
            self.player.prefetch();
            self.videoControl = (VideoControl)
                self.player.getControl("VideoControl");
            self.videoControl.initDisplayMode(
                VideoControl.USE_DIRECT_VIDEO, self);
            self.videoControl.setDisplayFullScreen(true);
            self.player.start();
            self.videoControl.setVisible(true);
            self.state = 12;
        } catch (Throwable e) {
            self.state = 13;
        } finally {
            self.addCommand(self.backCommand);
        }
    }

    /**
     * Nulling the form makes the next constructor build a fresh one with its own listener.
     */
    private static void clearResultForm() {
        if (resultForm != null) {
            resultForm.deleteAll();
            resultForm = null;
        }
    }

    /**
     * Clears the static references without releasing a running player.
     */
    public static void staticSuperCleaningRoutine() {
        photoData = null;
        resultForm = null;
        instance = null;
    }

    /**
     * Repeats the class-load notification and resets the same static fields.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ae");
        photoData = null;
        resultForm = null;
        instance = null;
    }
}
