package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A message decoded into an ordered list of (kind, key, value) fields; keys may repeat. Kinds:
 * 0 int, 1 text (char[]), 2 bytes (a PacketBuffer view), 4 nested Table. It reads the field
 * encoding RequestBuffer writes: (wire type << 4 | key >> 8), key & 0xFF, then the value: 1 u16
 * length + UTF-8, 2 UTF-8 up to a zero byte, 3 u16, 4 int32, 6 and 9 u8, 7 u16 length + bytes,
 * 8 int64, 10 u16 field count + fields. A Node cursor reads the next field of a kind and key
 * after the one it read last; an int comes back in the cursor's param.
 */
public class Table {
	private byte[] kinds;
	private short[] keys;
	private int[] ints;
	private int[] lengths;
	private Object[] values;
	private int count;
	private byte[] source;
	private int sourceStart;
	private int sourceLength;

	public Table(int capacity) {
		kinds = new byte[capacity];
		keys = new short[capacity];
		ints = new int[capacity];
		lengths = new int[capacity];
		values = new Object[capacity];
	}

	static char[] utf8(byte[] data, int offset, int length) {
		try {
			return new String(data, offset, length, "UTF-8").toCharArray();
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, length).toCharArray();
		}
	}

	/** Reads count fields from buf.data at buf.offset, leaving offset after them. */
	public void parse(PacketBuffer buf, int fieldCount) {
		releaseChildren();
		source = buf.data;
		sourceStart = buf.position;
		sourceLength = buf.pending;
		byte[] data = buf.data;
		int offset = buf.offset;
		for (int n = 0; n < fieldCount; n++) {
			int wireType = (data[offset] >> 4) & 0xf;
			short key = (short) ((data[offset] & 0xf) << 8 | data[offset + 1] & 0xff);
			offset += 2;
			byte kind = 0;
			int value = 0;
			int length = 0;
			Object object = null;
			switch (wireType) {
			case 1:
				length = PacketEncoder.getShort(data, offset);
				value = offset + 2;
				offset += 2 + length;
				kind = 1;
				break;
			case 2:
				value = offset;
				while (data[offset] != 0) {
					offset++;
				}
				length = offset - value;
				offset++;
				kind = 1;
				break;
			case 3:
				value = PacketEncoder.getShort(data, offset);
				offset += 2;
				break;
			case 4:
				value = PacketEncoder.getInt(data, offset);
				offset += 4;
				break;
			case 6:
			case 9:
				value = data[offset++] & 0xff;
				break;
			case 8:
				value = PacketEncoder.getInt(data, offset);
				offset += 8;
				break;
			case 7:
				length = PacketEncoder.getShort(data, offset);
				value = offset + 2;
				offset += 2 + length;
				kind = 2;
				break;
			case 10:
				int nested = PacketEncoder.getShort(data, offset);
				buf.offset = offset + 2;
				Table child = new Table(nested);
				child.parse(buf, nested);
				offset = buf.offset;
				object = child;
				kind = 4;
				break;
			default:
				throw new IllegalArgumentException("wire type " + wireType);
			}
			add(kind, key, value, length, object);
		}
		buf.offset = offset;
	}

	private void add(byte kind, short key, int value, int length, Object object) {
		if (count == kinds.length) {
			int size = count * 2 + 8;
			byte[] newKinds = new byte[size];
			short[] newKeys = new short[size];
			int[] newInts = new int[size];
			int[] newLengths = new int[size];
			Object[] newValues = new Object[size];
			System.arraycopy(kinds, 0, newKinds, 0, count);
			System.arraycopy(keys, 0, newKeys, 0, count);
			System.arraycopy(ints, 0, newInts, 0, count);
			System.arraycopy(lengths, 0, newLengths, 0, count);
			System.arraycopy(values, 0, newValues, 0, count);
			kinds = newKinds;
			keys = newKeys;
			ints = newInts;
			lengths = newLengths;
			values = newValues;
		}
		kinds[count] = kind;
		keys[count] = key;
		ints[count] = value;
		lengths[count] = length;
		values[count] = object;
		count++;
	}

	/** Forgets every field, nested tables included. */
	public void releaseChildren() {
		for (int i = count - 1; i >= 0; i--) {
			values[i] = null;
		}
		count = 0;
	}

	/** The whole message the fields were read from, header included. */
	public byte[] getRawData() {
		byte[] raw = new byte[sourceLength];
		System.arraycopy(source, sourceStart, raw, 0, sourceLength);
		return raw;
	}

	/** The index of the first field of kind and key at or after from, or -1. */
	public int indexOf(int kind, short key, int from) {
		for (int i = Math.max(0, from); i < count; i++) {
			if (keys[i] == key && kinds[i] == kind) {
				return i;
			}
		}
		return -1;
	}

	private int next(int kind, int key, Node cursor) {
		int i = indexOf(kind, (short) key, cursor == null ? 0 : cursor.position);
		if (i >= 0 && cursor != null) {
			cursor.position = i + 1;
		}
		return i;
	}

	/** The int of the first kind-0 field with key, or -1. */
	public int findValue(short key) {
		int i = indexOf(0, key, 0);
		return i < 0 ? -1 : ints[i];
	}

	public int countKey(int kind, int key) {
		int matches = 0;
		for (int i = 0; i < count; i++) {
			if (keys[i] == key && kinds[i] == kind) {
				matches++;
			}
		}
		return matches;
	}

	private Object valueAt(int i) {
		switch (kinds[i]) {
		case 1:
			return utf8(source, ints[i], lengths[i]);
		case 2:
			return new PacketBuffer(source, ints[i], lengths[i]);
		default:
			return values[i];
		}
	}

	/**
	 * The next field of kind and key after the cursor (the first one without a cursor), or null.
	 * For kind 0 the cursor (or a new Node) comes back with the int in param.
	 */
	public Object getObject(int kind, int key, Node cursor) {
		int i = next(kind, key, cursor);
		if (i < 0) {
			return null;
		}
		if (kind == 0) {
			Node result = cursor == null ? new Node() : cursor;
			result.param = ints[i];
			return result;
		}
		return valueAt(i);
	}

	/** The text field at index as a String. */
	public String getString(int index) {
		return new String(utf8(source, ints[index], lengths[index]));
	}

	private byte[] bytesAt(byte[] reuse, int i) {
		if (i < 0) {
			return null;
		}
		int length = lengths[i];
		byte[] result = reuse != null && reuse.length == length ? reuse : new byte[length];
		System.arraycopy(source, ints[i], result, 0, length);
		return result;
	}

	/** The bytes of the next kind-1 (UTF-8) or kind-2 field with key, or null. */
	public byte[] readBytes(byte[] reuse, int kind, short key, Node cursor) {
		return bytesAt(reuse, next(kind, key, cursor));
	}

	/** The bytes of the next text or byte field with key, or null. */
	public byte[] readBytesByKey(byte[] reuse, short key, Node cursor) {
		int from = cursor == null ? 0 : cursor.position;
		for (int i = from; i < count; i++) {
			if (keys[i] == key && (kinds[i] == 1 || kinds[i] == 2)) {
				if (cursor != null) {
					cursor.position = i + 1;
				}
				return bytesAt(reuse, i);
			}
		}
		return null;
	}

	/** Copies the bytes of the next byte field with key into dst at offset. */
	public void copyBytes(byte[] dst, int offset, short key, Node cursor) {
		int i = next(2, key, cursor);
		if (i >= 0) {
			System.arraycopy(source, ints[i], dst, offset, lengths[i]);
		}
	}
}
