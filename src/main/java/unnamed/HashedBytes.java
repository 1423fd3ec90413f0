/*
 * Wraps a byte array so that equals and hashCode go by its contents. equalBytes and equalChars
 * compare two arrays element by element, from the last one back, and a null array equals only
 * null.
 */
package unnamed;

/**
 * A byte[] key compared by content, for Hashtables and cache lookups.
 */
public class HashedBytes {
	public byte[] data;

	public HashedBytes(byte[] data) {
		this.data = data;
	}

	public boolean equals(Object o) {
		return o instanceof HashedBytes && equalBytes(data, ((HashedBytes) o).data);
	}

	public int hashCode() {
		// A null array hashes to 1, the same as an empty one, but equals still tells them apart.
		// For example, {1, 2} gives 31 * (31 * 1 + 1) + 2 = 994.
		int h = 1;
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				h = 31 * h + data[i];
			}
		}
		return h;
	}

	public static boolean equalBytes(byte[] a, byte[] b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length != b.length) {
			return false;
		}
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean equalChars(char[] a, char[] b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length != b.length) {
			return false;
		}
		for (int i = a.length - 1; i >= 0; i--) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}
}
