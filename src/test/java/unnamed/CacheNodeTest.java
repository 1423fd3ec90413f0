/*
 * Feeds two theme-node records for document 7 through Client.dispatch into a ResourceManager, then
 * pushes node 3 over node 2 and checks what the merged node yields. record encodes each message
 * with the shared Wire, takes the bytes back off wire.sent and passes them to dispatch as if they
 * came from the server. The emulator and RequestBuffer.init must be set up before any record call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import aldadex.wab.cache.RecordPageCache;

/**
 * Theme nodes sent as widget records (kind 9 type 2, record kind 4), read through ResourceManager
 * and merged on its stack. Factory plays MainCanvas: a font is "font" and its style byte, and a
 * palette cell takes the value its param names, following references.
 */
public class CacheNodeTest {

	static class Factory implements TileFactory {
		public Widget createScreen(Table node, Dimensions hint) {
			return null;
		}

		/**
		 * Uses the first byte stored under key 30, so the font value { 5 } sent in slot 1 becomes
		 * "font 5".
		 */
		public Object createFont(int kind, Table source) {
			return "font " + source.readBytesByKey(null, (short) 30, null)[0];
		}

		public Object createFrameSequence(int[] frames, int[] timings, int frameCount, boolean loop) {
			return null;
		}

		public Object createGradient(int[] data, int[] offsets, boolean paused) {
			return null;
		}

		/**
		 * Starts from the entry the cursor's param names, and keeps replacing it while it is a
		 * Node with hash 3.
		 */
		public void loadValue(Node cursor, Object[] data) {
			cursor.value = data[cursor.param];
			while (cursor.value instanceof Node && ((Node) cursor.value).hash == 3) {
				cursor.value = data[((Node) cursor.value).param];
			}
		}
	}

	CacheTest.Wire wire = new CacheTest.Wire();
	Client client = new Client();
	MessageHandler[] handlers = new MessageHandler[18];

	/**
	 * The value goes under key 30 when kind is 3, which is where createFont reads it, and under
	 * key 23 for any other kind.
	 */
	RequestBuffer value(int slot, int kind, int wire, Object v) {
		RequestBuffer value = new RequestBuffer(null, 4);
		value.add(3, (short) 21, new Integer(slot));
		value.add(3, (short) 22, new Integer(kind));
		value.add(wire, (short) (kind == 3 ? 30 : 23), v);
		return value;
	}

	/** The server sends the theme node id of document 7 with values. */
	void record(int id, RequestBuffer[] values, int indexA) {
		RequestBuffer message = new RequestBuffer(wire, 16);
		message.add(4, (short) 207, new Integer(7));
		message.add(3, (short) 250, new Integer(id));
		message.add(3, (short) 3, new Integer(4));
		message.add(3, (short) 19, new Integer(4));
		message.add(3, (short) 41, new Integer(indexA));
		for (int i = 0; i < values.length; i++) {
			message.add(10, (short) 20, values[i]);
		}
		// The new message is appended at index n and removed again, so wire.sent keeps only what
		// the client sends.
		int n = wire.sent.size();
		message.send(9, (short) 2);
		byte[] raw = (byte[]) wire.sent.elementAt(n);
		wire.sent.removeElementAt(n);
		client.dispatch(new PacketBuffer(0), raw, new Table(16), (short) 0);
	}

	@Test
	public void aChildNodeIsMergedOverItsParentAndResolvesPaletteCells() {
		CacheTest.startEmulator();
		RequestBuffer.init(wire, 80, 4, 24);
		client.setHandlers(handlers, new ClientTest.Screen());
		new RecordPageCache("CacheNodeTest" + System.nanoTime(), null);
		ResourceManager resources = new ResourceManager(new Factory());
		handlers[resources.getKind()] = resources;

		// Node 2 has 0xFF0000 in slot 0, a font in slot 1 and indexA 1; node 3 replaces slot 0
		// with 0x00FF00, adds slot 2 and sends indexA -1.
		record(2, new RequestBuffer[] { value(0, 1, 4, new Integer(0xFF0000)), value(1, 3, 7, new byte[] { 5 }) }, 1);
		record(3, new RequestBuffer[] { value(0, 1, 4, new Integer(0x00FF00)), value(2, 2, 3, new Integer(0)) }, -1);

		CacheNode parent = resources.getNode(7, 2);
		assertEquals(1, parent.indexA);
		// The parent goes on the stack first, so the child merges over it: slot 1 still comes from
		// the parent, while the cell below gets the child's 0x00FF00.
		resources.pushNode(parent);
		CacheNode theme = resources.pushNode(resources.getNode(7, 3));

		assertEquals("font 5", theme.get(1));
		Node cell = new Node(3, 2);
		theme.applyResult(cell);
		assertEquals(new Integer(0x00FF00), cell.value);
	}
}
