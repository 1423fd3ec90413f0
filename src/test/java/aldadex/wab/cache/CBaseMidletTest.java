/*
 * Runs the MIDlet in a headless MicroEmulator from a generated JAD whose only account points at a
 * local port with no listener, so the connection never succeeds. The test then works the screens
 * through DisplayAccess.commandAction and waits on the current Displayable with the two await
 * helpers. Its steps build on one another: the deletes, the empty list and the final quit depend
 * on what earlier steps left behind.
 */
package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.Cache;
import unnamed.LocaleStrings;

/**
 * The MIDlet as a user meets it with the server stopped: the connection fails with the code's
 * own message, OK leads to the accounts list, and the list's commands work.
 */
public class CBaseMidletTest {

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Polls every 20 ms for up to 10 s, then asserts. The failure message names whatever was
	 * showing at the end.
	 */
	static Displayable await(Class type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Displayable d = display().getCurrent();
		while (!type.isInstance(d) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			d = display().getCurrent();
		}
		assertTrue("showing " + d, type.isInstance(d));
		return d;
	}

	/**
	 * Waits for that exact instance rather than a class, because the error form, details form and
	 * list are distinct objects.
	 */
	private static Displayable await(Displayable expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (display().getCurrent() != expected && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertSame(expected, display().getCurrent());
		return expected;
	}

	/**
	 * Returns -1 when no entry has that text.
	 */
	private static int indexOf(List list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void failedConnectionLeadsToTheAccountsWhoseCommandsWork() throws Exception {
		// Opening and closing a datagram socket gives a local port number whose socket is
		// released, so the account points at a port with nothing bound to it.
		DatagramSocket unused = new DatagramSocket();
		int closedPort = unused.getLocalPort();
		unused.close();
		File jad = File.createTempFile("closed", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: WAB,/icon.png,aldadex.wab.cache.CBaseMidlet\nMIDlet-Name: WAB\nMIDlet-Vendor: test\n"
				+ "MIDlet-Version: 1.0.1\nFavorites: Local,127.0.0.1," + closedPort + ",icon.png,demo,demo,start\n"
				+ "x-display-connection-warning: false\n");
		w.close();
		// With the system class loader, the MIDlet's classes are the ones the test sees, so the
		// cast below and the reads of its static fields work.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "aldadex.wab.cache.CBaseMidlet" });
		CBaseMidlet midlet = (CBaseMidlet) MIDletBridge.getCurrentMIDlet();

		// Connecting to the first account (the handshake under way); the loading window runs out
		// with no answer.
		await(MainCanvas.class);
		long end = System.currentTimeMillis() + 10000;
		// State 1 is the handshake. The loading failure is then raised directly instead of waiting
		// out its window.
		while (midlet.transport == null || midlet.transport.state != 1) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		MainCanvas.instance.showLoadingFailure();
		await(midlet.errorForm);
		assertEquals(LocaleStrings.getString("lit_NO_SOCKET"), midlet.errorItem.getText());

		display().commandAction(CBaseMidlet.okCommand, midlet.errorForm);
		List list = (List) await(midlet.favoritesList);
		assertEquals(1, list.size());
		assertEquals("Local", list.getString(0));

		// New, with the name and server checks.
		display().commandAction(midlet.newCommand, list);
		await(midlet.detailsForm);
		// An empty save reports the missing name first, and only once a name is set does it report
		// the missing server.
		display().commandAction(CBaseMidlet.saveCommand, midlet.detailsForm);
		assertEquals(LocaleStrings.getString("lit_NAME_REQUIRED"), midlet.statusItem.getText());
		midlet.nameField.setString("Two");
		display().commandAction(CBaseMidlet.saveCommand, midlet.detailsForm);
		assertEquals(LocaleStrings.getString("lit_SERVER_REQUIRED"), midlet.statusItem.getText());
		midlet.serverField.setString("127.0.0.1");
		midlet.portField.setString("4000");
		display().commandAction(CBaseMidlet.saveCommand, midlet.detailsForm);
		await(list);
		assertEquals(2, list.size());

		// Edit keeps the other fields; Delete removes the entry.
		list.setSelectedIndex(indexOf(list, "Two"), true);
		display().commandAction(midlet.editCommand, list);
		await(midlet.detailsForm);
		// The port saved earlier is still in the form when the entry is edited.
		assertEquals("4000", midlet.portField.getString());
		midlet.nameField.setString("Second");
		display().commandAction(CBaseMidlet.saveCommand, midlet.detailsForm);
		await(list);
		assertTrue(indexOf(list, "Second") >= 0);
		list.setSelectedIndex(indexOf(list, "Second"), true);
		display().commandAction(midlet.deleteCommand, list);
		// Delete acts at once and the list stays current, so no wait is needed.
		assertEquals(1, list.size());

		display().commandAction(CBaseMidlet.aboutCommand, list);
		await(midlet.aboutForm);
		display().commandAction(CBaseMidlet.okCommand, midlet.aboutForm);
		await(list);
		display().commandAction(CBaseMidlet.helpCommand, list);
		await(midlet.helpTextForm);
		display().commandAction(CBaseMidlet.okCommand, midlet.helpTextForm);
		await(list);

		display().commandAction(midlet.clearCacheCommand, list);
		assertEquals(0, Cache.instance.cacheKey.data.length);

		// With no account left, a start (over the canvas, as at launch) shows the empty list.
		list.setSelectedIndex(0, true);
		display().commandAction(midlet.deleteCommand, list);
		assertEquals(0, list.size());
		// The canvas is put back as current, as at launch, so that showMainList starts from the
		// same screen and must switch to the now-empty list.
		midlet.display.setDisplayable(midlet.display);
		await(midlet.display);
		midlet.showMainList();
		await(list);

		display().commandAction(CBaseMidlet.quitCommand, list);
		// Quit ends the MIDlet, after which the bridge no longer holds a context for it.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
