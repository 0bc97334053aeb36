/*
 * Stand-in for the MultiME wrapper's per-MIDlet display (multime.FakeDisplay).
 * It wraps the lcdui Display of the MIDlet; only the members the browser calls are here.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {

    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet m) {
        return new FakeDisplay(Display.getDisplay(m));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable d) {
        display.setCurrent(d);
    }
}
