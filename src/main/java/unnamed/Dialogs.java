package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The main screen's dialogs: a message, a text to read or copy (kind 14), and a yes/no question.
 */
public final class Dialogs implements CommandListener {
    /**
     * The yes and ok commands both have type OK, so commandAction tells them apart only by
     * reference.
     */
    private final Command ok = new Command(StringTable.get(29), Command.OK, 1);
    private final Command yes = new Command(StringTable.get(150), Command.OK, 1);
    private final Command no = new Command(StringTable.get(151), Command.CANCEL, 1);
    private Displayable next;
    private Runnable onYes;

    static {
        MultiME.classLoaded("Dialogs");
    }

    /** Shows a message, or with kind 14 the text in an editable box the user can copy from; then next. */
    public final void show(String title, String text, Object next, int kind) {
        AppContext app = AppContext.getInstance();
        // Anything that is not a Displayable, null included, returns to the main screen.
        this.next = next instanceof Displayable ? (Displayable) next : app;
        // Cleared so that closing a plain message never runs an action left by an earlier confirm.
        onYes = null;
        Displayable d;
        if (kind == 14) {
            // Capacity is at least 1024 characters and never below the text's length, so the whole
            // text fits and there is still room to edit.
            d = new TextBox(title == null ? "" : title, text, Math.max(1024, text.length()), TextField.ANY);
        } else {
            Alert a = new Alert(title, text, null, AlertType.INFO);
            // FOREVER keeps the alert until a command is chosen, so the listener always decides
            // the next screen.
            a.setTimeout(Alert.FOREVER);
            d = a;
        }
        d.addCommand(ok);
        d.setCommandListener(this);
        app.display.setCurrent(d);
    }

    /** Asks a question; yes runs the action. */
    public final void confirm(String question, Runnable action) {
        AppContext app = AppContext.getInstance();
        // A question always returns to the main screen.
        next = app;
        onYes = action;
        Alert a = new Alert(null, question, null, AlertType.CONFIRMATION);
        a.setTimeout(Alert.FOREVER);
        a.addCommand(yes);
        a.addCommand(no);
        a.setCommandListener(this);
        app.display.setCurrent(a);
    }

    public final void commandAction(Command c, Displayable d) {
        // When MultiME takes the command, the dialog stays up and onYes is kept.
        if (MultiME.previewCommandAction(this, c, d)) return;
        AppContext app = AppContext.getInstance();
        // The next screen is set before the action runs, so a screen the action shows replaces it.
        app.display.setCurrent(next);
        if (next == app) app.refresh();
        Runnable action = onYes;
        onYes = null; // before the action, which may ask again
        // Any command other than yes only closes the dialog.
        if (c == yes && action != null) action.run();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Dialogs");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
