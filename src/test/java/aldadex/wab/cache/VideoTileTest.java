package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.BeforeClass;
import org.junit.Test;

import aldadex.wab.me.VideoTile;

/**
 * The video tile of page "video": it asks the server for its video (4-2-clip.txt answers the
 * stand-in's HTTP address), plays it on the canvas at its size, and key # (action 406) shows it
 * full screen until the next key.
 */
public class VideoTileTest {

	@BeforeClass
	public static void start() throws Exception {
		PhoneSession.start(null);
		PhoneSession.write(new File(PhoneSession.data, "uploads/clip.3gp"), new byte[16000]);
	}

	@Test
	public void theTilePlaysTheServersVideoAndGoesFullScreen() throws Exception {
		PhoneSession.press('7');
		WidgetGroup video = PhoneSession.awaitPage("video");
		VideoTile tile = (VideoTile) video.children[1];
		long end = System.currentTimeMillis() + 10000;
		while (PhoneSession.field(tile, "player") == null
				|| ((Player) PhoneSession.field(tile, "player")).getState() != Player.STARTED) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		PhoneSession.awaitLog("4/2 {7/231=\"clip\"}");
		VideoControl control = (VideoControl) PhoneSession.field(tile, "videoControl");
		assertEquals(120, control.getDisplayWidth());
		assertEquals(90, control.getDisplayHeight());
		PhoneSession.press('#');
		assertEquals(PhoneSession.canvas.getWidth(), control.getDisplayWidth());
		PhoneSession.press('5');
		assertEquals(120, control.getDisplayWidth());

		// Full screen while the tile has no video yet (here the server does not answer): the
		// screen is cleared while it lasts, and the next paint after it draws the whole page.
		PhoneSession.press('0');
		PhoneSession.awaitPage("phone");
		new File(PhoneSession.data, "4-2-clip.txt").delete();
		PhoneSession.press('7');
		PhoneSession.awaitPage("video");
		PhoneSession.press('#');
		EventThread.paint(PhoneSession.canvas, Image.createImage(1, 1).getGraphics());
		PhoneSession.press('5');
		Image screen = Image.createImage(PhoneSession.canvas.getWidth(), PhoneSession.canvas.getHeight());
		EventThread.paint(PhoneSession.canvas, screen.getGraphics());
		int[] rgb = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		// a new image is white: only what the paint left out stays white
		assertTrue((rgb[rgb.length - 1] & 0xffffff) != 0xffffff);
	}
}
