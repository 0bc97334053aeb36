package unnamed;

import multime.MultiME;

/** What an OMA download descriptor (application/vnd.oma.dd+xml) says about a download; ParamSetter fills it. */
public final class DownloadDescriptor {
    /**
     * A field the descriptor leaves out stays null, and size stays 0.
     */
    public String objectUri;
    public String vendor;
    public String installNotifyUri;
    public String name;
    public String type;
    public int size;

    static {
        MultiME.classLoaded("DownloadDescriptor");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("DownloadDescriptor");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
