package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import aldadex.wab.me.CaptureCanvas;
import aldadex.wab.me.VideoTile;
import unnamed.Entry;

/**
 * The camera and microphone of the media stand-in through CaptureCanvas, from page "phone" (key 8
 * a photo, action 310; key 0 an audio clip, 314) and page "video" (key 2 a video, 312, into the
 * video tile): each goes into the folder the phone names for it and is uploaded to the stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptureCanvasTest {

	@BeforeClass
	public static void start() throws Exception {
		PhoneSession.start(null);
	}

	static void awaitCapture() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!(PhoneSession.current() instanceof CaptureCanvas)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(300);
	}

	@Test
	public void a_aPhotoIsTakenShownAndUploaded() throws Exception {
		PhoneSession.press('8');
		awaitCapture();
		PhoneSession.command("Take photo");
		PhoneSession.awaitPage();
		File photo = new File(PhoneSession.files, "e/photos/wave_tmp.png");
		byte[] bytes = Files.readAllBytes(photo.toPath());
		assertEquals((byte) 0x89, bytes[0]);
		assertEquals('P', bytes[1]);
		assertEquals("file:///e/photos/wave_tmp.png", PhoneSession.registered(7, "photo"));
		Image shown = (Image) PhoneSession.canvas.getSlot(5).value;
		assertTrue(shown.getHeight() <= 128);
		PhoneSession.upload("wave_tmp.png", bytes, "phone");
	}

	@Test
	public void b_aVideoIsRecordedIntoTheTileAndUploaded() throws Exception {
		PhoneSession.press('7');
		WidgetGroup video = PhoneSession.awaitPage("video");
		VideoTile tile = (VideoTile) video.children[1];
		PhoneSession.press('2');
		awaitCapture();
		PhoneSession.command("Record");
		Thread.sleep(500);
		PhoneSession.command("Stop");
		// The Stop task registers the clip, shows the page (flush) and only then puts the clip into
		// the tile; a flush on another thread can show the page before all of it.
		long end = System.currentTimeMillis() + 10000;
		while (!(tile.mediaNode.value instanceof Entry)
				|| !"file:///e/videos/wave_tmp.3gp".equals(((Entry) tile.mediaNode.value).name)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		PhoneSession.awaitPage("video");
		File clip = new File(PhoneSession.files, "e/videos/wave_tmp.3gp");
		byte[] bytes = Files.readAllBytes(clip.toPath());
		assertTrue(bytes.length > 0);
		assertEquals("file:///e/videos/wave_tmp.3gp", PhoneSession.registered(7, "video"));
		assertEquals("file:///e/videos/wave_tmp.3gp", ((Entry) tile.mediaNode.value).name);
		PhoneSession.upload("wave_tmp.3gp", bytes, "video");
		PhoneSession.press('0');
		PhoneSession.awaitPage();
	}

	@Test
	public void c_anAudioClipIsRecordedAndUploaded() throws Exception {
		PhoneSession.press('0');
		awaitCapture();
		PhoneSession.command("Record");
		Thread.sleep(500);
		PhoneSession.command("Stop");
		PhoneSession.awaitPage();
		File clip = new File(PhoneSession.files, "e/recordings/wave_tmp.amr");
		byte[] bytes = Files.readAllBytes(clip.toPath());
		assertTrue(bytes.length > 0);
		assertEquals("file:///e/recordings/wave_tmp.amr", PhoneSession.registered(7, "sound"));
		PhoneSession.upload("wave_tmp.amr", bytes, "phone");
	}

	/** Cancel gives the camera back: the next photo can be taken. */
	@Test
	public void d_afterCancelTheCameraTakesTheNextPhoto() throws Exception {
		new File(PhoneSession.files, "e/photos/wave_tmp.png").delete();
		PhoneSession.press('8');
		awaitCapture();
		PhoneSession.command("Cancel");
		PhoneSession.awaitPage();
		PhoneSession.press('8');
		awaitCapture();
		PhoneSession.command("Take photo");
		PhoneSession.awaitPage();
		assertTrue(new File(PhoneSession.files, "e/photos/wave_tmp.png").exists());
	}

	/** A folder where the photo's file goes: the failure is shown and no file is registered. */
	@Test
	public void e_aPhotoThatCannotBeSavedIsNotRegistered() throws Exception {
		File photo = new File(PhoneSession.files, "e/photos/wave_tmp.png");
		photo.delete();
		PhoneSession.mkdirs(new File(photo, "album"));
		PhoneSession.press('8');
		awaitCapture();
		PhoneSession.command("Take photo");
		long end = System.currentTimeMillis() + 10000;
		while (PhoneSession.registered(7, "photo") != null) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		PhoneSession.awaitMessage("could not be");
		PhoneSession.delete(photo);
	}
}
