/*
 * Holds the byte sequence that opens every packet on the wire.
 */
package game.program.data;

public class PacketConstants {

    // every packet starts with these bytes; PacketConnection scans the stream for them
    public static byte[] headerMarker = {'G', 'U', 'N'};
}
