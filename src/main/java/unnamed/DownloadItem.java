package unnamed;

import multime.MultiME;

/**
 * One row of the download manager: a local download (kind 0) or a cloud task (kind 1).
 * Local state: -1 waiting, 0 downloading, 1 paused, 2 done, 3 failed. Cloud state: the server's status + 4,
 * and 9..13 while a request is pending. flags: 1 resumable, 2 link marker, 4 from an ExternalLink, 8 POST.
 */
public final class DownloadItem {
    public int id;
    public byte kind;
    public byte state;
    public byte flags;
    public String url;
    public String referer;
    public String cookie;
    public String name;
    public String fileName;
    /** The folder of the file, ending with "/". */
    public String folder;
    public int downloaded;
    /** Size in bytes, -1 while unknown. */
    public int total;
    public byte[] postBody;
    public String contentType;
    /** The running Network of a local download; for a cloud item {int[]{expiry}, byte[]{type, -, deleteFile, progress}, extra, cloudId}. */
    public Object task;
    public FileHandle file;
    /** Bytes per millisecond (about K/s). */
    public int speed;
    /** Seconds left. */
    public int remaining;
    public long sessionBytes;
    public long startTime;
    private byte category;
    private int retries;

    static {
        MultiME.classLoaded("DownloadItem");
    }

    /** A local download. */
    public DownloadItem(byte kind) {
        this.kind = kind;
        // A cloud item is built by the other constructor, and its state stays 0 until it is set.
        state = -1;
    }

    /** A cloud task. */
    public DownloadItem() {
        kind = 1;
        // Slot 1 must stay a byte[] of at least 4, because getTaskType and progress read its bytes
        // 0 and 3 without checks; slots 2 and 3 stay null until filled.
        task = new Object[] { new int[1], new byte[4], null, null };
    }

    /** Cloud storage kind: 0 kept, 1 expires. */
    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        // Stored as a byte, so only the low 8 bits survive; for example, 300 reads back as 44.
        this.category = (byte) category;
    }

    /** Times the pending cloud request was sent. */
    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTaskType() {
        // A local item, whose task is a Network or null, reports type 0.
        return task instanceof Object[] ? ((byte[]) ((Object[]) task)[1])[0] : 0;
    }

    public String getCloudId() {
        // Null for a local item, and for a cloud item until slot 3 is set.
        return task instanceof Object[] ? (String) ((Object[]) task)[3] : null;
    }

    /** The server's progress value of a cloud task (0 for local downloads). */
    public int progress() {
        // The byte is signed, so a stored value of 200 reads back as -56.
        return task instanceof Object[] ? ((byte[]) ((Object[]) task)[1])[3] : 0;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("DownloadItem");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
