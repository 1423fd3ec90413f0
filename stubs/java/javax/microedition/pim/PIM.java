/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 *
 * The phone has one contact list, named "Contacts", kept in a plain-text contacts file on the
 * emulated phone. Its path is the system property wab.pim.file; without it the file is
 * ${user.home}/.microemulator/contacts.txt. openPIMList reads the file (a missing file is an
 * empty list); Contact.commit() writes it back (the folder must exist; the file is created).
 *
 * Contacts file format (UTF-8):
 * - one contact per line; empty lines and lines starting with '#' are skipped and kept;
 * - a line is fields separated by tabs, each field TAG=value:
 *     FN=Ann Lee              FORMATTED_NAME
 *     NAME.FAMILY=Lee         parts of the one NAME value (a String[5]): NAME.FAMILY,
 *     NAME.GIVEN=Ann          NAME.GIVEN, NAME.OTHER, NAME.PREFIX, NAME.SUFFIX (indexes 0-4)
 *     NICKNAME=Annie
 *     TEL.MOBILE=+3456        TEL with its attributes: TEL (none), TEL.MOBILE, TEL.HOME,
 *                             TEL.WORK, or several, e.g. TEL.HOME.WORK; repeatable
 *     EMAIL=ann@example.org   repeatable
 *     BIRTHDAY=1990-03-05     a date (year-month-day, local midnight)
 *     ORG=Acme
 *     TITLE=Boss
 *     PHOTO=<base64 bytes>
 * - in values, \\ \t \n \r stand for a backslash, a tab, a newline and a carriage return;
 * - FN, NAME, NICKNAME, BIRTHDAY, ORG, TITLE and PHOTO take one value, TEL and EMAIL several.
 * Example:  FN=Ann Lee<TAB>NAME.GIVEN=Ann<TAB>NAME.FAMILY=Lee<TAB>TEL.MOBILE=+3456<TAB>TEL.HOME=555
 * An unknown tag or a malformed field makes openPIMList throw PIMException naming the line.
 *
 * Committing a contact rewrites the whole file: the contact's own line is replaced (a new
 * contact is appended) and every other line is kept as it is in the file at that moment.
 *
 * This stand-in does not set microedition.pim.version: the client takes PIM as absent until
 * that system property is given (e.g. -Dmicroedition.pim.version=1.0).
 */
package javax.microedition.pim;

public class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	/** The name of the phone's one contact list. */
	static final String CONTACTS_NAME = "Contacts";

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM();
		}
		return instance;
	}

	/** The names of the lists of a type: one contact list, no event or to-do lists. */
	public String[] listPIMLists(int pimListType) {
		checkListType(pimListType);
		if (pimListType != CONTACT_LIST) {
			return new String[0];
		}
		return new String[] { CONTACTS_NAME };
	}

	/** Opens the default list of the type. */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		return openPIMList(pimListType, mode, CONTACTS_NAME);
	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		checkListType(pimListType);
		if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
			throw new IllegalArgumentException("not a PIM mode: " + mode);
		}
		if (name == null) {
			throw new NullPointerException("list name");
		}
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("this phone has only contact lists", PIMException.FEATURE_NOT_SUPPORTED);
		}
		if (!CONTACTS_NAME.equals(name)) {
			throw new PIMException("no contact list named " + name, PIMException.GENERAL_ERROR);
		}
		return ContactFile.open(contactsPath(), mode);
	}

	/** The contacts file: the setting wab.pim.file, read at each open. */
	static String contactsPath() {
		String path = System.getProperty("wab.pim.file");
		if (path == null || path.length() == 0) {
			path = System.getProperty("user.home") + "/.microemulator/contacts.txt";
		}
		return path;
	}

	private static void checkListType(int pimListType) {
		// JSR-75 list types: 1 contacts, 2 events, 3 to-do.
		if (pimListType < 1 || pimListType > 3) {
			throw new IllegalArgumentException("not a PIM list type: " + pimListType);
		}
	}
}
