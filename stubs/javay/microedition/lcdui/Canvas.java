/*
 * Stand-in for the MultiME wrapper's canvas (javay.microedition.lcdui.Canvas): an lcdui Canvas whose
 * key presses reach the overridable KeyPressed(int) hook.
 */
package javay.microedition.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {

    protected void keyPressed(int keyCode) {
        KeyPressed(keyCode);
    }

    protected void KeyPressed(int keyCode) {
    }
}
