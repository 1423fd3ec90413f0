package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;

import unnamed.AppContext;
import unnamed.Node;
import unnamed.CacheNode;
import unnamed.CellStyle;
import unnamed.Dimensions;
import unnamed.Table;
import unnamed.ResourceManager;
import unnamed.SpriteFrame;
import unnamed.Widget;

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
    private int[] colRank = new int[10];
    private final Node[] cell_f = Node.createArray(5);

    public TableGrid() {
        // Overrides the field initializer, so the view jumps straight to the target unless
        // smoothScroll is set again.
        this.smoothScroll = false;
    }

    @Override
    public Dimensions handleEvent(final int id, final Table node) {
        super.handleEvent(id, node);
        final Node cacheEntry = new Node();
        ResourceManager.loadpanel(this.cell_c, (short) 11, node, cacheEntry);
        ResourceManager.loadpanel(this.bevel_c, (short) 12, node, cacheEntry);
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
    public void loadTags(final Table node) {
        super.loadTags(node);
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
                Skin.painter.readCell(node, cacheEntry3, this, this.cell_f);
                node.getObject(0, 26, cacheEntry2);
                if (cacheEntry3.hash == 100) {
                    // the cell holds a nested widget
                    final Table child = (Table) node.getObject(4, 21, cacheEntry);
                    final int widgetType = child.findValue((short) 250);
                    final Widget tile = ResourceManager.shared.createWidget(AppContext.instance.widgetContext, widgetType, child);
                    this.addChild(tile);
                    this.grid[i][j] = tile;
                }
                else {
                    final TextEditor dataItem = Skin.painter.createTextEditor(this);
                    dataItem.ctrlLookAhead = cacheEntry2.param;
                    dataItem.setValueLookup(cacheEntry3, -1);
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
    public void onFocus() {
        super.onFocus();
        // Moves the selection out of the header cells with the same bounds moveSelection uses. The
        // grid must already exist, since it is built in loadTags.
        final int n = this.shrinkHeight ? 0 : this.rows2;
        final int n2 = this.shrinkWidth ? 0 : this.cols2;
        if (this.selectedCol < n) {
            this.selectedCol = n;
            if (this.colCount <= n) {
                final int n3 = this.colCount - 1;
            }
        }
        if (this.selectedRow < n2) {
            this.selectedRow = n2;
            if (this.rowCount <= n2) {
                final int n4 = this.rowCount - 1;
            }
        }
        final Object value = this.grid[this.selectedRow][this.selectedCol];
        if (value instanceof Widget) {
            this.focusedChild = (Widget)value;
            this.focusedChild.onFocus();
        }
        this.updateScrollTarget();
    }

    @Override
    public void onBlur() {
        super.onBlur();
        this.updateScrollTarget();
    }

    @Override
    public void onStart() {
        // Children start and stop in reverse insertion order.
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i].onStart();
        }
    }

    @Override
    public void clearVisualState() {
        // Restores the field initializer values so the instance can be filled again by handleEvent
        // and loadTags.
        super.clearVisualState();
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
    public void requestLayout(final Widget widget, int attempts) {
        // Requests are coalesced: only the first one after a measure reaches the parent, and later
        // ones are dropped until measure resets layoutState. Both arguments are ignored.
        if (this.layoutState < 1) {
            this.layoutState = 1;
            if (this.parent != null) {
                this.parent.requestLayout(this, 1);
            }
        }
    }

    @Override
    public boolean measure(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        this.animating = false;
        final CacheNode frames = ResourceManager.shared.acquire(this.specialKind);
        frames.customLogic(this.bevel_c);
        this.animating |= Skin.needsRepaint(this.bevel_c);
        frames.customLogic(this.cell_c);
        this.animating |= Skin.needsRepaint(this.cell_c);
        SpriteFrame elementAt = null;
        if (this.colorProfileIdx >= 0) {
            elementAt = (SpriteFrame)frames.elementAt(this.colorProfileIdx);
        }
        this.maxDim2 = n2;
        this.maxDim3 = n3;
        if (this.maxDim2 != -1) {
            this.maxDim2 -= this.colParent + this.locationX + this.x_margin + this.affinePowerShot;
        }
        if (this.maxDim3 != -1) {
            this.maxDim3 -= this.locationY + this.overflowMode + this.offsetX + this.offsetY;
        }
        this.displayWidth = n2;
        if (this.vScrollMode == 1) {
            this.displayWidth -= this.scrollBarSize;
        }
        this.displayHeight = this.maxDim3;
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
                    SpriteFrame spriteFrame = null;
                    // A cell with its own frame index uses that frame, otherwise it uses the
                    // table-wide colorProfileIdx frame. A style entry with id 0 falls back to the
                    // table's own bevel or cell entry.
                    if (panelControl.ctrlLookAhead > 0) {
                        spriteFrame = (SpriteFrame)frames.elementAt(panelControl.ctrlLookAhead);
                    }
                    else {
                        spriteFrame = elementAt;
                    }
                    final CellStyle elementAt2 = spriteFrame.frames[slotIdx];
                    caretItem.copyFrom(elementAt2.bevel);
                    if (caretItem.hash == 0) {
                        caretItem.copyFrom(this.bevel_c);
                    }
                    frames.customLogic(caretItem);
                    this.animating |= Skin.needsRepaint(caretItem);
                    focusItem.copyFrom(elementAt2.cell);
                    if (focusItem.hash == 0) {
                        focusItem.copyFrom(this.cell_c);
                    }
                    frames.customLogic(focusItem);
                    this.animating |= Skin.needsRepaint(focusItem);
                    final Sprite sprite = (Sprite)frames.elementAt(elementAt2.layoutWidth);
                    panelControl.layoutConstraints = sprite;
                    panelControl.applyStyle(caretItem, focusItem, sprite);
                    panelControl.layout(0, 0, 1, elementAt2.layoutHeight, elementAt2.topPadding, elementAt2.bottomPadding, elementAt2.leftPadding, elementAt2.winH, -1, -1, -1);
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
                    widget.measure(1, 0, 0, -1, -1, -1, -1, b);
                    int maxDim2 = widget.maxDim2;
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
            if (n10 + this.colParent + this.locationX + this.x_margin + this.affinePowerShot < n6) {
                this.displayWidth = n6 - this.colParent - this.locationX - this.x_margin - this.affinePowerShot;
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
                    panelControl2.layout(n32, 0, 1, panelControl2.layoutHeight, panelControl2.topPadding, panelControl2.bottomPadding, panelControl2.leftPadding, panelControl2.winH, -1, -1, -1);
                    if (panelControl2.height > n30) {
                        n30 = panelControl2.height;
                    }
                }
                else {
                    final Widget widget3 = (Widget)value2;
                    widget3.measure(1, n32, -1, n32, -1, n32, -1, b);
                    if (widget3.maxDim3 > n30) {
                        n30 = widget3.maxDim3;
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
                    panelControl3.layout(n34, n30, 1, panelControl3.layoutHeight, panelControl3.topPadding, panelControl3.bottomPadding, panelControl3.leftPadding, panelControl3.winH, -1, -1, -1);
                    panelControl3.onValueChanged();
                }
                else {
                    final Widget widget5 = (Widget)value3;
                    widget5.measure(1, n34, n30, n34, n30, n34, n30, b);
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
        if (this.maxDim3 == -1) {
            this.displayHeight = this.maxDim3 = this.rowOffsets[this.rowCount];
            this.maxDim3 += this.locationY + this.overflowMode + this.offsetX + this.offsetY;
            if (this.hScrollMode == 1) {
                this.maxDim3 += this.scrollBarSize;
            }
        }
        else {
            this.maxDim3 += this.locationY + this.overflowMode + this.offsetX + this.offsetY;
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
            this.maxDim2 = n10 + this.colParent + this.locationX + this.x_margin + this.affinePowerShot;
            this.displayWidth = n10;
            if (this.vScrollMode == 1) {
                this.displayWidth -= this.scrollBarSize;
            }
        }
        else {
            this.maxDim2 += this.colParent + this.locationX + this.x_margin + this.affinePowerShot;
        }
        // Asks the parent to bring the selected cell's rectangle into view. This needs selectedCol
        // + 1 and selectedRow + 1 to stay within the offset arrays, which are sized count + 1.
        this.parent.scrollIntoView(this, this.contentOffsetX + this.colOffsets[this.selectedCol], this.contentOffsetY + this.rowOffsets[this.selectedRow], this.colOffsets[this.selectedCol + 1] - this.colOffsets[this.selectedCol], this.rowOffsets[this.selectedRow + 1] - this.rowOffsets[this.selectedRow]);
        // Pairs with the acquire at the top of measure.
        ResourceManager.shared.release(this.specialKind);
        // Clearing layoutState lets the next requestLayout propagate to the parent again.
        this.layoutState = 0;
        this.isDirty = true;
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
     * cell. It always returns 0 while smoothEnabled is false.
     */
    private int cellState(final int n, final int n2) {
        if (!this.smoothEnabled) {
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
    public boolean keyPressed(final int n, final int n2) {
        // The focused child gets the key first. Keys 4 and 5 move one column back and forward, and
        // keys 6 and 7 move one row.
        boolean keyPressed = false;
        if (this.focusedChild != null) {
            keyPressed = this.focusedChild.keyPressed(n, n2);
        }
        if (!keyPressed) {
            if (this.consumeKey(n)) {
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
        if (this.focusedChild != null) {
            this.focusedChild.onBlur();
            this.focusedChild = null;
        }
        this.selectedCol = max;
        this.selectedRow = max2;
        final Object value = this.grid[this.selectedRow][this.selectedCol];
        if (value instanceof Widget) {
            this.focusedChild = (Widget)value;
            this.focusedChild.onFocus();
        }
        this.updateScrollTarget();
        return true;
    }

    @Override
    public boolean accept(final Object o, final int n, final int n2, final boolean b) {
        // Nothing is painted before measure has given the table a positive height.
        if (this.maxDim3 <= 0) {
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
            this.isDirty = true;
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
            this.isDirty = true;
        }
        this.isDirty |= (b || this.animating);
        int n9;
        int n10;
        if (this.isDirty) {
            b2 = true;
            Skin.painter.setClip(graphics, n, n2, this.maxDim2, this.maxDim3);
            final int n7 = n + this.colParent;
            final int n8 = n2 + this.locationY;
            Skin.painter.drawBackground(graphics, this.bevel_c, n7, n8, this.maxDim2 - this.colParent - this.locationX, this.maxDim3 - this.locationY - this.overflowMode);
            if (this.vScrollMode == 1) {
                Skin.painter.drawScrollBar(graphics, n7 + this.displayWidth, n8, this.scrollBarSize, this.displayHeight, false, this.contentOffsetY, this.maxContentHeight + this.displayHeight, this.displayHeight, this.arrowColor1, this.arrowColor2, this.useCoordinateMapping);
            }
            if (this.hScrollMode == 1) {
                Skin.painter.drawScrollBar(graphics, n7, n8 + this.displayHeight, this.displayWidth, this.scrollBarSize, true, this.contentOffsetX, this.maxContentWidth + this.displayWidth, this.displayWidth, this.arrowColor1, this.arrowColor2, this.useCoordinateMapping);
            }
            n9 = n7 + this.x_margin;
            n10 = n8 + this.offsetX;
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
                        this.paintCell(graphics, this.grid[n13][n12], n9 - this.contentOffsetX + this.colOffsets[n12], n10 - this.contentOffsetY + this.rowOffsets[n13], this.isDirty);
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
                        this.paintCell(graphics, this.grid[n16][n15], n9 - this.contentOffsetX + this.colOffsets[n15], n10 + this.rowOffsets[n16], this.isDirty);
                    }
                }
                frozenRows = this.cols2;
            }
            if (this.overflowVisible) {
                for (int n17 = 0; n17 < this.rows2; ++n17) {
                    for (int n18 = this.visRowMin; n18 <= this.visRowMax; ++n18) {
                        this.paintCell(graphics, this.grid[n18][n17], n9 + this.colOffsets[n17], n10 - this.contentOffsetY + this.rowOffsets[n18], this.isDirty);
                    }
                }
                n14 = this.rows2;
            }
            if (n14 * frozenRows > 0) {
                for (int n19 = 0; n19 < this.rows2; ++n19) {
                    for (int n20 = 0; n20 < this.cols2; ++n20) {
                        this.paintCell(graphics, this.grid[n20][n19], n9 + this.colOffsets[n19], n10 + this.rowOffsets[n20], this.isDirty);
                    }
                }
            }
            Skin.painter.restoreClip(graphics);
            this.isDirty = false;
        }
        else {
            Skin.painter.setClip(graphics, n, n2, this.maxDim2, this.maxDim3);
            n9 = n + (this.colParent + this.x_margin);
            n10 = n2 + (this.locationY + this.offsetX);
            for (int n23 = this.visColMin; n23 <= this.visColMax; ++n23) {
                for (int n24 = this.visRowMin; n24 <= this.visRowMax; ++n24) {
                    final Object value = this.grid[n24][n23];
                    if (value instanceof TextEditor) {
                        final TextEditor panelControl = (TextEditor)value;
                        if (panelControl.animationEnabled) {
                            b2 = true;
                            panelControl.accept(graphics, n9 - this.contentOffsetX + this.colOffsets[n23], n10 - this.contentOffsetY + this.rowOffsets[n24], this.isDirty);
                        }
                    }
                    else {
                        b2 |= ((Widget)value).accept(graphics, n9 - this.contentOffsetX + this.colOffsets[n23], n10 - this.contentOffsetY + this.rowOffsets[n24], this.isDirty);
                    }
                }
            }
            Skin.painter.restoreClip(graphics);
        }
        // Edge arrows (mode 2) are drawn only when something was painted, and only on sides that
        // have more content to scroll to. The anchors are the MIDP Graphics constants: 6 =
        // LEFT|VCENTER, 10 = RIGHT|VCENTER, 17 = TOP|HCENTER, 33 = BOTTOM|HCENTER.
        if (b2) {
            if (this.hScrollMode == 2) {
                if (this.skinDim2 > 0) {
                    graphics.drawRegion(Skin.arrowImage, Skin.arrowSize * 3, 0, Skin.arrowSize, Skin.arrowSize, 0, n9, n10 + this.displayHeight / 2, 6);
                }
                if (this.skinDim2 < this.maxContentWidth) {
                    graphics.drawRegion(Skin.arrowImage, Skin.arrowSize * 1, 0, Skin.arrowSize, Skin.arrowSize, 0, n9 + this.displayWidth, n10 + this.displayHeight / 2, 10);
                }
            }
            if (this.vScrollMode == 2) {
                if (this.skinDim1 > 0) {
                    graphics.drawRegion(Skin.arrowImage, Skin.arrowSize * 0, 0, Skin.arrowSize, Skin.arrowSize, 0, n9 + this.displayWidth / 2, n10, 17);
                }
                if (this.skinDim1 < this.maxContentHeight) {
                    graphics.drawRegion(Skin.arrowImage, Skin.arrowSize * 2, 0, Skin.arrowSize, Skin.arrowSize, 0, n9 + this.displayWidth / 2, n10 + this.displayHeight, 33);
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
            ((TextEditor)o).accept(graphics, n, n2, this.isDirty);
            return true;
        }
        return ((Widget)o).accept(graphics, n, n2, this.isDirty);
    }

    @Override
    public void onStop() {
        for (int i = this.childCount - 1; i >= 0; --i) {
            this.children[i].onStop();
        }
    }

    @Override
    public void loadData(final Widget widget) {
        for (int i = 0; i < this.colCount; ++i) {
            int n = 0;
            for (int j = 0; j < this.rowCount; ++j) {
                final Object value = this.grid[j][i];
                if (value instanceof Widget) {
                    final Widget candidate = (Widget)value;
                    if (candidate == widget && candidate.isReady()) {
                        this.selectedCol = i;
                        this.selectedRow = j;
                        super.onFocus();
                        if (this.focusedChild != null) {
                            this.focusedChild.onBlur();
                        }
                        this.focusedChild = candidate;
                        this.focusedChild.onFocus();
                        if (this.parent != null) {
                            this.parent.loadData(this);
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
            this.parent.loadData(this);
        }
    }
}
