/*
 * Works out column widths and row heights for a grid of cells described by a GlyphTable, measuring
 * each CellStyle item through its layout method. solve first gives zero-weight columns the width
 * their single-column cells need, shares what is left among weighted columns in proportion to
 * weight, and builds columnEdges from the result. It then lays cells out in three passes: single
 * cells, cells spanning columns in one row, and cells spanning rows. Whenever a cell reports a
 * need for more height, distributeExtra grows rowHeights and rebuilds rowEdges. Both methods share
 * these arrays through fields, so distributeExtra is only meaningful inside a solve call.
 */
package unnamed;

/**
 * Lays out a grid of cells: columnEdges and rowEdges hold the column and row edges, both built as
 * running sums. columnCount and rowCount must stay at or below 10 because the arrays are fixed at
 * 10 and 11 entries.
 */
public class ExtentSolver
{
    /**
     * The table from the latest solve call; distributeExtra reads its cell spans, scales and row
     * weights.
     */
    public GlyphTable layout;
    public int[] columnWidths = new int[10];
    /**
     * Grows only through distributeExtra, starting from zero on each solve.
     */
    public int[] rowHeights = new int[10];
    public int[] columnEdges = new int[11];
    public int[] rowEdges;
    private int availableWidth;
    private CellStyle[] items;
    private int limit;
    /**
     * Number of cells handled: the smaller of limit and the number of cells in layout.
     */
    private int count;
    /**
     * Scratch list of (row, weight) pairs for the free rows found by distributeExtra.
     */
    private int[][] pairs;

    public ExtentSolver() {
        this.columnEdges[0] = 0;
        this.rowEdges = new int[11];
        this.rowEdges[0] = 0;
        // Ten pairs, one for each row the arrays can hold.
        this.pairs = new int[Math.max(10, 10)][2];
    }

