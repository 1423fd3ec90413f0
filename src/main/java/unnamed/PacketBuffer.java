package unnamed;

/**
 * A view of bytes in an array. Parsing a message header makes it the reader of that message:
 * position and pending give the message, offset the next byte to read, extraLength the field
 * count. A Table hands out a view of a byte field as data, position and pending.
 */
public class PacketBuffer {
	public byte[] data;
	public int position;
	public int pending;
	public int offset;
	public int baseOffset;
	public int extraLength;
	public int kind;
	public int type;

	public PacketBuffer(int offset) {
		this.offset = offset;
		this.baseOffset = offset;
	}

	PacketBuffer(byte[] data, int position, int pending) {
		this.data = data;
		this.position = position;
		this.pending = pending;
		this.offset = position;
	}

	/**
	 * Reads the 7-byte message header at start (marker 0x37, u16 size, kind, type, u16 field
	 * count) and leaves offset at the first field.
	 */
	public void parseHeader(byte[] bytes, int start, int length) {
		data = bytes;
		position = start;
		pending = length;
		kind = bytes[start + 3] & 0xff;
		type = bytes[start + 4] & 0xff;
		extraLength = PacketEncoder.getShort(bytes, start + 5);
		offset = start + 7;
		baseOffset = offset;
	}

	/** The first count bytes of the view as UTF-8 text. */
	public char[] readChars(int count) {
		return Table.utf8(data, position, count);
	}
}
