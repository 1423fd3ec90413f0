package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * The cache of pages (type 1, by main key), resources (type 2, by id) and the widget records of
 * a document (type 0, by document id and record id). Each entry is a Node: hash is the record
 * that holds its bytes (0 for none), value what memory holds (the bytes, or what they were
 * decoded to). An entry whose stamp the cache accepts is kept as a record of the store and is
 * found again after a restart. The store's first record is the index (writeHeader): the cache
 * key, the connection-warning flag, then per entry its record, key and group (the server's key
 * 255 it came with).
 * The server owns the cache key: it sends it as kind 5 type 1 (255, and the session id as 258),
 * and a key that differs from the stored one empties the cache, which answers kind 5 type 2 with
 * the new key. An empty key (a new store, or "Clear cache") names nothing the server knows, so an
 * index with an empty key is not valid.
 */
public abstract class Cache implements MessageHandler {
	public static Cache instance;
	public RequestBuffer surface;
	public HashedBytes cacheKey;
	/** Entries added or removed since the index was last written. */
	protected int changeCount;
	private boolean enabled = true;
	private byte[] sessionId;
	private byte[] index = new byte[256];
	private Hashtable entries = new Hashtable();
	private Hashtable groups = new Hashtable();
	private Vector loaded = new Vector();
	private Vector comparers = new Vector();

	protected Cache(Object marker) {
		cacheKey = new HashedBytes(new byte[0]);
		instance = this;
	}

	/** The index record, read into buffer or into a larger array that is returned. */
	protected abstract byte[] readData(byte[] buffer) throws RecordStoreException;

	protected abstract void writeData(byte[] buffer, int size) throws RecordStoreException;

	/** The bytes of n's record; with overwrite n keeps them (registerNode). */
	protected abstract Object loadEntry(Node n, boolean overwrite) throws RecordStoreException;

	protected abstract int appendRecord(byte[] buffer, int offset, int size) throws RecordStoreException;

	protected abstract void removeRecord(int recordId);

	/** Empties the store; flushPending forgets the entries first. */
	public abstract void reset();

	public abstract void close();

	protected abstract int lastRecordIndex();

	/** A fixed-size cache keeps entries in memory only. */
	protected abstract boolean isFixedSize();

	protected void openIndex() throws RecordStoreException {
		index = readData(index);
	}

