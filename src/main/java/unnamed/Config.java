package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * What the browser keeps between runs, each in its own record store (one record): settings, key map,
 * bookmarks, skin packages (one record each) and downloads. Also the icons (resources /i&lt;id&gt;.png, cached).
 */
public class Config {

    /** Record stores: 0 settings, 1 key map, 2 bookmarks, 3 skin packages, 4 downloads. */
    public static final String[] recordNames = { "uc_cfg", "uc_key", "uc_bmk", "uc_pkg", "uc_dl" };

    /** How many times the slow-download hint was shown (5 = no more). */
    public static int hintCount;

    /** Finished downloads: 0 offers to open .uct and .jar files, 2 offers to open every file. */
    public static int openMode;

    /** Bookmarks may be opened from the full-screen manager. */
    public static boolean canShowLinks = true;

    /** Record id of the skin package in use, 0 = the built-in palette. */
    private static int skin;

    private static byte[] pendingDownloads;

    /** The download list was read (DownloadScreen.items holds it), so save() writes it back. */
    private static boolean downloadsLoaded;

    /**
     * Cached images stay until staticSuperCleaningRoutine replaces the table.
     */
    private static Hashtable icons = new Hashtable();

    static {
        MultiME.classLoaded("Config");
    }

    /** Icon id -> image, or null when there is no such icon. */
    public static Image getIcon(int id) {
        // A missing resource is not cached, so each request for it looks it up again.
        Integer key = new Integer(id);
        Image img = (Image) icons.get(key);
        InputStream in;
        // The stream is opened only on a cache miss.
        if (img == null && (in = Config.class.getResourceAsStream("/i" + id + ".png")) != null) {
            try {
                img = Image.createImage(in);
                in.close();
            } catch (IOException e) {
                // A failed decode is not cached and returns null.
                return null;
            }
            icons.put(key, img);
        }
        return img;
    }

