/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * A contact: the JSR-75 field ids, attribute bits and NAME array indexes the client uses.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

	/* Field ids. */
	public static final int BIRTHDAY = 101;
	public static final int EMAIL = 103;
	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int NICKNAME = 107;
	public static final int ORG = 109;
	public static final int PHOTO = 110;
	public static final int TEL = 115;
	public static final int TITLE = 116;

	/* Attribute bits (of TEL values here). */
	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_WORK = 512;

	/* Indexes into the String array of the NAME field; they are not field ids. */
	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;
	public static final int NAME_PREFIX = 3;
}
