package unnamed;

import multime.MultiME;

/** A download handed to the browser from outside it (another application or the platform); DownloadScreen.addItem marks such items (flag 4). */
public final class ExternalLink {
    public final String url;

    static {
        MultiME.classLoaded("ExternalLink");
    }

    public ExternalLink(String url) {
        this.url = url;
    }

    /**
     * Repeats the static initializer's MultiME registration; nothing else is set up here.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ExternalLink");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
