/*
 * Drives the running program through one form page built once in build: a file field, a two-option
 * radio group and a text field holding "ab". Each test reaches its control through activate, which
 * rewinds the focus to the top, steps forward until the focused record's first byte equals the
 * wanted type, and presses a key to open that control's screen. command then fires a labelled
 * Command on whatever lcdui screen the phone shows. The page and program are shared by all tests,
 * and each test ends by waiting for AppContext to be shown again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.InputMethodEvent;
import org.microemu.device.InputMethodListener;
import org.microemu.device.impl.ui.CommandManager;

import cn.uc.application.app.WebClient;

/** Camera photos for a file field, the select popup (PopupList) and the symbol grid (GridPicker) of the text editor. */
public class CameraTest {
    /**
     * The program instance from Phone.start; every Phone call and command lookup goes through it.
     */
    static WebClient m;
    static Deck page;

    @BeforeClass
    public static void build() throws Exception {
        m = Phone.start();
        page = Deck.obtain();
        page.setTarget("http://127.0.0.1/form");
        page.beginBody();
        page.beginContent();
        page.addField(2, "photo", null, null, null, 0, 1, 0, -1, 1, 0, false);
        page.newLine();
        // A radio group named size, with Small checked at first. The popup test expects "l" after
        // choosing the other option.
        page.addElement(0, "size", 0, false);
        page.addRadioOption("Small", "s", true);
        page.addRadioOption("Large", "l", false);
        page.end(0);
        page.newLine();
        // A text field starting as "ab". The symbols test inserts a character before its last
        // letter.
        page.addField(0, "text", null, "ab", null, 0, 1, 64, -1, 1, 0, false);
        page.finish(true, -1);
        // Opened as a sub page of the main view, so Phone.waitFor(m, AppContext.class) tells when
        // a control's screen has closed again.
        AppContext.getInstance().mainView.openSubPage(page);
    }

    /** Moves the focus to the first control of the type and activates it. */
    private static byte[] activate(int type) throws Exception {
        while (page.moveFocus(-1, 200)) ;
        // The while loop above rewinds until moveFocus reports no earlier control. This search
        // stops after 8 steps, so a missing type fails the assertion below instead of looping
        // forever.
        for (int i = 0; i < 8 && page.getFocusedData()[0] != type; i++) page.moveFocus(1, 200);
        byte[] rec = page.getFocusedData();
        assertEquals(type, rec[0]);
        // The key opens the focused control's own screen: a List, a PopupList or a TextBox,
        // depending on the type.
        Phone.keys(m, new int[] { -5 });
        return rec;
    }

