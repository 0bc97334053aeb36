package unnamed;

import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * The body of an HTTP response: gzip/deflate content encoding undone, at most the declared length read
 * (when known and not encoded), and the bytes read counted.
 */
public final class ResponseStream extends InputStream {
    private final InputStream in;
    /** Bytes still allowed, -1 = up to the end. */
    private int left;
    /** Bytes given so far. */
    public int count;

    static {
        MultiME.classLoaded("ResponseStream");
    }

    public ResponseStream(InputStream in, String encoding, int length) {
        boolean packed = encoding != null && (encoding.indexOf("gzip") >= 0 || encoding.indexOf("deflate") >= 0);
        this.in = packed ? new InflaterStream(in) : in;
        // With gzip or deflate the declared length counts encoded bytes, so no limit is put on the
        // inflated output.
        left = packed ? -1 : length;
    }

    public int read() throws IOException {
        // A declared length of 0 gives an empty body at once; -1 never counts down.
        if (left == 0) return -1;
        int c = in.read();
        if (c >= 0) {
            // Counts bytes given to the caller, which are inflated bytes when the body is encoded.
            count++;
            if (left > 0) left--;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (left == 0) return -1;
        // Never asks for more than the bytes left, so reading stops exactly at the declared
        // length.
        int n = in.read(b, off, left > 0 && left < len ? left : len);
        if (n > 0) {
            count += n;
            if (left > 0) left -= n;
        }
        return n;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ResponseStream");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
