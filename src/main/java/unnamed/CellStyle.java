package unnamed;

/**
 * A cell ExtentSolver places in its grid: layout measures the cell against the space offered and
 * reports whether it needs more height, getWidth and getHeight give the measured size, and arrange
 * places the content once the final size is known.
 */
public interface CellStyle {

    boolean layout(int maxWidth, int minHeight, int constraints, int layoutFlags, int padLeft, int padRight, int padTop, int padBot, int maxChars, int maxLines, int minLines);

    int getWidth();

    int getHeight();

    void arrange();
}
