package aldadex.wab.me;

import javax.microedition.lcdui.Graphics;

import aldadex.wab.cache.MainCanvas;
import aldadex.wab.cache.ScrollableGroup;
import aldadex.wab.cache.TextEditor;
import unnamed.CacheNode;
import unnamed.CacheSession;
import unnamed.Dimensions;
import unnamed.ExtentSolver;
import unnamed.GlyphTable;
import unnamed.ListLayout;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

/**
 * Widget that shows up to 15 TextEditor items for its current state, picked per state through
 * layout.itemIndices, and paints them with the sizes from ExtentSolver.
 */
public class ListTile extends Widget {

    protected ListLayout layout;

    private ExtentSolver solver = new ExtentSolver();
    private int itemCount;
    public TextEditor[] items = new TextEditor[15];
    public Node[] itemNodes = new Node[15];
    private Node stateAltNode = new Node();
    private Node stateNode = new Node();
    private TextEditor editItem = null;
    private boolean expanded = false;

    protected int itemBase;

    /**
     * Refreshes the state's nodes and each item's nodes and renderer. The frame pushed with
     * pushNode is popped at the end, and no path returns in between. locked ends up true if any
     * node applied here changed.
     */
    private void updateItems() {

        // Cleared first so locked reflects only this pass.
        locked = false;

        CacheNode frame = ResourceManager.instance.pushNode(handle);

        MainCanvas.releaseColor(stateNode);
        stateNode.copyFrom(layout.stateNodes[state]);
        frame.applyResult(stateNode);
        locked |= MainCanvas.isColorCursor(stateNode);

        MainCanvas.releaseColor(stateAltNode);
        stateAltNode.copyFrom(layout.altNodes[state]);
        frame.applyResult(stateAltNode);
        locked |= MainCanvas.isColorCursor(stateAltNode);

        FontRenderer defaultRenderer = (FontRenderer)frame.get(layout.styleRefs[state]);

        for (int i = 0; i < itemCount; i++) {
            TextEditor item = items[i];

            // Reset scratch node in item
            Node itemNode = item.backgroundStyle;
            MainCanvas.releaseColor(item.backgroundStyle);

            // Reset alt node in item
            Node altNode = item.textStyle;
            MainCanvas.releaseColor(item.textStyle);

            FontRenderer renderer;
            if (layout.childNodes == null || layout.childNodes[state] == null) {
                // No children defined for item-state combination
                itemNode.copyFrom(stateNode);
            } else {
                // childNodes[state] is indexed by item position, so it needs at least itemCount
                // entries.
                itemNode.copyFrom(layout.childNodes[state][i]);
                // If this item is disabled for state, copy the parent
                if (itemNode.hash == 0) {
                    // stateNode already has the frame applied; the copy is applied again below.
                    itemNode.copyFrom(stateNode);
                }
                frame.applyResult(itemNode);
                // If we have children, our statefulness depends on theirs
                locked |= MainCanvas.isColorCursor(itemNode);
            }

            if (layout.altChildren == null || layout.altChildren[state] == null) {
                // No alt children defined for item-state combination
                altNode.copyFrom(stateAltNode);
            } else {
                altNode.copyFrom(layout.altChildren[state][i]);
                // If this item is disabled for state, copy the parent
                if (altNode.hash == 0) {
                    altNode.copyFrom(stateAltNode);
                }
                frame.applyResult(altNode);
                // If we have children, our statefulness depends on theirs
                locked |= MainCanvas.isColorCursor(altNode);
            }

            // A per-item style overrides the state's default style; frameStyles[state] also needs
            // itemCount entries.
            if (layout.frameStyles == null || layout.frameStyles[state] == null) {
                renderer = defaultRenderer;
            } else {
                renderer = (FontRenderer)frame.get(layout.frameStyles[state][i]);
            }
            item.renderer = renderer;
        }

        ResourceManager.instance.popNode(handle);

    }

