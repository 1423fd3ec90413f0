/*
 * Checks BlowfishCipher against the JDK's Blowfish in ECB mode without padding, using tables read
 * from /blowfish.dat, then decrypts with a second cipher and expects the plaintext back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BlowfishCipherTest {

	/** The tables as MainCanvas.takeValues reads them from /blowfish.dat. */
	static Object[] tables() throws Exception {
		DataInputStream in = new DataInputStream(BlowfishCipherTest.class.getResourceAsStream("/blowfish.dat"));
		// 18 plus 4 * 256 = 1042 ints; the check for -1 below requires exactly 4168 bytes.
		int[] sizes = { 18, 256, 256, 256, 256 };
		Object[] result = new Object[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			int[] a = new int[sizes[i]];
			for (int j = 0; j < a.length; j++) {
				a[j] = in.readInt();
			}
			result[i] = a;
		}
		assertEquals(-1, in.read());
		return result;
	}

	@Test
	public void encryptsLikeTheJdkAndDecryptsBack() throws Exception {
		byte[] key = "session-key".getBytes("UTF-8");
		byte[] plain = "two blocks here!tail".getBytes("UTF-8");
		byte[] data = plain.clone();
		new BlowfishCipher(key, tables()).encryptInto(data, 0, data.length);

		Cipher jdk = Cipher.getInstance("Blowfish/ECB/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
		byte[] expected = jdk.doFinal(plain, 0, 16);
		for (int i = 0; i < 16; i++) {
			assertEquals(expected[i], data[i]);
		}
		// The 20-byte plaintext has two full 8-byte blocks; each of the 4 tail bytes is expected
		// XORed with 0xD1 plus its offset past 16, so byte 19 uses 0xD4.
		for (int i = 16; i < plain.length; i++) {
			assertEquals((byte) (plain[i] ^ (0xD1 + i - 16)), data[i]);
		}

		BlowfishCipher reader = new BlowfishCipher(key, tables());
		reader.open(data, 0);
		reader.decryptInto(data, 0, data.length);
		assertArrayEquals(plain, data);
	}
}
