package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

/**
 * The binary field format of the cloud-task messages. A field is
 * <pre>  u8 field number · u8 type (1 int, 2 UTF-8 text, 3 bytes, 4 struct) · i32 length · length bytes of value</pre>
 * big-endian; an int is 4 bytes, a struct's value is its fields one after another. A message is one struct
 * field (the root, number 0). A field that occurs several times is written once per occurrence; absent
 * fields are not written. Unknown fields are skipped when read.
 */
public final class TlvCodec {

    static {
        MultiME.classLoaded("TlvCodec");
    }

    /** Writes node and the further occurrences chained by next; a field without value is left out. */
    public static void write(DataOutputStream out, MenuItemTree node) throws IOException {
        // All occurrences are written with the first node's number; the chained nodes' own tags
        // are not read.
        for (int tag = node == null ? 0 : node.tag; node != null; node = node.next) {
            byte[] v;
            // A struct is always written, with length 0 when it has no fields.
            if (node.type == 4) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                // Fields go to a buffer first because the length prefix needs their byte count.
                for (int i = 0; node.children != null && i < node.children.length; i++) write(d, node.children[i]);
                v = b.toByteArray();
            } else if (node.value == null) {
                continue;
            } else if (node.type == 1) {
                int n = ((Integer) node.value).intValue();
                v = new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
            } else {
                v = node.type == 2 ? ((String) node.value).getBytes("UTF-8") : (byte[]) node.value;
            }
            out.writeByte(tag);
            out.writeByte(node.type);
            out.writeInt(v.length);
            out.write(v);
        }
    }

    /** Reads one message into the template schema: fields found get status 0 and their value; repeats are chained. */
    public static void read(DataInputStream in, MenuItemTree schema) throws IOException {
        // The root's field number is not checked.
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        int len = in.readInt();
        if (type != 4) throw new IOException();
        schema.status = 0;
        readFields(in, schema, len);
    }

    private static void readFields(DataInputStream in, MenuItemTree node, int len) throws IOException {
        while (len > 0) {
            int tag = in.readUnsignedByte();
            int type = in.readUnsignedByte();
            int n = in.readInt();
            // The 6 is the header (number, type, length). A nested struct reads exactly its n
            // bytes.
            len -= 6 + n;
            MenuItemTree f = child(node, tag);
            // Unknown numbers, a type other than the template's, and an int whose length is not 4
            // are all skipped whole.
            if (f == null || f.type != type || type == 1 && n != 4) {
                in.readFully(new byte[n]);
                continue;
            }
            // Status 0 marks a field already read in this message, so a repeat gets a new node at
            // the end of the chain. A template whose fields are already 0 therefore appends
            // instead of overwriting.
            if (f.status == 0) {
                while (f.next != null) f = f.next;
                f = f.next = f.shape();
            }
            f.status = 0;
            if (type == 4) {
                readFields(in, f, n);
            } else if (type == 1) {
                f.value = new Integer(in.readInt());
            } else {
                byte[] b = new byte[n];
                in.readFully(b);
                f.value = type == 2 ? (Object) new String(b, "UTF-8") : b;
            }
        }
    }

    /** Field i of a struct node (its first occurrence), or null. */
    public static MenuItemTree child(MenuItemTree node, int i) {
        return node == null || node.children == null || i >= node.children.length ? null : node.children[i];
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("TlvCodec");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
