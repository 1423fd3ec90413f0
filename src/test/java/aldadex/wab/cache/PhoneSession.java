/*
 * Sets up a temporary phone and a local page server, starts the MIDlet headlessly on them, and
 * gives the tests helpers to drive and inspect it. start builds the folder tree, starts the
 * server, rewrites the page files to point at its upload port, sets the system properties and the
 * file-system root, and only then launches the MIDlet and waits for page "phone". Key presses go
 * through EventThread, so they run on the display's event thread. The await helpers poll every 20
 * ms for up to 10 s. State lives in static fields, so every other helper needs start to have run
 * first.
 */
package aldadex.wab.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.DocumentSession;
import wabserver.Main;

/**
 * The MIDlet logged in to the stand-in server and showing page "phone" (src/test/resources/devices;
 * page "video" is a key away), with the emulated phone in a temporary folder: its file system
 * (roots c/ and e/, with the folders the device properties name), its contacts file and its SMS
 * outbox. Once per JVM.
 */
public class PhoneSession {

	/**
	 * Temporary folder that holds everything below: the file system, the contacts file, the outbox
	 * and the server's data.
	 */
	static File root;
	static File files;
	static File data;
	static File contacts;
	static File outbox;
	static Main server;
	/**
	 * Everything the server prints; awaitLog searches the whole text each time, so a line printed
	 * earlier still matches.
	 */
	static ByteArrayOutputStream log = new ByteArrayOutputStream();
	static MainCanvas canvas;

