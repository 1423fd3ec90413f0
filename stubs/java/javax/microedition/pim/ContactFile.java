/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * The contact list: a snapshot of the contacts file (format in PIM) taken when it is opened.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

final class ContactFile implements ContactList {

	/** Serializes every read and write of the contacts files. */
	private static final Object FILE_LOCK = new Object();

	private final String path;
	private final int mode;
	/** ContactRecord, in file order, then those committed since the open. */
	private final Vector contacts = new Vector();
	private boolean closed;

	private ContactFile(String path, int mode) {
		this.path = path;
		this.mode = mode;
	}

	static ContactFile open(String path, int mode) throws PIMException {
		ContactFile list = new ContactFile(path, mode);
		synchronized (FILE_LOCK) {
			Vector lines = readLines(path);
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				if (isContactLine(line)) {
					ContactRecord contact = ContactRecord.parse(list, line, path + ":" + (i + 1));
					list.contacts.addElement(contact);
				}
			}
		}
		return list;
	}

	public Enumeration items() throws PIMException {
		checkOpen();
		if (mode == PIM.WRITE_ONLY) {
			throw new SecurityException("contact list opened WRITE_ONLY");
		}
		Vector copy = new Vector();
		for (int i = 0; i < contacts.size(); i++) {
			copy.addElement(contacts.elementAt(i));
		}
		return copy.elements();
	}

	public boolean isSupportedField(int field) {
		return ContactRecord.isField(field);
	}

	public boolean isSupportedAttribute(int field, int attribute) {
		return field == Contact.TEL
				&& (attribute == Contact.ATTR_MOBILE || attribute == Contact.ATTR_HOME || attribute == Contact.ATTR_WORK);
	}

	public void close() throws PIMException {
		checkOpen();
		closed = true;
	}

	public Contact createContact() {
		return new ContactRecord(this);
	}

	/** Writes one contact of this list into the file: its own line replaced, or appended. */
	void commit(ContactRecord contact) throws PIMException {
		checkOpen();
		if (mode == PIM.READ_ONLY) {
			throw new SecurityException("contact list opened READ_ONLY");
		}
		String line = contact.format();
		synchronized (FILE_LOCK) {
			Vector lines = readLines(path);
			int at = -1;
			if (contact.storedLine != null) {
				// The contact is found in the file only by the exact text of its last stored line,
				// so when that line is no longer there the contact is written as a new line, where
				// a JSR-75 list updates the entry the item came from.
				at = lines.indexOf(contact.storedLine);
			}
			if (at >= 0) {
				lines.setElementAt(line, at);
			} else {
				lines.addElement(line);
			}
			writeLines(path, lines);
		}
		contact.storedLine = line;
		if (!contacts.contains(contact)) {
			contacts.addElement(contact);
		}
	}

	private void checkOpen() throws PIMException {
		if (closed) {
			throw new PIMException("contact list closed", PIMException.LIST_CLOSED);
		}
	}

	private static boolean isContactLine(String line) {
		return line.trim().length() > 0 && !line.startsWith("#");
	}

	/** All lines of the file; none when it does not exist. */
	private static Vector readLines(String path) throws PIMException {
		Vector lines = new Vector();
		File file = new File(path);
		if (!file.exists()) {
			return lines;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				lines.addElement(line);
			}
		} catch (IOException e) {
			throw new PIMException("cannot read contacts file " + path + ": " + e, PIMException.GENERAL_ERROR);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return lines;
	}

	private static void writeLines(String path, Vector lines) throws PIMException {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			for (int i = 0; i < lines.size(); i++) {
				out.write((String) lines.elementAt(i));
				out.write('\n');
			}
			out.close();
			out = null;
		} catch (IOException e) {
			throw new PIMException("cannot write contacts file " + path + ": " + e, PIMException.GENERAL_ERROR);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
