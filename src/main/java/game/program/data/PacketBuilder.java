/*
 * Collects fields in an in-memory body stream and counts each one, and prepends the header only in
 * build, taking the total length and field count from that body. A subclass may write a field by
 * hand with putTag followed by the matching payload on out, in the same way the public put methods
 * do.
 */
package game.program.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the fields in call order after a 32-byte header; Packet reads them back. Each field is
 * its tag (u16), a type code (Packet.COMPACT ...) and the payload.
 */
public class PacketBuilder {

    protected int id;
    // header bytes 11..14; the client sends 0, the server numbers its packets
    protected int sequence;
    /**
     * Incremented once per putTag call and written as a u16 at header offset 15.
     */
    protected int fieldCount;
    protected ByteArrayOutputStream body = new ByteArrayOutputStream();
    protected DataOutputStream out = new DataOutputStream(body);

    public PacketBuilder(int id) {
        this.id = id;
    }

    /**
     * Must be followed by exactly the payload that the type code announces, or the reader falls
     * out of step for every later field.
     */
    protected void putTag(int tag, int type) throws IOException {
        out.writeShort(tag);
        out.writeByte(type);
        fieldCount++;
    }

    private void putNumber(int tag, int width, int value) {
        try {
            putTag(tag, width);
            writeNumber(width, value);
        } catch (IOException e) {
        }
    }

    private void putNumbers(int tag, int width, int[] values) {
        try {
            // Type code ARRAY + width, e.g. 0x14 for ints; the count is a u16, so writeShort keeps
            // only its low 16 bits.
            putTag(tag, Packet.ARRAY + width);
            out.writeShort(values.length);
            for (int i = 0; i < values.length; i++) {
                writeNumber(width, values[i]);
            }
        } catch (IOException e) {
        }
    }

    private void writeNumber(int width, int value) throws IOException {
        if (width == Packet.COMPACT) {
            // Keeps the low 8 bits: 300 goes out as 44.
            out.writeByte(value);
        } else if (width == Packet.SHORT) {
            out.writeShort(value);
        } else if (width == Packet.WIDE) {
            // Sign-extended to 8 bytes, so Packet's cast back to int returns the original value.
            out.writeLong(value);
        } else {
            out.writeInt(value);
        }
    }

    public void put(int tag, int value) {
        putNumber(tag, Packet.INT, value);
    }

    public void put(int tag, int[] values) {
        putNumbers(tag, Packet.INT, values);
    }

    // modified UTF-8, for any text
    public void put(int tag, String value) {
        try {
            putTag(tag, Packet.UTF);
            out.writeUTF(value);
        } catch (IOException e) {
        }
    }

    // one unsigned byte, 0..255
    public void putCompact(int tag, int value) {
        putNumber(tag, Packet.COMPACT, value);
    }

    public void putCompact(int tag, int[] values) {
        putNumbers(tag, Packet.COMPACT, values);
    }

    // one byte per character, for ASCII text of up to 255 characters
    public void putCompact(int tag, String value) {
        try {
            putTag(tag, Packet.COMPACT_STRING);
            // writeByte cuts both the length and each character to their low 8 bits.
            out.writeByte(value.length());
            for (int i = 0; i < value.length(); i++) {
                out.writeByte(value.charAt(i));
            }
        } catch (IOException e) {
        }
    }

    public void putShort(int tag, int value) {
        putNumber(tag, Packet.SHORT, value);
    }

    public void putShort(int tag, int[] values) {
        putNumbers(tag, Packet.SHORT, values);
    }

    // 8 bytes on the wire, read back as int
    public void putWide(int tag, int value) {
        putNumber(tag, Packet.WIDE, value);
    }

    public byte[] build() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(packet);
        try {
            header.write(PacketConstants.headerMarker);
            // The total counts the 32 header bytes: a 10-byte body gives 42.
            header.writeInt(32 + body.size());
            header.writeInt(id);
            header.writeInt(sequence);
            header.writeShort(fieldCount);
            // Pads the header to 32 bytes: 3 marker + 4 total + 4 id + 4 sequence + 2 count + 15 =
            // 32.
            header.write(new byte[15]);
            header.write(body.toByteArray());
        } catch (IOException e) {
        }
        return packet.toByteArray();
    }
}
