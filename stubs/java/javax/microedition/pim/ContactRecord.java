/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * One contact: its values by field, and its line in the contacts file (format in PIM).
 */
package javax.microedition.pim;

import java.util.Base64;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one contact as lists of values keyed by field id, and converts it to and from one
 * tab-separated line of TAG=value fields. Each add and get goes through slotOf, which looks the
 * field up in the parallel FIELDS, TYPES, TAGS and MAX_VALUES tables and rejects an unsupported
 * field or a wrong value type. addValue then enforces the per-field value count and keeps only the
 * MOBILE, HOME and WORK bits, and only on TEL. format walks the fields in table order and escapes
 * each value. parse reverses this, gathers the NAME.* parts into one String[5] that it adds last,
 * and records the line in storedLine.
 */
final class ContactRecord implements Contact {

	/* JSR-75 value types (PIMItem.BINARY, DATE, STRING, STRING_ARRAY). */
	private static final int BINARY = 0;
	private static final int DATE = 2;
	private static final int STRING = 4;
	private static final int STRING_ARRAY = 5;

	/** The supported fields, in the order they are written to the file. */
	private static final int[] FIELDS = { FORMATTED_NAME, NAME, NICKNAME, TEL, EMAIL, BIRTHDAY, ORG, TITLE, PHOTO };
	private static final int[] TYPES = { STRING, STRING_ARRAY, STRING, STRING, STRING, DATE, STRING, STRING, BINARY };
	private static final String[] TAGS = { "FN", "NAME", "NICKNAME", "TEL", "EMAIL", "BIRTHDAY", "ORG", "TITLE", "PHOTO" };
	/** Most values a field takes; 0 for any number. */
	private static final int[] MAX_VALUES = { 1, 1, 1, 0, 0, 1, 1, 1, 1 };

	/** The NAME array: JSR-75 size 5, one tag per index (NAME_FAMILY 0 ... NAME_SUFFIX 4). */
	private static final String[] NAME_PARTS = { "FAMILY", "GIVEN", "OTHER", "PREFIX", "SUFFIX" };

	/** The TEL attributes kept, with their tag names. */
	private static final int[] TEL_ATTRIBUTES = { ATTR_MOBILE, ATTR_HOME, ATTR_WORK };
	private static final String[] TEL_ATTRIBUTE_TAGS = { "MOBILE", "HOME", "WORK" };

	private final ContactFile list;
	/** Integer field -> Vector of Value. */
	private final Hashtable values = new Hashtable();
	/** The line this contact has in the file now; null until it is committed. */
	String storedLine;

	private static final class Value {
		final Object data;
		final int attributes;

		Value(Object data, int attributes) {
			this.data = data;
			this.attributes = attributes;
		}
	}

	ContactRecord(ContactFile list) {
		this.list = list;
	}

	static boolean isField(int field) {
		return slotOf(field) >= 0;
	}

