package stub;

import game.program.data.Packet;
import game.program.data.PacketBuilder;

import java.io.IOException;

/**
 * Stand-in server: a packet it sends. The project's PacketBuilder, plus the field types only the
 * server sends (String[], byte[], byte[][]); Client.send sets the header's sequence number.
 */
public class Reply extends PacketBuilder {

    public Reply(int id) {
        super(id);
    }

    public void put(int tag, String[] values) {
        try {
            putTag(tag, Packet.STRING_ARRAY);
            out.writeShort(values.length);
            for (String v : values) {
                out.writeUTF(v);
            }
        } catch (IOException e) {
        }
    }

    public void put(int tag, byte[] value) {
        try {
            putTag(tag, Packet.BYTES);
            out.writeInt(value.length);
            out.write(value);
        } catch (IOException e) {
        }
    }

    public void put(int tag, byte[][] values) {
        try {
            putTag(tag, Packet.BYTE_ARRAYS);
            out.writeShort(values.length);
            for (byte[] v : values) {
                out.writeInt(v.length);
                out.write(v);
            }
        } catch (IOException e) {
        }
    }

    byte[] build(int sequence) {
        this.sequence = sequence;
        return build();
    }
}
