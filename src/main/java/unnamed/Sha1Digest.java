/*
 * Computes SHA-1 incrementally. Input bytes collect into big-endian 4-byte words, and every 16
 * words trigger transform, which expands them to 80 words, runs the four 20-step stages and adds
 * the result into the five state words. digest appends the 0x80 byte, zero bytes to the next word
 * boundary and the 64-bit bit length. It then runs the last block, writes the state as 20 bytes
 * and resets.
 */
package unnamed;

public class Sha1Digest {
    private byte[] buffer;
    private int bufferLength;

    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int state4;

    private int[] schedule;
    private int wordCount;
    private long byteCount;

    public Sha1Digest() {
        schedule = new int[80];
        // Holds the bytes of a word that is not yet complete, up to 4.
        buffer = new byte[4];
        bufferLength = 0;
        reset();
    }

    private void updateByte(byte b) {
        buffer[bufferLength++] = b;
        if (bufferLength == buffer.length) {
            loadWords(buffer, 0);
            bufferLength = 0;
        }
        byteCount += 1L;
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int length) {
        // Bytes go in one at a time until a pending word is complete, so the bulk loop below reads
        // from word boundaries.
        while (bufferLength != 0 && length > 0) {
            updateByte(data[offset]);
            offset += 1;
            length -= 1;
        }

        // The test is strict, so a final whole word goes through updateByte. For example, 8
        // aligned bytes load one word here and the other 4 bytes below.
        while (length > buffer.length) {
            loadWords(data, offset);
            offset += buffer.length;
            length -= buffer.length;
            // loadWords does not count bytes, so the count is added here.
            byteCount += buffer.length;
        }

        while (length > 0) {
            updateByte(data[offset]);
            offset += 1;
            length -= 1;
        }
    }

    private void loadWords(byte[] bytes, int offset) {
        int value = ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
        schedule[wordCount++] = value;

        if (wordCount == 16) {
            transform();
        }
    }

    private void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte)(value >>> 24);
        bytes[offset + 1] = (byte)(value >>> 16);
        bytes[offset + 2] = (byte)(value >>> 8);
        bytes[offset + 3] = (byte)value;
    }

    private void appendLength(long totalLength) {
        // Words 14 and 15 hold the length. If padding has already gone past word 14, that block is
        // processed first and the length goes into the next, zeroed block.
        if (wordCount > 14) {
            transform();
        }
        schedule[14] = (int)(totalLength >>> 32);
        schedule[15] = (int)(totalLength >>> 0);
    }

    public byte[] digest(Options result) {
        // The bit length is taken before the padding bytes raise byteCount.
        long bitLength = byteCount << 3;

        updateByte((byte)0x80);
        // Zero bytes fill the rest of the current word. For a 3-byte message, 0x80 completes word
        // 0, words 1 to 13 stay zero and words 14 and 15 get the length 24.
        while (bufferLength != 0) {
            updateByte((byte)0);
        }

        appendLength(bitLength);
        transform();

        if (result == null) {
            byte[] output = new byte[20];
            writeInt(state0, output, 0);
            writeInt(state1, output, 4);
            writeInt(state2, output, 8);
            writeInt(state3, output, 12);
            writeInt(state4, output, 16);
            reset();
            return output;
        }

        return null;
    }

    private void reset() {
        byteCount = 0L;
        bufferLength = 0;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }

        // These are the SHA-1 initial hash values.
        state0 = 0x67452301;
        state1 = 0xEFCDAB89;
        state2 = 0x98BADCFE;
        state3 = 0x10325476;
        state4 = 0xC3D2E1F0;
        wordCount = 0;

        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }

    private static int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    private static int parity(int x, int y, int z) {
        return (x ^ y ^ z);
    }

    private static int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    private static int rotateLeft(int value, int shift) {
        return (value << shift) | (value >>> (32 - shift));
    }

    private void transform() {
        // Each of words 16 to 79 is the XOR of four earlier words, rotated left by 1.
        for (int i = 16; i <= 79; i++) {
            schedule[i] = rotateLeft(schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16], 1);
        }

        int a = state0;
        int b = state1;
        int c = state2;
        int d = state3;
        int e = state4;

        for (int i = 0; i <= 19; i++) {
            int t = rotateLeft(a, 5) + choose(b, c, d) + e + schedule[i] + 0x5A827999;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 20; i <= 39; i++) {
            int t = rotateLeft(a, 5) + parity(b, c, d) + e + schedule[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 40; i <= 59; i++) {
            int t = rotateLeft(a, 5) + majority(b, c, d) + e + schedule[i] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (int i = 60; i <= 79; i++) {
            int t = rotateLeft(a, 5) + parity(b, c, d) + e + schedule[i] + 0xCA62C1D6;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        state0 += a;
        state1 += b;
        state2 += c;
        state3 += d;
        state4 += e;
        wordCount = 0;

        // The schedule is cleared so that words not filled in the next block, such as the padding
        // before the length, are zero.
        for (int i = 0; i != schedule.length; i++) {
            schedule[i] = 0;
        }
    }
}
