package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Text messages from page "phone" (key 4, action 102: "Hello from the stand-in" to 12345), sent
 * by SmsSender through the SMS stand-in into the phone's outbox.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsSenderTest {

	@BeforeClass
	public static void start() throws Exception {
		PhoneSession.start(null);
	}

	@Test
	public void a_aTextMessageLandsInTheOutbox() throws Exception {
		File sent = new File(PhoneSession.outbox, "outbox.txt");
		PhoneSession.press('4');
		long end = System.currentTimeMillis() + 10000;
		while (!sent.exists()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(200);
		assertEquals("sms://12345\tHello from the stand-in\n", PhoneSession.read(sent));
	}

	/** The network refuses the message (no outbox): the code the canvas shows is 106. */
	@Test
	public void b_aRefusedMessageShowsCode106() throws Exception {
		File sent = new File(PhoneSession.outbox, "outbox.txt");
		assertTrue(sent.delete());
		assertTrue(PhoneSession.outbox.delete());
		PhoneSession.press('4');
		PhoneSession.awaitMessage("code:106");
	}
}
