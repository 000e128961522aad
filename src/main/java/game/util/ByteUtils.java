/*
 * Static big-endian conversions between byte arrays and numbers or strings, plus a parser for a
 * text header.
 */
package game.util;

/**
 * Big-endian reads and writes shared by the socket, the map loader and the RMS caches.
 */
public class ByteUtils {

    // throws ArrayIndexOutOfBoundsException past the end (MapLoader relies on it)
    public static int readInt(byte[] b, int offset) {
        // The top byte is left signed so that it carries the sign: FF FF FF FE reads as -2.
        return (b[offset] << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    // unsigned, 0..65535
    public static int readShort(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    public static byte[] toShortBytes(int value) {
        // High byte first, so 0x1234 gives {0x12, 0x34}; any bits above 16 are dropped.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int toUnsigned(byte b) {
        // For example, (byte) -1 gives 255.
        return b & 0xFF;
    }

    public static String readString(byte[] b, int offset, int length) {
        try {
            return new String(b, offset, length, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(b, offset, length);
        }
    }

    /**
     * Mode 1 only: a text header ending in CR LF CR LF. [1] is the header length, [2] the
     * Content-Length of the body that follows.
     */
    public static int[] parseHeader(byte[] b) {
        String text = new String(b);
        int[] header = new int[3];
        // The index just past the blank line, which is where the body starts.
        header[1] = text.indexOf("\r\n\r\n") + 4;
        int at = text.indexOf("Content-Length:");
        if (at >= 0) {
            // Parses from the end of the 15-character label up to the next CR; without the label,
            // [2] stays 0.
            header[2] = Integer.parseInt(text.substring(at + 15, text.indexOf('\r', at)).trim());
        }
        return header;
    }
}
