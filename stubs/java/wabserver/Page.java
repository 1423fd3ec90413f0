package wabserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A message file of the stand-in server read into the messages it sends (the format is written
 * down in Main), and messages as fields: encoded to bytes, decoded from bytes and described on
 * one line.
 */
final class Page {
	/** One field: wire type, key and value (Long, String, byte[] or a Vector of fields). */
	static final class Field {
		final int wire;
		final int key;
		final Object value;

		Field(int wire, int key, Object value) {
			this.wire = wire;
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * The encoded messages, in file order; ECHO where the request itself goes back, a Long (the
	 * seconds of a "wait" line) before the messages that are sent that much later.
	 */
	final Vector messages = new Vector();
	static final byte[] ECHO = new byte[0];
	/** The file ends with "close": the server ends the session after sending. */
	boolean close;

	static Page read(File file, File folder) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		Page page = new Page();
		Vector open = new Vector();
		int kind = 0;
		int type = 0;
		int number = 0;
		try {
			String line;
			while ((line = in.readLine()) != null) {
				number++;
				String text = line.trim();
				if (text.length() == 0 || text.startsWith("#")) {
					continue;
				}
				if (text.startsWith("message ") || text.equals("close") || text.equals("echo") || text.startsWith("wait ")) {
					if (open.size() > 1) {
						throw new IOException("missing }");
					}
					if (open.size() == 1) {
						page.messages.addElement(encode(kind, type, (Vector) open.elementAt(0)));
						open.removeAllElements();
					}
					if (text.equals("close")) {
						page.close = true;
						continue;
					}
					if (text.equals("echo")) {
						page.messages.addElement(ECHO);
						continue;
					}
					if (text.startsWith("wait ")) {
						page.messages.addElement(Long.valueOf(text.substring(5).trim()));
						continue;
					}
					String[] words = text.split("\\s+");
					kind = Integer.parseInt(words[1]);
					type = Integer.parseInt(words[2]);
					open.addElement(new Vector());
					continue;
				}
				if (open.size() == 0) {
					throw new IOException("a field before the first message line");
				}
				Vector fields = (Vector) open.lastElement();
				if (text.equals("}")) {
					if (open.size() == 1) {
						throw new IOException("} without {");
					}
					open.removeElementAt(open.size() - 1);
					continue;
				}
				int slash = text.indexOf('/');
				int space = text.indexOf(' ');
				if (slash < 0) {
					throw new IOException("expected WIRE/KEY VALUE");
				}
				int wire = Integer.parseInt(text.substring(0, slash));
				int key = Integer.parseInt(space < 0 ? text.substring(slash + 1) : text.substring(slash + 1, space));
				String value = space < 0 ? "" : text.substring(space + 1).trim();
				if (wire == 10) {
					if (!value.equals("{")) {
						throw new IOException("a nested table (wire type 10) opens with {");
					}
					Vector nested = new Vector();
					fields.addElement(new Field(wire, key, nested));
					open.addElement(nested);
				} else {
					fields.addElement(new Field(wire, key, parseValue(wire, value, folder)));
				}
			}
			if (open.size() > 1) {
				throw new IOException("missing }");
			}
			if (open.size() == 1) {
				page.messages.addElement(encode(kind, type, (Vector) open.elementAt(0)));
			}
		} catch (RuntimeException e) {
			throw new IOException(file.getName() + ":" + number + ": " + e);
		} catch (IOException e) {
			throw new IOException(file.getName() + ":" + number + ": " + e.getMessage());
		} finally {
			in.close();
		}
		return page;
	}

	private static Object parseValue(int wire, String value, File folder) throws IOException {
		switch (wire) {
		case 1:
		case 2:
			return unescape(value);
		case 3:
		case 4:
		case 6:
		case 8:
		case 9:
			return Long.decode(value);
		case 7:
			if (value.startsWith("hex:")) {
				return hex(value.substring(4));
			}
			if (value.startsWith("file:")) {
				String[] words = value.substring(5).split("\\s+");
				File file = new File(folder, words[0]);
				long from = words.length > 1 ? Long.parseLong(words[1]) : 0;
				long size = file.length() - from;
				if (words.length > 2) {
					size = Math.min(size, Long.parseLong(words[2]));
				}
				return readFile(file, from, size);
			}
			return utf8(unescape(value));
		}
		throw new IOException("unknown wire type " + wire);
	}

	/** size bytes of file from offset from. */
	static byte[] readFile(File file, long from, long size) throws IOException {
		byte[] data = new byte[(int) size];
		FileInputStream in = new FileInputStream(file);
		try {
			in.skip(from);
			int n = 0;
			while (n < data.length) {
				n += in.read(data, n, data.length - n);
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static String unescape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static byte[] hex(String text) {
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The message: 0x37, u16 total size, kind, type, u16 field count, then the fields. */
	static byte[] encode(int kind, int type, Vector fields) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(body, fields);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x37);
		writeNumber(out, 7 + body.size(), 2);
		out.write(kind);
		out.write(type);
		writeNumber(out, fields.size(), 2);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, Vector fields) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.elementAt(i);
			out.write(f.wire << 4 | f.key >> 8 & 15);
			out.write(f.key & 255);
			byte[] b;
			switch (f.wire) {
			case 1:
				b = utf8((String) f.value);
				writeNumber(out, b.length, 2);
				out.write(b, 0, b.length);
				break;
			case 2:
				b = utf8((String) f.value);
				out.write(b, 0, b.length);
				out.write(0);
				break;
			case 3:
				writeNumber(out, ((Long) f.value).longValue(), 2);
				break;
			case 4:
				writeNumber(out, ((Long) f.value).longValue(), 4);
				break;
			case 6:
			case 9:
				writeNumber(out, ((Long) f.value).longValue(), 1);
				break;
			case 7:
				b = (byte[]) f.value;
				writeNumber(out, b.length, 2);
				out.write(b, 0, b.length);
				break;
			case 8:
				writeNumber(out, ((Long) f.value).longValue(), 8);
				break;
			case 10:
				Vector nested = (Vector) f.value;
				writeNumber(out, nested.size(), 2);
				write(out, nested);
				break;
			}
		}
	}