    /** Runs the command with that label of what the phone shows (List.SELECT_COMMAND for "select"). */
    private static void command(String label) throws Exception {
        Displayable d = Phone.current(m);
        // getCommands is not public, so it is reached by reflection.
        Method get = Displayable.class.getDeclaredMethod("getCommands");
        get.setAccessible(true);
        Vector cs = (Vector) get.invoke(d);
        // A List's implicit select command is not among these, so it is appended. Its label is the
        // empty string, which is why openCamera asks for command("").
        if (d instanceof List) cs.addElement(List.SELECT_COMMAND);
        for (int i = 0; i < cs.size(); i++) {
            Command c = (Command) cs.elementAt(i);
            if (c.getLabel().equals(label)) {
                // Delivered through the display access, as a user's choice of the command would
                // be.
                MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** From the file field, the camera. */
    private static CameraCanvas openCamera() throws Exception {
        // Type 6 is the file field. Its List of sources gets index 1 selected, and the select
        // command then brings up the CameraCanvas.
        activate(6);
        ((List) Phone.waitFor(m, List.class)).setSelectedIndex(1, true);
        command("");
        return (CameraCanvas) Phone.waitFor(m, CameraCanvas.class);
    }

    private static Form takePhoto() throws Exception {
        openCamera();
        // KEY_NUM5 is pressed up to 50 times, 100 ms apart, until a Form replaces the camera. The
        // final waitFor decides if it never does.
        for (int i = 0; i < 50 && !(Phone.current(m) instanceof Form); i++) {
            Phone.keys(m, new int[] { 53 });
            Thread.sleep(100);
        }
        return (Form) Phone.waitFor(m, Form.class);
    }

    @Test
    public void photoIsAttachedToTheFileFieldAndARetakeReplacesIt() throws Exception {
        Form result = takePhoto();
        // The result Form's title must begin with StringTable entry 138.
        assertTrue(result.getTitle().startsWith(StringTable.get(138)));
        // The command labelled StringTable entry 29 attaches the photo and returns to the page.
        command(StringTable.get(29));
        Phone.waitFor(m, AppContext.class);
        byte[] field = page.getFocusedData();
        assertEquals("photo://UC_Photo_0.png", new String(AttributeReader.readChars(page.strings, field)));
        byte[] png = (byte[]) page.photos.elementAt(0);
        Image img = Image.createImage(png, 0, png.length);
        assertEquals(160, img.getWidth());
        // A second photo must replace the first: photos keeps one element, and that element is a
        // different array.
        takePhoto();
        command(StringTable.get(29));
        Phone.waitFor(m, AppContext.class);
        assertEquals(1, page.photos.size());
        assertTrue(page.photos.elementAt(0) != png);
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndCancelGoesBack() throws Exception {
        // With uc.camera set to none the canvas cannot open a camera. The finally block clears the
        // property so other tests get one.
        System.setProperty("uc.camera", "none");
        try {
            CameraCanvas camera = openCamera();
            Field state = CameraCanvas.class.getDeclaredField("state");
            state.setAccessible(true);
            // state is private, so it is polled by reflection for up to 2.5 s until it reaches 13.
            for (int i = 0; i < 50 && state.getByte(camera) != 13; i++) Thread.sleep(50);
            assertEquals(13, state.getByte(camera));
            // The command labelled StringTable entry 116 leaves the camera and returns to the
            // page.
            command(StringTable.get(116));
            Phone.waitFor(m, AppContext.class);
        } finally {
            System.clearProperty("uc.camera");
        }
    }

    @Test
    public void selectPopupSetsTheChosenOption() throws Exception {
        // Type 9 is the radio group, which opens as a PopupList.
        activate(9);
        Phone.waitFor(m, PopupList.class);
        // These two keys move to the second option and confirm it. The form value of size then
        // becomes "l".
        Phone.keys(m, new int[] { -2, -5 });
        Phone.waitFor(m, AppContext.class);
        String[][] v = page.view.getFormValues();
        // getFormValues gives names in row 0 and values in row 1, in field order. Index 1 is size,
        // which follows the file field.
        assertEquals("l", v[1][1]);
    }

    @Test
    public void symbolsFromTheCommandMenuCloseOntoTheTextBoxAndOkKeepsTheEdit() throws Exception {
        // Type 7 is the text field; it opens a TextBox whose record is kept for the final
        // comparison.
        byte[] field = activate(7);
        TextBox box = (TextBox) Phone.waitFor(m, TextBox.class);
        String text = box.getString();
        Field im = TextBox.class.getDeclaredField("inputMethodListener"); // the phone's Left: the cursor before the last letter
        im.setAccessible(true);
        ((InputMethodListener) im.get(box)).caretPositionChanged(new InputMethodEvent(1, text.length() - 1, text));
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU); // the phone's Menu: Back, Symbols
        ((List) Phone.waitFor(m, List.class)).setSelectedIndex(1, true);
        // After index 1 of the menu List is selected, this key confirms it and the GridPicker
        // opens.
        Phone.keys(m, new int[] { -5 });
        Phone.waitFor(m, GridPicker.class);
        // These keys move within the grid and pick a character. The assertion below expects a
        // comma.
        Phone.keys(m, new int[] { -4, -5 });
        assertTrue(Phone.waitFor(m, TextBox.class) == box);
        // A worked case: "ab" with the caret at 1 becomes "a,b", and the same TextBox must be
        // shown again.
        assertEquals(text.substring(0, text.length() - 1) + "," + text.substring(text.length() - 1), box.getString());
        command(StringTable.get(29));
        Phone.waitFor(m, AppContext.class);
        // After confirming, the field's stored characters must equal the edited text.
        assertEquals(box.getString(), new String(AttributeReader.readChars(page.strings, field)));
    }
}
