/*
 * Wraps bytes in gzip made only of stored deflate blocks, so the output is the input plus a
 * 10-byte header, 5 bytes per block and an 8-byte trailer. compress copies the data block by
 * block, then appends crc32's checksum and the length through putInt.
 */
package unnamed;

import multime.MultiME;

/** Makes gzip data (RFC 1952) out of stored deflate blocks: valid gzip, not smaller. InflaterStream reads it back. */
public final class Gzip {
    private static int[] crcTable;

    static {
        MultiME.classLoaded("Gzip");
    }

    public static byte[] compress(byte[] data) {
        int n = data.length;
        // Each stored block holds at most 65535 bytes: 70000 bytes give 2 blocks (65535 + 4465),
        // and empty input still needs one empty final block.
        int blocks = n == 0 ? 1 : (n + 65534) / 65535;
        byte[] out = new byte[10 + n + blocks * 5 + 8];
        out[0] = 31;
        out[1] = -117;
        out[2] = 8;
        out[9] = -1;
        int p = 10;
        for (int off = 0, b = 0; b < blocks; b++) {
            int len = Math.min(65535, n - off);
            out[p] = (byte) (b == blocks - 1 ? 1 : 0);
            out[p + 1] = (byte) len;
            out[p + 2] = (byte) (len >> 8);
            // The block's length is followed by its one's complement, both little-endian.
            out[p + 3] = (byte) ~len;
            out[p + 4] = (byte) (~len >> 8);
            System.arraycopy(data, off, out, p + 5, len);
            p += 5 + len;
            off += len;
        }
        putInt(out, p, crc32(data));
        putInt(out, p + 4, n);
        return out;
    }

    private static void putInt(byte[] b, int p, int v) {
        for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >> (i << 3));
    }

    private static int crc32(byte[] data) {
        if (crcTable == null) {
            int[] t = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                t[i] = c;
            }
            crcTable = t;
        }
        int c = -1;
        // The register starts at all ones and is inverted at the end, as gzip's CRC-32 requires.
        for (int i = 0; i < data.length; i++) c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
        return ~c;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Gzip");
    }

    public static void staticSuperCleaningRoutine() {
        crcTable = null;
    }
}
