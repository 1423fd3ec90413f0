package unnamed;

/**
 * A mutable four-slot record. It serves as a content or style cell (hash = type, param = int
 * value, extra = action slot, value = object), as an action entry, and as the read cursor of a
 * Table: a cursor returns the int of a kind-0 field in param and keeps its place between reads.
 */
public class Node {
	public int hash;
	public int param;
	public int extra;
	public Object value;
	/** Index of the next Table field a cursor read looks at. */
	int position;

	public Node() {
	}

	public Node(int hash, int param) {
		this.hash = hash;
		this.param = param;
	}

	public Node(int hash, Object value) {
		this.hash = hash;
		this.value = value;
	}

	public void clear() {
		hash = 0;
		param = 0;
		extra = 0;
		value = null;
		position = 0;
	}

	public void copyFrom(Node other) {
		hash = other.hash;
		param = other.param;
		extra = other.extra;
		value = other.value;
		position = other.position;
	}

	/** An array of n new nodes. */
	public static Node[] createArray(int n) {
		Node[] nodes = new Node[n];
		for (int i = 0; i < n; i++) {
			nodes[i] = new Node();
		}
		return nodes;
	}

	/** A filled array twice as long, the old nodes first. */
	public static Node[] doubleArray(Node[] nodes) {
		return resizeArray(nodes, nodes.length * 2);
	}

	/** A filled array of the given length that keeps the old nodes that fit. */
	public static Node[] resizeArray(Node[] nodes, int length) {
		Node[] result = createArray(length);
		System.arraycopy(nodes, 0, result, 0, Math.min(nodes.length, length));
		return result;
	}

	public static void clearAll(Node[] nodes) {
		for (int i = nodes.length - 1; i >= 0; i--) {
			nodes[i].clear();
		}
	}
}
