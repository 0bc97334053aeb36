package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import multime.MultiME;

/**
 * A JSR-75 file or folder. Paths carry no "file:///" prefix ("c/Downloads/a.txt"); a folder path ends with '/'.
 * open(null, -1) is the handle of the storage roots.
 */
public class FileHandle {
    private FileConnection conn;
    private String path;
    private int mode;

    static {
        MultiME.classLoaded("FileHandle");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FileHandle");
    }

    public static void staticSuperCleaningRoutine() {
    }

    /** Opens path in a Connector mode (3 = read and write); null when it cannot be opened. */
    public static FileHandle open(String path, int mode) {
        FileHandle h = new FileHandle();
        h.path = path;
        h.mode = mode;
        // A null path leaves conn null: this is the roots handle, on which only listRoots,
        // isClosed and close can be used.
        if (path != null) {
            try {
                // A missing permission and an I/O failure both give null, so callers test only for
                // null.
                h.conn = (FileConnection) Connector.open(url(path), mode);
            } catch (IOException e) {
                return null;
            } catch (SecurityException e) {
                return null;
            }
        }
        return h;
    }

    /** The file: URL of a path ("c/a.txt" or, as the file manager writes it, "/c/a.txt"). */
    static String url(String path) {
        return path.startsWith("file:") ? path : (path.startsWith("/") ? "file://" : "file:///") + path;
    }

    /** Deletes the file at path if there is one. */
    public static void remove(String path) {
        FileHandle h = open(path, Connector.READ_WRITE);
        if (h == null) return;
        try {
            if (h.conn.exists()) h.conn.delete();
        } catch (IOException e) {
            // it stays: the caller only clears the way
        } finally {
            h.close();
        }
    }

    /** The extension of a file name, dot included, in lower case; "." when it has none. */
    public static String extension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // The dot must come after the last '/': "a.b/c" gives "." and "Notes.TXT" gives ".txt".
        return dot >= 0 && dot > name.lastIndexOf('/') ? name.substring(dot).toLowerCase() : ".";
    }

    /**
     * A file name for name in folder dir: characters a file system refuses become '_', an empty name becomes
     * "unknow_file_<time>". With unique, " (n)" goes before the extension until no such file exists. With
     * mustBeFree, a name that is taken (or a folder that cannot be opened) gives "unknow_file_" + name: the
     * caller gives up. A given item gets the folder and the open handle of the name.
     */
    public static String makeFileName(String dir, String name, boolean unique, boolean mustBeFree, DownloadItem item) {
        dir = Util.nonNull(dir);
        String s = Util.normalize(name);
        StringBuffer b = new StringBuffer(s.length());
        // At most 128 characters of the name are kept.
        for (int i = 0; i < s.length() && i < 128; i++) {
            char c = s.charAt(i);
            b.append("\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String n = b.length() > 0 ? b.toString() : "unknow_file_" + System.currentTimeMillis();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".profile" has no extension. "a.txt" splits
        // into "a" and ".txt", and its next free name is "a (1).txt".
        String base = dot > 0 ? n.substring(0, dot) : n, ext = dot > 0 ? n.substring(dot) : "";
        FileHandle h = open(dir + n, Connector.READ_WRITE);
        // Each taken name's handle is closed before the next one is opened; a failed open ends the
        // search with h null.
        for (int i = 1; unique && h != null && h.exists(); i++) {
            h.close();
            h = open(dir + (n = base + " (" + i + ")" + ext), Connector.READ_WRITE);
        }
        if (mustBeFree && (h == null || h.exists())) n = "unknow_file_" + n;
        if (item != null) {
            item.folder = dir;
            // The item takes over h (null if the folder could not be opened) and must close it;
            // only without an item is h closed here.
            item.file = h;
        } else if (h != null) {
            h.close();
        }
        return n;
    }

    public String[] list() throws IOException {
        Vector v = new Vector();
        for (Enumeration e = conn.list(); e.hasMoreElements();) v.addElement(e.nextElement());
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** The storage roots ("c/", "e/"). */
    public String[] listRoots() {
        Vector v = new Vector();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) v.addElement(e.nextElement());
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public boolean isClosed() {
        return conn == null;
    }

    public void close() {
        if (conn == null) return;
        try {
            conn.close();
        } catch (IOException e) {
            // the connection is gone either way
        }
        // conn is cleared even when close failed, so isClosed is true afterwards and a second
        // close does nothing.
        conn = null;
    }

    public boolean exists() {
        return conn.exists();
    }

    public boolean isDirectory() {
        return conn.isDirectory();
    }

    /** The bytes of a file, or of everything in a folder. */
    public long size() throws IOException {
        // directorySize(true) counts the subfolders too.
        return conn.isDirectory() ? conn.directorySize(true) : conn.fileSize();
    }

    public long getLastModified() {
        return conn.lastModified();
    }

    public boolean isHidden() {
        return conn.isHidden();
    }

    public boolean isReadOnly() {
        return !conn.canWrite();
    }

    /** JSR-75 has no system flag: a file both hidden and write-protected counts as a system file. */
    public boolean isSystem() {
        return conn.isHidden() && !conn.canWrite();
    }

    /** Creates the file; a failure (no folder, no space) is thrown unchecked, as callers create outside try blocks. */
    public void create() {
        try {
            conn.create();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void delete() throws IOException {
        conn.delete();
    }

    public InputStream openInputStream() throws IOException {
        return conn.openInputStream();
    }

    /** Writes the file anew: what it held is dropped first (a paste over an older, longer copy). */
    public OutputStream openOutputStream() throws IOException {
        // Without the truncate, the bytes of a longer old file past the new end would remain.
        if (conn.exists() && conn.fileSize() > 0) conn.truncate(0);
        return conn.openOutputStream();
    }

    /** Renames the file or folder (a name, not a path) and reopens it under the new name. */
    public void rename(String name) throws IOException {
        conn.rename(name);
        boolean dir = path.endsWith("/");
        // cut is the index after the parent's '/': renaming "c/d/x/" to "y" finds the '/' before
        // "x" and gives "c/d/y/".
        int cut = path.lastIndexOf('/', path.length() - (dir ? 2 : 1)) + 1;
        String renamed = path.substring(0, cut) + name + (dir ? "/" : "");
        close();
        // The old connection is closed before the reopen in the same mode; if the reopen throws,
        // conn stays null and path keeps the old name.
        conn = (FileConnection) Connector.open(url(renamed), mode);
        path = renamed;
    }
}
