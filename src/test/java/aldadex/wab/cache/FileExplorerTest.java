package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;

import aldadex.wab.me.VideoTile;
import unnamed.Entry;

/**
 * Files of the phone picked with FileExplorer from page "phone" (key 5 an image, action 311; key 6
 * an audio file, 315) and page "video" (key 1 a video file, 313, into the video tile), and
 * uploaded to the stand-in (the right soft key, action 303).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileExplorerTest {

	static byte[] png;

	@BeforeClass
	public static void start() throws Exception {
		PhoneSession.start(null);
		png = PhoneSession.readAll(FileExplorerTest.class.getResourceAsStream("/icon.png"));
		PhoneSession.mkdirs(new File(PhoneSession.files, "c/pics"));
		PhoneSession.write(new File(PhoneSession.files, "c/pics/pic.png"), png);
		PhoneSession.mkdirs(new File(PhoneSession.files, "c/tunes"));
		PhoneSession.write(new File(PhoneSession.files, "c/tunes/song.mp3"), new byte[3000]);
		PhoneSession.mkdirs(new File(PhoneSession.files, "c/films"));
		PhoneSession.write(new File(PhoneSession.files, "c/films/clip.3gp"), new byte[16000]);
	}

	/**
	 * Opens the browser with key, in a mode other than the last one: it is laid out and lists the
	 * roots (depth 0).
	 */
	static FileExplorer open(int key) throws Exception {
		PhoneSession.press(key);
		long end = System.currentTimeMillis() + 10000;
		while (!(PhoneSession.canvas.rootScreen.wrapped instanceof FileExplorer)
				|| ((FileExplorer) PhoneSession.canvas.rootScreen.wrapped).folderDepth != 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(300);
		return (FileExplorer) PhoneSession.canvas.rootScreen.wrapped;
	}

	/** Moves down to the row of name (row 0 is "..") and opens it. */
	static void choose(FileExplorer browser, String name) throws Exception {
		int row = 1;
		while (!name.equals(browser.entryNames[row - 1])) {
			row++;
		}
		for (int i = 0; i < row; i++) {
			PhoneSession.pressGame(Canvas.DOWN);
		}
		PhoneSession.pressGame(Canvas.FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (PhoneSession.canvas.rootScreen.wrapped == browser && !browser.currentPath.toString().endsWith(name)) {
			assertTrue(browser.currentPath.toString(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	@Test
	public void a_anImageFileIsPickedShownAndUploaded() throws Exception {
		FileExplorer browser = open('5');
		choose(browser, "c/");
		choose(browser, "pics/");
		// An image is previewed first; Done (the left soft key) picks it.
		choose(browser, "pic.png");
		PhoneSession.press(-21);
		PhoneSession.awaitPage();
		assertEquals("file://localhost/c/pics/pic.png", PhoneSession.registered(7, "photo"));
		assertTrue(PhoneSession.canvas.getSlot(5).value instanceof Image);
		PhoneSession.upload("pic.png", png, "phone");
	}

	@Test
	public void b_anAudioFileIsPickedAndUploaded() throws Exception {
		FileExplorer browser = open('6');
		choose(browser, "c/");
		choose(browser, "tunes/");
		choose(browser, "song.mp3");
		PhoneSession.awaitPage();
		assertEquals("file://localhost/c/tunes/song.mp3", PhoneSession.registered(7, "sound"));
		PhoneSession.upload("song.mp3", new byte[3000], "phone");
	}

	@Test
	public void c_aVideoFileIsPickedPlayedInTheTileAndUploaded() throws Exception {
		PhoneSession.press('7');
		WidgetGroup video = PhoneSession.awaitPage("video");
		VideoTile tile = (VideoTile) video.children[1];
		FileExplorer browser = open('1');
		choose(browser, "c/");
		choose(browser, "films/");
		choose(browser, "clip.3gp");
		PhoneSession.awaitPage("video");
		assertEquals("file://localhost/c/films/clip.3gp", PhoneSession.registered(7, "video"));
		Entry entry = (Entry) tile.mediaNode.value;
		assertEquals("file://localhost/c/films/clip.3gp", entry.name);
		assertEquals(5, entry.format);
		Player player = (Player) PhoneSession.field(tile, "player");
		assertTrue(player.getState() == Player.STARTED || player.getState() == Player.CLOSED);
		PhoneSession.upload("clip.3gp", new byte[16000], "video");
		PhoneSession.press('0');
		PhoneSession.awaitPage();
	}

	/** Each opening lays the browser out with the page's theme, and leaves the theme stack as it was. */
	@Test
	public void d_theBrowserOpensAgainAndAgain() throws Exception {
		for (int i = 0; i < 10; i++) {
			open(i % 2 == 0 ? '5' : '6');
			PhoneSession.press(-22);
			PhoneSession.awaitPage();
		}
	}

	/** Browsing into folders leaves open no file connection but the last listing's. */
	@Test
	public void e_browsingLeavesOneFileConnectionOpen() throws Exception {
		java.util.List connections = (java.util.List) PhoneSession.field(ImplFactory.getCGFImplementation("file:///"),
				"openConnection");
		int before = connections.size();
		FileExplorer browser = open('5');
		choose(browser, "c/");
		choose(browser, "pics/");
		assertTrue("open " + connections.size(), connections.size() <= before + 1);
	}
}
