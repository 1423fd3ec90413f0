/*
 * Collects typed key/value fields for one outgoing message and serializes them through a
 * PacketEncoder. init creates the buffer pool and an owned buffer, and obtain hands out pooled
 * buffers in order. send or sendAsync passes a buffer to its owner, resets the UI timeout and then
 * clears every buffer obtained since the last release. Other buffers can be added as type-10
 * fields and are written inside their parent.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class RequestBuffer {

  public static final Integer ONE = new Integer(1);
  public static final Integer ZERO = new Integer(0);
  private static RequestBuffer[] pool;
  private static int poolIndex;
  private static int pooledCapacity;
  private int messageKind;
  private short messageType;
  private byte[] types;
  private short[] keys;
  private Object[] values;
  private int count;
  public PacketEncoder owner;

  /**
   * Needs init to have created the pool first. Pooled buffers are created on first use, with
   * pooledCapacity and a null owner.
   */
  public static RequestBuffer obtain() {
    RequestBuffer buffer = pool[poolIndex];
    if (buffer == null) {
      buffer = new RequestBuffer(null, pooledCapacity);
      pool[poolIndex] = buffer;
    }
    poolIndex++;
    return buffer;
  }

  public static RequestBuffer init(PacketEncoder encoder, int initialCapacity, int poolCapacity, int bufferSize) {
    RequestBuffer buf = new RequestBuffer(encoder, initialCapacity);
    pool = new RequestBuffer[poolCapacity];
    RequestBuffer.pooledCapacity = bufferSize;
    return buf;
  }

  public RequestBuffer(PacketEncoder owner, int capacity) {
    this.owner = owner;
    types = new byte[capacity];
    keys = new short[capacity];
    values = new Object[capacity];
  }

  private void clear() {
    for (int i = values.length - 1; i >= 0; i--)
      values[i] = null;

    count = 0;
  }

  /**
   * The arrays never grow, so the capacity given at construction bounds the number of fields per
   * message.
   */
  public void add(int type, short key, Object value) {
    types[count] = (byte)type;
    keys[count] = key;
    values[count] = value;
    count++;
  }

  public void addTyped(short key, Object value) {
    // A byte[] becomes a type-7 field, written as length-prefixed raw bytes; anything else becomes
    // type-1 text.
    int type = 1;
    if (value instanceof byte[])
      type = 7;
    types[count] = (byte)type;
    keys[count] = key;
    values[count] = value;
    count++;
  }

  public void send(int kind, short type) {
    messageKind = kind;
    messageType = type;
    owner.sendMessage(this, false);
    Client.uiHandler.resetTimeout();
    // Every pooled buffer is cleared after sending, so buffers from obtain must not be reused
    // after send returns.
    releaseAll();
  }

  public void sendAsync(int kind, short type) {
    messageKind = kind;
    messageType = type;
    owner.sendMessage(this, true);
    Client.uiHandler.resetTimeout();
    releaseAll();
  }

  public static void releaseAll() {
    for (int i = poolIndex - 1; i >= 0; i--)
      pool[i].clear();

    poolIndex = 0;
  }

  public void writeTo(PacketEncoder encoder) {
    for (int i = 0; i < count; i++) {
      byte type = types[i];
      // The type goes in the high nibble and bits 8 to 11 of the key in the low nibble, followed
      // by the key's low byte. Example: type 4 with key 31 gives bytes 0x40 and 0x1F. Keys above
      // 4095 lose their upper bits.
      encoder.writeByte((type & 0xf) << 4 | (keys[i] & 0xf00) >> 8);
      encoder.writeByte(keys[i] & 0xff);
      Object value = values[i];
      switch (type) {
      case 1:
        byte textBytes[] = null;
        if (value instanceof byte[])
          textBytes = (byte[])value;
        else {
          String s = null;
          if (value.getClass().isArray())
            s = new String((char[])value);
          else
            s = (String)value;
          try {
            textBytes = s.getBytes("UTF-8");
          }
          catch (UnsupportedEncodingException e) {
            Client.uiHandler.showErrorMessage(Client.connectionFailed, false, true);
          }
        }
        // Text is written as a 16-bit length followed by its UTF-8 bytes, and a byte[] value is
        // taken as already encoded.
        encoder.writeShort(textBytes.length);
        encoder.writeBytes(textBytes);
        break;

      case 2:
        writeObject(encoder, value);
        break;

      case 3:
        encoder.writeShort(((Integer)value).intValue());
        break;

      case 4:
        encoder.writeInt((Integer)value);
        break;

      case 6:
      case 9:
        encoder.writeByte(((Integer)value).intValue());
        break;

      case 7:
        if (value.getClass().isArray()) {
          byte[] bytes = (byte[])value;
          encoder.writeShort(bytes.length);
          encoder.writeBytes(bytes);
        } else {
          NodeVisitor writer = (NodeVisitor)value;
          encoder.writeLengthPrefixed(writer);
        }
        break;

      case 8:
        encoder.writeLong(millisToFileTime(((Date)value).getTime()));
        break;

      case 10:
        RequestBuffer nested = (RequestBuffer)value;
        encoder.writeShort(nested.count);
        nested.writeTo(encoder);
        // With count zeroed, a second writeTo of the nested buffer writes no fields.
        nested.count = 0;
        break;
      }
    }

  }

  private void writeObject(PacketEncoder encoder, Object value) {
    if (value instanceof byte[]) {
      encoder.writeBytes((byte[])value);
      // Raw bytes end with a zero terminator instead of a length prefix.
      encoder.writeByte(0);
    } else {
      char chars[] = null;
      if (value.getClass().isArray())
        chars = (char[])value;
      else
        chars = value.toString().toCharArray();
      encoder.writeChars(chars, chars.length, true);
    }
  }

  /**
   * Writes marker 55, total size, the low bytes of messageKind and messageType, and the field count. count is
   * then zeroed, so a later writeTo writes no fields.
   */
  public void writeHeader(PacketEncoder stream, int totalSize) {
    stream.writeByte(55);
    stream.writeShort(totalSize);
    stream.writeByte(messageKind);
    stream.writeByte(messageType);
    stream.writeShort(count);
    count = 0;
  }

  public static long fileTimeToMillis(long timestamp) {
    return timestamp / 10000L - 11644473600000L;
  }

  public static long millisToFileTime(long millis) {
    // Inverse of fileTimeToMillis apart from its truncating division: millis 0 gives
    // 116444736000000000, which maps back to 0.
    return (millis + 11644473600000L) * 10000L;
  }

}
