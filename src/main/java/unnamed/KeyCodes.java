/*
 * Classifies MIDP key codes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

/** Key-code tests. */
public class KeyCodes {
    static {
        MultiME.classLoaded("KeyCodes");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("KeyCodes");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /** A key of the phone keypad: 0-9, * or #. */
    public static boolean isKeypadKey(int key) {
        // KEY_NUM0 to KEY_NUM9 are the consecutive codes 48-57, so one range test covers all ten
        // digits; star and pound are 42 and 35.
        return key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND;
    }
}