    public int solve(final GlyphTable layout, final CellStyle[] items, final int limit, final int availableWidth) {
        this.layout = layout;
        this.items = items;
        this.limit = limit;
        this.count = Math.min(this.limit, this.layout.startX.length);
        this.availableWidth = availableWidth;
        // The zeroing happens in the loop's update clause; the body is empty.
        for (int i = this.layout.columnCount; --i >= 0; this.columnWidths[i] = 0) {}
        // All row edges start at 0, so the first passes measure cells against zero-height rows
        // until distributeExtra grows them.
        for (int i = this.layout.rowCount; --i >= 0; this.rowHeights[i] = 0, this.rowEdges[i] = 0) {}
        this.rowEdges[this.layout.rowCount] = 0;
        final int padding = this.layout.cellPadding;
        // The leftover is added to the last column, so the column widths always sum to this value
        // when columnCount is above 0.
        int remaining = this.availableWidth + padding;
        int totalWeight = 0;
        for (int j = 0; j < this.count; ++j) {
            final int column = this.layout.startX[j];
            // Only cells that sit in one column with zero weight fix a width. layout(0, 0, ...)
            // measures them with no space given.
            if (this.layout.columnWeights[column] == 0 && this.layout.endX[j] == column) {
                this.items[j].layout(0, 0, this.layout.headerId, this.layout.scales[j], this.layout.indexE[j], this.layout.indexF[j], this.layout.indexG[j], this.layout.indexH[j], this.layout.maxChars[j], this.layout.maxLines[j], this.layout.minLines[j]);
                // Example: item width 30, column width 20, padding 4, indexA 2, indexB 2 gives 30
                // - 20 + 4 + 2 + 2 = 18, so the column becomes 38. A column ends up as wide as its
                // widest such cell plus padding and margins.
                final int shortfall = this.items[j].getWidth() - this.columnWidths[column] + padding + this.layout.indexA[j] + this.layout.indexB[j];
                if (shortfall > 0) {
                    this.columnWidths[column] += shortfall;
                    // Fixed widths come out of the space that weighted columns later share.
                    remaining -= shortfall;
                }
            }
        }
        int k;
        for (k = 0; k < this.layout.columnCount; ++k) {
            final int weight = this.layout.columnWeights[k];
            if (weight > 0) {
                totalWeight += weight;
            }
        }
        if (totalWeight != 0) {
            // share per weight unit in fixed point with 12 fractional bits
            final int ratio = (remaining << 12) / totalWeight;
            for (k = 0; k < this.layout.columnCount; ++k) {
                final int weight = this.layout.columnWeights[k];
                if (weight > 0) {
                    // Assigns rather than adds. The first loop only widens zero-weight columns, so
                    // nothing set there is lost.
                    this.columnWidths[k] = weight * ratio >> 12;
                    remaining -= this.columnWidths[k];
                }
            }
        }
        // the last entry takes what rounding left over
        // k equals columnCount here, so this is the last column. A columnCount of 0 gives -1 and
        // throws. With no positive weight, the whole remaining space lands on this column.
        final int lastIndex = --k;
        this.columnWidths[lastIndex] += remaining;
        int position = 0;
        // columnEdges[l + 1] is the right edge of column l. columnEdges[0] stays 0.
        for (int l = 0; l < this.layout.columnCount; ++l) {
            position += this.columnWidths[l];
            this.columnEdges[l + 1] = position;
        }
        // Set when any cell asked for more height in the three passes below.
        int changed = 0;
        // First pass: cells in a single column and a single row. rowEdges may already include
        // growth from earlier cells, because distributeExtra rebuilds it.
        for (int cell = 0; cell < this.count; ++cell) {
            if (this.layout.startX[cell] == this.layout.endX[cell] && this.layout.startY[cell] == this.layout.endY[cell]) {
                // Example: columnEdges 0, 40, 100, a cell in column 1, padding 4, indexA 2, indexB
                // 2: 100 - 40 - 4 - 2 - 2 = 52.
                final int availWidth = this.columnEdges[this.layout.endX[cell] + 1] - this.columnEdges[this.layout.startX[cell]] - padding - this.layout.indexA[cell] - this.layout.indexB[cell];
                final int availHeight = this.rowEdges[this.layout.endY[cell] + 1] - this.rowEdges[this.layout.startY[cell]] - padding - this.layout.indexC[cell] - this.layout.indexD[cell];
                if (this.items[cell].layout(availWidth, availHeight, this.layout.headerId, this.layout.scales[cell], this.layout.indexE[cell], this.layout.indexF[cell], this.layout.indexG[cell], this.layout.indexH[cell], this.layout.maxChars[cell], this.layout.maxLines[cell], this.layout.minLines[cell])) {
                    // When layout reports true, the cell needs height + padding + indexC + indexD of
                    // height across its rows.
                    this.distributeExtra(cell, this.items[cell].getHeight() + padding + this.layout.indexC[cell] + this.layout.indexD[cell]);
                    changed = 1;
                }
            }
        }
        // Second pass: cells spanning several columns within one row, measured after the single
        // cells have set row heights.
        for (int cell = 0; cell < this.count; ++cell) {
            if (this.layout.startX[cell] != this.layout.endX[cell] && this.layout.startY[cell] == this.layout.endY[cell]) {
                final int availWidth = this.columnEdges[this.layout.endX[cell] + 1] - this.columnEdges[this.layout.startX[cell]] - padding - this.layout.indexA[cell] - this.layout.indexB[cell];
                final int availHeight = this.rowEdges[this.layout.endY[cell] + 1] - this.rowEdges[this.layout.startY[cell]] - padding - this.layout.indexC[cell] - this.layout.indexD[cell];
                if (this.items[cell].layout(availWidth, availHeight, this.layout.headerId, this.layout.scales[cell], this.layout.indexE[cell], this.layout.indexF[cell], this.layout.indexG[cell], this.layout.indexH[cell], this.layout.maxChars[cell], this.layout.maxLines[cell], this.layout.minLines[cell])) {
                    this.distributeExtra(cell, this.items[cell].getHeight() + padding + this.layout.indexC[cell] + this.layout.indexD[cell]);
                    changed = 1;
                }
            }
        }
        // Third pass: cells spanning several rows. Rows set by earlier passes already count toward
        // their height, so only the gap is added.
        for (int cell = 0; cell < this.count; ++cell) {
            if (this.layout.startY[cell] != this.layout.endY[cell]) {
                final int availWidth = this.columnEdges[this.layout.endX[cell] + 1] - this.columnEdges[this.layout.startX[cell]] - padding - this.layout.indexA[cell] - this.layout.indexB[cell];
                final int availHeight = this.rowEdges[this.layout.endY[cell] + 1] - this.rowEdges[this.layout.startY[cell]] - padding - this.layout.indexC[cell] - this.layout.indexD[cell];
                if (this.items[cell].layout(availWidth, availHeight, this.layout.headerId, this.layout.scales[cell], this.layout.indexE[cell], this.layout.indexF[cell], this.layout.indexG[cell], this.layout.indexH[cell], this.layout.maxChars[cell], this.layout.maxLines[cell], this.layout.minLines[cell])) {
                    this.distributeExtra(cell, this.items[cell].getHeight() + padding + this.layout.indexC[cell] + this.layout.indexD[cell]);
                    changed = 1;
                }
            }
        }
        // When any row grew, every cell is measured again against the final edges. arrange runs on
        // every cell either way.
        for (int cell = 0; cell < this.count; ++cell) {
            if (changed != 0) {
                final int availWidth = this.columnEdges[this.layout.endX[cell] + 1] - this.columnEdges[this.layout.startX[cell]] - padding - this.layout.indexA[cell] - this.layout.indexB[cell];
                final int availHeight = this.rowEdges[this.layout.endY[cell] + 1] - this.rowEdges[this.layout.startY[cell]] - padding - this.layout.indexC[cell] - this.layout.indexD[cell];
                this.items[cell].layout(availWidth, availHeight, this.layout.headerId, this.layout.scales[cell], this.layout.indexE[cell], this.layout.indexF[cell], this.layout.indexG[cell], this.layout.indexH[cell], this.layout.maxChars[cell], this.layout.maxLines[cell], this.layout.minLines[cell]);
            }
            this.items[cell].arrange();
        }
        int total = 0;
        for (int row = 0; row < this.layout.rowCount; ++row) {
            total += this.rowHeights[row];
            this.rowEdges[row + 1] = total;
        }
        // rowEdges is rebuilt from rowHeights. The result is the total row height less one padding.
        return total - padding;
    }
    