	private static int slotOf(int field) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (FIELDS[i] == field) {
				return i;
			}
		}
		return -1;
	}

	/** The field's slot; IllegalArgumentException when the field is unsupported or not of that type. */
	private static int slotOf(int field, int type) {
		int slot = slotOf(field);
		if (slot < 0) {
			// An unsupported field gives IllegalArgumentException here and in the other accessors,
			// where JSR-75 throws UnsupportedFieldException.
			throw new IllegalArgumentException("unsupported contact field " + field);
		}
		if (TYPES[slot] != type) {
			throw new IllegalArgumentException("contact field " + field + " does not hold this type of value");
		}
		return slot;
	}

	private Vector valuesOf(int field) {
		Vector list = (Vector) values.get(new Integer(field));
		if (list == null) {
			list = new Vector();
			values.put(new Integer(field), list);
		}
		return list;
	}

	private Value valueAt(int field, int type, int index) {
		slotOf(field, type);
		Vector list = valuesOf(field);
		if (index < 0 || index >= list.size()) {
			throw new IndexOutOfBoundsException("contact field " + field + " has no value " + index);
		}
		return (Value) list.elementAt(index);
	}

	private void addValue(int field, int type, int attributes, Object data) {
		int slot = slotOf(field, type);
		Vector list = valuesOf(field);
		if (MAX_VALUES[slot] > 0 && list.size() >= MAX_VALUES[slot]) {
			// JSR-75 throws FieldFullException here.
			throw new IllegalStateException("contact field " + field + " is full");
		}
		// Attributes the list does not support are dropped, as JSR-75 allows.
		int kept = 0;
		if (field == TEL) {
			for (int i = 0; i < TEL_ATTRIBUTES.length; i++) {
				kept |= attributes & TEL_ATTRIBUTES[i];
			}
		}
		list.addElement(new Value(data, kept));
	}

	public int countValues(int field) {
		if (!isField(field)) {
			throw new IllegalArgumentException("unsupported contact field " + field);
		}
		return valuesOf(field).size();
	}

	public int getAttributes(int field, int index) {
		int slot = slotOf(field);
		if (slot < 0) {
			throw new IllegalArgumentException("unsupported contact field " + field);
		}
		return valueAt(field, TYPES[slot], index).attributes;
	}

	public String getString(int field, int index) {
		return (String) valueAt(field, STRING, index).data;
	}

	public void addString(int field, int attributes, String value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		addValue(field, STRING, attributes, value);
	}

	public String[] getStringArray(int field, int index) {
		String[] parts = (String[]) valueAt(field, STRING_ARRAY, index).data;
		String[] copy = new String[parts.length];
		System.arraycopy(parts, 0, copy, 0, parts.length);
		return copy;
	}

	public void addStringArray(int field, int attributes, String[] value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		slotOf(field, STRING_ARRAY);
		if (value.length != NAME_PARTS.length) {
			throw new IllegalArgumentException("NAME takes a String[" + NAME_PARTS.length + "], not " + value.length);
		}
		boolean any = false;
		for (int i = 0; i < value.length; i++) {
			any |= value[i] != null;
		}
		if (!any) {
			throw new IllegalArgumentException("NAME has no part");
		}
		String[] copy = new String[value.length];
		System.arraycopy(value, 0, copy, 0, value.length);
		addValue(field, STRING_ARRAY, attributes, copy);
	}

	public long getDate(int field, int index) {
		return ((Long) valueAt(field, DATE, index).data).longValue();
	}

	public void addDate(int field, int attributes, long value) {
		addValue(field, DATE, attributes, new Long(value));
	}

	public byte[] getBinary(int field, int index) {
		byte[] data = (byte[]) valueAt(field, BINARY, index).data;
		byte[] copy = new byte[data.length];
		System.arraycopy(data, 0, copy, 0, data.length);
		return copy;
	}

	public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (offset < 0 || length < 1 || offset + length > value.length) {
			throw new IllegalArgumentException("bad offset " + offset + " or length " + length);
		}
		byte[] copy = new byte[length];
		System.arraycopy(value, offset, copy, 0, length);
		addValue(field, BINARY, attributes, copy);
	}

	public void removeValue(int field, int index) {
		int slot = slotOf(field);
		if (slot < 0) {
			throw new IllegalArgumentException("unsupported contact field " + field);
		}
		valueAt(field, TYPES[slot], index);
		valuesOf(field).removeElementAt(index);
	}

	public void commit() throws PIMException {
		list.commit(this);
	}

	/** The contact's line in the contacts file. */
	String format() {
		StringBuffer line = new StringBuffer();
		for (int slot = 0; slot < FIELDS.length; slot++) {
			Vector list = valuesOf(FIELDS[slot]);
			for (int i = 0; i < list.size(); i++) {
				Value value = (Value) list.elementAt(i);
				switch (TYPES[slot]) {
				case STRING_ARRAY:
					String[] parts = (String[]) value.data;
					for (int p = 0; p < parts.length; p++) {
						if (parts[p] != null) {
							appendField(line, TAGS[slot] + "." + NAME_PARTS[p], parts[p]);
						}
					}
					break;
				case DATE:
					appendField(line, TAGS[slot], formatDate(((Long) value.data).longValue()));
					break;
				case BINARY:
					appendField(line, TAGS[slot], Base64.getEncoder().encodeToString((byte[]) value.data));
					break;
				default:
					StringBuffer tag = new StringBuffer(TAGS[slot]);
					for (int a = 0; a < TEL_ATTRIBUTES.length; a++) {
						if ((value.attributes & TEL_ATTRIBUTES[a]) != 0) {
							tag.append('.').append(TEL_ATTRIBUTE_TAGS[a]);
						}
					}
					appendField(line, tag.toString(), (String) value.data);
				}
			}
		}
		return line.toString();
	}

	private static void appendField(StringBuffer line, String tag, String value) {
		if (line.length() > 0) {
			line.append('\t');
		}
		line.append(tag).append('=');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				line.append("\\\\");
			} else if (c == '\t') {
				line.append("\\t");
			} else if (c == '\n') {
				line.append("\\n");
			} else if (c == '\r') {
				line.append("\\r");
			} else {
				line.append(c);
			}
		}
	}

	/** Reads a contact from its line; where names the line in errors. */
	static ContactRecord parse(ContactFile list, String line, String where) throws PIMException {
		ContactRecord contact = new ContactRecord(list);
		String[] name = null;
		int start = 0;
		while (start <= line.length()) {
			int end = line.indexOf('\t', start);
			if (end < 0) {
				end = line.length();
			}
			String field = line.substring(start, end);
			start = end + 1;
			if (field.length() == 0) {
				continue;
			}
			int eq = field.indexOf('=');
			if (eq < 0) {
				throw new PIMException(where + ": not TAG=value: " + field, PIMException.GENERAL_ERROR);
			}
			String tag = field.substring(0, eq);
			String value = unescape(field.substring(eq + 1));
			try {
				if (tag.startsWith("NAME.")) {
					int part = indexOf(NAME_PARTS, tag.substring(5));
					if (part < 0) {
						throw new IllegalArgumentException("unknown tag " + tag);
					}
					if (name == null) {
						name = new String[NAME_PARTS.length];
					}
					if (name[part] != null) {
						throw new IllegalArgumentException(tag + " given twice");
					}
					name[part] = value;
				} else if (tag.equals("TEL") || tag.startsWith("TEL.")) {
					int attributes = 0;
					int from = 3;
					while (from < tag.length()) {
						int to = tag.indexOf('.', from + 1);
						if (to < 0) {
							to = tag.length();
						}
						int a = indexOf(TEL_ATTRIBUTE_TAGS, tag.substring(from + 1, to));
						if (a < 0) {
							throw new IllegalArgumentException("unknown tag " + tag);
						}
						attributes |= TEL_ATTRIBUTES[a];
						from = to;
					}
					contact.addString(TEL, attributes, value);
				} else {
					int slot = indexOf(TAGS, tag);
					if (slot < 0 || TYPES[slot] == STRING_ARRAY) {
						throw new IllegalArgumentException("unknown tag " + tag);
					}
					if (TYPES[slot] == DATE) {
						contact.addDate(FIELDS[slot], 0, parseDate(value));
					} else if (TYPES[slot] == BINARY) {
						byte[] data = Base64.getDecoder().decode(value);
						contact.addBinary(FIELDS[slot], 0, data, 0, data.length);
					} else {
						contact.addString(FIELDS[slot], 0, value);
					}
				}
			} catch (RuntimeException e) {
				throw new PIMException(where + ": " + e.getMessage(), PIMException.GENERAL_ERROR);
			}
		}
		if (name != null) {
			contact.addStringArray(NAME, 0, name);
		}
		contact.storedLine = line;
		return contact;
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String unescape(String text) {
		if (text.indexOf('\\') < 0) {
			return text;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				i++;
				c = text.charAt(i);
				if (c == 't') {
					c = '\t';
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/** year-month-day of the local date. */
	private static String formatDate(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		StringBuffer text = new StringBuffer();
		text.append(calendar.get(Calendar.YEAR)).append('-');
		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10) {
			text.append('0');
		}
		text.append(month).append('-');
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			text.append('0');
		}
		text.append(day);
		return text.toString();
	}

	/** Local midnight of year-month-day. */
	private static long parseDate(String text) {
		int first = text.indexOf('-');
		int second = text.indexOf('-', first + 1);
		if (first < 1 || second < 0) {
			throw new IllegalArgumentException("not a year-month-day date: " + text);
		}
		int year;
		int month;
		int day;
		try {
			year = Integer.parseInt(text.substring(0, first));
			month = Integer.parseInt(text.substring(first + 1, second));
			day = Integer.parseInt(text.substring(second + 1));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a year-month-day date: " + text);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setLenient(false);
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTimeInMillis();
	}
}
