package unnamed;

import multime.MultiME;

/** A soft key: its label and a command id (-1 = none); commands are compared by identity. */
public class Command2 {

    public String label;
    public short id;

    static {
        MultiME.classLoaded("Command2");
    }

    /**
     * Compared by identity, so the instance passed to setSoftkeys is the one to keep and test
     * against.
     */
    public Command2(String label, short id) {
        this.label = label;
        this.id = id;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Command2");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
