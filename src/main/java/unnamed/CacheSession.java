/*
 * Handles messages of kind 4 by their type, moving cached resources between the peer,
 * Cache.instance and codec, and also serves as the callback target for uploads started through
 * reporter. Large resources arrive in 20000-byte blocks. Type 5 announces the id, an optional
 * group key and the total size, and carries the first block; each type 6 fills a later block into
 * cachedResource, and each stored block is acknowledged through sendBlock. Once the last block
 * lands, publishNotification stores and decodes the whole buffer. Outgoing requests are built by
 * adding fields to channel and then sending, and ids queued by addPending go out together in
 * flushPending.
 */
package unnamed;

/**
 * Handles cache messages and resource transfers
 */
public class CacheSession implements DataSink, MessageHandler, Output {
	/**
	 * Points at the most recently constructed session.
	 */
	public static CacheSession instance;
	private Reporter reporter = null;
	/**
	 * Reassembly buffer reused across transfers; it only grows, so its length may exceed
	 * resourceLength.
	 */
	private byte[] cachedResource = null;
	private int resourceLength;
	private int resourceStamp;
	private byte[] cacheId;
	private byte[] groupKey;
	private byte[] streamId;
	private byte[] streamClient;
	/**
	 * Pending ids, with the first queueSize slots in use; the array grows by 5 slots when full.
	 */
	private byte[][] itemQueue = new byte[5][];
	private int queueSize = 0;
	private RequestBuffer channel;
	private Codec codec;
	private EventSink consumer;

	public CacheSession(RequestBuffer channel, Codec codec, EventSink consumer, Object store, Object reporter) {
		this.channel = channel;
		this.codec = codec;
		this.consumer = consumer;
		this.reporter = (Reporter)reporter;
		instance = this;
	}

	public byte getKind() {
		return 4;
	}

