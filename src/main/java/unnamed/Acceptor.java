package unnamed;

/**
 * Something that paints itself: accept draws on the Graphics passed as target at x, y and
 * says whether anything was drawn; force paints even what has not changed.
 */
public interface Acceptor {
	boolean accept(Object target, int x, int y, boolean force);
}
