/*
 * Buffers bytes in a 4096-byte array and passes them to the wrapped stream only when the array is
 * full, on flush, or on close. close writes what remains and closes the wrapped stream once, even
 * when that last write throws.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import multime.MultiME;

/** Collects written bytes and hands them to the wrapped stream in chunks of 4 KB (file writes are slow). */
public final class ChunkedWriter extends OutputStream {

    static {
        MultiME.classLoaded("ChunkedWriter");
    }

    private final OutputStream out;
    private final byte[] buf = new byte[4096];
    private int count;
    private boolean closed;

    public ChunkedWriter(OutputStream out) {
        this.out = out;
    }

    public final void write(int b) throws IOException {
        if (count == buf.length) {
            drain();
        }
        buf[count++] = (byte) b;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        // Copies in pieces that fit the free space, draining first when the buffer is full. For
        // example, with 3000 bytes buffered and 2000 written, 1096 fill the buffer, it drains, and
        // 904 start the next chunk.
        while (len > 0) {
            if (count == buf.length) {
                drain();
            }
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    private void drain() throws IOException {
        // Once closed, a drain throws instead of writing to the closed stream.
        if (closed) {
            throw new IOException("closed");
        }
        if (count > 0) {
            out.write(buf, 0, count);
            count = 0;
        }
    }

    public final void flush() throws IOException {
        drain();
        out.flush();
    }

    /** Writes out what is left. */
    public final void finish() throws IOException {
        flush();
    }

    /** Finishes and closes the wrapped stream; later calls do nothing. */
    public final void close() throws IOException {
        if (!closed) {
            try {
                finish();
            } finally {
                // closed is set in finally, so a failed final write still closes the wrapped
                // stream and later close calls do nothing.
                closed = true;
                out.close();
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ChunkedWriter");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