    /**
     * Returns false only when there is no state. dirtyFlag is cleared after painting, so the next
     * call repaints fully only if it is told to or the tile is locked.
     */
    public boolean accept(Object arg, int x, int y, boolean dirty) {

        dirtyFlag |= dirty;
        dirtyFlag |= locked;

        if (state == -1) {
            return false;
        }

        boolean clipped = false;

        // The solver's last end position is the full content extent. When it exceeds maxHeight the
        // items are clipped to the tile and the clip is restored after the items.
        if (solver.rowEdges[solver.layout.rowCount] > maxHeight) {
            MainCanvas.instance.pushClip((Graphics)arg, x, y, maxWidth, maxHeight);
            clipped = true;
        }

        // Absolute position at start of List
        x += borderLeft;
        y += borderTop;

        if (!dirtyFlag) {
            TextEditor item;
            // The solver only actually creates row records as necessary
            // So for states which pack rows (e.g. uncollapsed), iterating
            // over count will read garbage data if it enumerates past
            // the actual number of rows.
            int rows = solver.layout.startX.length;
            // Check backwards for (Animation) dirty items
            for (int i = Math.min(itemCount, rows) - 1; i >= 0; i--) {
                item = items[i];
                // One such item forces a full repaint, so the scan stops at the first match.
                if (item.isScrollable || (MainCanvas.instance.screenDirty && item.itemType == 7)) {
                    // If contains draw only fills rect if dirty
                    // Otherwise want to adapt area to move with scrolling
                    dirtyFlag = true;
                    break;
                }
            }
        }

        if (dirtyFlag) {
            // Fill background rect according to style
            MainCanvas.instance.fillCursorRect((Graphics)arg, stateNode, x, y,
                    maxWidth - borderLeft - borderRight, maxHeight - borderTop - borderBottom);
        }

        // Move to the content area inside the margins
        x += marginLeft;
        y += marginTop;
        // Delineate draw region to exclude shadow and margins
        int w = maxWidth - borderLeft - marginLeft - borderRight - marginRight;
        int h = maxHeight - borderTop - marginTop - borderBottom - marginBottom;

        TextEditor.paintAll((Graphics)arg, x, y, w, h, solver, layout,
                items, itemCount, state, stateNode, dirtyFlag);

        if (clipped) {
            MainCanvas.instance.popClip((Graphics)arg);
        }

        dirtyFlag = false;

        return true;
    }

    public boolean handleEvent(int key, int code) {
        if (editItem != null && editItem.handleKey(key, code)) {
            return true;
        }
        // An inactive tile that holds an editor passes no keys on
        if (!active && editItem != null) {
            return false;
        }
        return super.handleEvent(key, code);
    }

    /**
     * For expandable tiles, each call flips expanded and reports focus. Non-expandable tiles
     * return false.
     */
    public boolean canFocus() {
        boolean focus = false;
        // An expanded tile inside an auto-selecting ScrollableGroup keeps its state
        if (layout.expandable) {
            if (expanded && parent != null) {
                if (parent instanceof ScrollableGroup) {
                    if (((ScrollableGroup)parent).acceptsFocus) {
                        return true;
                    }
                }
            }
            setSelected(!expanded);
            focus = true;
        }
        return focus;
    }

    public boolean isDisabled() {
        return layout.expandable;
    }

    /**
     * dirtyFlag forces the panel to be repainted. updateState moves to active state 1 or 3.
     */
    public void activate() {
        super.activate();
        MainCanvas.instance.setPendingScreen(this);
        dirtyFlag = true;
        updateState();
    }

    public void deactivate() {
        super.deactivate();
        dirtyFlag = true;
        updateState();
    }

    public void readDetails(Table page) {
        super.readDetails(page);

        // Must be set before updateState so the expanded states are chosen.
        expanded = layout.expandable && page.countKey(0, 65) > 0;

        // itemNodes must be filled before rebuildItems indexes into it.
        MainCanvas.instance.readCursors(page, itemNodes, this);

        rebuildItems();
        updateState();
        requestFocus();
    }

    public void refocus() {
        rebuildItems();
        requestFocus();
    }

    public Dimensions readAttributes(int offset, Table attr) {
        super.readAttributes(offset, attr);
        ListLayout listLayout = new ListLayout();
        listLayout.readLayout(attr, this);
        onCallback(offset, listLayout);
        return listLayout;
    }

    public void onCallback(int offset, Dimensions dim) {
        layout = (ListLayout)dim;
    }

    public boolean isReady() {
        return layout.ready;
    }

