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

    public Node bevel_c = new Node();

    public Node cell_c = new Node();
    public int styleId;
    protected Widget[] children = new Widget[10];
    protected int childCount;
    private int displayWidth;
    private int displayHeight;
    private int contentOffsetX;
    private int contentOffsetY;
    private int skinDim2;
    private int skinDim1;
    private int maxContentWidth;
    private int maxContentHeight;
    private int selectedCol;
    private int selectedRow;
    public int hScrollMode = 1;
    public int vScrollMode = 1;
    public int scrollBarSize = 8;
    public int arrowColor1 = 13421772;
    public int arrowColor2 = 8947848;
    public boolean useCoordinateMapping = true;
    private int velocityX;
    private int velocityY;
    public boolean smoothScroll = true;
    public int numFrames = 4;
    public int colCount;
    public int rowCount;
    public int cols2;
    public int rows2;
    private Object[][] grid;
    private int[] colPixels;
    private int[] rowPixels;
    private int[] colOffsets;
    private int[] rowOffsets;
    public int minColumnPercent = 20;
    public int maxColumnPercent = 50;
    public boolean shrinkWidth;
    public boolean shrinkHeight;
    public boolean shrinkFit;
    public boolean overflowVisible;
    public boolean fillWidth;
    public int paddingTop = 0;
    public int selectionMode = 0;
    public int colorProfileIdx = -1;
    private int visColMin;
    private int visColMax;
    private int visRowMin;
    private int visRowMax;
    private int[] colRank;
    private final Node[] cell_f = Node.createArray(5);
    // Styles a text cell when neither the cell nor the table names a frame set: the table's own
    // entries, the font in slot 0, no flags and no padding.
    private static final SpriteFrame plainFrame = new SpriteFrame();
    static {
        plainFrame.firstSpan = new Node();
        plainFrame.secondSpan = new Node();
    }

    public TableGrid() {
        // Overrides the field initializer, so the view jumps straight to the target unless
        // smoothScroll is set again.
        this.smoothScroll = false;
    }

    @Override
    public Dimensions readAttributes(final int id, final Table node) {
        super.readAttributes(id, node);
        final Node cacheEntry = new Node();
        ResourceManager.readParams(this.cell_c, (short) 11, node, cacheEntry);
        ResourceManager.readParams(this.bevel_c, (short) 12, node, cacheEntry);
        this.styleId = node.findValue((short) 14);
        this.selectionMode = node.findValue((short) 96);
        this.colorProfileIdx = node.findValue((short) 97);
        this.minColumnPercent = node.findValue((short) 90);
        this.maxColumnPercent = node.findValue((short) 91);
        // Only the exact value 1 turns a flag on; absent (-1) or any other value leaves it off.
        this.shrinkWidth = (0x1 == node.findValue((short) 92));
        this.shrinkHeight = (0x1 == node.findValue((short) 93));
        this.shrinkFit = (0x1 == node.findValue((short) 94));
        this.overflowVisible = (0x1 == node.findValue((short) 95));
        this.paddingTop = node.findValue((short) 53);
        this.hScrollMode = node.findValue((short) 83);
        // -1 means the attribute is absent, which defaults to mode 1 (a drawn scroll bar).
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

    @Override
    public void readDetails(final Table node) {
        super.readDetails(node);
        this.rowCount = node.findValue((short) 70);
        this.colCount = node.findValue((short) 71);
        this.cols2 = node.findValue((short) 72);
        // -1 means the attribute is absent, so there are no leading header cells.
        if (this.cols2 == -1) {
            this.cols2 = 0;
        }
        this.rows2 = node.findValue((short) 73);
        if (this.rows2 == -1) {
            this.rows2 = 0;
        }
        this.grid = new Object[this.rowCount][this.colCount];
        this.colPixels = new int[this.colCount];
        // Ranks the widest columns when the table shrinks; all of them may share that width.
        this.colRank = new int[this.colCount];
        this.rowPixels = new int[this.rowCount];
        // One extra slot holds the end offset, i.e. the total size.
        this.colOffsets = new int[this.colCount + 1];
        this.rowOffsets = new int[this.rowCount + 1];
        // cell_f is shared by every readCell call below, so it is zeroed once before the cells are
        // read.
        Node.clearAll(this.cell_f);
        final Node cacheEntry = new Node();
        final Node cacheEntry2 = new Node();
        // Cells are read row by row. Id 100 makes a nested widget; anything else becomes a text
        // editor whose frame index comes from cacheEntry2.
        for (int i = 0; i < this.rowCount; ++i) {
            for (int j = 0; j < this.colCount; ++j) {
                final Node cacheEntry3 = new Node();
                MainCanvas.instance.readCursor(node, cacheEntry3, this, this.cell_f);
                node.getObject(0, 26, cacheEntry2);
                if (cacheEntry3.hash == 100) {
                    // the cell holds a nested widget
                    final Table child = (Table) node.getObject(4, 21, cacheEntry);
                    final int widgetType = child.findValue((short) 250);
                    final Widget tile = ResourceManager.instance.loadTile(DocumentSession.instance.documentId, widgetType, child);
                    this.addChild(tile);
                    this.grid[i][j] = tile;
                }
                else {
                    final TextEditor dataItem = MainCanvas.instance.obtainItem(this);
                    dataItem.ctrlLookAhead = cacheEntry2.param;
                    dataItem.setItem(cacheEntry3, -1);
                    this.grid[i][j] = dataItem;
                }
            }
        }
    }

    @Override
    public int collectNames(final char[][] array, final Widget[] array2, int collectNames) {
        // The running count is threaded through this widget's names and then each child's, in
        // insertion order.
        collectNames = super.collectNames(array, array2, collectNames);
        for (int i = 0; i < this.childCount; ++i) {
            collectNames = this.children[i].collectNames(array, array2, collectNames);
        }
        return collectNames;
    }

    public void addChild(final Widget widget) {
        if (this.childCount < this.children.length) {
            this.children[this.childCount++] = widget;
        }
        else {
            final Widget[] children = this.children;
            // When full, capacity doubles (e.g. 10 to 20) and existing children keep their
            // indices.
            System.arraycopy(children, 0, this.children = new Widget[children.length * 2], 0, children.length);
            this.children[this.childCount++] = widget;
        }
        widget.setParent(this);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void activate() {
        super.activate();
        // Moves the selection out of the header cells with the same bounds moveSelection uses. The
        // grid must already exist, since it is built in readDetails.
        final int n = this.shrinkHeight ? 0 : this.rows2;
        final int n2 = this.shrinkWidth ? 0 : this.cols2;
        if (this.selectedCol < n) {
            this.selectedCol = n;
            if (this.colCount <= n) {
                this.selectedCol = this.colCount - 1;
            }
        }
        if (this.selectedRow < n2) {
            this.selectedRow = n2;
            if (this.rowCount <= n2) {
                this.selectedRow = this.rowCount - 1;
            }
        }
        final Object value = this.grid[this.selectedRow][this.selectedCol];
        if (value instanceof Widget) {
            this.activeChild = (Widget)value;
            this.activeChild.activate();
        }
        this.updateScrollTarget();
        this.requestFocus();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.updateScrollTarget();
        this.requestFocus();
    }

    @Override
    public void onRemoved() {
        // Children start and stop in reverse insertion order.
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i].onRemoved();
        }
    }

    @Override
    public void clearState() {
        // Restores the field initializer values so the instance can be filled again by readAttributes
        // and readDetails.
        super.clearState();
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i] = null;
        }
        this.childCount = 0;
        this.bevel_c.clear();
        this.cell_c.clear();
        this.styleId = 0;
        this.contentOffsetX = 0;
        this.contentOffsetY = 0;
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.hScrollMode = 1;
        this.vScrollMode = 1;
        this.scrollBarSize = 8;
        this.arrowColor1 = 13421772;
        this.arrowColor2 = 8947848;
        this.useCoordinateMapping = true;
        this.velocityX = 0;
        this.velocityY = 0;
        this.colCount = 0;
        this.rowCount = 0;
        this.cols2 = 0;
        this.rows2 = 0;
        this.grid = (Object[][])null;
        this.colPixels = null;
        this.rowPixels = null;
        this.colOffsets = null;
        this.rowOffsets = null;
        this.minColumnPercent = 20;
        this.maxColumnPercent = 50;
        this.shrinkWidth = false;
        this.shrinkHeight = false;
        this.shrinkFit = false;
        this.overflowVisible = false;
        this.paddingTop = 0;
        this.selectionMode = 0;
        this.colorProfileIdx = -1;
    }

    @Override
    public void raiseLevel(final Widget widget, int attempts) {
        // Requests are coalesced: only the first one after a layoutAt reaches the parent, and later
        // ones are dropped until layoutAt resets level. Both arguments are ignored.
        if (this.level < 1) {
            this.level = 1;
            if (this.parent != null) {
                this.parent.raiseLevel(this, 1);
            }
        }
    }

    @Override
    public boolean layoutAt(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        this.locked = false;
        final CacheNode frames = ResourceManager.instance.pushNode(this.handle);
        frames.applyResult(this.bevel_c);
        this.locked |= MainCanvas.isColorCursor(this.bevel_c);
        frames.applyResult(this.cell_c);
        this.locked |= MainCanvas.isColorCursor(this.cell_c);
        FrameSet elementAt = null;
        if (this.colorProfileIdx >= 0) {
            elementAt = (FrameSet)frames.get(this.colorProfileIdx);
        }
        this.maxWidth = n2;
        this.maxHeight = n3;
        if (this.maxWidth != -1) {
            this.maxWidth -= this.anchorLeft + this.offsetX + this.marginLeft + this.marginRight;
        }
        if (this.maxHeight != -1) {
            this.maxHeight -= this.offsetY + this.zOrder + this.marginTop + this.marginBottom;
        }
        this.displayWidth = this.maxWidth;
        if (this.vScrollMode == 1) {
            this.displayWidth -= this.scrollBarSize;
        }
        this.displayHeight = this.maxHeight;
        if (this.hScrollMode == 1) {
            this.displayHeight -= this.scrollBarSize;
        }
        // Per-column cap (n8) and floor (n9) as percentages of the visible width. Example:
        // displayWidth 200 with 50% and 20% gives a cap of 100 and a floor of 40. Each column
        // starts at the floor and grows to its widest cell, and each cell is clipped to the cap.
        final int n8 = this.maxColumnPercent * this.displayWidth / 100;
        final int n9 = this.minColumnPercent * this.displayWidth / 100;
        int i = 0;
        int n10 = 0;
        while (i < this.colCount) {
            int n11 = n9;
            int j = 0;
            while (j < this.rowCount) {
                final Object value = this.grid[j][i];
                if (value instanceof TextEditor) {
                    final TextEditor panelControl = (TextEditor)value;
                    // Slot 0 or 1 of the frame's styles, chosen by the selection highlight.
                    final int slotIdx = this.cellState(j, i);
                    final Node caretItem = panelControl.caretItem;
                    final Node focusItem = panelControl.focusItem;
                    FrameSet spriteFrame = null;
                    // A cell with its own frame index uses that frame, otherwise it uses the
                    // table-wide colorProfileIdx frame, or plainFrame when there is none. A style
                    // entry with id 0 falls back to the table's own bevel or cell entry.
                    if (panelControl.ctrlLookAhead > 0) {
                        spriteFrame = (FrameSet)frames.get(panelControl.ctrlLookAhead);
                    }
                    else {
                        spriteFrame = elementAt;
                    }
                    final SpriteFrame elementAt2 = (spriteFrame != null) ? spriteFrame.frames[slotIdx] : TableGrid.plainFrame;
                    caretItem.copyFrom(elementAt2.firstSpan);
                    if (caretItem.hash == 0) {
                        caretItem.copyFrom(this.bevel_c);
                    }
                    frames.applyResult(caretItem);
                    this.locked |= MainCanvas.isColorCursor(caretItem);
                    focusItem.copyFrom(elementAt2.secondSpan);
                    if (focusItem.hash == 0) {
                        focusItem.copyFrom(this.cell_c);
                    }
                    frames.applyResult(focusItem);
                    this.locked |= MainCanvas.isColorCursor(focusItem);
                    final FontRenderer sprite = (FontRenderer)frames.get(elementAt2.startIndex);
                    panelControl.renderer = sprite;
                    panelControl.setRenderer(caretItem, focusItem, sprite);
                    panelControl.layout(0, 0, 1, elementAt2.mode, elementAt2.indexA, elementAt2.indexB, elementAt2.indexC, elementAt2.indexD, -1, -1, -1);
                    int width = panelControl.width;
                    if (width > n8) {
                        width = n8;
                    }
                    if (n11 < width) {
                        n11 = width;
                    }
                }
                else if (value instanceof ToggleItem || value instanceof ExpandableItem) {
                    final Widget widget = (Widget)value;
                    widget.layoutAt(1, 0, 0, -1, -1, -1, -1, b);
                    int maxDim2 = widget.maxWidth;
                    if (maxDim2 > n8) {
                        maxDim2 = n8;
                    }
                    if (n11 < maxDim2) {
                        n11 = maxDim2;
                    }
                }
                ++j;
            }
            // n10 accumulates the total content width with a paddingTop gap between columns but
            // none after the last one.
            this.colPixels[i] = n11;
            n10 += n11;
            if (i < this.colCount - 1) {
                n10 += this.paddingTop;
            }
            ++i;
        }
        boolean b2 = false;
        // n6 is a minimum outer width. When the table plus its insets is narrower, the visible
        // width is raised to fill it, and b2 forces the slack to be spread over the columns.
        if (n6 != -1) {
            if (n10 + this.anchorLeft + this.offsetX + this.marginLeft + this.marginRight < n6) {
                this.displayWidth = n6 - this.anchorLeft - this.offsetX - this.marginLeft - this.marginRight;
                b2 = true;
            }
        }
        if (b2 || this.fillWidth) {
            // k is the slack between the visible width and the summed column widths. Positive
            // slack is split evenly, with the division remainder going to column 0. Example: k =
            // 10 over 3 columns adds 3 to each column and 1 more to column 0. When k < colCount,
            // column 0 takes all of it.
            int k = this.displayWidth - n10;
            n10 = this.displayWidth;
            if (k > 0) {
                final int n12 = k / this.colCount;
                int n13 = this.colCount - 1;
                while (n13 >= 0) {
                    final int[] colPixels = this.colPixels;
                    final int n14 = n13;
                    colPixels[n14] += n12;
                    k -= n12;
                    if (n13 == 0) {
                        final int[] colPixels2 = this.colPixels;
                        final int n15 = n13;
                        colPixels2[n15] += k;
                    }
                    --n13;
                }
            }
            else if (k < 0) {
                // shrink the widest columns step by step until the table fits
                while (k < 0) {
                    int n16 = 0;
                    int n17 = 0;
                    int length = 0;
                    for (int l = this.colCount - 1; l >= 0; --l) {
                        final int n18 = this.colPixels[l];
                        if (n18 >= n16) {
                            n16 = n18;
                        }
                    }
                    for (int n19 = this.colCount - 1; n19 >= 0; --n19) {
                        final int n20 = this.colPixels[n19];
                        if (n20 < n16 && n20 > n17) {
                            n17 = n20;
                        }
                        if (n20 == n16) {
                            this.colRank[length++] = n19;
                        }
                    }
                    final int n21 = (n16 - n17) * length;
                    int n22 = -k;
                    if (n22 > n21) {
                        n22 = n21;
                    }
                    int n23 = n22 / length;
                    if (n22 % length != 0) {
                        ++n23;
                    }
                    for (int n24 = length - 1; n24 >= 0; --n24) {
                        final int[] colPixels3 = this.colPixels;
                        final int n25 = this.colRank[n24];
                        colPixels3[n25] -= n23;
                    }
                    k += n23 * length;
                    // Rounding n23 up can overshoot by less than one column's share. The surplus
                    // goes back to colRank[0], the highest-index widest column, so the total ends
                    // exactly at displayWidth. In the example, column 1 ends at 85 and column 0 at
                    // 84.
                    if (k > 0) {
                        final int[] colPixels4 = this.colPixels;
                        final int n26 = this.colRank[0];
                        colPixels4[n26] += k;
                        k = 0;
                    }
                }
            }
        }
        int n27 = 0;
        int n28 = 0;
        // Two passes per row. The first lays each cell out at its column width with free height to
        // find the tallest cell (n30). The second lays every cell out again at that shared height,
        // so all cells in a row match. colOffsets is rebuilt identically on every row.
        while (n28 < this.rowCount) {
            int n30 = 0;
            int currentVerticalAlignment = 0;
            for (int n31 = 0; n31 < this.colCount; ++n31) {
                final int n32 = this.colPixels[n31];
                final Object value2 = this.grid[n28][n31];
                if (value2 instanceof TextEditor) {
                    final TextEditor panelControl2 = (TextEditor)value2;
                    panelControl2.layout(n32, 0, 1, panelControl2.layoutFlags, panelControl2.paddingLeft, panelControl2.paddingRight, panelControl2.paddingTop, panelControl2.paddingBottom, -1, -1, -1);
                    if (panelControl2.height > n30) {
                        n30 = panelControl2.height;
                    }
                }
                else {
                    final Widget widget3 = (Widget)value2;
                    widget3.layoutAt(1, n32, -1, n32, -1, n32, -1, b);
                    if (widget3.maxHeight > n30) {
                        n30 = widget3.maxHeight;
                    }
                }
                this.colOffsets[n31] = currentVerticalAlignment;
                currentVerticalAlignment += n32;
                if (n31 < this.colCount - 1) {
                    currentVerticalAlignment += this.paddingTop;
                }
                this.colOffsets[n31 + 1] = currentVerticalAlignment;
            }
            for (int n33 = this.colCount - 1; n33 >= 0; --n33) {
                final int n34 = this.colPixels[n33];
                final Object value3 = this.grid[n28][n33];
                if (value3 instanceof TextEditor) {
                    final TextEditor panelControl3 = (TextEditor)value3;
                    panelControl3.layout(n34, n30, 1, panelControl3.layoutFlags, panelControl3.paddingLeft, panelControl3.paddingRight, panelControl3.paddingTop, panelControl3.paddingBottom, -1, -1, -1);
                    panelControl3.arrange();
                }
                else {
                    final Widget widget5 = (Widget)value3;
                    widget5.layoutAt(1, n34, n30, n34, n30, n34, n30, b);
                }
            }
            this.rowPixels[n28] = n30;
            // rowOffsets and colOffsets are prefix sums with gaps and one extra slot at the end
            // for the total. Example: rows of 20 and 30 with paddingTop 2 give 0, 22, 52.
            this.rowOffsets[n28] = n27;
            n27 += n30;
            if (n28 < this.rowCount - 1) {
                n27 += this.paddingTop;
            }
            this.rowOffsets[n28 + 1] = n27;
            ++n28;
        }
        // With no height limit (-1), the table grows to its full content height, so
        // maxContentHeight below becomes 0 and there is no vertical scrolling.
        if (this.maxHeight == -1) {
            this.displayHeight = this.maxHeight = this.rowOffsets[this.rowCount];
            this.maxHeight += this.offsetY + this.zOrder + this.marginTop + this.marginBottom;
            if (this.hScrollMode == 1) {
                this.maxHeight += this.scrollBarSize;
            }
        }
        else {
            this.maxHeight += this.offsetY + this.zOrder + this.marginTop + this.marginBottom;
        }
        // Scroll range is content size minus visible size, floored at 0 when everything fits.
        this.maxContentWidth = this.colOffsets[this.colCount] - this.displayWidth;
        if (this.maxContentWidth < 0) {
            this.maxContentWidth = 0;
        }
        this.maxContentHeight = this.rowOffsets[this.rowCount] - this.displayHeight;
        if (this.maxContentHeight < 0) {
            this.maxContentHeight = 0;
        }
        this.updateScrollTarget();
        if (!this.fillWidth) {
            this.maxWidth = n10 + this.anchorLeft + this.offsetX + this.marginLeft + this.marginRight;
            this.displayWidth = n10;
            if (this.vScrollMode == 1) {
                this.displayWidth -= this.scrollBarSize;
            }
        }
        else {
            this.maxWidth += this.anchorLeft + this.offsetX + this.marginLeft + this.marginRight;
        }
        // Asks the parent to bring the selected cell's rectangle into view. This needs selectedCol
        // + 1 and selectedRow + 1 to stay within the offset arrays, which are sized count + 1.
        this.parent.onBounds(this, this.contentOffsetX + this.colOffsets[this.selectedCol], this.contentOffsetY + this.rowOffsets[this.selectedRow], this.colOffsets[this.selectedCol + 1] - this.colOffsets[this.selectedCol], this.rowOffsets[this.selectedRow + 1] - this.rowOffsets[this.selectedRow]);
        // Pairs with the pushNode at the top of layoutAt.
        ResourceManager.instance.popNode(this.handle);
        // Clearing level lets the next raiseLevel propagate to the parent again.
        this.level = 0;
        this.dirtyFlag = true;
        return false;
    }

    private void updateScrollTarget() {
        // The target offset centres the selected cell in the view, then is clamped to [0, max].
        // Example: a cell at 300, 60 wide, in a 200 wide view gives 300 - 70 = 230.
        this.skinDim2 = this.colOffsets[this.selectedCol] - (this.displayWidth - this.colPixels[this.selectedCol]) / 2;
        this.skinDim1 = this.rowOffsets[this.selectedRow] - (this.displayHeight - this.rowPixels[this.selectedRow]) / 2;
        if (this.skinDim2 < 0) {
            this.skinDim2 = 0;
        }
        else if (this.skinDim2 > this.maxContentWidth) {
            this.skinDim2 = this.maxContentWidth;
        }
        if (this.skinDim1 < 0) {
            this.skinDim1 = 0;
        }
        else if (this.skinDim1 > this.maxContentHeight) {
            this.skinDim1 = this.maxContentHeight;
        }
        // keep the selected cell clear of the frozen header columns / rows
        if (this.skinDim2 > 0 && this.overflowVisible && this.rows2 > 0 && this.selectedCol >= this.rows2) {
            // n is the pixel width of the pinned leading columns. The walk moves back from the
            // selected column while the column before it would still start right of that band. The
            // offset then puts column n2's left edge flush against the band, so scrolling stops on
            // a column boundary.
            final int n = this.colOffsets[this.rows2];
            int n2;
            for (n2 = this.selectedCol; n2 > this.rows2 && this.colOffsets[n2 - 1] - this.skinDim2 > n; --n2) {}
            this.skinDim2 = this.colOffsets[n2] - n;
        }
        if (this.skinDim1 > 0 && this.shrinkFit && this.cols2 > 0 && this.selectedRow >= this.cols2) {
            final int n3 = this.rowOffsets[this.cols2];
            int n4;
            for (n4 = this.selectedRow; n4 > this.cols2 && this.rowOffsets[n4 - 1] - this.skinDim1 > n3; --n4) {}
            this.skinDim1 = this.rowOffsets[n4] - n3;
        }
        if (this.smoothScroll) {
            final int n5 = this.skinDim2 - this.contentOffsetX;
            if (n5 != 0) {
                // Each frame moves a quarter of the remaining distance (with numFrames 4). The
                // step is at least 1 in the right direction so the motion always ends. Example: a
                // distance of 3 gives 3/4 = 0, which is raised to 1.
                this.velocityX = n5 / this.numFrames;
                if (this.velocityX == 0) {
                    this.velocityX = ((n5 > 0) ? 1 : -1);
                }
            }
            final int n6 = this.skinDim1 - this.contentOffsetY;
            if (n6 != 0) {
                this.velocityY = n6 / this.numFrames;
                if (this.velocityY == 0) {
                    this.velocityY = ((n6 > 0) ? 1 : -1);
                }
            }
        }
        else {
            this.contentOffsetX = this.skinDim2;
            this.contentOffsetY = this.skinDim1;
        }
    }

    /**
     * Returns 1 when cell (row n, column n2) is highlighted. Mode 1 highlights the whole selected
     * row, mode 2 the whole column, mode 3 the row and column cross, and any other mode the single
     * cell. It always returns 0 while the table is not active.
     */
    private int cellState(final int n, final int n2) {
        if (!this.active) {
            return 0;
        }
        switch (this.selectionMode) {
            case 1: {
                return (n == this.selectedRow) ? 1 : 0;
            }
            case 2: {
                return (n2 == this.selectedCol) ? 1 : 0;
            }
            case 3: {
                return (n != this.selectedRow && n2 != this.selectedCol) ? 0 : 1;
            }
            default: {
                return (n == this.selectedRow && n2 == this.selectedCol) ? 1 : 0;
            }
        }
    }

    @Override
    public boolean handleEvent(final int n, final int n2) {
        // The focused child gets the key first. Keys 4 and 5 move one column back and forward, and
        // keys 6 and 7 move one row.
        boolean keyPressed = false;
        if (this.activeChild != null) {
            keyPressed = this.activeChild.handleEvent(n, n2);
        }
        if (!keyPressed) {
            if (this.applyStyleAt(n)) {
                return true;
            }
            switch (n) {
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
     * Column lower bound is rows2 and row lower bound is cols2 (each 0 when the shrink flag is
     * set), so the selection cannot enter the leading header cells. An out-of-range move returns
     * false and changes nothing, which lets the key fall through to the parent.
     */
    private boolean moveSelection(final int n, final int n2) {
        final int max = this.selectedCol + n;
        final int max2 = this.selectedRow + n2;
        final int n3 = this.shrinkHeight ? 0 : this.rows2;
        final int n4 = this.shrinkWidth ? 0 : this.cols2;
        if (max < n3 || max >= this.colCount || max2 < n4 || max2 >= this.rowCount) {
            return false;
        }
        // The old child is blurred before the selection changes so that only one cell ever holds
        // focus.
        if (this.activeChild != null) {
            this.activeChild.deactivate();
            this.activeChild = null;
        }
        this.selectedCol = max;
        this.selectedRow = max2;
        final Object value = this.grid[this.selectedRow][this.selectedCol];
        if (value instanceof Widget) {
            this.activeChild = (Widget)value;
            this.activeChild.activate();
        }
        this.updateScrollTarget();
        // The highlight is a cell style, which layoutAt sets from the selection and the focus.
        this.requestFocus();
        return true;
    }

    @Override
    public boolean accept(final Object o, final int n, final int n2, final boolean b) {
        // Nothing is painted before layoutAt has given the table a positive height.
        if (this.maxHeight <= 0) {
            return false;
        }
        final Graphics graphics = (Graphics)o;
        boolean b2 = false;
        // One animation step per paint. If the step carries the offset past the target (the sign
        // of the remaining distance flips), it snaps to the target and stops.
        final int n3 = this.skinDim2 - this.contentOffsetX;
        if (n3 != 0) {
            this.contentOffsetX += this.velocityX;
            final int n4 = this.skinDim2 - this.contentOffsetX;
            if (n4 == 0) {
                this.velocityX = 0;
            }
            else if ((n3 > 0 && n4 < 0) || (n3 < 0 && n4 > 0)) {
                this.contentOffsetX = this.skinDim2;
                this.velocityX = 0;
            }
            this.dirtyFlag = true;
        }
        final int n5 = this.skinDim1 - this.contentOffsetY;
        if (n5 != 0) {
            this.contentOffsetY += this.velocityY;
            final int n6 = this.skinDim1 - this.contentOffsetY;
            if (n6 == 0) {
                this.velocityY = 0;
            }
            else if ((n5 > 0 && n6 < 0) || (n5 < 0 && n6 > 0)) {
                this.contentOffsetY = this.skinDim1;
                this.velocityY = 0;
            }
            this.dirtyFlag = true;
        }
        this.dirtyFlag |= (b || this.locked);
        int n9;
        int n10;
        if (this.dirtyFlag) {
            b2 = true;
            MainCanvas.instance.pushClip(graphics, n, n2, this.maxWidth, this.maxHeight);
            final int n7 = n + this.anchorLeft;
            final int n8 = n2 + this.offsetY;
            MainCanvas.instance.fillCursorRect(graphics, this.bevel_c, n7, n8, this.maxWidth - this.anchorLeft - this.offsetX, this.maxHeight - this.offsetY - this.zOrder);
            if (this.vScrollMode == 1) {
                MainCanvas.instance.drawScrollBar(graphics, n7 + this.displayWidth, n8, this.scrollBarSize, this.displayHeight, false, this.contentOffsetY, this.maxContentHeight + this.displayHeight, this.displayHeight, this.arrowColor1, this.arrowColor2, this.useCoordinateMapping);
            }
            if (this.hScrollMode == 1) {
                MainCanvas.instance.drawScrollBar(graphics, n7, n8 + this.displayHeight, this.displayWidth, this.scrollBarSize, true, this.contentOffsetX, this.maxContentWidth + this.displayWidth, this.displayWidth, this.arrowColor1, this.arrowColor2, this.useCoordinateMapping);
            }
            n9 = n7 + this.marginLeft;
            n10 = n8 + this.marginTop;
            this.visColMin = -1;
            this.visColMax = -1;
            this.visRowMin = -1;
            this.visRowMax = -1;
            // Widths of the pinned leading columns and rows. Scrolled cells whose far edge lies
            // under these bands are skipped. The bands are 0 when pinning is off.
            final int curHeight = this.overflowVisible ? this.colOffsets[this.rows2] : 0;
            final int n11 = this.shrinkFit ? this.rowOffsets[this.cols2] : 0;
            int l = 0;
            while (l < this.rowCount) {
                // Collects the run of rows visible through the view. The scan stops at the first
                // row whose top is past the bottom of the view.
                if (this.rowOffsets[l + 1] - this.contentOffsetY >= n11) {
                    if (this.rowOffsets[l] - this.contentOffsetY > this.displayHeight) {
                        break;
                    }
                    if (this.visRowMin == -1) {
                        this.visRowMin = l;
                    }
                    if (l > this.visRowMax) {
                        this.visRowMax = l;
                    }
                    ++l;
                }
                else {
                    ++l;
                }
            }
            for (int n12 = 0; n12 < this.colCount; ++n12) {
                if (this.colOffsets[n12 + 1] - this.contentOffsetX >= curHeight) {
                    if (this.colOffsets[n12] - this.contentOffsetX > this.displayWidth) {
                        break;
                    }
                    if (this.visColMin == -1) {
                        this.visColMin = n12;
                    }
                    if (n12 > this.visColMax) {
                        this.visColMax = n12;
                    }
                    for (int n13 = this.visRowMin; n13 <= this.visRowMax; ++n13) {
                        this.paintCell(graphics, this.grid[n13][n12], n9 - this.contentOffsetX + this.colOffsets[n12], n10 - this.contentOffsetY + this.rowOffsets[n13], this.dirtyFlag);
                    }
                }
            }
            // Paint order matters. Scrolled cells come first, then pinned rows at a fixed y, then
            // pinned columns at a fixed x, and the corner cells last so they cover both bands.
            int n14 = 0;
            int frozenRows = 0;
            if (this.shrinkFit) {
                for (int n15 = this.visColMin; n15 <= this.visColMax; ++n15) {
                    for (int n16 = 0; n16 < this.cols2; ++n16) {
                        this.paintCell(graphics, this.grid[n16][n15], n9 - this.contentOffsetX + this.colOffsets[n15], n10 + this.rowOffsets[n16], this.dirtyFlag);
                    }
                }
                frozenRows = this.cols2;
            }
            if (this.overflowVisible) {
                for (int n17 = 0; n17 < this.rows2; ++n17) {
                    for (int n18 = this.visRowMin; n18 <= this.visRowMax; ++n18) {
                        this.paintCell(graphics, this.grid[n18][n17], n9 + this.colOffsets[n17], n10 - this.contentOffsetY + this.rowOffsets[n18], this.dirtyFlag);
                    }
                }
                n14 = this.rows2;
            }
            if (n14 * frozenRows > 0) {
                for (int n19 = 0; n19 < this.rows2; ++n19) {
                    for (int n20 = 0; n20 < this.cols2; ++n20) {
                        this.paintCell(graphics, this.grid[n20][n19], n9 + this.colOffsets[n19], n10 + this.rowOffsets[n20], this.dirtyFlag);
                    }
                }
            }
            MainCanvas.instance.popClip(graphics);
            this.dirtyFlag = false;
        }
        else {
            MainCanvas.instance.pushClip(graphics, n, n2, this.maxWidth, this.maxHeight);
            n9 = n + (this.anchorLeft + this.marginLeft);
            n10 = n2 + (this.offsetY + this.marginTop);
            for (int n23 = this.visColMin; n23 <= this.visColMax; ++n23) {
                for (int n24 = this.visRowMin; n24 <= this.visRowMax; ++n24) {
                    final Object value = this.grid[n24][n23];
                    if (value instanceof TextEditor) {
                        final TextEditor panelControl = (TextEditor)value;
                        if (panelControl.isScrollable) {
                            b2 = true;
                            panelControl.paint(graphics, n9 - this.contentOffsetX + this.colOffsets[n23], n10 - this.contentOffsetY + this.rowOffsets[n24], this.dirtyFlag);
                        }
                    }
                    else {
                        b2 |= ((Widget)value).accept(graphics, n9 - this.contentOffsetX + this.colOffsets[n23], n10 - this.contentOffsetY + this.rowOffsets[n24], this.dirtyFlag);
                    }
                }
            }
            MainCanvas.instance.popClip(graphics);
        }
        // Edge arrows (mode 2) are drawn only when something was painted, and only on sides that
        // have more content to scroll to. The anchors are the MIDP Graphics constants: 6 =
        // LEFT|VCENTER, 10 = RIGHT|VCENTER, 17 = TOP|HCENTER, 33 = BOTTOM|HCENTER.
        if (b2) {
            if (this.hScrollMode == 2) {
                if (this.skinDim2 > 0) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 3, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, n9, n10 + this.displayHeight / 2, 6);
                }
                if (this.skinDim2 < this.maxContentWidth) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 1, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, n9 + this.displayWidth, n10 + this.displayHeight / 2, 10);
                }
            }
            if (this.vScrollMode == 2) {
                if (this.skinDim1 > 0) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 0, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, n9 + this.displayWidth / 2, n10, 17);
                }
                if (this.skinDim1 < this.maxContentHeight) {
                    graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, n9 + this.displayWidth / 2, n10 + this.displayHeight, 33);
                }
            }
        }
        return b2;
    }

    /**
     * Text editors always count as painted; widgets report for themselves.
     */
    private boolean paintCell(final Graphics graphics, final Object o, final int n, final int n2, final boolean b) {
        if (o instanceof TextEditor) {
            ((TextEditor)o).paint(graphics, n, n2, this.dirtyFlag);
            return true;
        }
        return ((Widget)o).accept(graphics, n, n2, this.dirtyFlag);
    }

    @Override
    public void onPostLayout() {
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i].onPostLayout();
        }
    }

    @Override
    public void propagateChange(final Widget widget) {
        for (int i = 0; i < this.colCount; ++i) {
            int n = 0;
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
                        n = 1;
                    }
                    break;
                }
            }
            if (n != 0) {
                break;
            }
        }
        if (this.parent != null) {
            this.parent.propagateChange(this);
        }
    }
}
