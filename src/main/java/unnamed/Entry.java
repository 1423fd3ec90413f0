package unnamed;

/**
 * The media descriptor of a type-5 cell: which resource (data, the cache key), how to show it
 * (type: 1 image, 2 frame strip, 4 media, 5 text; format: 1, 3, 5 local file, 7 show error),
 * its intrinsic size and, for a strip of equal frames, the frame to show (extra).
 * Keys of its table: 231 data, 1 name, 61 label, 40 type, 41 format, 120 width,
 * 121 height, 122 frame count, 123 frame index.
 */
public class Entry {
	public byte[] data;
	public String name;
	public String label;
	public int type;
	public int format;
	public int width;
	public int height;
	public int extra;
	private int frames = 1;

	public Entry() {
	}

	public Entry(Table table) {
		data = table.readBytesByKey(null, (short) 231, null);
		char[] chars = (char[]) table.getObject(1, 1, null);
		name = chars == null ? null : new String(chars);
		chars = (char[]) table.getObject(1, 61, null);
		label = chars == null ? null : new String(chars);
		type = table.findValue((short) 40);
		format = table.findValue((short) 41);
		width = table.findValue((short) 120);
		height = table.findValue((short) 121);
		frames = Math.max(1, table.findValue((short) 122));
		extra = Math.max(0, table.findValue((short) 123));
	}

	/** The width of one frame. */
	public int getFrameWidth() {
		return width / frames;
	}

	/** The height of one frame. */
	public int getHeight() {
		return height;
	}
}
