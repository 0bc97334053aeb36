/*
 * Decodes deflate data in read(), one byte per call, as a state machine: header() skips any gzip
 * or zlib prefix once, then each block header chooses stored copying or Huffman decoding, with
 * tables that build() makes from fixed lengths or from those read by dynamic(). bits() feeds all
 * input least significant bit first. Every output byte passes put(), which keeps it in the window
 * that back-references copy from and counts it against limit.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Inflates deflate data (RFC 1951: stored, fixed and dynamic Huffman blocks) read from another stream. A gzip
 * (RFC 1952) or zlib (RFC 1950) header in front is recognised and skipped; anything else is read as raw deflate.
 * The trailer (checksum) is not checked.
 */
public final class InflaterStream extends InputStream {
    /** The most bytes this stream gives; after that it reports the end. */
    public int limit = 1 << 20;
    private final InputStream in;
    /**
     * Ring of the last 32768 output bytes, written at pos; back-references read from it.
     */
    private final byte[] window = new byte[32768];
    private int pos;
    private int count;
    private int bitBuf;
    private int bitCount;
    /** -1 header, 0 next block, 1 stored block, 2 coded block, 3 end. */
    private int state = -1;
    private boolean last;
    private int stored;
    private int copy;
    private int dist;
    private final short[] lenCount = new short[16];
    private final short[] lenSym = new short[288];
    private final short[] distCount = new short[16];
    private final short[] distSym = new short[32];
    /**
     * Indexes 0-28 are length codes 257-285 and 29-58 are distance codes 0-29; a value is BASE
     * plus EXTRA extra bits.
     */
    private static final short[] BASE = new short[59];
    private static final byte[] EXTRA = new byte[59];
    private static final byte[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    static {
        MultiME.classLoaded("InflaterStream");
        // 0..28: length codes 257..285, 29..58: distance codes 0..29
        BASE[0] = 3;
        for (int i = 0; i < 28; i++) {
            EXTRA[i] = (byte) (i < 8 ? 0 : (i >> 2) - 1);
            // Each base is the previous one plus the previous code's span: codes 257-264 give
            // 3-10, and code 265 gives 11 with one extra bit.
            BASE[i + 1] = (short) (BASE[i] + (1 << EXTRA[i]));
        }
        // The loop leaves 259 here; code 285 means exactly 258, and EXTRA[28] stays 0.
        BASE[28] = 258;
        BASE[29] = 1;
        for (int i = 0; i < 30; i++) {
            EXTRA[29 + i] = (byte) (i < 4 ? 0 : (i >> 1) - 1);
            if (i < 29) BASE[30 + i] = (short) (BASE[29 + i] + (1 << EXTRA[29 + i]));
        }
    }

    public InflaterStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        while (count < limit) {
            if (copy > 0) {
                copy--;
                // Copying one byte at a time lets a match overlap its own output: distance 1
                // repeats the last byte.
                return put(window[(pos - dist) & 32767]);
            }
            switch (state) {
            case -1:
                header();
                break;
            case 0:
                if (last) {
                    state = 3;
                    break;
                }
                last = bits(1) == 1;
                int type = bits(2);
                if (type == 0) {
                    // Stored blocks start on a byte boundary, so the rest of the partial byte is
                    // dropped.
                    bits(bitCount & 7);
                    stored = bits(16);
                    if ((bits(16) ^ 0xFFFF) != stored) throw new IOException("inflate");
                    state = 1;
                } else if (type == 1) {
                    byte[] l = new byte[320];
                    // Fixed lengths: symbols 0-143 get 8 bits, 144-255 get 9, 256-279 get 7 and
                    // 280-287 get 8; the 32 distance codes at 288 get 5.
                    for (int i = 0; i < 320; i++) l[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : i < 288 ? 8 : 5);
                    tables(l, 288, 32);
                } else if (type == 2) {
                    dynamic();
                } else {
                    throw new IOException("inflate");
                }
                break;
            case 1:
                if (stored == 0) {
                    state = 0;
                    break;
                }
                stored--;
                return put((byte) bits(8));
            case 2:
                int sym = decode(lenCount, lenSym);
                if (sym < 256) return put((byte) sym);
                if (sym == 256) {
                    state = 0;
                    break;
                }
                if ((sym -= 257) > 28) throw new IOException("inflate");
                // Example: symbol 266 is index 9, base 13 plus one extra bit, so length 13 or 14.
                int len = BASE[sym] + bits(EXTRA[sym]);
                int d = decode(distCount, distSym);
                if (d > 29) throw new IOException("inflate");
                if ((dist = BASE[29 + d] + bits(EXTRA[29 + d])) > count) throw new IOException("inflate");
                copy = len;
                if (dist > count) throw new IOException("inflate");
                break;
            default:
                return -1;
            }
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int i = 0;
        for (int c; i < len; i++) {
            // After the first byte, this returns rather than blocks when fewer than 16 bits are
            // buffered, no copy is pending and the source reports nothing available.
            if (i > 0 && bitCount < 16 && copy == 0 && in.available() <= 0 || (c = read()) < 0) break;
            b[off + i] = (byte) c;
        }
        // Gives -1 only when nothing was read though len was positive.
        return i == 0 && len > 0 ? -1 : i;
    }

    public void close() throws IOException {
        in.close();
    }

    private int put(byte b) {
        window[pos] = b;
        pos = (pos + 1) & 32767;
        count++;
        return b & 255;
    }

    private void header() throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        // Fewer than two input bytes means there is nothing to inflate.
        state = b1 < 0 ? 3 : 0;
        if (b0 == 31 && b1 == 139) {
            in.read();
            int flags = in.read();
            for (int i = 0; i < 6; i++) in.read();
            if ((flags & 4) != 0) for (int n = in.read() | in.read() << 8; n > 0; n--) in.read();
            // Flags 8 and 16 mark a zero-terminated name and comment; end of input also stops the
            // loop.
            for (int f = 8; f <= 16; f += 8) if ((flags & f) != 0) while (in.read() > 0) { }
            if ((flags & 2) != 0) {
                in.read();
                in.read();
            }
        } else if ((b0 & 15) != 8 || (b0 << 8 | b1) % 31 != 0) {
            // Neither gzip nor zlib: both bytes go back as the first 16 bits of raw deflate.
            bitBuf = b0 | b1 << 8;
            bitCount = 16;
        }
    }