    /** Writes the settings and the key map; false when the store could not be written. */
    public static boolean save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            // Settings record: these nine ints in this order, then the home page and session id as
            // UTF. load() reads the same order, so new fields belong at the end.
            int[] v = { Theme.touchMode, Theme.storageMode, Theme.textSize, Theme.soundMode, Theme.imageSetting,
                    openMode, hintCount, canShowLinks ? 1 : 0, skin };
            for (int i = 0; i < v.length; i++) {
                o.writeInt(v[i]);
            }
            // null is stored as "", so load() gives back "" rather than null.
            o.writeUTF(AppContext.userHomePage == null ? "" : AppContext.userHomePage);
            o.writeUTF(AppContext.sessionId == null ? "" : AppContext.sessionId);
            write(recordNames[0], b.toByteArray());
            Object[] keys = KeyMapCanvas.entries;
            if (keys != null) {
                b.reset();
                // Key map record: a count, then (slot, code) pairs taken from element [1] of each
                // entry.
                o.writeShort(keys.length);
                for (int i = 0; i < keys.length; i++) {
                    short[] k = (short[]) ((Object[]) keys[i])[1];
                    o.writeShort(k[0]);
                    o.writeShort(k[1]);
                }
                write(recordNames[1], b.toByteArray());
            }
            // Written only when the list was loaded this run, so an unread list cannot overwrite
            // the store.
            if (downloadsLoaded) {
                DownloadScreen.saveItems(DownloadScreen.items, false);
            }
            // A list kept by saveDownloads(data, false) is written now.
            if (pendingDownloads != null) {
                saveDownloads(pendingDownloads, true);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads what save() wrote: the settings, then the key codes into the entries of KeyMapCanvas.entries
     * (matched by their key), and puts the saved skin on. False when stored data could not be read.
     */
    public static boolean load() {
        boolean ok = true;
        try {
            DataInputStream in = open(recordNames[0]);
            if (in != null) {
                Theme.touchMode = in.readInt();
                Theme.storageMode = in.readInt();
                Theme.textSize = in.readInt();
                Theme.soundMode = in.readInt();
                Theme.imageSetting = in.readInt();
                openMode = in.readInt();
                hintCount = in.readInt();
                canShowLinks = in.readInt() != 0;
                skin = in.readInt();
                AppContext.userHomePage = in.readUTF();
                // A record ending after the home page leaves sessionId unchanged.
                if (in.available() > 0) AppContext.sessionId = in.readUTF();
            }
            Object[] keys = KeyMapCanvas.entries;
            if (keys != null && (in = open(recordNames[1])) != null) {
                // Every entry with the saved slot takes the code. Slots absent from the record
                // keep their codes, and saved slots with no entry are ignored.
                for (int n = in.readShort(); n > 0; n--) {
                    short slot = in.readShort();
                    short code = in.readShort();
                    for (int i = 0; i < keys.length; i++) {
                        short[] k = (short[]) ((Object[]) keys[i])[1];
                        if (k[0] == slot) {
                            k[1] = code;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fields read before the error keep their new values.
            ok = false;
        }
        // Set from touchMode even when loading failed.
        UiFlags.rounded = Theme.touchMode == 1;
        // useSkin runs first, so the skin is applied even when ok is false.
        return useSkin(skin) && ok;
    }

    public static byte[] loadBookmarkData() {
        return read(recordNames[2]);
    }

    public static void saveBookmarkData(byte[] data) throws RecordStoreException {
        write(recordNames[2], data);
    }

    public static byte[] loadDownloads() {
        // Marks the list as loaded so save() writes it back. A list still pending takes priority
        // over the stored one.
        downloadsLoaded = true;
        return pendingDownloads != null ? pendingDownloads : read(recordNames[4]);
    }

    /** Writes the download list now, or (now false) keeps it for the next save(). */
    public static void saveDownloads(byte[] data, boolean now) throws RecordStoreException {
        // Kept until written. If the write throws, it stays pending and the next save() tries
        // again.
        pendingDownloads = data;
        if (now) {
            write(recordNames[4], data);
            pendingDownloads = null;
        }
    }

    /**
     * Deletes a record store; true when it is gone. The downloads store holds the unfinished downloads too: it is
     * written again from the list (from which "delete all finished" took the finished ones).
     */
    public static boolean clearRecord(String name) {
        // The downloads store is written again from the list, not deleted. True only when nothing
        // is left pending.
        if (downloadsLoaded && recordNames[4].equals(name)) {
            DownloadScreen.saveItems(DownloadScreen.items, true);
            return pendingDownloads == null;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // When deletion fails, including for a missing store, it counts as gone if nothing can
            // be read from it.
            return read(name) == null;
        }
        return true;
    }

    /**
     * Keeps a skin package (.uct: palette text, see Theme) in the package store, replacing the one of the
     * same file name. Returns its index for applyPackage, or -1 when the data is not a palette.
     */
    public static int loadPackage(byte[] data, String path) {
        RecordStore rs = null;
        try {
            // Parsing into a scratch array checks the data without touching the live colors. A
            // result of 0 rejects it.
            if (data == null || Theme.apply(new int[Theme.colors.length], data) == 0) {
                return -1;
            }
            // A path without '/' keeps the whole path, since lastIndexOf gives -1.
            String name = path.substring(path.lastIndexOf('/') + 1);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            // Record: name by writeUTF (2-byte length, then bytes), then the raw palette. useSkin
            // skips 2 + that length.
            o.writeUTF(name);
            o.write(data);
            byte[] rec = b.toByteArray();
            rs = RecordStore.openRecordStore(recordNames[3], true);
            // Scans ids from the highest down. Deleted ids give a null name and are passed over.
            for (int id = rs.getNextRecordID() - 1; id > 0; id--) {
                if (name.equals(packageName(rs, id))) {
                    rs.setRecord(id, rec, 0, rec.length);
                    return id;
                }
            }
            // The new record id is the index that applyPackage takes.
            return rs.addRecord(rec, 0, rec.length);
        } catch (Exception e) {
            return -1;
        } finally {
            close(rs);
        }
    }

    /** Puts the package of that index on and remembers it; 0 goes back to the built-in palette. */
    public static boolean applyPackage(int index) {
        skin = index;
        return useSkin(index) && save();
    }

    private static boolean useSkin(int index) {
        RecordStore rs = null;
        // Reset first, so a package applies over the built-in palette and index 0 leaves just
        // that.
        Theme.reset();
        try {
            if (index > 0) {
                rs = RecordStore.openRecordStore(recordNames[3], false);
                byte[] rec = rs.getRecord(index);
                // For the name "a.uct" the length bytes are 0x00 0x05, so off = 7 and the palette
                // starts at byte 7.
                int off = 2 + ((rec[0] & 0xFF) << 8 | rec[1] & 0xFF);
                byte[] pal = new byte[rec.length - off];
                System.arraycopy(rec, off, pal, 0, pal.length);
                Theme.apply(Theme.colors, pal);
            }
            return true;
        } catch (Exception e) {
            // A missing or broken package falls back to the built-in palette, and skin 0 is stored
            // by the next save().
            skin = 0;
            Theme.reset();
            return false;
        } finally {
            close(rs);
        }
    }

    private static String packageName(RecordStore rs, int id) {
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    private static DataInputStream open(String name) {
        byte[] d = read(name);
        return d == null ? null : new DataInputStream(new ByteArrayInputStream(d));
    }

    /** The record of a store, or null when nothing is stored. */
    static byte[] read(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Each store is meant to hold one record, and the highest id is read. A deleted id
            // throws and yields null.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(rs);
        }
    }

    static void write(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            // Replaces the highest-id record, so the store keeps one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            }
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // not open any more: nothing is left to close
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Config");
    }

    public static void staticSuperCleaningRoutine() {
        // Empties the icon cache. Images are loaded again on the next request.
        icons = new Hashtable();
    }
}
