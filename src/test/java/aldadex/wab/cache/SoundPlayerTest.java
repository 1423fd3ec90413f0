package aldadex.wab.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import aldadex.wab.me.VideoTile;

/**
 * A sound of the server played by SoundPlayer from page "phone" (key *, action 409: the server
 * answers where it is, 4-2-tune.txt, and the phone plays it from the stand-in's HTTP address),
 * with the player's status on the page's status cell.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPlayerTest {

	@BeforeClass
	public static void start() throws Exception {
		PhoneSession.start(null);
		PhoneSession.write(new File(PhoneSession.data, "uploads/tune.wav"), new byte[16000]);
		PhoneSession.write(new File(PhoneSession.data, "uploads/clip.3gp"), new byte[16000]);
	}

	static String status() {
		TextEditor cell = PhoneSession.canvas.textInputSlot;
		return cell == null || cell.item.value == null ? null : new String((char[]) cell.item.value);
	}

	@Test
	public void a_theServersSoundPlaysWithItsStatusAndStopsOnASecondPress() throws Exception {
		PhoneSession.press('*');
		PhoneSession.awaitLog("4/2 {7/231=\"tune\"}");
		long end = System.currentTimeMillis() + 10000;
		while (!MainCanvas.playerPlayingText.equals(status())) {
			assertTrue(status(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		PhoneSession.press('*');
		assertNull(PhoneSession.field(PhoneSession.canvas.getRadioListener(), "player"));
		end = System.currentTimeMillis() + 10000;
		while (!" ".equals(status())) {
			assertTrue(status(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** After the sound is stopped, the media the server sends next still reach their tile. */
	@Test
	public void b_aVideoTileGetsItsVideoAfterTheSoundWasStopped() throws Exception {
		PhoneSession.press('7');
		WidgetGroup video = PhoneSession.awaitPage("video");
		VideoTile tile = (VideoTile) video.children[1];
		long end = System.currentTimeMillis() + 10000;
		while (PhoneSession.field(tile, "player") == null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
