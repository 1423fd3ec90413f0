/*
 * Drives the contacts features of page "phone" against one session started with a three-contact
 * file, in test-name order. The order matters: test c appends a contact that test d expects in the
 * export, and test e removes the PIM property that test f puts back. The helpers wait by polling
 * with 10 s limits.
 */
package aldadex.wab.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.RequestBuffer;
import unnamed.Widget;

/**
 * The phone's contacts from page "phone": the picker (key 1, action 600) over the contacts file
 * of the PIM stand-in, a contact the server supplies saved into it (key 2, action 602), and the
 * export to wavePIM.xml (key 3, action 603).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PimContactScreenTest {

	/**
	 * The page as first shown; each test waits for the page again rather than relying on it.
	 */
	static WidgetGroup page;

	@BeforeClass
	public static void start() throws Exception {
		// One contact per line, with tab-separated FIELD=value pairs; the first contact has two
		// numbers.
		PhoneSession.start("FN=Ann Lee\tTEL.MOBILE=+3456\tTEL.HOME=555\nFN=Bob Stone\tTEL.MOBILE=777\n"
				+ "FN=Carl Weiss\tTEL.MOBILE=999\n");
		page = PhoneSession.awaitPage();
	}

	/** Opens the picker with key 1 and waits until it has loaded the contacts. */
	static PimContactScreen openPicker() throws Exception {
		// Waiting for the page first makes sure key 1 reaches the page, not a screen left over
		// from an earlier test.
		PhoneSession.awaitPage();
		PhoneSession.press('1');
		long end = System.currentTimeMillis() + 10000;
		// Waits until the picker is on screen and loadPending is clear, then pauses 300 ms before
		// keys are sent.
		while (!(PhoneSession.canvas.rootScreen.wrapped instanceof PimContactScreen)
				|| ((PimContactScreen) PhoneSession.canvas.rootScreen.wrapped).loadPending) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(300);
		return (PimContactScreen) PhoneSession.canvas.rootScreen.wrapped;
	}

	static void awaitMatches(PimContactScreen picker, int count) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Waits for an exact count, so a filter that has not yet narrowed the list keeps the loop
		// going.
		while (picker.matchCount != count) {
			assertTrue("matches " + picker.matchCount, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Widget contactPanel() throws Exception {
		// The widget at index 3 of the canvas's private actionTargets array; tests a and b read
		// the chosen number from its text.
		return ((Widget[]) PhoneSession.field(PhoneSession.canvas, "actionTargets"))[3];
	}

	@Test
	public void a_theChosenContactsNameAndNumberReachThePage() throws Exception {
		PimContactScreen picker = openPicker();
		assertTrue(picker.loaded);
		// Multi-tap: three presses of 5 are "l", the start of "Lee".
		PhoneSession.press('5');
		PhoneSession.press('5');
		PhoneSession.press('5');
		// Only "Ann Lee" has a word starting with "l", so one match is expected.
		awaitMatches(picker, 1);
		PhoneSession.pressGame(Canvas.FIRE);
		PhoneSession.awaitPage();
		assertEquals("Ann Lee", new String((char[]) PhoneSession.canvas.getSlot(3).value));
		// The panel gets the mobile number +3456, not the home number 555.
		assertEquals("+3456", new String(contactPanel().text));
		assertTrue(contactPanel().userData instanceof RequestBuffer);
	}

	/** In number mode (#) the digits filter by number, and the row chosen is the one shown. */
	@Test
	public void b_digitsInNumberModeChooseTheContactWithThatNumber() throws Exception {
		PimContactScreen picker = openPicker();
		PhoneSession.press('#');
		// In number mode, 9 matches only 999; +3456, 555 and 777 contain no 9, so exactly one
		// match is Carl Weiss.
		PhoneSession.press('9');
		awaitMatches(picker, 1);
		PhoneSession.pressGame(Canvas.FIRE);
		PhoneSession.awaitPage();
		assertEquals("Carl Weiss", new String((char[]) PhoneSession.canvas.getSlot(3).value));
		assertEquals("999", new String(contactPanel().text));
	}

	@Test
	public void c_aContactTheServerSuppliesIsSavedIntoThePhone() throws Exception {
		PhoneSession.awaitPage();
		PhoneSession.press('2');
		long end = System.currentTimeMillis() + 10000;
		// The load flag is not checked here; the fixed 500 ms pause comes before FIRE instead.
		while (!(PhoneSession.canvas.rootScreen.wrapped instanceof PimContactScreen)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(500);
		// The add row is chosen.
		PhoneSession.pressGame(Canvas.FIRE);
		PhoneSession.awaitMessage("Contact added");
		// The new contact is appended after the existing last line, in the field order this string
		// shows.
		assertTrue(PhoneSession.read(PhoneSession.contacts).endsWith("\nNAME.FAMILY=Ex\tNAME.GIVEN=Dora\tNAME.OTHER=Mae"
				+ "\tNICKNAME=Dee\tTEL.MOBILE=+111\tTEL.HOME=222\tEMAIL=dora@example.org\tBIRTHDAY=1990-03-05\tORG=Acme"
				+ "\tTITLE=Boss\n"));
	}

	@Test
	public void d_theExportWritesWavePimXmlAndRegistersIt() throws Exception {
		File export = new File(PhoneSession.files, "e/private/wavePIM.xml");
		PhoneSession.awaitPage();
		PhoneSession.press('3');
		long end = System.currentTimeMillis() + 10000;
		// The export counts as done once slot 4 holds text starting with "4 "; after test c the
		// contacts file holds four contacts.
		while (PhoneSession.canvas.getSlot(4).value == null
				|| !new String((char[]) PhoneSession.canvas.getSlot(4).value).startsWith("4 ")) {
			assertTrue(PhoneSession.message() + " " + PhoneSession.canvas.getSlot(4).value, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertEquals("file:///e/private/wavePIM.xml", PhoneSession.registered(7, "contacts"));
		String xml = PhoneSession.read(export);
		assertTrue(xml, xml.startsWith("<Contacts xmlns=\"http://schemas.example/WaveSchemas/Contacts.xsd\">\n"
				+ "<Credentials><WaveUserId>demo</WaveUserId></Credentials>\n<Context><NodeURI>phone</NodeURI></Context>\n"));
		assertTrue(xml, xml.indexOf("<Contact>\n<MobileTel>+3456</MobileTel><HomeTel>555</HomeTel></Contact>") > 0);
		// BIRTHDAY 1990-03-05 from test c comes out as DoB 05/03/1990, day first.
		assertTrue(xml, xml.indexOf("<Contact>\n<GivenName>Dora</GivenName><FamilyName>Ex</FamilyName><Nickname>Dee</Nickname>"
				+ "<MobileTel>+111</MobileTel><HomeTel>222</HomeTel><Email>dora@example.org</Email><DoB>05/03/1990</DoB>"
				+ "<CompanyName>Acme</CompanyName><JobTitle>Boss</JobTitle></Contact>") > 0);
		assertTrue(xml, xml.endsWith("</ContactList>\n</Contacts>"));
	}

	/** A phone without PIM: the picker says so, and Back still leads back to the page. */
	@Test
	public void e_withoutPimBackLeavesThePicker() throws Exception {
		PhoneSession.awaitPage();
		// The property is removed before instance is cleared, so the new picker is built on a
		// phone without PIM.
		System.getProperties().remove("microedition.pim.version");
		PimContactScreen.instance = null;
		PhoneSession.press('1');
		long end = System.currentTimeMillis() + 10000;
		while (!(PhoneSession.canvas.rootScreen.wrapped instanceof PimContactScreen)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// There is no flag to poll in this state, so a fixed 1 s wait comes before Back.
		Thread.sleep(1000);
		PhoneSession.press(-22);
		PhoneSession.awaitPage();
	}

	/** The contact list the picker read its contacts from is closed once they are loaded. */
	@Test
	public void f_thePickerClosesTheListItLoaded() throws Exception {
		// Restores PIM for this test, and instance is cleared again so the picker is rebuilt with
		// it.
		System.setProperty("microedition.pim.version", "1.0");
		PimContactScreen.instance = null;
		PimContactScreen picker = openPicker();
		assertTrue(picker.loaded);
		// The contact list's private closed field is read by reflection.
		assertTrue(((Boolean) PhoneSession.field(picker.contactList, "closed")).booleanValue());
		PhoneSession.press(-22);
		PhoneSession.awaitPage();
	}
}
