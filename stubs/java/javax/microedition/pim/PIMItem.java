/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * One item of a PIM list. Fields are ids such as Contact.TEL; each field holds a list of values,
 * each value with its attribute bits (e.g. Contact.ATTR_MOBILE). A wrong value type or an
 * unsupported field gives IllegalArgumentException, a bad index IndexOutOfBoundsException.
 */
package javax.microedition.pim;

public interface PIMItem {

	public int countValues(int field);

	public int getAttributes(int field, int index);

	public String getString(int field, int index);

	public void addString(int field, int attributes, String value);

	public String[] getStringArray(int field, int index);

	public void addStringArray(int field, int attributes, String[] value);

	public long getDate(int field, int index);

	public void addDate(int field, int attributes, long value);

	public byte[] getBinary(int field, int index);

	public void addBinary(int field, int attributes, byte[] value, int offset, int length);

	public void removeValue(int field, int index);

	/** Stores the item in its list's contacts file. */
	public void commit() throws PIMException;
}
