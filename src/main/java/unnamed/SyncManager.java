package unnamed;

import java.util.Vector;

/**
 * Named values kept in step with the server (kind 6). A page's actions put an entry (410: key and
 * value, sent as type 1 {7/1 key, 7/2 value} and bound to the widget), touch it (411: show the
 * values of one generation, sent as type 2 {7/1 key, 4/5 generation}) or remove it (508: type 3
 * {7/1 key}). The server pushes values as type 2 {7/1 key, 10/3 cell*}: each cell is read as a
 * page cell (253 type, 254 value, 25 its slot) and may name its generation (4/5; none for every
 * generation). A value of the shown generation goes into its slot and the slot's widget is shown
 * again (CachedResource).
 */
public class SyncManager implements MessageHandler {
	public static SyncManager instance;
	public ScriptHandler display;
	private RequestBuffer sender;
	private Vector entries = new Vector();

	public SyncManager(RequestBuffer sender, ScriptHandler display, EventSink events) {
		this.sender = sender;
		this.display = display;
		instance = this;
	}

	public byte getKind() {
		return 6;
	}

	public int getPriority(Client client) {
		return 0;
	}

	private CachedResource find(byte[] key) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			CachedResource entry = (CachedResource) entries.elementAt(i);
			if (entry.matchesKey(key)) {
				return entry;
			}
		}
		return null;
	}

	public Object handle(Table message, byte kind, short type) {
		CachedResource entry = find(message.readBytesByKey(null, (short) 1, null));
		if (type == 2 && entry != null) {
			Node cursor = new Node();
			Table cell;
			while ((cell = (Table) message.getObject(4, 3, cursor)) != null) {
				Node value = display.readCursor(cell, null, null, null);
				entry.putRecord(value.extra, value, cell.findValue((short) 5));
			}
			entry.flushPending();
		}
		return null;
	}

	public void putEntry(byte[] key, byte[] value, Widget listener) {
		CachedResource entry = find(key);
		if (entry == null) {
			entries.addElement(new CachedResource(key, value, listener));
		} else {
			entry.data = value;
			entry.setListener(listener);
		}
		sender.add(7, (short) 1, key);
		if (value != null) {
			sender.add(7, (short) 2, value);
		}
		sender.send(6, (short) 1);
	}

	public void touchEntry(byte[] key, int generation) {
		CachedResource entry = find(key);
		if (entry != null) {
			entry.setGeneration(generation);
		}
		sender.add(7, (short) 1, key);
		sender.add(4, (short) 5, new Integer(generation));
		sender.send(6, (short) 2);
	}

	public void removeEntry(byte[] key) {
		CachedResource entry = find(key);
		if (entry != null) {
			entries.removeElement(entry);
		}
		sender.add(7, (short) 1, key);
		sender.send(6, (short) 3);
	}

	/** A widget that is cleared drops its entries: their slots belong to the next page. */
	public void releaseListener(Widget listener) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (((CachedResource) entries.elementAt(i)).listener == listener) {
				entries.removeElementAt(i);
			}
		}
	}
}
