/*
 * Checks encoding and decoding end to end. Packets from PacketFactory go through a
 * PacketConnection over an in-process pipe, in both connection modes, and come back as Packet
 * objects. A frame built by hand with PacketBuilder then tests Packet's defaults and its copy.
 */
package game.program.data;

import static org.junit.Assert.*;

import game.program.GameConfig;
import game.socket.PacketConnection;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class PacketTest {

    /** "loop://" opens a socket whose output comes back as its input. */
    private static PacketConnection loopback(boolean streamed) throws Exception {
        // A 64 KiB pipe buffer holds every send before the first read; the same thread both writes
        // and reads, so a full pipe would block it.
        final PipedInputStream in = new PipedInputStream(1 << 16);
        final PipedOutputStream out = new PipedOutputStream(in);
        // Only the two stream methods answer; every other SocketConnection call returns null.
        final SocketConnection socket = (SocketConnection) Proxy.newProxyInstance(
                PacketTest.class.getClassLoader(), new Class[]{SocketConnection.class},
                (proxy, m, args) -> m.getName().equals("openInputStream") ? in
                        : m.getName().equals("openOutputStream") ? out : null);
        // Every open of a loop: address returns this same socket.
        ImplFactory.registerGCF("loop", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return socket;
            }
        });
        PacketConnection connection = new PacketConnection("loop://x", streamed);
        connection.open();
        return connection;
    }

    private static void send(PacketConnection c, byte[] b) throws Exception {
        c.send(b, b.length);
    }

    @Test
    public void packetsRoundTripThroughConnectionInBothModes() throws Exception {
        // Non-ASCII text checks that tag 293 survives the modified UTF-8 round trip.
        GameConfig.clientVersion = "玩家一号";
        GameConfig.platform = "MicroEmulator-2.0";
        byte[] login = PacketFactory.encodeLogin("acct01", "pw", "hash", 7, 0);
        byte[] fire = PacketFactory.encodeUpdateFull(3, new int[]{-5, 300}, new int[]{1}, new int[]{70000},
                -12, 255, 1, 9, 2, null, new int[]{200, 0}, new int[0], new int[0], null);
        byte[] shortHeader = new byte[32];
        System.arraycopy(PacketConstants.headerMarker, 0, shortHeader, 0, 3);
        // Byte 6 is the low byte of the total at offsets 3..6, so the total is 20.
        shortHeader[6] = 20;
        for (int mode = 0; mode < 2; mode++) {
            PacketConnection c = loopback(mode == 0);
            send(c, new byte[]{'G', 'U', 9, 'x'});  // noise before the marker is skipped
            send(c, login);
            send(c, shortHeader);                   // total below 32: dropped
            send(c, fire);

            Packet p = new Packet(c.read());
            assertEquals(20001, p.getType());
            assertEquals("acct01", p.getString(222));
            assertEquals("玩家一号", p.getString(293));
            assertEquals(7, p.getInt(294));
            assertEquals(GameConfig.screenWidth, p.getInt(45));
            // The dropped frame makes read return null instead of being skipped over.
            assertNull(c.read());
            p = new Packet(c.read());
            assertEquals(21035, p.getType());
            assertEquals(3, p.getInt(1033));
            // A negative value, 255, and 70000 inside an int array must all survive whatever
            // widths the factory chose.
            assertEquals(-12, p.getInt(1018));
            assertEquals(255, p.getInt(1019));
            assertArrayEquals(new int[]{-5, 300}, p.getIntArray(1016));
            assertArrayEquals(new int[]{70000}, p.getIntArray(1032));
            assertArrayEquals(new int[]{200, 0}, p.getIntArray(1023));
            c.close();
        }
    }

    @Test
    public void absentTagsGiveDefaultsAndCopyOutlivesClose() throws Exception {
        // An anonymous subclass whose initializer sets the protected sequence and writes a BYTES
        // field by hand with a zero length.
        PacketBuilder b = new PacketBuilder(6) {
            {
                sequence = 42;
                try {
                    putTag(1005, Packet.BYTES);
                    out.writeInt(0);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        Packet p = new Packet(b.build());
        // An empty payload still gives a non-null array.
        assertEquals(0, p.getBytes(1005).length);
        assertEquals(0, p.getInt(298));
        assertEquals(30, p.getInt(298, 30));
        assertNull(p.getIntArray(1));
        assertNull(p.getString(1));
        assertNull(p.getStringArray(1));
        assertNull(p.getByteArrays(1));
        Packet copy = p.copy();
        p.close();
        assertEquals(42, copy.sequence());
        // The copy parsed the bytes again, so closing p leaves the copy intact.
        assertNotNull(copy.getBytes(1005));
    }
}
