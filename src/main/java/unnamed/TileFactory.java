package unnamed;

/**
 * Builds what the server's records describe (MainCanvas): screens, fonts and the colour values of
 * a theme node, and resolves a theme node's palette cells.
 */
public interface TileFactory {
	Widget createScreen(Table node, Dimensions hint);

	Object createFont(int kind, Table source);

	Object createFrameSequence(int[] stops, int[] colors, int stepCount, boolean loop);

	Object createGradient(int[] stops, int[] colors, boolean vertical);

	void loadValue(Node cursor, Object[] data);
}
