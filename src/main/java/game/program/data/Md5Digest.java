/*
 * Computes a 16-byte MD5 hash of two byte arrays taken as one stream. digest resets the four state
 * words and the two-word bit count, then passes both arrays through update. update gathers bytes
 * into a 64-byte buffer and runs transform on each full block. finish then appends padding and the
 * bit length and writes the state out in little-endian order. Every call shares the state, count,
 * buffer and digest fields, and nothing synchronizes them.
 */
package game.program.data;

public class Md5Digest {

    // MD5 padding: a single 1 bit followed by zeros
    static final byte[] padding = {
        -128, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Four chaining words. Only the low 32 bits of each are meaningful: the steps cast to int
     * before rotating, and encodeLongs masks each byte, so any higher bits left by += or ~ are
     * ignored.
     */
    private long[] state;
    /**
     * Message length in bits, low word first; finish writes the low 32 bits of each word as eight
     * little-endian bytes.
     */
    private long[] count;
    /**
     * Bytes of an incomplete block kept between update calls; how many are waiting is always
     * (count[0] >>> 3) & 63.
     */
    private byte[] buffer;
    private byte[] digest;

    public Md5Digest() {
        state = new long[4];
        count = new long[2];
        buffer = new byte[64];
        digest = new byte[16];
        reset();
    }

    /**
     * reset never clears buffer because a zero count puts the next write at index 0, so stale
     * bytes are overwritten before transform reads them.
     */
    private void reset() {
        count[0] = 0L;
        count[1] = 0L;
        state[0] = 1732584193L;
        state[1] = 4023233417L;
        state[2] = 2562383102L;
        state[3] = 271733878L;
    }

    /**
     * For each bit, takes y where x is 1 and z where x is 0.
     */
    private long funcF(long x, long y, long z) {
        return x & y | ~x & z;
    }

    /**
     * For each bit, takes x where z is 1 and y where z is 0.
     */
    private long funcG(long x, long y, long z) {
        return x & z | y & ~z;
    }

    private long funcH(long x, long y, long z) {
        return x ^ y ^ z;
    }

    private long funcI(long x, long y, long z) {
        return y ^ (x | ~z);
    }

    /**
     * Adds a, the mix of b, c and d, the message word and the constant in 64 bits. The int cast
     * keeps the low 32 bits, which wraps like 32-bit addition. The value is rotated left by s
     * within 32 bits (for s = 7, the bits pushed off the top return through >>> 25), and b is
     * added. The other three steps differ only in their mixing function.
     */
    private long ffStep(long a, long b, long c, long d, long x, long s, long t) {
        long temp = a + (funcF(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + b;
    }

    private long ggStep(long a, long b, long c, long d, long x, long s, long t) {
        long temp = a + (funcG(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + b;
    }

    private long hhStep(long a, long b, long c, long d, long x, long s, long t) {
        long temp = a + (funcH(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + b;
    }

    private long iiStep(long a, long b, long c, long d, long x, long s, long t) {
        long temp = a + (funcI(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32L - s)) + b;
    }

    private void update(byte[] input, int length) {
        byte[] inputBuf = new byte[64];
        // Converts bits to bytes and takes the remainder mod 64; for example, 70 bytes hashed so
        // far gives 560 bits, then 70, then index 6.
        int bufferIndex = (int) (count[0] >>> 3) & 63;

        // bit count kept in two words; carry into the high word on overflow
        if ((count[0] += (long) (length << 3)) < (long) (length << 3)) {
            count[1]++;
        }
        // length >>> 29 is the part of length * 8 that does not fit in 32 bits; for length 2^29 it
        // adds 1.
        count[1] += (long) (length >>> 29);

        int partLen = 64 - bufferIndex;
        int i = 0;

        // Example: with 10 bytes buffered and length 100, partLen is 54, which completes and
        // transforms the buffer. The loop starts at i = 54, and since 54 + 63 is not below 100 it
        // runs no more blocks. The remaining 46 bytes go to buffer index 0. When length < partLen,
        // i stays 0 and all bytes are appended at bufferIndex.
        if (length >= partLen) {
            copyBytes(buffer, input, bufferIndex, 0, partLen);
            transform(buffer);
            // Each further whole block is copied into inputBuf so that transform always reads a
            // block starting at index 0.
            for (i = partLen; i + 63 < length; i += 64) {
                copyBytes(inputBuf, input, 0, i, 64);
                transform(inputBuf);
            }
            bufferIndex = 0;
        }

        copyBytes(buffer, input, bufferIndex, i, length - i);
    }

    private void finish() {
        byte[] bits = new byte[8];
        // The length is encoded before padding because update(padding, ...) advances count, which
        // would otherwise add the padding to the stored length.
        encodeLongs(bits, count, 8);

        int index = (int) (count[0] >>> 3) & 63;
        // Pads so the buffered length reaches 56 mod 64. Index 10 gives 46; index 60 gives 60,
        // which makes 120; index 56 gives 64, a full block. padLen therefore lies in 1..64, within
        // the padding array.
        int padLen = index < 56 ? 56 - index : 120 - index;

        update(padding, padLen);
        // These 8 bytes bring the total to a multiple of 64, so this update runs the last
        // transform and leaves the buffer empty.
        update(bits, 8);
        encodeLongs(digest, state, 16);
    }

    private void copyBytes(byte[] dest, byte[] src, int destOffset, int srcOffset, int length) {
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] = src[srcOffset + i];
        }
    }

    /**
     * Runs 64 steps in four rounds of 16, one round per mixing function. Each step updates one
     * register, and the registers rotate as a, d, c, b. Each round reads the 16 message words in
     * its own order with its own four shift amounts.
     */
    private void transform(byte[] block) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];

        long[] x = new long[16];
        decodeBytes(x, block, 64);

        a = ffStep(a, b, c, d, x[0], 7L, 3614090360L);
        d = ffStep(d, a, b, c, x[1], 12L, 3905402710L);
        c = ffStep(c, d, a, b, x[2], 17L, 606105819L);
        b = ffStep(b, c, d, a, x[3], 22L, 3250441966L);
        a = ffStep(a, b, c, d, x[4], 7L, 4118548399L);
        d = ffStep(d, a, b, c, x[5], 12L, 1200080426L);
        c = ffStep(c, d, a, b, x[6], 17L, 2821735955L);
        b = ffStep(b, c, d, a, x[7], 22L, 4249261313L);
        a = ffStep(a, b, c, d, x[8], 7L, 1770035416L);
        d = ffStep(d, a, b, c, x[9], 12L, 2336552879L);
        c = ffStep(c, d, a, b, x[10], 17L, 4294925233L);
        b = ffStep(b, c, d, a, x[11], 22L, 2304563134L);
        a = ffStep(a, b, c, d, x[12], 7L, 1804603682L);
        d = ffStep(d, a, b, c, x[13], 12L, 4254626195L);
        c = ffStep(c, d, a, b, x[14], 17L, 2792965006L);
        b = ffStep(b, c, d, a, x[15], 22L, 1236535329L);

        a = ggStep(a, b, c, d, x[1], 5L, 4129170786L);
        d = ggStep(d, a, b, c, x[6], 9L, 3225465664L);
        c = ggStep(c, d, a, b, x[11], 14L, 643717713L);
        b = ggStep(b, c, d, a, x[0], 20L, 3921069994L);
        a = ggStep(a, b, c, d, x[5], 5L, 3593408605L);
        d = ggStep(d, a, b, c, x[10], 9L, 38016083L);
        c = ggStep(c, d, a, b, x[15], 14L, 3634488961L);
        b = ggStep(b, c, d, a, x[4], 20L, 3889429448L);
        a = ggStep(a, b, c, d, x[9], 5L, 568446438L);
        d = ggStep(d, a, b, c, x[14], 9L, 3275163606L);
        c = ggStep(c, d, a, b, x[3], 14L, 4107603335L);
        b = ggStep(b, c, d, a, x[8], 20L, 1163531501L);
        a = ggStep(a, b, c, d, x[13], 5L, 2850285829L);
        d = ggStep(d, a, b, c, x[2], 9L, 4243563512L);
        c = ggStep(c, d, a, b, x[7], 14L, 1735328473L);
        b = ggStep(b, c, d, a, x[12], 20L, 2368359562L);

        a = hhStep(a, b, c, d, x[5], 4L, 4294588738L);
        d = hhStep(d, a, b, c, x[8], 11L, 2272392833L);
        c = hhStep(c, d, a, b, x[11], 16L, 1839030562L);
        b = hhStep(b, c, d, a, x[14], 23L, 4259657740L);
        a = hhStep(a, b, c, d, x[1], 4L, 2763975236L);
        d = hhStep(d, a, b, c, x[4], 11L, 1272893353L);
        c = hhStep(c, d, a, b, x[7], 16L, 4139469664L);
        b = hhStep(b, c, d, a, x[10], 23L, 3200236656L);
        a = hhStep(a, b, c, d, x[13], 4L, 681279174L);
        d = hhStep(d, a, b, c, x[0], 11L, 3936430074L);
        c = hhStep(c, d, a, b, x[3], 16L, 3572445317L);
        b = hhStep(b, c, d, a, x[6], 23L, 76029189L);
        a = hhStep(a, b, c, d, x[9], 4L, 3654602809L);
        d = hhStep(d, a, b, c, x[12], 11L, 3873151461L);
        c = hhStep(c, d, a, b, x[15], 16L, 530742520L);
        b = hhStep(b, c, d, a, x[2], 23L, 3299628645L);

        a = iiStep(a, b, c, d, x[0], 6L, 4096336452L);
        d = iiStep(d, a, b, c, x[7], 10L, 1126891415L);
        c = iiStep(c, d, a, b, x[14], 15L, 2878612391L);
        b = iiStep(b, c, d, a, x[5], 21L, 4237533241L);
        a = iiStep(a, b, c, d, x[12], 6L, 1700485571L);
        d = iiStep(d, a, b, c, x[3], 10L, 2399980690L);
        c = iiStep(c, d, a, b, x[10], 15L, 4293915773L);
        b = iiStep(b, c, d, a, x[1], 21L, 2240044497L);
        a = iiStep(a, b, c, d, x[8], 6L, 1873313359L);
        d = iiStep(d, a, b, c, x[15], 10L, 4264355552L);
        c = iiStep(c, d, a, b, x[6], 15L, 2734768916L);
        b = iiStep(b, c, d, a, x[13], 21L, 1309151649L);
        a = iiStep(a, b, c, d, x[4], 6L, 4149444226L);
        d = iiStep(d, a, b, c, x[11], 10L, 3174756917L);
        c = iiStep(c, d, a, b, x[2], 15L, 718787259L);
        b = iiStep(b, c, d, a, x[9], 21L, 3951481745L);

        // The block result is added to the state rather than replacing it, which chains each block
        // onto all earlier ones.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Writes the low 32 bits of each long as four bytes, low byte first; length counts output
     * bytes and steps by 4. For example, 0x12345678 becomes 78 56 34 12.
     */
    private void encodeLongs(byte[] output, long[] input, int length) {
        int outIndex = 0;
        for (int inIndex = 0; inIndex < length; inIndex += 4) {
            output[inIndex] = (byte) (int) (input[outIndex] & 255L);
            output[inIndex + 1] = (byte) (int) (input[outIndex] >>> 8 & 255L);
            output[inIndex + 2] = (byte) (int) (input[outIndex] >>> 16 & 255L);
            output[inIndex + 3] = (byte) (int) (input[outIndex] >>> 24 & 255L);
            outIndex++;
        }
    }

    /**
     * Inverse of encodeLongs. Each byte passes through toUnsigned so that a negative byte cannot
     * sign-extend into higher bits; every word ends up in 0..2^32-1.
     */
    private void decodeBytes(long[] output, byte[] input, int length) {
        int outIndex = 0;
        for (int inIndex = 0; inIndex < length; inIndex += 4) {
            output[outIndex] = toUnsigned(input[inIndex]) | 
                               toUnsigned(input[inIndex + 1]) << 8 | 
                               toUnsigned(input[inIndex + 2]) << 16 | 
                               toUnsigned(input[inIndex + 3]) << 24;
            outIndex++;
        }
    }

    /**
     * Maps a signed byte to 0..255; -1 becomes 255 and -128 becomes 128, and non-negative values
     * pass unchanged.
     */
    public static long toUnsigned(byte value) {
        return (value < 0) ? (value & 0xFF) : value;
    }

    // MD5 of data followed by extra
    public byte[] digest(byte[] data, byte[] extra) {
        // Resetting first makes each call independent of earlier ones. Since data's bytes are
        // followed directly by extra's, splitting the same bytes differently between the two
        // arrays gives the same hash. Both lengths are read, so neither array may be null.
        reset();
        update(data, data.length);
        update(extra, extra.length);
        finish();
        // Returns the field itself, so an array kept by the caller is overwritten by the next
        // digest call on this instance.
        return digest;
    }
}
