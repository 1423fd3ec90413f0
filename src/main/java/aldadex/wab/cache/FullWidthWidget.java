package aldadex.wab.cache;

/**
 * Marks a widget that takes the whole width of a horizontal ScrollableGroup instead of one cell.
 */
public interface FullWidthWidget {
}