	protected void readIndex() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(index));
		cacheKey = new HashedBytes(readBytes(in));
		enabled = in.readBoolean();
		for (int i = in.readInt(); i > 0; i--) {
			Node n = new Node();
			n.hash = in.readInt();
			HashedBytes key = new HashedBytes(readBytes(in));
			byte[] group = readBytes(in);
			entries.put(key, n);
			if (group.length > 0) {
				groups.put(key, new HashedBytes(group));
			}
		}
	}

	/** With keepIndex false the buffer the index was read into is let go. */
	protected void finishLoad(boolean keepIndex) {
		if (!keepIndex) {
			index = null;
		}
	}

	protected int recordCount() {
		return entries.size();
	}

	protected boolean isValid() {
		return cacheKey.data.length > 0;
	}

	/** Writes the index. */
	protected void writeHeader() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			writeBytes(out, cacheKey.data);
			out.writeBoolean(enabled);
			Vector keys = new Vector();
			Enumeration e = entries.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				if (((Node) entries.get(key)).hash != 0) {
					keys.addElement(key);
				}
			}
			out.writeInt(keys.size());
			for (int i = 0; i < keys.size(); i++) {
				HashedBytes key = (HashedBytes) keys.elementAt(i);
				HashedBytes group = (HashedBytes) groups.get(key);
				out.writeInt(((Node) entries.get(key)).hash);
				writeBytes(out, key.data);
				writeBytes(out, group == null ? new byte[0] : group.data);
			}
			writeData(bytes.toByteArray(), bytes.size());
		} catch (Exception ex) {
		}
		changeCount = 0;
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeShort(data.length);
		out.write(data);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	/** Forgets every entry, as the store is emptied. */
	protected void flushPending() {
		entries.clear();
		groups.clear();
		loaded.removeAllElements();
	}

	/** n holds the bytes of its record until the screen changes. */
	protected void registerNode(Node n) {
		loaded.addElement(n);
	}

	public byte getKind() {
		return 5;
	}

	/** Type 1: the session id (258) and the cache key (255) the server gives. */
	public Object handle(Table message, byte kind, short type) {
		if (type == 1) {
			byte[] id = message.readBytesByKey(null, (short) 258, null);
			if (id != null) {
				sessionId = id;
			}
			byte[] key = message.readBytesByKey(null, (short) 255, null);
			if (key != null && !HashedBytes.equalBytes(key, cacheKey.data)) {
				reset();
				cacheKey = new HashedBytes(key);
				writeHeader();
				surface.add(7, (short) 255, key);
				surface.send(5, (short) 2);
			}
		}
		return null;
	}

	public int getPriority(Client client) {
		return 0;
	}

	/** Comparers are told compare(group, key) for each entry the server removes. */
	public void register(Comparer comparer) {
		comparers.addElement(comparer);
	}

	/** Whether the connection warning is shown. */
	public boolean isReady() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		writeHeader();
	}

	public byte[] getSessionId() {
		return sessionId == null ? new byte[0] : sessionId;
	}

	/** A stamp (key 256) of at least min lets an entry be kept in the store. */
	public boolean accepts(int min, int stamp) {
		return stamp >= min;
	}

	/** The end of a session: what memory holds goes, the index is written. */
	public void clear() {
		sessionId = null;
		clearSession();
		Vector keys = new Vector();
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			keys.addElement(e.nextElement());
		}
		for (int i = 0; i < keys.size(); i++) {
			Node n = (Node) entries.get(keys.elementAt(i));
			n.value = null;
			if (n.hash == 0) {
				entries.remove(keys.elementAt(i));
				groups.remove(keys.elementAt(i));
			}
		}
		writeHeader();
	}

	/** A new screen: the bytes read back from the store are let go. */
	public void clearSession() {
		for (int i = loaded.size() - 1; i >= 0; i--) {
			((Node) loaded.elementAt(i)).value = null;
		}
		loaded.removeAllElements();
	}

	/** Writes the index when entries came or went since it was last written. */
	public void flush() {
		if (changeCount != 0) {
			writeHeader();
		}
	}

	private static HashedBytes keyOf(int type, byte[] key) {
		byte[] data = new byte[key.length + 1];
		data[0] = (byte) type;
		System.arraycopy(key, 0, data, 1, key.length);
		return new HashedBytes(data);
	}

	private static byte[] recordKey(int documentId, int id) {
		return new byte[] {(byte) (documentId >> 24), (byte) (documentId >> 16), (byte) (documentId >> 8), (byte) documentId,
			(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id};
	}

	private Object get(HashedBytes key, boolean keep) {
		Node n = (Node) entries.get(key);
		if (n == null) {
			return null;
		}
		if (n.value != null || n.hash == 0) {
			return n.value;
		}
		try {
			return loadEntry(n, keep);
		} catch (RecordStoreException ex) {
			return null;
		}
	}

	/**
	 * Keeps data under key: in memory as value (null keeps nothing), and, when data is given and the
	 * stamp is accepted (or check is false: the caller has accepted it), as a record.
	 */
	public void put(byte[] key, short type, HashedBytes group, int stamp, byte[] data, int offset, int length, Object value, boolean check) {
		HashedBytes k = keyOf(type, key);
		Node n = (Node) entries.get(k);
		if (n == null) {
			n = new Node();
			entries.put(k, n);
		}
		n.value = value;
		if (data == null) {
			return;
		}
		if (n.hash != 0) {
			removeRecord(n.hash);
			n.hash = 0;
			changeCount++;
		}
		if (group != null) {
			groups.put(k, group);
		} else {
			groups.remove(k);
		}
		if (!isFixedSize() && (!check || accepts(1, stamp))) {
			try {
				n.hash = appendRecord(data, offset, length);
				changeCount++;
			} catch (RecordStoreException ex) {
			}
		}
	}

	public void put(int documentId, int id, short type, HashedBytes group, int stamp, byte[] data, int offset, int length, Object value, boolean check) {
		put(recordKey(documentId, id), type, group, stamp, data, offset, length, value, check);
	}

	public void put(int documentId, int id, int type, Object value) {
		put(recordKey(documentId, id), (short) type, null, 0, null, 0, 0, value, false);
	}

	public Object get(int documentId, int id, int type, boolean keep) {
		return get(keyOf(type, recordKey(documentId, id)), keep);
	}

	/** What a resource was decoded to. */
	public void store(byte[] key, Object value) {
		put(key, (short) 2, null, 0, null, 0, 0, value, false);
	}

	/** The page kept under its main key. */
	public Object lookup(byte[] key, boolean keep) {
		return get(keyOf(1, key), keep);
	}

	/** A page kept with the group key. */
	public Object lookup(HashedBytes group, boolean keep) {
		Enumeration e = groups.keys();
		while (e.hasMoreElements()) {
			HashedBytes key = (HashedBytes) e.nextElement();
			if (key.data[0] == 1 && group.equals(groups.get(key))) {
				return get(key, keep);
			}
		}
		return null;
	}

	public boolean contains(byte[] key) {
		Node n = (Node) entries.get(keyOf(2, key));
		return n != null && (n.value != null || n.hash != 0);
	}

	/** The bytes of a resource. */
	public Object load(byte[] key) {
		Node n = (Node) entries.get(keyOf(2, key));
		if (n == null || n.value instanceof byte[]) {
			return n == null ? null : n.value;
		}
		if (n.hash == 0) {
			return null;
		}
		try {
			return loadEntry(n, false);
		} catch (RecordStoreException ex) {
			return null;
		}
	}

	/** The resource entry stands for, decoded as its type says: 1 and 2 an Image, 5 text. */
	public Object get(Entry entry, boolean keep) {
		Object o = get(keyOf(2, entry.data), keep);
		if (o instanceof byte[]) {
			byte[] data = (byte[]) o;
			try {
				switch (entry.type) {
				case 1:
				case 2:
					o = Image.createImage(data, 0, data.length);
					break;
				case 5:
					o = new String(data).toCharArray();
					break;
				}
			} catch (IllegalArgumentException ex) {
				return null;
			}
			if (keep) {
				((Node) entries.get(keyOf(2, entry.data))).value = o;
			}
		}
		return o;
	}

	/** Removes the entries of a group; unless quiet, each comparer hears of each of them. */
	public void remove(HashedBytes group, boolean quiet) {
		Vector keys = new Vector();
		Enumeration e = groups.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			if (group.equals(groups.get(key))) {
				keys.addElement(key);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			groups.remove(keys.elementAt(i));
			Node n = (Node) entries.remove(keys.elementAt(i));
			if (n.hash != 0) {
				removeRecord(n.hash);
				changeCount++;
			}
		}
		flush();
		for (int i = 0; !quiet && i < keys.size(); i++) {
			byte[] data = ((HashedBytes) keys.elementAt(i)).data;
			byte[] key = new byte[data.length - 1];
			System.arraycopy(data, 1, key, 0, key.length);
			for (int j = 0; j < comparers.size(); j++) {
				((Comparer) comparers.elementAt(j)).compare(group, new HashedBytes(key));
			}
		}
	}
}
