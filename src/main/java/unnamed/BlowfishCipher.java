/*
 * Implements the Blowfish block cipher over 8-byte big-endian blocks, using an 18-word subkey
 * array and four 256-word boxes that are copied from caller-supplied tables and then mixed with
 * the key. The constructor runs the key schedule by repeatedly encrypting one chained block that
 * starts as zero bytes, so each newly written table word affects every later one. encryptInto
 * works on an array in place, while decryptInto reads ciphertext from a stream that open sets up
 * and writes plaintext into the target array. Both leave a tail shorter than 8 bytes XORed with a
 * rising counter instead of block-encrypting it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Blowfish block cipher implementation
 * Provides encryption and decryption of 8-byte blocks
 */
public final class BlowfishCipher {
	/**
	 * Eighteen round keys: encryption uses index 0 first and 16 and 17 on output, and decryption
	 * uses them in the reverse order.
	 */
	private int[] subKeys;
	private int[] sBox1;
	private int[] sBox2;
	private int[] sBox3;
	private int[] sBox4;
	/**
	 * Set by open and rewound on each decryptInto call; decryptBlock reads ciphertext only from
	 * here, never from its data argument.
	 */
	private DataInputStream input;
	
	/**
	 * Creates a new BlowfishCipher with the given key
	 * @param key The encryption key
	 * @param boxData The initial subkeys and S-boxes, copied when not null
	 */
	public BlowfishCipher(byte[] key, Object[] boxData) {
		// With boxData present, the first entry must hold at least 18 ints and the other four at
		// least 256, or arraycopy throws; the key schedule below works on these arrays, so they
		// must be filled before it runs.
		if (boxData != null) {
			subKeys = new int[18];
			sBox1 = new int[256];
			sBox2 = new int[256];
			sBox3 = new int[256];
			sBox4 = new int[256];
			System.arraycopy((int[])boxData[0], 0, subKeys, 0, 18);
			System.arraycopy((int[])boxData[1], 0, sBox1, 0, 256);
			System.arraycopy((int[])boxData[2], 0, sBox2, 0, 256);
			System.arraycopy((int[])boxData[3], 0, sBox3, 0, 256);
			System.arraycopy((int[])boxData[4], 0, sBox4, 0, 256);
		}

		int keyLength = key.length;
		// An empty key leaves the copied tables untouched and skips the whole schedule.
		if (keyLength == 0) {
			return;
		}

		// Initialize key schedule
		int j = 0;
		int k = 0;
		// Key bytes are taken four at a time and cycled; with a 3-byte key a,b,c the first word is
		// a b c a and the second is b c a b. Four 8-bit shifts push out all older bits, so k
		// carries nothing across words.
		for (int i = 0; i < subKeys.length; ++i) {
			for (int l = 0; l < 4; ++l) {
				k = k << 8 | key[j] & 0xff;
				if (++j == keyLength) {
					j = 0;
				}
			}
			subKeys[i] ^= k;
		}

		// Generate subkeys and S-boxes
		byte[] encodedBlock = new byte[8];
		// The block is encrypted in place and never reset, so each output is the input of the next
		// call; 9 calls refill the subkeys and 128 per box refill the boxes, 521 in all, each
		// using the tables as changed so far.
		for (int i = 0; i < subKeys.length; i += 2) {
			encryptBlock(encodedBlock, 0);
			subKeys[i] = readWord(encodedBlock, 0);
			subKeys[i+1] = readWord(encodedBlock, 4);
		}

		int boxLength = sBox1.length;
		for (int i = 0; i < boxLength; i += 2) {
			encryptBlock(encodedBlock, 0);
			sBox1[i] = readWord(encodedBlock, 0);
			sBox1[i+1] = readWord(encodedBlock, 4);
		}

		for (int i = 0; i < boxLength; i += 2) {
			encryptBlock(encodedBlock, 0);
			sBox2[i] = readWord(encodedBlock, 0);
			sBox2[i+1] = readWord(encodedBlock, 4);
		}

		for (int i = 0; i < boxLength; i += 2) {
			encryptBlock(encodedBlock, 0);
			sBox3[i] = readWord(encodedBlock, 0);
			sBox3[i+1] = readWord(encodedBlock, 4);
		}

		for (int i = 0; i < boxLength; i += 2) {
			encryptBlock(encodedBlock, 0);
			sBox4[i] = readWord(encodedBlock, 0);
			sBox4[i+1] = readWord(encodedBlock, 4);
		}
	}
	