	/** Little-endian, the low byte first. */
	static void writeNumber(ByteArrayOutputStream out, long value, int size) {
		for (int i = 0; i < size; i++) {
			out.write((int) (value >> 8 * i) & 255);
		}
	}

	static long readNumber(byte[] data, int offset, int size) {
		long value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = value << 8 | data[offset + i] & 255;
		}
		return value;
	}

	/** The fields of a whole message (header included). */
	static Vector decode(byte[] message) {
		int[] pos = { 7 };
		return read(message, pos, (int) readNumber(message, 5, 2));
	}

	private static Vector read(byte[] d, int[] pos, int count) {
		Vector fields = new Vector();
		for (int n = 0; n < count; n++) {
			int p = pos[0];
			int wire = d[p] >> 4 & 15;
			int key = (d[p] & 15) << 8 | d[p + 1] & 255;
			p += 2;
			Object value;
			int length;
			switch (wire) {
			case 1:
			case 7:
				length = (int) readNumber(d, p, 2);
				byte[] b = new byte[length];
				System.arraycopy(d, p + 2, b, 0, length);
				p += 2 + length;
				value = wire == 1 ? (Object) text(b) : b;
				break;
			case 2:
				length = 0;
				while (d[p + length] != 0) {
					length++;
				}
				byte[] z = new byte[length];
				System.arraycopy(d, p, z, 0, length);
				p += length + 1;
				value = text(z);
				break;
			case 3:
				value = new Long(readNumber(d, p, 2));
				p += 2;
				break;
			case 4:
				value = new Long((int) readNumber(d, p, 4));
				p += 4;
				break;
			case 6:
			case 9:
				value = new Long(d[p++] & 255);
				break;
			case 8:
				value = new Long(readNumber(d, p, 8));
				p += 8;
				break;
			case 10:
				pos[0] = p + 2;
				value = read(d, pos, (int) readNumber(d, p, 2));
				p = pos[0];
				break;
			default:
				throw new IllegalArgumentException("wire type " + wire);
			}
			fields.addElement(new Field(wire, key, value));
			pos[0] = p;
		}
		return fields;
	}

	static String text(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/** The value of the first field of this wire type and key, or null. */
	static Object find(Vector fields, int wire, int key) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.elementAt(i);
			if (f.wire == wire && f.key == key) {
				return f.value;
			}
		}
		return null;
	}

	/** kind/type and the fields as WIRE/KEY=VALUE, with a name for the kinds the client sends. */
	static String describe(byte[] message) {
		int kind = message[3] & 255;
		int type = message[4] & 255;
		StringBuffer sb = new StringBuffer();
		String name = name(kind, type);
		if (name != null) {
			sb.append(name).append(' ');
		}
		sb.append(kind).append('/').append(type).append(' ');
		describe(sb, decode(message));
		return sb.toString();
	}

	private static void describe(StringBuffer sb, Vector fields) {
		sb.append('{');
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.elementAt(i);
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(f.wire).append('/').append(f.key).append('=');
			if (f.value instanceof Vector) {
				describe(sb, (Vector) f.value);
			} else if (f.value instanceof String) {
				quote(sb, (String) f.value);
			} else if (f.value instanceof byte[]) {
				bytes(sb, (byte[]) f.value);
			} else {
				sb.append(f.value);
			}
		}
		sb.append('}');
	}

	private static void quote(StringBuffer sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				sb.append("\\n");
			} else {
				if (c == '"' || c == '\\') {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Printable bytes as "text", others as hex:... */
	static void bytes(StringBuffer sb, byte[] b) {
		if (printable(b)) {
			quote(sb, text(b));
			return;
		}
		sb.append("hex:");
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.forDigit(b[i] >> 4 & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
		}
	}

	static boolean printable(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] < 32 || b[i] > 126) {
				return false;
			}
		}
		return b.length > 0;
	}

	private static String name(int kind, int type) {
		switch (kind << 8 | type) {
		case 0x101:
			return "login";
		case 0x106:
			return "logoff";
		case 0x801:
			return "page request";
		case 0x803:
			return "action";
		case 0x804:
			return "page by key";
		case 0x807:
			return "page from cache";
		case 0x809:
			return "page by cache key";
		case 0x80d:
			return "submit";
		case 0xe01:
			return "names added";
		case 0xe02:
			return "names removed";
		case 0x401:
			return "resource request";
		case 0x402:
			return "upload header";
		case 0x407:
			return "block received";
		case 0x40b:
			return "evicted";
		case 0x502:
			return "cache key taken";
		case 0x601:
			return "sync put";
		case 0x603:
			return "sync remove";
		}
		return null;
	}
}
