package unnamed;

import multime.MultiME;

/** The selected part of one text record (char indices), drawn highlighted by LayoutNode. */
public final class TextSelection {

    static {
        MultiME.classLoaded("TextSelection");
    }

    private static TextSelection instance;
    private byte[] record;
    private int start;
    private int end;

    public static TextSelection getInstance() {
        if (instance == null) {
            instance = new TextSelection();
        }
        return instance;
    }

    /** Selects chars start..end of a text record; a null record clears the selection. */
    public final void select(byte[] rec, int from, int to) {
        record = rec;
        // The ends may come in either order; start is always at most end.
        start = Math.min(from, to);
        end = Math.max(from, to);
    }

    public final boolean isSelected(byte[] rec) {
        // Identity, not content: only the same array counts.
        return rec != null && rec == record;
    }

    public final int[] getRange(byte[] rec) {
        // The range is returned whatever rec is; only isSelected tells whether it belongs to rec.
        return new int[] { start, end };
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TextSelection");
    }

    public static void staticSuperCleaningRoutine() {
        instance = null;
    }
}
