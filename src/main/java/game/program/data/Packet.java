/*
 * Parses one received frame in the constructor. Type and sequence come from fixed header offsets,
 * then the body is read field by field into a table keyed by tag, and readValue builds each value
 * from its own type code. The getters look tags up and fall back to 0, a given default or null
 * when a tag is absent. copy and close work on the raw bytes kept alongside.
 */
package game.program.data;

import game.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A received packet: the 32-byte header (marker, total length at 3, id at 7, sequence at 11,
 * field count at 15) and then fields of tag (u16), type code (u8) and payload up to the total.
 * Each field keeps its own type code, so every getter reads whatever width or encoding was sent.
 */
public class Packet {

    // type codes; for numbers the low nibble is the byte width, 0x10 marks an array of them
    public static final int COMPACT = 0x01;
    public static final int SHORT = 0x02;
    public static final int INT = 0x04;
    public static final int WIDE = 0x08;
    public static final int ARRAY = 0x10;
    public static final int UTF = 0x20;
    public static final int COMPACT_STRING = 0x21;
    public static final int STRING_ARRAY = 0x22;
    public static final int BYTES = 0x30;
    public static final int BYTE_ARRAYS = 0x31;

    private byte[] data;
    private int type;
    private int sequence;
    private Hashtable fields = new Hashtable();

    public Packet(byte[] data) {
        this.data = data;
        type = ByteUtils.readInt(data, 7);
        sequence = ByteUtils.readInt(data, 11);
        // The body ends at the header's total length, so any bytes past it are ignored: a total of
        // 40 leaves 8 body bytes.
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, 32, ByteUtils.readInt(data, 3) - 32));
        try {
            while (in.available() > 0) {
                int tag = in.readUnsignedShort();
                fields.put(new Integer(tag), readValue(in, in.readUnsignedByte()));
            }
        } catch (IOException e) {
            // a cut-off body keeps the fields read so far
        }
    }

    private static Object readValue(DataInputStream in, int code) throws IOException {
        // Codes below 0x10 are single numbers whose code is their width: 0x02 reads a signed short
        // and 0x04 an int.
        if (code < ARRAY) {
            return new Integer(readNumber(in, code));
        }
        if (code < UTF) {
            int[] values = new int[in.readUnsignedShort()];
            for (int i = 0; i < values.length; i++) {
                // Codes 0x10..0x1F are arrays: a u16 count, then elements of width code - 0x10, so
                // 0x12 is an array of shorts.
                values[i] = readNumber(in, code - ARRAY);
            }
            return values;
        }
        if (code == UTF) {
            return in.readUTF();
        }
        if (code == COMPACT_STRING) {
            // One length byte and one byte per character, so at most 255 characters, each in
            // 0..255.
            char[] chars = new char[in.readUnsignedByte()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) in.readUnsignedByte();
            }
            return new String(chars);
        }
        if (code == STRING_ARRAY) {
            String[] strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            return strings;
        }
        if (code == BYTES) {
            return readBytes(in);
        }
        if (code == BYTE_ARRAYS) {
            byte[][] arrays = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < arrays.length; i++) {
                arrays[i] = readBytes(in);
            }
            return arrays;
        }
        // An unknown code ends the parse through the constructor's catch; the fields read before
        // it stay available.
        throw new IOException("type " + code);
    }

    private static int readNumber(DataInputStream in, int width) throws IOException {
        if (width == COMPACT) {
            // Read unsigned here, while SHORT is read signed: 0xFF gives 255, but 0xFFFF gives -1.
            return in.readUnsignedByte();
        }
        if (width == SHORT) {
            return in.readShort();
        }
        if (width == WIDE) {
            // Only the low 32 bits of the long survive the cast.
            return (int) in.readLong();
        }
        return in.readInt();
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // A four-byte length, then exactly that many bytes; if fewer are left, the parse ends with
        // an EOFException.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    public int getType() {
        return type;
    }

    public int sequence() {
        return sequence;
    }

    public int getInt(int tag) {
        return getInt(tag, 0);
    }

    public int getInt(int tag, int defaultValue) {
        Object value = fields.get(new Integer(tag));
        // The default also applies when the tag holds something that is not a number, such as an
        // array.
        return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
    }

    public int[] getIntArray(int tag) {
        // Null when the tag is absent; a tag holding a different kind of value makes the cast
        // throw.
        return (int[]) fields.get(new Integer(tag));
    }

    public String getString(int tag) {
        return (String) fields.get(new Integer(tag));
    }

    public String[] getStringArray(int tag) {
        return (String[]) fields.get(new Integer(tag));
    }

    public byte[] getBytes(int tag) {
        return (byte[]) fields.get(new Integer(tag));
    }

    public byte[][] getByteArrays(int tag) {
        return (byte[][]) fields.get(new Integer(tag));
    }

    // the bytes are never changed, so the copy parses them again and stays valid after close()
    public Packet copy() {
        return new Packet(data);
    }

    public void close() {
        // After this the getters return defaults or null, while getType and sequence keep their
        // values.
        fields.clear();
        data = null;
    }
}
