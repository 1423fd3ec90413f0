package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.DocumentSession;
import wabserver.Main;

/**
 * The MIDlet against the stand-in server and its page files (stubs/server): the start page's
 * link by key, back with the focus restored, a form filled in and sent (action 302), the value
 * the server pushes for a named widget, and exit (the session ends, the MIDlet is destroyed).
 */
public class NavigationTest {

	static MainCanvas canvas;
	static ByteArrayOutputStream log = new ByteArrayOutputStream();

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until the page of this main key is shown, laid out, and takes keys. */
	private static WidgetGroup await(String page) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (DocumentSession.instance != null && DocumentSession.instance.mainkey != null
					&& new String(DocumentSession.instance.mainkey).equals(page) && canvas.connectionState > 1
					&& !canvas.loadingActive && canvas.rootScreen.wrapped instanceof WidgetGroup
					&& canvas.rootScreen.wrapped.level == 0) {
				return (WidgetGroup) canvas.rootScreen.wrapped;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("page " + page + " not shown");
	}

	/** Waits until the server has printed a line containing text. */
	private static void awaitLog(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (log.toString().indexOf(text) < 0) {
			assertTrue("server printed " + text + ":\n" + log, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void press(int keyCode) throws InterruptedException {
		EventThread.press(canvas, keyCode);
	}

	private static void pressGame(int gameAction) throws InterruptedException {
		press(canvas.getKeyCode(gameAction));
	}

	@Test
	public void linkBackFormAndExit() throws Exception {
		Main server = Main.start(0, new File("stubs/server"), new PrintStream(log, true));
		File jad = File.createTempFile("nav", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: WAB,/icon.png,aldadex.wab.cache.CBaseMidlet\nMIDlet-Name: WAB\nMIDlet-Vendor: test\n"
				+ "MIDlet-Version: 1.0.1\nFavorites: Local,127.0.0.1," + server.getPort() + ",icon.png,demo,demo,start\n"
				+ "x-display-connection-warning: false\n");
		w.close();
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "aldadex.wab.cache.CBaseMidlet" });
		CBaseMidlet midlet = (CBaseMidlet) MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + 10000;
		while (MainCanvas.instance == null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		canvas = MainCanvas.instance;

		// The start page: its named label goes to the server (Registry), which pushes a value.
		WidgetGroup start = await("start");
		assertEquals(1, start.focusIndex);
		awaitLog("names added 14/1 {1/1=\"news\" 4/207=1}");
		awaitLog("sent later names added");
		ToggleItem news = (ToggleItem) start.children[8];
		end = System.currentTimeMillis() + 5000;
		while (!"News: pushed by the server (14-1.txt)".equals(new String(news.renderer.text))) {
			assertTrue(new String(news.renderer.text), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}

		// Link: the second link (action 509, the page name from a slot) opens page 2.
		pressGame(Canvas.DOWN);
		assertEquals(2, start.focusIndex);
		pressGame(Canvas.FIRE);
		await("page2");
		awaitLog("page by key 8/4 {1/227=\"page2\"}");

		// Back (the right soft key): the start page again, from the page cache, with the focus it
		// had.
		press(-22);
		start = await("start");
		awaitLog("page from cache 8/7 {1/227=\"start\"}");
		assertEquals(2, start.focusIndex);

		// The form: typed on the keypad (multi-tap: 2 is "a", 3 is "d"), typed in the text box,
		// a checkbox checked, the third colour chosen; sent with action 302.
		pressGame(Canvas.DOWN);
		pressGame(Canvas.FIRE);
		WidgetGroup form = await("form");
		assertEquals(1, form.focusIndex);
		press('2');
		press('3');
		pressGame(Canvas.DOWN);
		pressGame(Canvas.FIRE);
		end = System.currentTimeMillis() + 5000;
		while (!(display().getCurrent() instanceof TextBox)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		TextBox box = (TextBox) display().getCurrent();
		box.setString("Lisbon");
		display().commandAction(CBaseMidlet.okCommand, box);
		pressGame(Canvas.DOWN);
		pressGame(Canvas.FIRE);
		pressGame(Canvas.DOWN);
		pressGame(Canvas.FIRE);
		pressGame(Canvas.DOWN);
		pressGame(Canvas.FIRE);
		assertEquals("blue", new String(form.children[4].getText()));
		pressGame(Canvas.DOWN);
		pressGame(Canvas.FIRE);
		await("thanks");
		awaitLog("action 8/3 {6/35=5 10/34={1/64=\"contact\" 1/61=\"colour\" 1/62=\"blue\" 1/61=\"mail\" 1/62=\"yes\" "
				+ "1/61=\"city\" 1/62=\"Lisbon\" 1/61=\"name\" 1/62=\"ad\"} 1/227=\"form\" 4/31=1}");

		// Back to the start page; the left soft key exits.
		press(-22);
		await("start");
		awaitLog("page from cache 8/7 {1/227=\"start\"}\nsession 1: names added");

		// Over a message the left soft key opens the connection help; Exit on it, and on the
		// version form its About opens, brings the page back with the message gone.
		for (int i = 0; i < 2; i++) {
			canvas.emitChars("The service is offline.".toCharArray(), true, false);
			press(-21);
			Displayable help = CBaseMidletTest.await(Form.class);
			if (i == 1) {
				display().commandAction(CBaseMidlet.aboutCommand, help);
				end = System.currentTimeMillis() + 10000;
				while (display().getCurrent() == help) {
					assertTrue(System.currentTimeMillis() < end);
					Thread.sleep(20);
				}
			}
			display().commandAction(CBaseMidlet.quitCommand, CBaseMidletTest.await(Form.class));
			CBaseMidletTest.await(MainCanvas.class);
		}
		press(-21);
		awaitLog("session 1: close");
		end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getMIDletContext(midlet) != null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(midlet));
		server.close();
	}
}