	public Object handle(Table message, byte kind, short type) {
		Node node = null;
		PacketBuffer packet = null;
		byte[] keyData = null;
		byte[] valueData = null;
		Object result = null;
		int stamp = 0;

		// Type 20 is the only case that returns a non-null result, the message itself; every other
		// case returns null.
		switch (type) {
			case 3:
				keyData = message.readBytesByKey(null, (short)231, node);
				char[] chars = (char[])message.getObject(1, 1, node);
				valueData = message.readBytesByKey(null, (short)2, node);
				// The cached flag depends only on whether field 9 is present, not on its value.
				boolean cached = message.findValue((short)9) != -1;
				codec.store(keyData, new String(chars), valueData, cached);
				break;

			case 4:
				keyData = message.readBytesByKey(null, (short)2, node);
				codec.clear(keyData);
				break;

			case 5:
				int streamStamp = 0;
				cacheId = message.readBytesByKey(null, (short)231, node);
				byte[] streamKey = message.readBytesByKey(null, (short)255, node);
				if (streamKey != null) {
					streamStamp = message.findValue((short)256);
				}

				// A size of -1 means the whole payload is inline in field 4 and is published at
				// once; any other value starts block reassembly.
				int totalSize = message.findValue((short)5);
				groupKey = streamKey;
				resourceStamp = streamStamp;
				resourceLength = totalSize;
				if (resourceLength != -1) {
					// Example: a 45000-byte resource reuses a 50000-byte buffer but replaces a
					// 30000-byte one.
					if (cachedResource == null || cachedResource.length < resourceLength) {
						cachedResource = null;
						cachedResource = new byte[resourceLength];
					}

					message.copyBytes(cachedResource, 0, (short)4, null);
					// Acknowledges block 0, matching the index that type 6 later echoes.
					sendBlock(cacheId, groupKey, 0);
				} else {
					packet = (PacketBuffer)message.getObject(2, 4, null);
					publishNotification(cacheId, groupKey, packet.data, packet.position, packet.pending, resourceStamp);
					sendBlock(cacheId, groupKey, 0);
				}
				break;

			case 6:
				int blockSize = message.findValue((short)6);
				byte[] requestKey = message.readBytesByKey(null, (short)255, node);
				if (requestKey == null) {
					keyData = message.readBytesByKey(null, (short)231, node);
					// When the message has no group key, the id comes from field 231 and the group
					// key from the running transfer; when it has one, the id comes from the
					// running transfer.
					requestKey = groupKey;
				} else {
					keyData = cacheId;
				}

				// By precedence this is (requestKey matches streamClient) or (keyData matches
				// streamId); a match skips the copy but still acknowledges the block.
				boolean sameStream = requestKey != null && HashedBytes.equalBytes(requestKey, streamClient) || HashedBytes.equalBytes(keyData, streamId);
				if (!sameStream) {
					// Drops the message without a reply when no transfer is open, the index is
					// negative, the block's start lies past the resource, or the buffer is shorter
					// than the resource; the long cast keeps blockSize * 20000 from overflowing
					// int.
					if (cachedResource == null || blockSize < 0 || (long)blockSize * 20000 >= resourceLength || resourceLength > cachedResource.length) {
						break;
					}

					message.copyBytes(cachedResource, 20000 * blockSize, (short)4, null);
					// The last block is the one whose end reaches the size: for 45000 bytes, block
					// 2 ends at 60000, so blocks 0..2 are accepted and publishing happens on block
					// 2.
					if ((blockSize + 1) * 20000 >= resourceLength) {
						publishNotification(cacheId, groupKey, cachedResource, 0, resourceLength, resourceStamp);
					}
				}

				sendBlock(keyData, requestKey, blockSize);
				break;

			case 8:
				keyData = message.readBytesByKey(null, (short)231, node);
				valueData = message.readBytesByKey(null, (short)2, node);
				char[] uploadProgress = (char[])message.getObject(1, 8, node);
				break;

			case 9:
				keyData = message.readBytesByKey(null, (short)231, node);
				char[] metadata = (char[])message.getObject(1, 8, node);
				break;

			case 10:
				keyData = message.readBytesByKey(null, (short)255, node);
				if (keyData != null) {
					HashedBytes hashedKey = new HashedBytes(keyData);
					// Evicts the group entry from the cache before answering with a type 11
					// message that echoes field 231 when present.
					Cache.instance.remove(hashedKey, false);
				}

				byte[] secondaryKey = message.readBytesByKey(null, (short)231, node);
				if (secondaryKey != null) {
					channel.add(7, (short)231, secondaryKey);
				}

				channel.send(4, (short)11);
				break;

			case 20:
				result = message;
				break;

			case 21:
				Node idCursor = new Node();
				Node dataCursor = new Node();
				Node groupCursor = new Node();
				node = new Node();

				// Each field uses its own cursor, so repeated readBytesByKey and getObject calls
				// step through the batch in parallel; the loop ends at the first missing id and
				// then sends one type 7 reply.
				do {
					byte[] id = message.readBytesByKey(null, (short)231, idCursor);
					cacheId = id;
					if (null == id) {
						break;
					}

					// Stamp defaults to 2 and takes field 256 only for entries with a group key;
					// node.param is reset to -1 first so that a missing field keeps the default.
					stamp = 2;
					byte[] group = message.readBytesByKey(null, (short)255, groupCursor);
					if (group != null) {
						node.param = -1;
						message.getObject(0, 256, node);
						if (node.param != -1) {
							stamp = node.param;
						}
					}

					packet = (PacketBuffer)message.getObject(2, 4, dataCursor);
					publishNotification(cacheId, group, packet.data, packet.position, packet.pending, stamp);
				} while(true);

				channel.send(4, (short)7);
				break;

			default:
				break;
		}

		return result;
	}

	public int getPriority(Client client) {
		return 0;
	}

	private void sendBlock(byte[] cacheId, byte[] groupKey, int index) {
		// The group key, when present, identifies the transfer in place of the id.
		if (groupKey != null) {
			channel.add(7, (short)255, groupKey);
		} else {
			channel.add(7, (short)231, cacheId);
		}

		channel.add(3, (short)6, new Integer(index));
		channel.send(4, (short)7);
	}

