/*
 * Stand-in for the MultiME wrapper library (multime.MultiME), which ran several MIDlets in one.
 * It is not this product's and can't be had; only the members the browser calls are here.
 */
package multime;

import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {

    /** The wrapper's console. */
    public static final PrintStream out = System.out;

    /** Names of the classes that reported their loading, in order. */
    public static final Vector loaded = new Vector();

    private MultiME() {
    }

    public static void classLoaded(String name) {
        loaded.addElement(name);
    }

    /** The wrapper has no commands of its own: every command goes on to the MIDlet. */
    public static boolean previewCommandAction(Object listener, Command c, Displayable d) {
        return false;
    }

    public static RecordStore openRecordStore(String name, boolean create, int authMode, boolean writable,
            String owner) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create, authMode, writable);
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }
}