    public boolean layoutAt(int offset, int outerWidth, int outerHeight, int maxW, int maxH, int minW, int minH, boolean deferred) {
        // Runs first so solve sees items already refreshed for this state.
        updateItems();
        maxWidth = outerWidth;

        borderLeft = layout.borderLefts[state];
        borderTop = layout.borderTops[state];
        borderRight = layout.borderRights[state];
        borderBottom = layout.borderBottoms[state];
        marginLeft = layout.marginLefts[state];
        marginTop = layout.marginTops[state];
        marginRight = layout.marginRights[state];
        marginBottom = layout.marginBottoms[state];

        GlyphTable glyphTable;
        // Index 0 must always exist, since it is the fallback.
        if (layout.glyphTables.length > state && layout.glyphTables[state] != null) {
            glyphTable = layout.glyphTables[state];
        } else {
            // If we don't have a glyph table modifier for a particular state
            // just use the idle state glyph table
            glyphTable = layout.glyphTables[0];
        }

        // The result is the content height only. It is capped by maxH and then raised to minH, so
        // minH wins when it is larger. The insets are added afterwards. For example, 200 capped at
        // 150, plus margins 4 and 4, borderTop 2 and borderBottom 3, gives 163.
        maxHeight = solver.solve(glyphTable, items, itemCount,
                maxWidth
                - marginLeft - marginRight
                - borderLeft - borderRight);

        if (maxH != -1) {
            maxHeight = Math.min(maxHeight, maxH);
        }

        if (minH != -1) {
            maxHeight = Math.max(maxHeight, minH);
        }

        maxHeight += marginTop + marginBottom
                + borderTop + borderBottom;

        level = 0;

        markDirty();

        return false;

    }

    public void onPostLayout() {}

    public Node getRenderInfo() {
        return stateNode;
    }


    /**
     * layout is kept. Nulling items makes rebuildItems obtain fresh editors.
     */
    public void clearState() {
        super.clearState();
        itemCount = 0;

        // For Garbage collector
        for (int i = items.length - 1; i >= 0; i--) {
            items[i] = null;
        }

        for (int i = itemNodes.length - 1; i >= 0; i--) {
            itemNodes[i] = null;
        }

        editItem = null;
        expanded = false;
        stateAltNode.clear();
        stateNode.clear();
    }
    
    /**
     * Picks state 0 to 3 from expanded and active, falling back to 0 when the layout has no nodes
     * for it. For example, expanded and inactive gives 2, which becomes 0 if stateNodes.length is
     * 2. Items are rebuilt only on a change.
     */
    private void updateState() {
        int last = state;
        if (layout.expandable && expanded) {
            state = active ? 3 : 2;
        } else {
            state = active ? 1 : 0;
        }
        if (state >= layout.stateNodes.length || layout.stateNodes[state] == null) {
            // No overrides for this state, default to idle
            state = 0;
        }
        if (state != last) {
            rebuildItems();
        }
        CacheSession.instance.flushPending();
        requestFocus();
    }

    private void rebuildItems() {
        editItem = null;
        if (layout.itemIndices[state] == null) {
            itemCount = 0;
            return;
        }
        // items and itemNodes hold 15 entries, so a state may list at most 15 items.
        itemCount = layout.itemIndices[state].length;
        for (int i = 0; i < itemCount; i++) {
            TextEditor item = items[i];
            if (item == null) {
                item = MainCanvas.instance.obtainItem(this);
                items[i] = item;
            }

            int index = layout.itemIndices[state][i];
            
            Node node = null;
            // Item indices up to table length are fetched from the table,
            // beyond that from itemNodes
            if (layout.nodeTable != null) {
                if (index < layout.nodeTable.length) {
                    node = layout.nodeTable[index];
                    item.setItem(node, itemBase);
                } else {
                    // With a nodeTable of length 5, index 7 maps to itemNodes[2].
                    index = index - layout.nodeTable.length;
                    node = itemNodes[index];
                    item.setItem(node, itemBase);
                }
            } else {
                node = itemNodes[index];
                if (node == null) {
                    items[i].reset();
                    continue;
                } else {
                    item.setItem(node, itemBase);
                }
            }

            if (node != null) {
                if (node.hash == 8) {
                    // When several nodes match, the last one becomes editItem.
                    editItem = item;
                }
            }
        }
    }

    public void setSelected(boolean selected) {
        if (!layout.expandable) {
            return;
        }
        this.expanded = selected;
        updateState();
        // parent must be non-null here. It is told after the state has been updated.
        parent.onChildLost(this);
    }

    public boolean isLocked() {
        if (layout.expandable) {
            return expanded;
        }
        return false;
    }

    public char[] getText() {
        if (layout.expandable && !expanded) {
            return new char[0];
        } else {
            return super.getText();
        }
    }
    
    public int getOrder() {
        if (layout != null && layout.selectedIndex != -1) {
            // selectedIndex indexes itemNodes directly, without the nodeTable offset.
            return itemNodes[layout.selectedIndex].param;
        }
        return -1;
    }

}
