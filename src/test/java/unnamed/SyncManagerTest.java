/*
 * Drives SyncManager end to end. putEntry and touchEntry requests are captured by CacheTest.Wire.
 * Server pushes are built as RequestBuffers, encoded through the same wire and fed back through
 * Client.dispatch, which routes them to the handler stored under SyncManager's kind. Field counts
 * refocus calls and Page keeps resolved values in its one slot, so each test checks that slot's
 * text and the refresh count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Before;
import org.junit.Test;


/**
 * Sync entries (kind 6) through Client.dispatch, SyncManager and CachedResource. Page plays
 * MainCanvas's cells and action slots: a cell is read from 253 (type), 254 (text) and 25 (slot),
 * and a value resolved into a slot shows its widget again (refocus).
 */
public class SyncManagerTest {
	static class Field extends Widget {
		int shown;

		public void refocus() {
			shown++;
		}

		public boolean isReady() {
			return true;
		}

		public boolean layoutAt(int x, int y, int width, int height, int clipWidth, int clipHeight, int flags, boolean force) {
			return false;
		}

		public boolean accept(Object target, int x, int y, boolean force) {
			return false;
		}
	}

	/**
	 * Only readCursor, resolveAction and getSlot do anything. The other handler calls are no-ops
	 * or fixed answers, and mergeChars ignores the existing text and returns the incoming one.
	 */
	static class Page implements ScriptHandler {
		Node[] slots = { new Node() };
		/**
		 * One slot and one widget, so every pushed cell must name slot 0 under key 25, as push
		 * does.
		 */
		Widget[] widgets = new Widget[1];

		public Node readCursor(Table payload, Node cursor, Widget grid, Node[] scratch) {
			Node cell = new Node();
			cell.hash = payload.findValue((short) 253);
			cell.value = payload.getObject(1, 254, null);
			cell.extra = payload.findValue((short) 25);
			return cell;
		}

		public Widget resolveAction(int index, Node value) {
			slots[index].copyFrom(value);
			return widgets[index];
		}

		public Node getSlot(int index) {
			return slots[index];
		}

		public Object resolveValue(Node cursor, Widget widget) {
			return null;
		}

		public void writeState(RequestBuffer request, int state) {
		}

		public void resetScreen(int flags, Widget w) {
		}

		public void showScreen(Widget wg) {
		}

		public void exitNode(Widget wg) {
		}

		public char[] mergeChars(char[] existing, char[] incoming) {
			return incoming;
		}

		public int getDepth() {
			return 0;
		}

		public void emitString(String message) {
		}

		public void emitChars(char[] chars, boolean persistent, boolean entry) {
		}

		public void flush() {
		}
	}

	static final byte[] KEY = "score".getBytes();

	CacheTest.Wire wire = new CacheTest.Wire();
	Client client = new Client();
	/**
	 * Indexed by message kind. setUp stores sync at getKind(), which the first test expects to be
	 * 6.
	 */
	MessageHandler[] handlers = new MessageHandler[18];
	Page page = new Page();
	Field field = new Field();
	SyncManager sync;

	@Before
	public void setUp() {
		RequestBuffer surface = RequestBuffer.init(wire, 80, 4, 24);
		client.setHandlers(handlers, new ClientTest.Screen());
		sync = new SyncManager(surface, page, new CacheTest.Sink());
		handlers[sync.getKind()] = sync;
		page.widgets[0] = field;
	}

	/** The server pushes the text value for the slot, for generation (-1: every one). */
	void push(String value, int generation) {
		RequestBuffer cell = new RequestBuffer(null, 8);
		cell.add(3, (short) 253, new Integer(1));
		cell.add(1, (short) 254, value);
		cell.add(3, (short) 25, new Integer(0));
		if (generation >= 0) {
			cell.add(4, (short) 5, new Integer(generation));
		}
		RequestBuffer message = new RequestBuffer(wire, 8);
		message.add(7, (short) 1, KEY);
		message.add(10, (short) 3, cell);
		// The push goes through the wire only to get its bytes and is then removed from wire.sent,
		// so wire indexes count only what sync sent. After putEntry and touchEntry, the touch
		// request sits at index 1.
		int n = wire.sent.size();
		message.send(6, (short) 2);
		byte[] raw = (byte[]) wire.sent.elementAt(n);
		wire.sent.removeElementAt(n);
		client.dispatch(new PacketBuffer(0), raw, new Table(16), (short) 0);
	}

	@Test
	public void anEntryReachesTheServerAndAPushedValueRefreshesItsWidget() {
		sync.putEntry(KEY, "10".getBytes(), field);
		assertEquals(6, wire.kind(0));
		assertEquals(1, wire.type(0));
		assertEquals("score", new String(wire.table(0).readBytesByKey(null, (short) 1, null)));
		assertEquals("10", new String(wire.table(0).readBytesByKey(null, (short) 2, null)));

		// With no generation, the value goes straight into slot 0 as chars and the field is
		// refocused exactly once.
		push("42", -1);
		assertEquals("42", new String((char[]) page.slots[0].value));
		assertEquals(1, field.shown);
	}

	@Test
	public void aValueOfAnotherGenerationWaitsUntilTheEntryIsTouched() {
		sync.putEntry(KEY, null, field);
		// A value for generation 2 is held back. touchEntry with 2 then applies it and sends a
		// request carrying 5 = 2.
		push("7", 2);
		assertNull(page.slots[0].value);

		sync.touchEntry(KEY, 2);
		assertEquals("7", new String((char[]) page.slots[0].value));
		assertEquals(2, wire.table(1).findValue((short) 5));
	}

	@Test
	public void aClearedWidgetGetsNoMorePushes() {
		sync.putEntry(KEY, null, field);
		// After clearState, the same push that fills the slot in the first test must leave it
		// empty.
		field.clearState();
		push("42", -1);
		assertNull(page.slots[0].value);
	}
}
