/*
 * Lays out, scrolls and paints a rowCount by colCount grid whose cells are text editors or nested
 * widgets loaded from a Table node. readAttributes reads styling, scroll and header options, and
 * readDetails allocates the grid and its per-row and per-column arrays, so both must run before
 * activate, layoutAt or accept touch those arrays. layoutAt sizes columns from their cells within
 * percentage bounds, stretches or shrinks them to fit, lays rows out in two passes, and records
 * prefix offsets and scroll limits. Key events move the selection through moveSelection, and
 * updateScrollTarget turns the selected cell into a target scroll offset. accept steps the current
 * offset toward that target while painting visible cells, pinned header bands and scroll
 * indicators.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;

import unnamed.Node;
import unnamed.CacheNode;
import unnamed.DocumentSession;
import unnamed.FrameSet;
import unnamed.Dimensions;
import unnamed.Table;
import unnamed.ResourceManager;
import unnamed.SpriteFrame;
import unnamed.Widget;
import aldadex.wab.me.FontRenderer;

public class TableGrid extends Widget {

    /**
     * Filled from attribute 12 in readAttributes and resolved against the frame cache in layoutAt.
     * Cells whose frame background has hash 0 copy it, and accept fills the table box with it.
     */
    public Node backgroundStyle = new Node();

    /**
     * Filled from attribute 11 in readAttributes; in layoutAt, a cell whose frame foreground has
     * hash 0 copies it.
     */
    public Node textStyle = new Node();
    public int styleId;
    /**
     * Holds only the nested widgets from grid cells, in the order readDetails created them; text
     * editor cells are not added. addChild doubles the array when it is full.
     */
    protected Widget[] children = new Widget[10];
    protected int childCount;
    /**
     * Visible content width and height: the inner limit minus borders, margins and, in scroll mode
     * 1, the bar strip. Scroll targets and visibility tests measure against these.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Current scroll position in content pixels; cells are painted shifted left and up by these
     * amounts.
     */
    private int contentOffsetX;
    private int contentOffsetY;
    /**
     * Where scrolling settles. updateScrollTarget sets these and keeps them within 0..maxScroll,
     * and accept moves contentOffset toward them.
     */
    private int targetOffsetX;
    private int targetOffsetY;
    /**
     * How far the content extends past the visible area, never below 0. It also sets the scroll
     * bar range and decides whether arrows show.
     */
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Grid indexes of the selected cell; activate and moveSelection keep them in bounds and
     * outside non-selectable headers.
     */
    private int selectedCol;
    private int selectedRow;
    /**
     * For this and vScrollMode, mode 1 reserves and draws a scroll bar strip, and mode 2 draws
     * arrow images at the content edges; readAttributes maps -1 to 1.
     */
    public int hScrollMode = 1;
    public int vScrollMode = 1;
    /**
     * Thickness of the bar strip that is subtracted from the visible area in mode 1.
     */
    public int scrollBarSize = 8;
    public int scrollThumbColor = 13421772;
    public int scrollTrackColor = 8947848;
    public boolean insetScrollThumb = true;
    /**
     * Per-call step that accept adds to the content offset. updateScrollTarget sets it only when
     * smoothScroll is on, and accept resets it to 0 on arrival.
     */
    private int velocityX;
    private int velocityY;
    /**
     * The constructor sets this to false, so targets are applied at once unless a caller turns it
     * on.
     */
    public boolean smoothScroll = true;
    /**
     * Divisor that spreads a scroll over several accept calls. Example: a distance of 10 gives a
     * step of 10 / 4 = 2, which reaches the target in five calls; a distance of 3 gives 0, which
     * is raised to 1.
     */
    public int numFrames = 4;
    /**
     * Set from attributes 70 and 71 in readDetails; they size the grid and every per-row and
     * per-column array.
     */
    public int colCount;
    public int rowCount;
    /**
     * Leading rows and columns treated as headers. They are excluded from selection unless the
     * matching select flag is set, and they are kept in view while scrolling when the matching pin
     * flag is set.
     */
    public int headerRows;
    public int headerColumns;
    /**
     * Indexed [row][col]; each entry is either a TextEditor or a Widget returned by loadTile.
     */
    private Object[][] grid;
    /**
     * Column widths and row heights from the last layoutAt.
     */
    private int[] colPixels;
    private int[] rowPixels;
    /**
     * Prefix sums of the widths (or heights) plus cellSpacing, with a trailing slot holding the
     * total. Entry i is the start of column i and entry i+1 is its end.
     */
    private int[] colOffsets;
    private int[] rowOffsets;
    /**
     * Percentages of displayWidth that layoutAt uses as each column's floor and as the per-cell
     * cap.
     */
    public int minColumnPercent = 20;
    public int maxColumnPercent = 50;
    /**
     * When set, header rows (or columns) can be selected, and activate and moveSelection use 0 as
     * the lower bound.
     */
    public boolean selectHeaderRows;
    public boolean selectHeaderColumns;
    /**
     * When set, header rows (or columns) stay in place while the rest scrolls. accept paints them
     * at fixed positions, and updateScrollTarget keeps the selection out from under them.
     */
    public boolean pinHeaderRows;
    public boolean pinHeaderColumns;
    /**
     * When set, layoutAt fits the columns to exactly displayWidth and keeps the outer width at the
     * given limit instead of shrinking it to the content.
     */
    public boolean fillWidth;
    /**
     * Gap in pixels between adjacent columns and between adjacent rows; no gap is added after the
     * last one.
     */
    public int cellSpacing = 0;
    /**
     * Picks the highlight shape in cellState.
     */
    public int selectionMode = 0;
    /**
     * Index of the table-wide frame set in the frame cache; a negative value means none.
     */
    public int tableFrameIndex = -1;
    /**
     * First and last visible column and row. Each full repaint in accept recomputes them, and the
     * light repaint path reuses them; they are -1 until a match is found.
     */
    private int visColMin;
    private int visColMax;
    private int visRowMin;
    private int visRowMax;
    private int[] colRank;
    /**
     * Five scratch cursors shared by every readCursor call in readDetails.
     */
    private final Node[] scratchCursors = Node.createArray(5);
    // Styles a text cell when neither the cell nor the table names a frame set: the table's own
    // entries, the font in slot 0, no flags and no padding.
    private static final SpriteFrame plainFrame = new SpriteFrame();
    static {
        plainFrame.firstSpan = new Node();
        plainFrame.secondSpan = new Node();
    }

    /**
     * Turns off smooth scrolling, so updateScrollTarget copies the target straight into
     * contentOffset.
     */
    public TableGrid() {
        this.smoothScroll = false;
    }

    /**
     * Reads table options from node after the base attributes. Only the two scroll modes map -1 to
     * 1; other values are taken as read, and each flag is true only when its value is exactly 1.
     * Returns null.
     */
    @Override
    public Dimensions readAttributes(final int id, final Table node) {
        super.readAttributes(id, node);
        // scratch is shared by both readParams calls.
        final Node scratch = new Node();
        ResourceManager.readParams(this.textStyle, (short) 11, node, scratch);
        ResourceManager.readParams(this.backgroundStyle, (short) 12, node, scratch);
        this.styleId = node.findValue((short) 14);
        this.selectionMode = node.findValue((short) 96);
        this.tableFrameIndex = node.findValue((short) 97);
        this.minColumnPercent = node.findValue((short) 90);
        this.maxColumnPercent = node.findValue((short) 91);
        this.selectHeaderRows = (0x1 == node.findValue((short) 92));
        this.selectHeaderColumns = (0x1 == node.findValue((short) 93));
        this.pinHeaderRows = (0x1 == node.findValue((short) 94));
        this.pinHeaderColumns = (0x1 == node.findValue((short) 95));
        this.cellSpacing = node.findValue((short) 53);
        this.hScrollMode = node.findValue((short) 83);
        if (this.hScrollMode == -1) {
            this.hScrollMode = 1;
        }
        this.vScrollMode = node.findValue((short) 84);
        if (this.vScrollMode == -1) {
            this.vScrollMode = 1;
        }
        this.fillWidth = (0x1 == node.findValue((short) 86));
        return null;
    }

    /**
     * Allocates the grid and its size-dependent arrays from attributes 70 to 73, then creates one
     * cell per slot. Header counts of -1 become 0, and the row and column counts are used as array
     * sizes as read.
     */
    @Override
    public void readDetails(final Table node) {
        super.readDetails(node);
        this.rowCount = node.findValue((short) 70);
        this.colCount = node.findValue((short) 71);
        this.headerRows = node.findValue((short) 72);
        if (this.headerRows == -1) {
            this.headerRows = 0;
        }
        this.headerColumns = node.findValue((short) 73);
        if (this.headerColumns == -1) {
            this.headerColumns = 0;
        }
        this.grid = new Object[this.rowCount][this.colCount];
        this.colPixels = new int[this.colCount];
        // Ranks the widest columns when the table shrinks; all of them may share that width.
        this.colRank = new int[this.colCount];
        this.rowPixels = new int[this.rowCount];
        this.colOffsets = new int[this.colCount + 1];
        this.rowOffsets = new int[this.rowCount + 1];
        // scratchCursors is shared by every readCursor call below, so it is zeroed once before the
        // cells are read.
        Node.clearAll(this.scratchCursors);
        final Node childEntry = new Node();
        final Node frameIndexEntry = new Node();
        // Cells are read row by row. Id 100 makes a nested widget; anything else becomes a text
        // editor whose frame index comes from frameIndexEntry.
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < this.colCount; ++j) {
                final Node cellNode = new Node();
                MainCanvas.instance.readCursor(node, cellNode, this, this.scratchCursors);
                // frameIndexEntry's param becomes cellFrameIndex in the text branch; in layoutAt,
                // a value of 0 or less means the table-wide frame is used.
                node.getObject(0, 26, frameIndexEntry);
                if (cellNode.hash == 100) {
                    // the cell holds a nested widget
                    final Table child = (Table) node.getObject(4, 21, childEntry);
                    final int widgetType = child.findValue((short) 250);
                    // The widget type comes from attribute 250 of the child table, and the
                    // document id comes from the current session.
                    final Widget tile = ResourceManager.instance.loadTile(DocumentSession.instance.documentId, widgetType, child);
                    // addChild makes the table the widget's parent and registers it for
                    // collectNames, onRemoved and onPostLayout.
                    this.addChild(tile);
                    this.grid[i][j] = tile;
                }
                else {
                    // obtainItem supplies an editor owned by this table, and setItem binds it to
                    // the cell's data.
                    final TextEditor editor = MainCanvas.instance.obtainItem(this);
                    editor.cellFrameIndex = frameIndexEntry.param;
                    editor.setItem(cellNode, -1);
                    this.grid[i][j] = editor;
                }
            }
        }
    }

    /**
     * Appends this table's entries through the base class, then each nested widget's in insertion
     * order. The running index is passed along, and the next free index is returned.
     */
    @Override
    public int collectNames(final char[][] names, final Widget[] widgets, int index) {
        index = super.collectNames(names, widgets, index);
        for (int i = 0; i < this.childCount; ++i) {
            index = this.children[i].collectNames(names, widgets, index);
        }
        return index;
    }

    /**
     * Appends widget and sets this table as its parent. When the array is full, it is replaced by
     * one twice as long. Example: adding an eleventh widget copies ten entries into a 20-slot
     * array.
     */
    public void addChild(final Widget widget) {
        if (this.childCount < this.children.length) {
            this.children[this.childCount++] = widget;
        }
        else {
            final Widget[] children = this.children;
            System.arraycopy(children, 0, this.children = new Widget[children.length * 2], 0, children.length);
            this.children[this.childCount++] = widget;
        }
        widget.setParent(this);
    }

    /**
     * Always ready, so a parent that checks isReady in propagateChange can select this table at
     * once.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Activates the table, clamps the selection into the selectable area, activates the selected
     * nested widget and recomputes the scroll target. Example: headerRows 1, selectHeaderRows
     * false and selectedRow 0 moves the row to 1; if rowCount is also 1, the row falls back to 0.
     */
    @Override
    public void activate() {
        super.activate();
        // Moves the selection out of the header cells with the same bounds moveSelection uses. The
        // grid must already exist, since it is built in readDetails.
        final int minCol = this.selectHeaderColumns ? 0 : this.headerColumns;
        final int minRow = this.selectHeaderRows ? 0 : this.headerRows;
        if (this.selectedCol < minCol) {
            this.selectedCol = minCol;
            if (this.colCount <= minCol) {
                this.selectedCol = this.colCount - 1;
            }
        }
        if (this.selectedRow < minRow) {
            this.selectedRow = minRow;
            if (this.rowCount <= minRow) {
                this.selectedRow = this.rowCount - 1;
            }
        }
        final Object value = this.grid[this.selectedRow][this.selectedCol];
        if (value instanceof Widget) {
            this.activeChild = (Widget)value;
            this.activeChild.activate();
        }
        // Before the first layoutAt the offset arrays are all zero, so the target clamps to 0.
        this.updateScrollTarget();
        this.requestFocus();
    }

    /**
     * After the base deactivate, cellState reports 0 for every cell, so the next layoutAt styles
     * every cell without the highlight.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        this.updateScrollTarget();
        this.requestFocus();
    }

    /**
     * Notifies nested widgets from last to first.
     */
    @Override
    public void onRemoved() {
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i].onRemoved();
        }
    }

    @Override
    public void clearState() {
        // Restores the field initializer values so the instance can be filled again by readAttributes
        // and readDetails.
        super.clearState();
        // Slots are nulled so old widgets are not kept; the array keeps its grown length.
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i] = null;
        }
        this.childCount = 0;
        this.backgroundStyle.clear();
        this.textStyle.clear();
        this.styleId = 0;
        this.contentOffsetX = 0;
        this.contentOffsetY = 0;
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.hScrollMode = 1;
        this.vScrollMode = 1;
        this.scrollBarSize = 8;
        this.scrollThumbColor = 13421772;
        this.scrollTrackColor = 8947848;
        this.insetScrollThumb = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.colCount = 0;
        this.rowCount = 0;
        this.headerRows = 0;
        this.headerColumns = 0;
        this.grid = null;
        this.colPixels = null;
        this.rowPixels = null;
        this.colOffsets = null;
        this.rowOffsets = null;
        this.minColumnPercent = 20;
        this.maxColumnPercent = 50;
        this.selectHeaderRows = false;
        this.selectHeaderColumns = false;
        this.pinHeaderRows = false;
        this.pinHeaderColumns = false;
        this.cellSpacing = 0;
        this.selectionMode = 0;
        this.tableFrameIndex = -1;
    }

    @Override
    public void raiseLevel(final Widget child, int newLevel) {
        // Requests are coalesced: only the first one after a layoutAt reaches the parent, and later
        // ones are dropped until layoutAt resets level. Both arguments are ignored.
        if (this.level < 1) {
            this.level = 1;
            if (this.parent != null) {
                this.parent.raiseLevel(this, 1);
            }
        }
    }

    /**
     * Sizes the table within maxWidth and maxHeight (-1 for unbounded) and minWidth (-1 for none).
     * It fills colPixels, rowPixels and both offset arrays, sets the scroll limits and returns
     * false in every case. frames is pushed at the start and popped at the end.
     */
    @Override
    public boolean layoutAt(final int mode, final int maxWidth, final int maxHeight, final int prefWidth, final int prefHeight, final int minWidth, final int minHeight, final boolean force) {
        // locked is rebuilt here. It becomes true when any resolved table or cell style is a color
        // cursor, and accept then repaints fully on every call.
        this.locked = false;
        // frames resolves style entries, frame sets and fonts for this table's handle; every
        // frames.get below reads from it.
        final CacheNode frames = ResourceManager.instance.pushNode(this.handle);
        frames.applyResult(this.backgroundStyle);
        this.locked |= MainCanvas.isColorCursor(this.backgroundStyle);
        frames.applyResult(this.textStyle);
        this.locked |= MainCanvas.isColorCursor(this.textStyle);
        FrameSet tableFrameSet = null;
        if (this.tableFrameIndex >= 0) {
            tableFrameSet = (FrameSet)frames.get(this.tableFrameIndex);
        }
        // Until the end of layoutAt, maxWidth and maxHeight hold inner limits, and both become
        // outer sizes again before returning. Example: maxWidth 240 with borders 1 and 1 and
        // margins 2 and 2 gives 234, and a vertical bar of 8 leaves a displayWidth of 226.
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        if (this.maxWidth != -1) {
            this.maxWidth -= this.borderLeft + this.borderRight + this.marginLeft + this.marginRight;
        }
        if (this.maxHeight != -1) {
            this.maxHeight -= this.borderTop + this.borderBottom + this.marginTop + this.marginBottom;
        }
        this.displayWidth = this.maxWidth;
        if (this.vScrollMode == 1) {
            this.displayWidth -= this.scrollBarSize;
        }
        this.displayHeight = this.maxHeight;
        if (this.hScrollMode == 1) {
            this.displayHeight -= this.scrollBarSize;
        }
        // Per-column cap (maxColumnWidth) and floor (minColumnWidth) as percentages of the visible
        // width. Example: displayWidth 200 with 50% and 20% gives a cap of 100 and a floor of 40.
        // Each column starts at the floor and grows to its widest cell, and each cell is clipped to
        // the cap.
        final int maxColumnWidth = this.maxColumnPercent * this.displayWidth / 100;
        final int minColumnWidth = this.minColumnPercent * this.displayWidth / 100;
        int i = 0;
        int contentWidth = 0;
        while (i < this.colCount) {
            int columnWidth = minColumnWidth;
            int j = 0;
            while (j < this.rowCount) {
                final Object value = this.grid[j][i];
                if (value instanceof TextEditor) {
                    final TextEditor editor = (TextEditor)value;
                    // cellState gives 0 or 1, so highlighted cells take the second frame of the
                    // set and all other cells take the first.
                    final int slotIdx = this.cellState(j, i);
                    final Node background = editor.backgroundStyle;
                    final Node foreground = editor.textStyle;
                    FrameSet cellFrameSet = null;
                    // A cell with its own frame index uses that frame, otherwise it uses the
                    // table-wide tableFrameIndex frame, or plainFrame when there is none. A style
                    // entry with id 0 falls back to the table's own background or text style.
                    if (editor.cellFrameIndex > 0) {
                        cellFrameSet = (FrameSet)frames.get(editor.cellFrameIndex);
                    }
                    else {
                        cellFrameSet = tableFrameSet;
                    }
                    final SpriteFrame cellFrame = (cellFrameSet != null) ? cellFrameSet.frames[slotIdx] : TableGrid.plainFrame;
                    background.copyFrom(cellFrame.firstSpan);
                    if (background.hash == 0) {
                        background.copyFrom(this.backgroundStyle);
                    }
                    frames.applyResult(background);
                    this.locked |= MainCanvas.isColorCursor(background);
                    foreground.copyFrom(cellFrame.secondSpan);
                    if (foreground.hash == 0) {
                        foreground.copyFrom(this.textStyle);
                    }
                    frames.applyResult(foreground);
                    this.locked |= MainCanvas.isColorCursor(foreground);
                    final FontRenderer font = (FontRenderer)frames.get(cellFrame.fontIndex);
                    editor.renderer = font;
                    editor.setRenderer(background, foreground, font);
                    // The frame's mode and four indexes go where later calls pass layoutFlags and
                    // paddings. With zero width and height limits, the resulting width is what the
                    // column is sized from.
                    editor.layout(0, 0, 1, cellFrame.mode, cellFrame.indexA, cellFrame.indexB, cellFrame.indexC, cellFrame.indexD, -1, -1, -1);
                    int width = editor.width;
                    if (width > maxColumnWidth) {
                        width = maxColumnWidth;
                    }
                    if (columnWidth < width) {
                        columnWidth = width;
                    }
                }
                else if (value instanceof ToggleItem || value instanceof ExpandableItem) {
                    final Widget widget = (Widget)value;
                    widget.layoutAt(1, 0, 0, -1, -1, -1, -1, force);
                    int widgetWidth = widget.maxWidth;
                    if (widgetWidth > maxColumnWidth) {
                        widgetWidth = maxColumnWidth;
                    }
                    if (columnWidth < widgetWidth) {
                        columnWidth = widgetWidth;
                    }
                }
                ++j;
            }
            // contentWidth accumulates the total content width with a cellSpacing gap between
            // columns but none after the last one.
            this.colPixels[i] = columnWidth;
            contentWidth += columnWidth;
            if (i < this.colCount - 1) {
                contentWidth += this.cellSpacing;
            }
            ++i;
        }
        boolean stretchColumns = false;
        // minWidth is a minimum outer width. When the table plus its insets is narrower, the
        // visible width is raised to fill it, and stretchColumns forces the slack to be spread over
        // the columns.
        if (minWidth != -1) {
            // Example: contentWidth 150, insets totalling 6 and minWidth 200 raise displayWidth to
            // 194 and set stretchColumns.
            if (contentWidth + this.borderLeft + this.borderRight + this.marginLeft + this.marginRight < minWidth) {
                this.displayWidth = minWidth - this.borderLeft - this.borderRight - this.marginLeft - this.marginRight;
                stretchColumns = true;
            }
        }
        if (stretchColumns || this.fillWidth) {
            // slack is the gap between the visible width and the summed column widths. Positive
            // slack is split evenly, with the division remainder going to column 0. Example: slack
            // = 10 over 3 columns adds 3 to each column and 1 more to column 0. When slack <
            // colCount, column 0 takes all of it.
            int slack = this.displayWidth - contentWidth;
            contentWidth = this.displayWidth;
            if (slack > 0) {
                final int share = slack / this.colCount;
                int col = this.colCount - 1;
                while (col >= 0) {
                    this.colPixels[col] += share;
                    slack -= share;
                    if (col == 0) {
                        this.colPixels[col] += slack;
                    }
                    --col;
                }
            }
            else if (slack < 0) {
                // shrink the widest columns step by step until the table fits
                while (slack < 0) {
                    int widest = 0;
                    int nextWidest = 0;
                    int widestCount = 0;
                    for (int col = this.colCount - 1; col >= 0; --col) {
                        final int colWidth = this.colPixels[col];
                        if (colWidth >= widest) {
                            widest = colWidth;
                        }
                    }
                    for (int col = this.colCount - 1; col >= 0; --col) {
                        final int colWidth = this.colPixels[col];
                        if (colWidth < widest && colWidth > nextWidest) {
                            nextWidest = colWidth;
                        }
                        if (colWidth == widest) {
                            this.colRank[widestCount++] = col;
                        }
                    }
                    // A step cuts the widest columns at most down to the next widest width, so
                    // columns are trimmed tier by tier; later passes include the newly tied
                    // columns.
                    final int maxCut = (widest - nextWidest) * widestCount;
                    int cut = -slack;
                    if (cut > maxCut) {
                        cut = maxCut;
                    }
                    int cutPerColumn = cut / widestCount;
                    if (cut % widestCount != 0) {
                        ++cutPerColumn;
                    }
                    for (int rank = widestCount - 1; rank >= 0; --rank) {
                        this.colPixels[this.colRank[rank]] -= cutPerColumn;
                    }
                    slack += cutPerColumn * widestCount;
                    // Rounding cutPerColumn up can overshoot by less than one column's share. The
                    // surplus goes back to colRank[0], the highest-index widest column, so the
                    // total ends exactly at displayWidth. In the example, column 1 ends at 85 and
                    // column 0 at 84.
                    if (slack > 0) {
                        this.colPixels[this.colRank[0]] += slack;
                        slack = 0;
                    }
                }
            }
        }
        int contentHeight = 0;
        int row = 0;
        // Two passes per row. The first lays each cell out at its column width with free height to
        // find the tallest cell (rowHeight). The second lays every cell out again at that shared
        // height, so all cells in a row match. colOffsets is rebuilt identically on every row.
        while (row < this.rowCount) {
            int rowHeight = 0;
            int columnOffset = 0;
            for (int col = 0; col < this.colCount; ++col) {
                final int colWidth = this.colPixels[col];
                final Object cell = this.grid[row][col];
                if (cell instanceof TextEditor) {
                    final TextEditor editor = (TextEditor)cell;
                    // First pass: a height limit of 0 makes each cell report the height it needs
                    // at the column width.
                    editor.layout(colWidth, 0, 1, editor.layoutFlags, editor.paddingLeft, editor.paddingRight, editor.paddingTop, editor.paddingBottom, -1, -1, -1);
                    if (editor.height > rowHeight) {
                        rowHeight = editor.height;
                    }
                }
                else {
                    final Widget widget = (Widget)cell;
                    // Nested widgets get the column width as maximum, preferred and minimum width,
                    // with free height; their maxHeight is read back as the height they need.
                    widget.layoutAt(1, colWidth, -1, colWidth, -1, colWidth, -1, force);
                    if (widget.maxHeight > rowHeight) {
                        rowHeight = widget.maxHeight;
                    }
                }
                this.colOffsets[col] = columnOffset;
                columnOffset += colWidth;
                if (col < this.colCount - 1) {
                    columnOffset += this.cellSpacing;
                }
                this.colOffsets[col + 1] = columnOffset;
            }
            for (int col = this.colCount - 1; col >= 0; --col) {
                final int colWidth = this.colPixels[col];
                final Object cell = this.grid[row][col];
                if (cell instanceof TextEditor) {
                    final TextEditor editor = (TextEditor)cell;
                    editor.layout(colWidth, rowHeight, 1, editor.layoutFlags, editor.paddingLeft, editor.paddingRight, editor.paddingTop, editor.paddingBottom, -1, -1, -1);
                    // arrange runs only after the final layout at the shared row height.
                    editor.arrange();
                }
                else {
                    final Widget widget = (Widget)cell;
                    widget.layoutAt(1, colWidth, rowHeight, colWidth, rowHeight, colWidth, rowHeight, force);
                }
            }
            this.rowPixels[row] = rowHeight;
            // rowOffsets and colOffsets are prefix sums with gaps and one extra slot at the end
            // for the total. Example: rows of 20 and 30 with cellSpacing 2 give 0, 22, 52.
            this.rowOffsets[row] = contentHeight;
            contentHeight += rowHeight;
            if (row < this.rowCount - 1) {
                contentHeight += this.cellSpacing;
            }
            this.rowOffsets[row + 1] = contentHeight;
            ++row;
        }
        // With no height limit (-1), the table grows to its full content height, so
        // maxScrollY below becomes 0 and there is no vertical scrolling.
        if (this.maxHeight == -1) {
            // displayHeight and the inner maxHeight become the full content height. maxHeight is
            // then made an outer height by adding the insets and, in mode 1, the horizontal bar
            // strip.
            this.displayHeight = this.maxHeight = this.rowOffsets[this.rowCount];
            this.maxHeight += this.borderTop + this.borderBottom + this.marginTop + this.marginBottom;
            if (this.hScrollMode == 1) {
                this.maxHeight += this.scrollBarSize;
            }
        }
        else {
            // Restores the outer height; displayHeight stays the limited inner height.
            this.maxHeight += this.borderTop + this.borderBottom + this.marginTop + this.marginBottom;
        }
        // Example: a colOffsets total of 300 with a displayWidth of 226 allows 74 pixels of
        // horizontal scroll; content narrower than the view gives 0.
        this.maxScrollX = this.colOffsets[this.colCount] - this.displayWidth;
        if (this.maxScrollX < 0) {
            this.maxScrollX = 0;
        }
        this.maxScrollY = this.rowOffsets[this.rowCount] - this.displayHeight;
        if (this.maxScrollY < 0) {
            this.maxScrollY = 0;
        }
        // Runs after the offsets and limits are final, because the target is computed from them.
        this.updateScrollTarget();
        if (!this.fillWidth) {
            // The outer width shrinks to the content. Example: contentWidth 150 with insets
            // totalling 6 gives a maxWidth of 156, and displayWidth becomes 142 when a vertical
            // bar of 8 is shown.
            this.maxWidth = contentWidth + this.borderLeft + this.borderRight + this.marginLeft + this.marginRight;
            this.displayWidth = contentWidth;
            if (this.vScrollMode == 1) {
                this.displayWidth -= this.scrollBarSize;
            }
        }
        else {
            // Adds back the insets removed at the start, so maxWidth is again the outer width.
            this.maxWidth += this.borderLeft + this.borderRight + this.marginLeft + this.marginRight;
        }
        // Reports the selected cell's rectangle: its start offsets plus the current content
        // offsets, with width and height taken from consecutive offset entries. Example:
        // colOffsets 0, 84, 169 with column 1 selected give x = 84 + contentOffsetX and width 85.
        this.parent.onBounds(this, this.contentOffsetX + this.colOffsets[this.selectedCol], this.contentOffsetY + this.rowOffsets[this.selectedRow], this.colOffsets[this.selectedCol + 1] - this.colOffsets[this.selectedCol], this.rowOffsets[this.selectedRow + 1] - this.rowOffsets[this.selectedRow]);
        // Pairs with the pushNode at the top of layoutAt.
        ResourceManager.instance.popNode(this.handle);
        // Clearing level lets the next raiseLevel propagate to the parent again.
        this.level = 0;
        // A set dirtyFlag makes the next accept take the full repaint path.
        this.dirtyFlag = true;
        return false;
    }

    /**
     * Centers the selected cell in the view and clamps the result into 0..maxScroll. It then pulls
     * the offset back so the cell is not hidden under pinned headers, and either jumps there or
     * sets per-call velocities. Example: a column at 300 with width 80 and a displayWidth of 200
     * gives 300 - 60 = 240, clamped to maxScrollX if that is smaller.
     */
    private void updateScrollTarget() {
        this.targetOffsetX = this.colOffsets[this.selectedCol] - (this.displayWidth - this.colPixels[this.selectedCol]) / 2;
        this.targetOffsetY = this.rowOffsets[this.selectedRow] - (this.displayHeight - this.rowPixels[this.selectedRow]) / 2;
        if (this.targetOffsetX < 0) {
            this.targetOffsetX = 0;
        }
        else if (this.targetOffsetX > this.maxScrollX) {
            this.targetOffsetX = this.maxScrollX;
        }
        if (this.targetOffsetY < 0) {
            this.targetOffsetY = 0;
        }
        else if (this.targetOffsetY > this.maxScrollY) {
            this.targetOffsetY = this.maxScrollY;
        }
        // keep the selected cell clear of the frozen header columns / rows
        if (this.targetOffsetX > 0 && this.pinHeaderColumns && this.headerColumns > 0 && this.selectedCol >= this.headerColumns) {
            // pinnedColumnsWidth is the pixel width of the pinned leading columns. The walk moves
            // back from the selected column while the column before it would still start right of
            // that band. The offset then puts column col's left edge flush against the band, so
            // scrolling stops on a column boundary.
            final int pinnedColumnsWidth = this.colOffsets[this.headerColumns];
            int col;
            // Example: a pinned band 50 wide, colOffsets 0, 50, 150, 250, 350, column 3 selected
            // and a target of 150. colOffsets[2] - 150 = 0 is not over 50, so the walk stops at
            // column 3, and the target becomes 250 - 50 = 200, which puts column 3 at x 50.
            for (col = this.selectedCol; col > this.headerColumns && this.colOffsets[col - 1] - this.targetOffsetX > pinnedColumnsWidth; --col) {}
            this.targetOffsetX = this.colOffsets[col] - pinnedColumnsWidth;
        }
        if (this.targetOffsetY > 0 && this.pinHeaderRows && this.headerRows > 0 && this.selectedRow >= this.headerRows) {
            // The same walk runs for rows against the height of the pinned header rows.
            final int pinnedRowsHeight = this.rowOffsets[this.headerRows];
            int row;
            for (row = this.selectedRow; row > this.headerRows && this.rowOffsets[row - 1] - this.targetOffsetY > pinnedRowsHeight; --row) {}
            this.targetOffsetY = this.rowOffsets[row] - pinnedRowsHeight;
        }
        // Velocity is the distance divided by numFrames, and at least one pixel in the right
        // direction. A zero distance leaves the old velocity, which accept ignores because it only
        // steps while a distance remains.
        if (this.smoothScroll) {
            final int distanceX = this.targetOffsetX - this.contentOffsetX;
            if (distanceX != 0) {
                this.velocityX = distanceX / this.numFrames;
                if (this.velocityX == 0) {
                    this.velocityX = ((distanceX > 0) ? 1 : -1);
                }
            }
            final int distanceY = this.targetOffsetY - this.contentOffsetY;
            if (distanceY != 0) {
                this.velocityY = distanceY / this.numFrames;
                if (this.velocityY == 0) {
                    this.velocityY = ((distanceY > 0) ? 1 : -1);
                }
            }
        }
        else {
            this.contentOffsetX = this.targetOffsetX;
            this.contentOffsetY = this.targetOffsetY;
        }
    }

    /**
     * Returns 1 when cell (row, col) is highlighted. Mode 1 highlights the whole selected
     * row, mode 2 the whole column, mode 3 the row and column cross, and any other mode the single
     * cell. It always returns 0 while the table is not active.
     */
    private int cellState(final int row, final int col) {
        if (!this.active) {
            return 0;
        }
        switch (this.selectionMode) {
            case 1: {
                return (row == this.selectedRow) ? 1 : 0;
            }
            case 2: {
                return (col == this.selectedCol) ? 1 : 0;
            }
            case 3: {
                return (row != this.selectedRow && col != this.selectedCol) ? 0 : 1;
            }
            default: {
                return (row == this.selectedRow && col == this.selectedCol) ? 1 : 0;
            }
        }
    }

    /**
     * The active nested widget sees the event first. If it does not consume the event,
     * applyStyleAt may; otherwise events 4 and 5 step the column back and forward, and 6 and 7
     * step the row. Returns false when nothing consumed the event.
     */
    @Override
    public boolean handleEvent(final int event, final int param) {
        boolean keyPressed = false;
        if (this.activeChild != null) {
            keyPressed = this.activeChild.handleEvent(event, param);
        }
        if (!keyPressed) {
            if (this.applyStyleAt(event)) {
                return true;
            }
            switch (event) {
                case 4: {
                    keyPressed = this.moveSelection(-1, 0);
                    break;
                }
                case 5: {
                    keyPressed = this.moveSelection(1, 0);
                    break;
                }
                case 6: {
                    keyPressed = this.moveSelection(0, -1);
                    break;
                }
                case 7: {
                    keyPressed = this.moveSelection(0, 1);
                    break;
                }
            }
        }
        return keyPressed;
    }

    /**
     * Column lower bound is headerColumns and row lower bound is headerRows (each 0 when the
     * matching select flag is set), so the selection cannot enter the leading header cells. An
     * out-of-range move returns false and changes nothing, which lets the key fall through to the
     * parent.
     */
    private boolean moveSelection(final int colStep, final int rowStep) {
        final int newCol = this.selectedCol + colStep;
        final int newRow = this.selectedRow + rowStep;
        final int minCol = this.selectHeaderColumns ? 0 : this.headerColumns;
        final int minRow = this.selectHeaderRows ? 0 : this.headerRows;
        if (newCol < minCol || newCol >= this.colCount || newRow < minRow || newRow >= this.rowCount) {
            return false;
        }
        // The old child is deactivated first, so at most one nested widget is active after the
        // move.
        if (this.activeChild != null) {
            this.activeChild.deactivate();
            this.activeChild = null;
        }
        this.selectedCol = newCol;
        this.selectedRow = newRow;
        final Object value = this.grid[this.selectedRow][this.selectedCol];
        // Only cells holding a Widget become the active child; other cells leave activeChild null.
        if (value instanceof Widget) {
            this.activeChild = (Widget)value;
            this.activeChild.activate();
        }
        this.updateScrollTarget();
        // The highlight is a cell style, which layoutAt sets from the selection and the focus.
        this.requestFocus();
        return true;
    }

    /**
     * Advances the scroll animation one step, then repaints either fully (when dirtyFlag, force or
     * locked is set) or only the parts that can change on their own. It then draws arrows in mode
     * 2 and returns whether anything was painted.
     */
    @Override
    public boolean accept(final Object target, final int x, final int y, final boolean force) {
        // Nothing is painted before layoutAt has given the table a positive height.
        if (this.maxHeight <= 0) {
            return false;
        }
        final Graphics graphics = (Graphics)target;
        boolean painted = false;
        // The distance is taken before the step so that an overshoot can be detected. Example:
        // target 10, offset 0 and velocity 3 visit 3, 6 and 9; the next step reaches 12, which is
        // past the target, so it is snapped back to 10.
        final int distanceX = this.targetOffsetX - this.contentOffsetX;
        if (distanceX != 0) {
            this.contentOffsetX += this.velocityX;
            final int remainingX = this.targetOffsetX - this.contentOffsetX;
            if (remainingX == 0) {
                this.velocityX = 0;
            }
            else if ((distanceX > 0 && remainingX < 0) || (distanceX < 0 && remainingX > 0)) {
                this.contentOffsetX = this.targetOffsetX;
                this.velocityX = 0;
            }
            this.dirtyFlag = true;
        }
        final int distanceY = this.targetOffsetY - this.contentOffsetY;
        if (distanceY != 0) {
            this.contentOffsetY += this.velocityY;
            final int remainingY = this.targetOffsetY - this.contentOffsetY;
            if (remainingY == 0) {
                this.velocityY = 0;
            }
            else if ((distanceY > 0 && remainingY < 0) || (distanceY < 0 && remainingY > 0)) {
                this.contentOffsetY = this.targetOffsetY;
                this.velocityY = 0;
            }
            this.dirtyFlag = true;
        }
        // Locked styles and forced calls make every accept a full repaint.
        this.dirtyFlag |= (force || this.locked);
        int contentX;
        int contentY;
        if (this.dirtyFlag) {
            painted = true;
            // The clip is set to the outer box, so cells shifted by the scroll offsets are cut at
            // the table's edge.
            MainCanvas.instance.pushClip(graphics, x, y, this.maxWidth, this.maxHeight);
            final int boxX = x + this.borderLeft;
            final int boxY = y + this.borderTop;
            MainCanvas.instance.fillCursorRect(graphics, this.backgroundStyle, boxX, boxY, this.maxWidth - this.borderLeft - this.borderRight, this.maxHeight - this.borderTop - this.borderBottom);
            if (this.vScrollMode == 1) {
                // The vertical bar sits right of the visible width. Its thumb position is
                // contentOffsetY within a total of maxScrollY + displayHeight, and it shows
                // displayHeight of that total.
                MainCanvas.instance.drawScrollBar(graphics, boxX + this.displayWidth, boxY, this.scrollBarSize, this.displayHeight, false, this.contentOffsetY, this.maxScrollY + this.displayHeight, this.displayHeight, this.scrollThumbColor, this.scrollTrackColor, this.insetScrollThumb);
            }
            if (this.hScrollMode == 1) {
                MainCanvas.instance.drawScrollBar(graphics, boxX, boxY + this.displayHeight, this.displayWidth, this.scrollBarSize, true, this.contentOffsetX, this.maxScrollX + this.displayWidth, this.displayWidth, this.scrollThumbColor, this.scrollTrackColor, this.insetScrollThumb);
            }
            contentX = boxX + this.marginLeft;
            contentY = boxY + this.marginTop;
            this.visColMin = -1;
            this.visColMax = -1;
            this.visRowMin = -1;
            this.visRowMax = -1;
            final int pinnedColumnsWidth = this.pinHeaderColumns ? this.colOffsets[this.headerColumns] : 0;
            final int pinnedRowsHeight = this.pinHeaderRows ? this.rowOffsets[this.headerRows] : 0;
            // A row is visible when its bottom lies past the pinned header band and its top is no
            // more than displayHeight down. Rows wholly under the band are skipped, and the scan
            // stops at the first row past the bottom.
            int scanRow = 0;
            while (scanRow < this.rowCount) {
                if (this.rowOffsets[scanRow + 1] - this.contentOffsetY >= pinnedRowsHeight) {
                    if (this.rowOffsets[scanRow] - this.contentOffsetY > this.displayHeight) {
                        break;
                    }
                    if (this.visRowMin == -1) {
                        this.visRowMin = scanRow;
                    }
                    if (scanRow > this.visRowMax) {
                        this.visRowMax = scanRow;
                    }
                    ++scanRow;
                }
                else {
                    ++scanRow;
                }
            }
            // Columns use the same test, and each visible column's visible rows are painted as the
            // column is found.
            for (int col = 0; col < this.colCount; ++col) {
                if (this.colOffsets[col + 1] - this.contentOffsetX >= pinnedColumnsWidth) {
                    if (this.colOffsets[col] - this.contentOffsetX > this.displayWidth) {
                        break;
                    }
                    if (this.visColMin == -1) {
                        this.visColMin = col;
                    }
                    if (col > this.visColMax) {
                        this.visColMax = col;
                    }
                    for (int row = this.visRowMin; row <= this.visRowMax; ++row) {
                        this.paintCell(graphics, this.grid[row][col], contentX - this.contentOffsetX + this.colOffsets[col], contentY - this.contentOffsetY + this.rowOffsets[row], this.dirtyFlag);
                    }
                }
            }
            // Pinned headers are painted after the scrolled cells so they cover them; on their
            // pinned axis they ignore the content offset.
            int pinnedColumns = 0;
            int pinnedRows = 0;
            if (this.pinHeaderRows) {
                for (int col = this.visColMin; col <= this.visColMax; ++col) {
                    for (int row = 0; row < this.headerRows; ++row) {
                        this.paintCell(graphics, this.grid[row][col], contentX - this.contentOffsetX + this.colOffsets[col], contentY + this.rowOffsets[row], this.dirtyFlag);
                    }
                }
                pinnedRows = this.headerRows;
            }
            if (this.pinHeaderColumns) {
                for (int col = 0; col < this.headerColumns; ++col) {
                    for (int row = this.visRowMin; row <= this.visRowMax; ++row) {
                        this.paintCell(graphics, this.grid[row][col], contentX + this.colOffsets[col], contentY - this.contentOffsetY + this.rowOffsets[row], this.dirtyFlag);
                    }
                }
                pinnedColumns = this.headerColumns;
            }
            // The product is positive only when both bands are pinned and non-empty; the corner
            // cells are then painted last, fixed on both axes.
            if (pinnedColumns * pinnedRows > 0) {
                for (int col = 0; col < this.headerColumns; ++col) {
                    for (int row = 0; row < this.headerRows; ++row) {
                        this.paintCell(graphics, this.grid[row][col], contentX + this.colOffsets[col], contentY + this.rowOffsets[row], this.dirtyFlag);
                    }
                }
            }
            MainCanvas.instance.popClip(graphics);
            // Cleared after a full repaint; the next call takes the light path unless scrolling,
            // force, locked or layoutAt sets it again.
            this.dirtyFlag = false;
        }
        else {
            MainCanvas.instance.pushClip(graphics, x, y, this.maxWidth, this.maxHeight);
            contentX = x + (this.borderLeft + this.marginLeft);
            contentY = y + (this.borderTop + this.marginTop);
            for (int col = this.visColMin; col <= this.visColMax; ++col) {
                for (int row = this.visRowMin; row <= this.visRowMax; ++row) {
                    final Object value = this.grid[row][col];
                    if (value instanceof TextEditor) {
                        final TextEditor editor = (TextEditor)value;
                        if (editor.isScrollable) {
                            painted = true;
                            editor.paint(graphics, contentX - this.contentOffsetX + this.colOffsets[col], contentY - this.contentOffsetY + this.rowOffsets[row], this.dirtyFlag);
                        }
                    }
                    else {
                        painted |= ((Widget)value).accept(graphics, contentX - this.contentOffsetX + this.colOffsets[col], contentY - this.contentOffsetY + this.rowOffsets[row], this.dirtyFlag);
                    }
                }
            }
            MainCanvas.instance.popClip(graphics);
        }
        if (painted) {
            // Each arrow is a square of side scrollArrowsHeight, taken from the scrollArrows strip
            // at a multiple of that side. The tests use the target rather than the current offset,
            // so the arrows already show where scrolling will settle.
            if (this.hScrollMode == 2) {
                if (this.targetOffsetX > 0) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 3, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, contentX, contentY + this.displayHeight / 2, 6);
                }
                if (this.targetOffsetX < this.maxScrollX) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 1, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, contentX + this.displayWidth, contentY + this.displayHeight / 2, 10);
                }
            }
            if (this.vScrollMode == 2) {
                if (this.targetOffsetY > 0) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 0, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, contentX + this.displayWidth / 2, contentY, 17);
                }
                if (this.targetOffsetY < this.maxScrollY) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, contentX + this.displayWidth / 2, contentY + this.displayHeight, 33);
                }
            }
        }
        return painted;
    }

    /**
     * Text editors always count as painted, and nested widgets report their own result; both
     * receive the table's dirtyFlag.
     */
    private boolean paintCell(final Graphics graphics, final Object cell, final int x, final int y, final boolean force) {
        if (cell instanceof TextEditor) {
            ((TextEditor)cell).paint(graphics, x, y, this.dirtyFlag);
            return true;
        }
        return ((Widget)cell).accept(graphics, x, y, this.dirtyFlag);
    }

    /**
     * Passes the post-layout notice to nested widgets from last to first.
     */
    @Override
    public void onPostLayout() {
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i].onPostLayout();
        }
    }

    /**
     * Looks widget up in the grid column by column, by identity, and only the first match counts.
     * A ready match becomes the selection and the active child, the table is activated through the
     * base class, skipping this class's header clamp and scroll update, and the parent is told. An
     * unready match ends the search; the parent, if any, is then notified at the end.
     */
    @Override
    public void propagateChange(final Widget widget) {
        for (int i = 0; i < this.colCount; ++i) {
            int foundUnready = 0;
            for (int j = 0; j < this.rowCount; ++j) {
                final Object value = this.grid[j][i];
                if (value == widget) {
                    final Widget candidate = (Widget)value;
                    if (candidate.isReady()) {
                        this.selectedCol = i;
                        this.selectedRow = j;
                        super.activate();
                        if (this.activeChild != null) {
                            this.activeChild.deactivate();
                        }
                        this.activeChild = candidate;
                        this.activeChild.activate();
                        if (this.parent != null) {
                            this.parent.propagateChange(this);
                            return;
                        }
                    }
                    else {
                        foundUnready = 1;
                    }
                    break;
                }
            }
            if (foundUnready != 0) {
                break;
            }
        }
        if (this.parent != null) {
            this.parent.propagateChange(this);
        }
    }
}