	/** Starts it all; contactLines are the contacts file's lines (null for none). */
	static void start(String contactLines) throws Exception {
		// A shutdown hook deletes the tree recursively, because File.delete cannot remove a folder
		// that still has entries.
		root = Files.createTempDirectory("phone").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(root);
			}
		});
		files = new File(root, "files");
		mkdirs(new File(files, "c"));
		// These e/ folders are the ones the fileconn.dir properties below point at, so they must
		// exist before the MIDlet asks for them.
		mkdirs(new File(files, "e/private"));
		mkdirs(new File(files, "e/photos"));
		mkdirs(new File(files, "e/videos"));
		mkdirs(new File(files, "e/recordings"));
		// The contacts path is set as wab.pim.file even when no lines are given; the file is only
		// written when contactLines is not null.
		contacts = new File(root, "contacts.txt");
		if (contactLines != null) {
			write(contacts, contactLines);
		}
		outbox = new File(root, "sms");
		mkdirs(outbox);

		data = new File(root, "server");
		mkdirs(new File(data, "uploads"));
		// Files.copy refuses an existing target, which holds here because data is new inside a
		// fresh temporary folder.
		copy(new File("stubs/server/accounts.txt"), new File(data, "accounts.txt"));
		copy(new File("stubs/server/1-1.txt"), new File(data, "1-1.txt"));
		server = Main.start(0, data, new PrintStream(log, true));
		String http = "http://127.0.0.1:" + server.getUploadPort();
		String[] pages = { "phone.txt", "video.txt", "4-2-tune.txt", "4-2-clip.txt" };
		for (int i = 0; i < pages.length; i++) {
			InputStream in = new FileInputStream(new File("stubs/server", pages[i]));
			// Each page file has the fixed local upload address replaced by this server's upload
			// port, so uploads from the pages reach this server.
			String text = new String(readAll(in), "UTF-8").replaceAll("http://127.0.0.1:45455", http);
			write(new File(data, pages[i]), text);
			// Names with a dash are already keyed answers. Only phone.txt and video.txt get a
			// copy, for example phone.txt becomes 8-3-phone.txt, the file upload waits to see
			// sent.
			if (pages[i].indexOf('-') < 0) {
				// The answer to the page's upload commit (8/3) is the page again.
				write(new File(data, "8-3-" + pages[i]), text);
			}
		}

		// These properties and the file-system registration must precede Headless.main so the
		// MIDlet finds them when it starts.
		System.setProperty("wab.pim.file", contacts.getPath());
		System.setProperty("microedition.pim.version", "1.0");
		System.setProperty("wab.sms.outbox", outbox.getPath());
		System.setProperty("supports.video.capture", "true");
		System.setProperty("supports.audio.capture", "true");
		System.setProperty("video.snapshot.encodings", "encoding=png");
		System.setProperty("fileconn.dir.private", "file:///e/private/");
		System.setProperty("fileconn.dir.photos", "file:///e/photos/");
		System.setProperty("fileconn.dir.videos", "file:///e/videos/");
		System.setProperty("fileconn.dir.recordings", "file:///e/recordings/");
		Map params = new HashMap();
		params.put("fsRoot", files.getAbsolutePath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(params);

		File jad = new File(root, "phone.jad");
		// The Favorites entry gives the MIDlet the server's host and port, the login demo/demo and
		// the start page phone.
		write(jad, "MIDlet-1: WAB,/icon.png,aldadex.wab.cache.CBaseMidlet\nMIDlet-Name: WAB\nMIDlet-Vendor: test\n"
				+ "MIDlet-Version: 1.0.1\nFavorites: Local,127.0.0.1," + server.getPort()
				+ ",icon.png,demo,demo,phone\nx-display-connection-warning: false\n");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "aldadex.wab.cache.CBaseMidlet" });
		long end = System.currentTimeMillis() + 10000;
		// The canvas instance appears asynchronously after Headless.main returns, so it is polled
		// with a 10 s limit.
		while (MainCanvas.instance == null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		canvas = MainCanvas.instance;
		awaitPage();
	}

	/** Waits until page "phone" is shown, laid out, and takes keys (no message over it). */
	static WidgetGroup awaitPage() throws Exception {
		return awaitPage("phone");
	}

	/** Waits until the page of this main key is shown, laid out, and takes keys. */
	static WidgetGroup awaitPage(String page) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Shown means: the session's main key (a char array, so compared as a String) equals
			// page, connectionState is above 1, nothing is loading, the root screen wraps a
			// WidgetGroup at level 0, the canvas is the current displayable and no message covers
			// it.
			if (DocumentSession.instance != null && DocumentSession.instance.mainkey != null
					&& new String(DocumentSession.instance.mainkey).equals(page) && canvas.connectionState > 1
					&& !canvas.loadingActive && canvas.rootScreen.wrapped instanceof WidgetGroup
					&& canvas.rootScreen.wrapped.level == 0 && current() == canvas
					&& !((Boolean) field(canvas, "messageActive")).booleanValue()) {
				return (WidgetGroup) canvas.rootScreen.wrapped;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("page " + page + " not shown");
	}

	/** Waits until the server has printed a line containing text. */
	static void awaitLog(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (log.toString().indexOf(text) < 0) {
			assertTrue("server printed " + text + ":\n" + log, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Uploads the page's files (the right soft key); the server answers with the page again. */
	static void upload(String name, byte[] content, String page) throws Exception {
		// The right soft key. The checks that follow come in order: the server reports keeping the
		// file, its bytes equal content, then the server sends the 8-3 answer.
		press(-22);
		awaitLog("bytes kept as " + new File(new File(data, "uploads"), name).getPath());
		assertArrayEquals(content, Files.readAllBytes(new File(data, "uploads/" + name).toPath()));
		awaitLog("sent 8-3-" + page + ".txt");
		// The same page name holds before and after the answer, so the pause gives the answer time
		// to be applied before awaitPage checks.
		Thread.sleep(500);
		awaitPage(page);
	}

	static void press(int keyCode) throws InterruptedException {
		EventThread.press(canvas, keyCode);
	}

	static void pressGame(int gameAction) throws InterruptedException {
		// getKeyCode turns a game action such as Canvas.DOWN into this device's key code.
		press(canvas.getKeyCode(gameAction));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Runs the command of the current displayable whose label is label. */
	static void command(String label) throws Exception {
		Displayable d = current();
		// getCommands is not public on Displayable, so it is reached by reflection. The first
		// command whose label matches runs; if none matches, an AssertionError names the
		// displayable.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		getCommands.setAccessible(true);
		java.util.Vector commands = (java.util.Vector) getCommands.invoke(d, new Object[0]);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** The url registered for upload as resource name of group. */
	static String registered(int group, String name) throws Exception {
		// findResource is private. Its result array carries the url at index 3, and null means
		// nothing is registered under that group and name.
		Method find = DocumentSession.class.getDeclaredMethod("findResource", new Class[] { int.class, char[].class });
		find.setAccessible(true);
		Object[] res = (Object[]) find.invoke(DocumentSession.instance, new Object[] { new Integer(group), name.toCharArray() });
		return res == null ? null : (String) res[3];
	}

	static Object field(Object target, String name) throws Exception {
		Class c = target.getClass();
		// getDeclaredField sees only one class, so the search climbs superclasses and rethrows
		// NoSuchFieldException once it passes the top.
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	/** The last message the canvas showed (MainCanvas.emitChars), or null. */
	static String message() throws Exception {
		// messageView is null until the canvas has shown a message.
		TextEditor view = (TextEditor) field(canvas, "messageView");
		return view == null ? null : new String(view.text);
	}

	/** Waits until the canvas has shown a message containing text. */
	static void awaitMessage(String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (message() == null || message().indexOf(text) < 0) {
			assertTrue("message " + text + ", not " + message(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void delete(File file) {
		File[] inside = file.listFiles();
		// Children are deleted first; listFiles returns null for a plain file, which ends the
		// recursion.
		for (int i = 0; inside != null && i < inside.length; i++) {
			delete(inside[i]);
		}
		file.delete();
	}

	static void mkdirs(File dir) {
		// Passes whether the folder already existed or was just created.
		assertTrue(dir.isDirectory() || dir.mkdirs());
	}

	static void write(File file, String text) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static void copy(File from, File to) throws Exception {
		Files.copy(from.toPath(), to.toPath());
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until read returns 0 or -1, then closes the stream itself.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
