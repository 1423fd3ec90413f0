package unnamed;

/**
 * Base64 encoder utility class
 * Provides conversion of binary data to Base64 characters
 */
public class Base64Encoder {
	
	private static char[] ALPHABET = new char[64];
	private static byte[] DECODE_TABLE;
	
	static {
		// Build the Base64 alphabet
		int i = 0;
		char c;
		
		for (c = 'A'; c <= 'Z'; c++) {
			ALPHABET[i++] = c;
		}
		
		for (c = 'a'; c <= 'z'; c++) {
			ALPHABET[i++] = c;
		}
		
		for (c = '0'; c <= '9'; c++) {
			ALPHABET[i++] = c;
		}
		
		ALPHABET[i++] = '+';
		ALPHABET[i++] = '/';
		
		// Build decode table
		DECODE_TABLE = new byte[128];
		for (i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}
		
		for (i = 0; i < 64; i++) {
			DECODE_TABLE[ALPHABET[i]] = (byte)i;
		}
	}
	
	/**
	 * Encodes a byte array to Base64 character array
	 */
	public static char[] encode(byte[] data) {
		return encodeBytes(data, data.length);
	}
	
	/**
	 * Encodes bytes to Base64 character array
	 */
	public static char[] encodeBytes(byte[] data, int length) {
		int outLength = (length * 4 + 2) / 3;
		char[] encoded = new char[((length + 2) / 3) * 4];
		int inIndex = 0;
		int outIndex = 0;

		while (inIndex < length) {
			int b1 = data[inIndex++] & 0xff;
			int b2 = inIndex < length ? data[inIndex++] & 0xff : 0;
			int b3 = inIndex < length ? data[inIndex++] & 0xff : 0;

			// Produce 4 Base64 characters
			encoded[outIndex++] = ALPHABET[b1 >>> 2];
			encoded[outIndex++] = ALPHABET[(b1 & 3) << 4 | b2 >>> 4];
			encoded[outIndex] = outIndex < outLength ? ALPHABET[(b2 & 0xf) << 2 | b3 >>> 6] : '=';
			outIndex++;
			encoded[outIndex] = outIndex < outLength ? ALPHABET[b3 & 0x3f] : '=';
			outIndex++;
		}

		return encoded;
	}
	
	private Base64Encoder() {
		// Static utility class
	}
}