	private void publishNotification(byte[] cacheId, byte[] groupKey, byte[] data, int offset, int length, int stamp) {
		// Raw bytes are saved and flushed only when the cache accepts the stamp, but decoding runs
		// either way and its result is stored if non-null.
		if (Cache.instance.accepts(1, stamp)) {
			HashedBytes streamKey = null;
			if (groupKey != null) {
				streamKey = new HashedBytes(groupKey);
			}

			Cache.instance.put(cacheId, (short)2, streamKey, stamp, data, offset, length, null, false);
			Cache.instance.flush();
		}

		Object decodedData = codec.decode(cacheId, data, offset, length);
		if (decodedData != null) {
			Cache.instance.store(cacheId, decodedData);
		}
	}

	public void sendHeader(byte[] cacheId, byte[] metaInfo) {
		channel.add(7, (short)231, cacheId);
		if (metaInfo != null) {
			channel.add(7, (short)2, metaInfo);
		}

		channel.send(4, (short)2);
	}

	public void addPending(byte[] cacheId) {
		// Scans from the end and returns on an equal id, so each id is queued once; a full array
		// of 5 becomes 10.
		int index = queueSize - 1;

		while (index >= 0) {
			if (HashedBytes.equalBytes(cacheId, itemQueue[index--])) {
				return;
			}
		}

		if (queueSize >= itemQueue.length) {
			byte[][] newQueue = itemQueue;
			itemQueue = new byte[newQueue.length + 5][];
			System.arraycopy(newQueue, 0, itemQueue, 0, newQueue.length);
		}

		itemQueue[queueSize++] = cacheId;
	}

	public void flushPending() {
		if (queueSize == 0) {
			return;
		}

		// Nulls each slot as it is added, then sends all ids as one type 1 message.
		for (int i = 0; i < queueSize; ++i) {
			channel.add(7, (short)231, itemQueue[i]);
			itemQueue[i] = null;
		}

		queueSize = 0;
		channel.send(4, (short)1);
	}

	public void sendData(byte[] data, int offset) {
		channel.add(7, (short)231, data);
		// Offset field 6 is sent only when positive.
		if (offset > 0) {
			channel.add(3, (short)6, new Integer(offset));
		}

		channel.send(4, (short)1);
	}

	public void postRequest(String fileUrl, String uploadUrl, int inst, char[] identifier, Node action) {
		Node node = new Node();
		node.hash = inst;
		// Packs the request data into a Node that reporter passes back as the context to
		// writeBytes.
		node.value = new Object[]{identifier, action};
		reporter.report(this, uploadUrl, fileUrl, node);
	}

	public void writeBytes(Object context, byte[] data, int length, int offset) {
		consumer.pushInt(length + offset);
		if (context != null && data != null) {
			Node node = (Node)context;
			int inst = node.hash;
			Object[] args = (Object[])node.value;
			char[] identifier = (char[])args[0];
			Node action = (Node)args[1];
			// The reply body is turned into text with the platform default charset and passed on
			// as the resource location.
			char[] url = (new String(data)).toCharArray();
			DocumentSession.instance.finishResource(inst, identifier, url, action);
		}
	}

	public void writeString(Object context, String message) {
		consumer.flush();
		DocumentSession.instance.showUploadFailure(message);
	}

	public void writeInts(Object context, int written, int total) {
		// Widening to long keeps written * 100 from overflowing; 50 of 200 gives 25. A total of
		// zero throws ArithmeticException.
		consumer.setProgress((int) ((long) written * 100 / total));
	}

	public void write(Object context, byte[] data, int offset, int length) {
		consumer.pushInt(length);
		// Here the context is the id, and stamp 16 is passed to the cache acceptance check.
		publishNotification((byte[])context, null, data, offset, length, 16);
	}

	public void close(Object context) {
	}
}
