package unnamed;

/**
 * A theme node: the style values of a part of a page by index (fonts, frame sets, colours, colour
 * animations, gradients, or a reference to another index). A widget pushes its node on
 * ResourceManager's stack, which merges it over the nodes of its parents, and reads the merged
 * values: get for a font or frame set, applyResult for a palette cell (type 3).
 * It is read from a kind-9 record of kind 4: 19 the number of value slots (the same in every node
 * of a page); 41, 42, 44, 45, 46 the slots a page's own node names for rows, header, element,
 * title and footer (indexA, indexB, indexD, indexE, indexF); and one table 20 per value: 21 its
 * slot and 22 its kind, then by kind 1 a colour (23 RGB), 2 a reference (23 the slot it stands
 * for), 3 a font (30, as FontRenderer reads it), 4 a frame set (1 and 2, as FrameSet reads them),
 * 5 a colour animation (24 stops in percent, 25 colours, 26 steps, 27 = 1 loops) or 6 a gradient
 * (24 stops in percent, 25 colours, 27 = 1 vertical).
 */
public class CacheNode {
	public Object[] values;
	public int indexA;
	public int indexB;
	public int indexD;
	public int indexE;
	public int indexF;
	private TileFactory loader;

	public CacheNode(int size, TileFactory loader) {
		this.values = new Object[size];
		this.loader = loader;
	}

	/** documentId and id are where the record is kept; the node does not need them. */
	public CacheNode(int documentId, int id, Table src, TileFactory loader) {
		this(src.findValue((short) 19), loader);
		this.indexA = src.findValue((short) 41);
		this.indexB = src.findValue((short) 42);
		this.indexD = src.findValue((short) 44);
		this.indexE = src.findValue((short) 45);
		this.indexF = src.findValue((short) 46);
		Node cursor = new Node();
		Table value;
		while ((value = (Table) src.getObject(4, 20, cursor)) != null) {
			int index = value.findValue((short) 21);
			switch (value.findValue((short) 22)) {
			case 1:
				this.values[index] = new Integer(value.findValue((short) 23));
				break;
			case 2:
				this.values[index] = new Node(3, value.findValue((short) 23));
				break;
			case 3:
				this.values[index] = loader.createFont(index, value);
				break;
			case 4:
				FrameSet frames = new FrameSet();
				frames.read(value);
				this.values[index] = frames;
				break;
			case 5:
				this.values[index] = loader.createFrameSequence(readInts(value, 24), readInts(value, 25), value.findValue((short) 26), value.findValue((short) 27) == 1);
				break;
			case 6:
				this.values[index] = loader.createGradient(readInts(value, 24), readInts(value, 25), value.findValue((short) 27) == 1);
				break;
			}
		}
	}

	private static int[] readInts(Table src, int key) {
		int[] ints = new int[src.countKey(0, key)];
		Node cursor = new Node();
		for (int i = 0; i < ints.length; i++) {
			ints[i] = ((Node) src.getObject(0, key, cursor)).param;
		}
		return ints;
	}

	/** The value in slot index: a font, a frame set, or a palette value. */
	public Object get(int index) {
		return this.values[index];
	}

	/** A palette cell (type 3) takes the value its param names; other cells stay as they are. */
	public void applyResult(Node cell) {
		if (cell.hash == 3) {
			this.loader.loadValue(cell, this.values);
		}
	}

	public void copyFrom(CacheNode node) {
		System.arraycopy(node.values, 0, this.values, 0, Math.min(node.values.length, this.values.length));
	}

	/** The values node holds replace those here; its empty slots keep what is here. */
	public void mergeFrom(CacheNode node) {
		for (int i = Math.min(node.values.length, this.values.length) - 1; i >= 0; i--) {
			if (node.values[i] != null) {
				this.values[i] = node.values[i];
			}
		}
	}
}