	/**
	 * Encrypts an 8-byte block in place
	 */
	private void encryptBlock(byte[] data, int offset) {
		int leftHalf = readWord(data, offset);
		int rightHalf = readWord(data, offset+4);
		int[] box0 = sBox1;
		int[] box1 = sBox2;
		int[] box2 = sBox3;
		int[] box3 = sBox4;
		int[] keys = subKeys;
		leftHalf ^= keys[0];
		// Each round line applies the round function to one half and XORs it into the other. By
		// Java precedence it is ((box0[a] + box1[b]) ^ box2[c]) + box3[d], with a..d the four
		// bytes from high to low, and the round key is XORed in after the sum.
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[1];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[2];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[3];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[4];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[5];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[6];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[7];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[8];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[9];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[10];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[11];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[12];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[13];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[14];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[15];
		// The last round adds no key; the halves are swapped on output and whitened with keys 17
		// and 16.
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff];
		writeWord(data, offset, rightHalf ^ keys[17]);
		writeWord(data, offset + 4, leftHalf ^ keys[16]);
	}
	
	/**
	 * Decrypts an 8-byte block read from the input stream into the given array
	 */
	private void decryptBlock(byte[] data, int offset) throws IOException {
		// Reads two big-endian ints from the stream; an exhausted stream throws, which decryptInto
		// catches.
		int leftHalf = input.readInt();
		int rightHalf = input.readInt();
		int[] box0 = sBox1;
		int[] box1 = sBox2;
		int[] box2 = sBox3;
		int[] box3 = sBox4;
		int[] keys = subKeys;
		// Runs the same rounds with the key order reversed, 17 down to 2, then whitens with keys 0
		// and 1, which undoes encryptBlock.
		leftHalf ^= keys[17];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[16];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[15];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[14];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[13];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[12];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[11];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[10];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[9];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[8];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[7];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[6];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[5];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[4];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff] ^ keys[3];
		rightHalf ^= (box0[leftHalf >>> 24] + box1[leftHalf >>> 16 & 0xff] ^ box2[leftHalf >>> 8 & 0xff]) + box3[leftHalf & 0xff] ^ keys[2];
		leftHalf ^= (box0[rightHalf >>> 24] + box1[rightHalf >>> 16 & 0xff] ^ box2[rightHalf >>> 8 & 0xff]) + box3[rightHalf & 0xff];
		writeWord(data, offset, rightHalf ^ keys[0]);
		writeWord(data, offset + 4, leftHalf ^ keys[1]);
	}
	
	/**
	 * Initializes the input stream for decryption
	 */
	public void open(byte[] data, int offset) {
		// ByteArrayInputStream limits the end to the array length, so the stream covers data from
		// offset to the end; mark records that start so decryptInto can rewind to it.
		input = new DataInputStream(new ByteArrayInputStream(data, offset, data.length));
		input.mark(data.length);
	}
	
	/**
	 * Decrypts data in place
	 */
	public void decryptInto(byte[] data, int offset, int length) {
		try {
			// Rewinding means every call decrypts from the opened offset again; open must have
			// been called first, or the null stream throws here and the catch returns with data
			// unchanged.
			input.reset();
			// Lowering the length by 8 lets the loop test whether a full block still fits: for
			// length 20 and offset 0, blocks start at 0 and 8, and offset 16 stops the loop.
			length -= 8;
			
			while (offset <= length) {
				decryptBlock(data, offset);
				offset += 8;
			}
			
			length += 8;
			int remaining = length - offset;
			// Copies the tail bytes unchanged from the stream; in the example above that is the 4
			// bytes at 16..19.
			input.read(data, offset, remaining);
			
			// XOR the remaining tail bytes with a counter starting at 0xD1
			remaining += 0xD1;
			// Tail bytes are XORed with 0xD1, 0xD2 and so on, one value per byte; the compound
			// assignment narrows to byte, and because XOR undoes itself, the same loop in
			// encryptInto reverses it.
			for (int i = 0xD1; i < remaining; ++i) {
				data[offset++] ^= i;
			}
		}
		catch (Exception e) {
			// Any failure, such as a stream that runs short, ends decryption silently and leaves
			// the blocks already written in place.
			return;
		}
	}
	
	/**
	 * Encrypts data in place
	 */
	public void encryptInto(byte[] data, int offset, int length) {
		// Uses the same block and tail split as decryptInto, but encrypts the blocks where they
		// lie in data.
		length -= 8;
		
		while (offset <= length) {
			encryptBlock(data, offset);
			offset += 8;
		}
		
		length += 8;
		int remaining = length - offset;
		
		// XOR the remaining tail bytes with a counter starting at 0xD1
		remaining += 0xD1;
		for (int i = 0xD1; i < remaining; ++i) {
			data[offset++] ^= i;
		}
	}
	
	/**
	 * Writes a 32-bit integer to a byte array
	 */
	private static int writeWord(byte[] data, int offset, int value) {
		// Writes big-endian: the value 0x01020304 becomes bytes 01 02 03 04. The returned offset
		// points just past the four bytes.
		data[offset++] = (byte)(value >>> 24 & 0xff);
		data[offset++] = (byte)(value >>> 16 & 0xff);
		data[offset++] = (byte)(value >>> 8 & 0xff);
		data[offset++] = (byte)(value & 0xff);
		return offset;
	}
	
	/**
	 * Reads a 32-bit integer from a byte array
	 */
	private static int readWord(byte[] data, int offset) {
		// Inverse of writeWord; masking each byte with 0xff stops sign extension, so a low byte of
		// 0xff adds 0x000000ff rather than 0xffffffff.
		return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
	}
}