    // spreads the missing height of a cell over the rows it spans that no other fixed cell covers
    private void distributeExtra(final int cell, final int required) {
        // Only headerId 0 or 1 lets rows grow; any other value leaves heights unchanged.
        if (this.layout.headerId != 1 && this.layout.headerId != 0) {
            return;
        }
        final int firstRow = this.layout.startY[cell];
        final int lastRow = this.layout.endY[cell];
        // Example: rowEdges 0, 20, 50, a cell over rows 0 and 1, required 70: extra = 70 - 50 =
        // 20.
        int extra = required - (this.rowEdges[lastRow + 1] - this.rowEdges[firstRow]);
        int freeRows = 0;
        int totalWeight = 0;
        for (int i = firstRow; i <= lastRow; ++i) {
            boolean free = true;
            for (int j = 0; j < this.count; ++j) {
                // A row is free when no other cell covers it, apart from cells whose scales have
                // bit 0x100 set. All counted cells are checked, including those not yet laid out.
                if (j != cell && (this.layout.scales[j] & 0x100) == 0x0 && this.layout.startY[j] <= i && this.layout.endY[j] >= i) {
                    free = false;
                    break;
                }
            }
            if (free) {
                // The row span lies within rowCount, which is at most 10, so the ten pairs are
                // enough.
                this.pairs[freeRows][0] = i;
                // Without rowWeights every free row weighs 1.
                final int weight = (this.layout.rowWeights != null) ? this.layout.rowWeights[i] : 1;
                this.pairs[freeRows][1] = weight;
                totalWeight += weight;
                ++freeRows;
            }
        }
        // Nothing grows when the cell already fits or every row it spans is covered by another
        // cell.
        if (freeRows == 0 || extra <= 0) {
            return;
        }
        int share = 0;
        int k = 0;
        int remainder = extra;
        while (k < freeRows) {
            // When every free row weighs 0, the extra is split evenly.
            if (totalWeight == 0) {
                share = extra / freeRows;
            }
            else {
                // Example: extra 20, weights 1 and 2, total 3: 20000 / 3 / 1000 = 6 and 40000 / 3
                // / 1000 = 13, leaving a remainder of 1.
                share = extra * 1000 * this.pairs[k][1] / totalWeight / 1000;
            }
            this.rowHeights[this.pairs[k][0]] += share;
            remainder -= share;
            ++k;
        }
        // k equals freeRows here, so the last free row takes the rounding remainder; the example
        // ends as 6 and 14.
        this.rowHeights[this.pairs[k - 1][0]] += remainder;
        int total = 0;
        // rowEdges is rebuilt at once so that later cells in the same solve pass see the grown
        // rows.
        for (int l = 0; l < this.layout.rowCount; ++l) {
            total += this.rowHeights[l];
            this.rowEdges[l + 1] = total;
        }
    }
}
