package unnamed;

/**
 * Extent handed to Tile.onCallback by createTile and fillTile.
 */
public interface Dimensions {

    int getWidth();

    int getHeight();

    int getDepth();
}
