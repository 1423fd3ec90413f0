/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * A list of PIM items; the only kind here is the contact list of PIM's contacts file.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	/** The items of the list, as they are now. Throws SecurityException on a write-only list. */
	public Enumeration items() throws PIMException;

	public boolean isSupportedField(int field);

	public boolean isSupportedAttribute(int field, int attribute);

	/** Closes the list; later items() or commit() calls throw PIMException (LIST_CLOSED). */
	public void close() throws PIMException;
}
