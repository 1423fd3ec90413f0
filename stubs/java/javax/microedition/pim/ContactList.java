/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * The contact list; a new contact reaches the contacts file only when it is committed.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {

	public Contact createContact();
}
