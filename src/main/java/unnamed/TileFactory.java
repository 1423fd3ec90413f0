package unnamed;

/**
 * Builds what the server's records describe (MainCanvas): screens, fonts and the colour values of
 * a theme node, and resolves a theme node's palette cells.
 */
public interface TileFactory {
	Widget createScreen(Table node, Dimensions hint);

	Object createFrame(int kind, Table source);

	Object createFrameSequence(int[] frames, int[] timings, int frameCount, boolean loop);

	Object createGradient(int[] data, int[] offsets, boolean paused);

	void loadValue(Node cursor, Object[] data);
}
