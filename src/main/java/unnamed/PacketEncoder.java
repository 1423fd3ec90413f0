package unnamed;

/**
 * The writing side of a transport: messages are written field by field into writeBuffer from
 * writePos, and a full packet is handed on with flushBuffer. Numbers go little-endian, the low
 * byte first, like the session id in a packet header. Also holds the timing settings and the
 * status texts of the connection.
 */
public abstract class PacketEncoder {
	/** Milliseconds per transport loop, now and normally. */
	public static int pollInterval = 100;
	public static int baseInterval = 100;
	/** A canvas frame lasts cycleMillis / framesPerCycle ms; the connection is polled every framesPerCycle frames. */
	public static int cycleMillis = 200;
	public static int framesPerCycle = 4;
	public static char transportMode;
	/** Why the session ended, shown to the user; the remote end closing it gives reasonRemoteClosed. */
	public static String disconnectReason;
	public static String reasonRemoteClosed;
	public static String statusConnecting;
	public static String errorText;

	public int state;
	/** False while the transport's thread runs; that thread sets it as it ends. */
	public volatile boolean finished = true;
	public int writePos;
	public byte[] writeBuffer;
	public BlowfishCipher orderedCipher;
	public BlowfishCipher unorderedCipher;

	public static int getShort(byte[] data, int offset) {
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
	}

	public static void putShort(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
	}

	public static int getInt(byte[] data, int offset) {
		return getShort(data, offset) | getShort(data, offset + 2) << 16;
	}

	/** Hands on the packet in writeBuffer and starts the next one. */
	public abstract void flushBuffer();

	/** Writes a whole message, splitting it over packets; auto sends at once. */
	public abstract void sendMessage(RequestBuffer message, boolean auto);

	/** Opens the connection to host:port and starts the handshake. */
	public abstract boolean connect(Platform platform, int limit, char[] host, char[] port);

	/** Copies the next received chunk into buffer: its length, 0 for none yet, -1 once closed. */
	public abstract int readChunk(byte[] buffer);

	/** The link state: 1 handshake, 2 to 4 up (weak to good), negative when down. */
	public abstract int getState();

	public abstract void setEnabled(boolean enabled);

	public abstract void setStreams(BlowfishCipher ordered, BlowfishCipher unordered, byte[] key);

	/** Closes the session. */
	public abstract void reset();

	public void writeByte(int b) {
		if (writePos == writeBuffer.length) {
			flushBuffer();
		}
		writeBuffer[writePos++] = (byte) b;
	}

	public void writeShort(int value) {
		writeByte(value);
		writeByte(value >> 8);
	}

	public void writeInt(int value) {
		writeShort(value);
		writeShort(value >> 16);
	}

	public void writeLong(long value) {
		writeInt((int) value);
		writeInt((int) (value >> 32));
	}

	public void writeBytes(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			writeByte(data[i]);
		}
	}

	/** The first length chars as UTF-8, then a zero byte when terminate is set. */
	public void writeChars(char[] chars, int length, boolean terminate) {
		try {
			writeBytes(new String(chars, 0, length).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			writeBytes(new String(chars, 0, length).getBytes());
		}
		if (terminate) {
			writeByte(0);
		}
	}

	/** A u16 length, then the visitor's bytes. */
	public void writeLengthPrefixed(NodeVisitor visitor) {
		byte[] data = visitor.getBytes();
		writeShort(data.length);
		writeBytes(data);
	}

	/** Writes the chunk length n at the packet's payload start (byte 8) and moves past it. */
	public void addPayloadBytes(int n) {
		putShort(writeBuffer, 8, n);
		writePos += 2;
	}
}
