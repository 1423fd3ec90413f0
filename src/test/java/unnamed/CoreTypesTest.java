/*
 * Tests three pieces of core code. HashedBytes must work as a Hashtable key that compares by
 * content, and its array comparisons must handle null. TaskScheduler must run one-shot, cancelled
 * and persistent callbacks to a Focusable correctly. Item.read must read on past an entry whose
 * nested table is absent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class CoreTypesTest {

	@Test
	public void hashedBytesKeysFindTheirEntries() {
		// A new HashedBytes with equal contents must find the entry, and one differing in a single
		// byte must not, so lookups depend on the bytes and not on the key object.
		Hashtable table = new Hashtable();
		table.put(new HashedBytes(new byte[] { 1, 2, 3 }), "page");
		assertEquals("page", table.get(new HashedBytes(new byte[] { 1, 2, 3 })));
		assertEquals(null, table.get(new HashedBytes(new byte[] { 1, 2, 4 })));
		// Two nulls compare equal, but an empty array or a char array against null compares
		// unequal.
		assertTrue(HashedBytes.equalBytes(null, null));
		assertFalse(HashedBytes.equalBytes(new byte[0], null));
		assertFalse(HashedBytes.equalChars("ab".toCharArray(), null));
		assertTrue(HashedBytes.equalChars("ab".toCharArray(), "ab".toCharArray()));
	}

	/**
	 * Records each callback as "type:payload" and wakes waitFor. waitFor polls every 50 ms and
	 * gives up after 5 seconds without failing, so the asserts report any shortfall.
	 */
	static class Recorder implements Focusable {
		final Vector calls = new Vector();

		public synchronized void onIdle(int type, Object payload) {
			calls.addElement(type + ":" + payload);
			notifyAll();
		}

		synchronized void waitFor(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (calls.size() < n && System.currentTimeMillis() < end) {
				wait(50);
			}
		}
	}

	@Test
	public void taskSchedulerRunsAScheduledTargetOnceUnlessPersistent() throws Exception {
		Recorder once = new Recorder();
		Recorder cancelled = new Recorder();
		Recorder repeated = new Recorder();
		TaskScheduler.schedule(once, 7, "x", 50, false);
		TaskScheduler.schedule(cancelled, 1, null, 300, false);
		TaskScheduler.schedule(repeated, 2, "r", 50, true);
		// Unscheduled straight after scheduling, so it must never be called.
		TaskScheduler.unschedule(cancelled, 1);
		repeated.waitFor(3);
		TaskScheduler.unschedule(repeated, 2);
		// Leaves time for a late second run of the one-shot target, or a run of the cancelled one,
		// to show up. The repeated target may still fire during this wait, so it is only checked
		// for at least three calls.
		Thread.sleep(500);
		assertEquals(1, once.calls.size());
		assertEquals("7:x", once.calls.elementAt(0));
		assertEquals(0, cancelled.calls.size());
		assertTrue(repeated.calls.size() >= 3);
	}

	/** An entry of type 302 without its nested table leaves it unset; the entries after it are read. */
	@Test
	public void anItemReadsOnPastAnEntryWithoutItsTable() {
		RequestBuffer message = new RequestBuffer(null, 8);
		message.add(3, (short) 35, new Integer(5));
		message.add(3, (short) 33, new Integer(302));
		message.add(3, (short) 35, new Integer(6));
		message.add(3, (short) 33, new Integer(401));
		message.add(3, (short) 34, new Integer(9));
		Item item = new Item();
		// The message is encoded to bytes and parsed back, so Item.read works on the parsed table
		// rather than on the RequestBuffer itself.
		item.read(ClientTest.parse(new CacheTest.Wire().encode(message)), null);
		assertEquals(null, item.entries[0].value);
		assertEquals(401, item.entries[1].param);
		assertEquals(9, item.entries[1].extra);
	}
}
