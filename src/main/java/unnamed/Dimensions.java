package unnamed;

/**
 * Extent handed to Widget.onCallback by createTile and fillTile.
 */
public interface Dimensions {

    int getWidth();

    int getHeight();

    int getDepth();
}