    private int bits(int n) throws IOException {
        while (bitCount < n) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            bitBuf |= c << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    private void dynamic() throws IOException {
        int nLen = bits(5) + 257;
        int nDist = bits(5) + 1;
        int nCode = bits(4) + 4;
        byte[] l = new byte[320];
        // Code-length code lengths arrive in ORDER's sequence; unsent ones stay 0.
        for (int i = 0; i < nCode; i++) l[ORDER[i]] = (byte) bits(3);
        short[] c = new short[16];
        short[] s = new short[19];
        build(c, s, l, 0, 19);
        byte[] l2 = new byte[320];
        for (int i = 0; i < nLen + nDist;) {
            int sym = decode(c, s);
            if (sym < 16) {
                l2[i++] = (byte) sym;
                continue;
            }
            byte v = 0;
            int rep;
            if (sym == 16) {
                if (i == 0) throw new IOException("inflate");
                v = l2[i - 1];
                // Symbol 16 repeats the previous length 3-6 times; 17 and 18 write 3-10 and 11-138
                // zeros.
                rep = 3 + bits(2);
            } else {
                rep = sym == 17 ? 3 + bits(3) : 11 + bits(7);
            }
            if (i + rep > nLen + nDist) throw new IOException("inflate");
            while (rep-- > 0) l2[i++] = v;
        }
        // tables() expects the distance lengths at 288, so they move there from nLen.
        System.arraycopy(l2, nLen, l2, 288, nDist);
        tables(l2, nLen, nDist);
    }

    /** Lengths of the literal/length codes at 0, of the distance codes at 288. */
    private void tables(byte[] l, int nLen, int nDist) {
        build(lenCount, lenSym, l, 0, nLen);
        build(distCount, distSym, l, 288, nDist);
        state = 2;
    }

    private static void build(short[] count, short[] sym, byte[] l, int off, int n) {
        short[] offs = new short[16];
        for (int i = 0; i < 16; i++) count[i] = 0;
        for (int i = 0; i < n; i++) count[l[off + i]]++;
        // offs[len] is the first index in sym for that length, the total count of shorter nonzero
        // lengths.
        for (int i = 1; i < 15; i++) offs[i + 1] = (short) (offs[i] + count[i]);
        for (int i = 0; i < n; i++) if (l[off + i] != 0) sym[offs[l[off + i]]++] = (short) i;
    }

    private int decode(short[] count, short[] sym) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        // Canonical decoding, most significant bit first: first is the lowest code of this length,
        // and index is where its symbols start. With lengths A=1 and B=C=2, bit 0 gives A; bits
        // 1,0 give code 2 with first 2, so sym[1], which is B.
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) return sym[index + code - first];
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        throw new IOException("inflate");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("InflaterStream");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
