/*
 * A widget that keeps a list of child widgets in a single row or column, holds one focused child,
 * and scrolls so that child stays in view. readAttributes and readDetails load its settings and
 * children from a Table, and each readState call adds one more child, evicting one from the far
 * end once childLimit is reached. layoutAt measures the children through layoutChildren, which
 * computes maxScroll and then lets scrollToChild choose a scrollTarget. accept moves scrollPos
 * toward that target each frame and paints only the children between firstVisible and lastVisible.
 * Key events go through scrollBy, which pages through an oversized child before moving focus, and
 * scrollRequest carries a pending re-centre from input, focus changes and child bounds to the next
 * layout.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;

import unnamed.Node;
import unnamed.Table;
import unnamed.Dimensions;
import unnamed.DocumentSession;
import unnamed.Item;
import unnamed.ResourceManager;
import unnamed.Widget;

public class ScrollableGroup extends Widget {
    /**
     * Width given to each non-full-width child in horizontal mode, derived in layoutChildren from
     * measuredWidth, spacing and columnCount.
     */
    private int cellSize;
    /**
     * Number of equal cells a horizontal row is split into; readAttributes and clearState fall
     * back to 4.
     */
    private int columnCount = 4;
    public Node styleData = new Node();
    public int spacing = 2;
    public boolean horizontal;
    /**
     * Grown by doubling in insertChild; only the first childCount slots are valid.
     */
    protected Widget[] children = new Widget[10];
    protected int childCount;
    /**
     * Clip rectangle for the children, set at the end of layoutChildren and used by paintChildren.
     */
    private int clipOffsetX, clipOffsetY, innerWidth, innerHeight;
    /**
     * Content size inside borders and margins; -1 during layout means that axis is unbounded.
     */
    public int measuredWidth, measuredHeight;
    /**
     * scrollPos is the offset used for painting and scrollTarget is where it is heading. maxScroll
     * bounds the target when align is 0, and scrollStep is the per-frame increment set by
     * updateScrollTarget.
     */
    private int scrollPos, scrollTarget, maxScroll, scrollStep;
    /**
     * Paint code reads children[focusIndex] directly, so this must stay inside [0, childCount)
     * whenever there are children.
     */
    protected int focusIndex;
    /**
     * Set in accept; with edgeMode 2 these can fall below 0 or pass childCount, and paintChildren
     * reduces them modulo childCount.
     */
    private int firstVisible, lastVisible;
    /**
     * Starts at -spacing so the sum holds n sizes and n-1 gaps, e.g. three children 20 high with
     * spacing 2 give -2 + 3 * 22 = 64.
     */
    private int totalItemSize;// 所有子控件总尺寸
    /**
     * 1 adds a scrollbar when content overflows; 2 draws arrow indicators while the group is
     * active.
     */
    public int scrollMode = 1;
    public int scrollbarWidth = 8;
    public int scrollbarTrackColor = 0xcccccc;
    public int scrollbarThumbColor = 0x888888;
    public boolean scrollbarVisible = true;
    public boolean smoothScroll = true;// 平滑滚动
    /**
     * With smooth scrolling, a distance of 40 gives steps of 40 / 4 = 10 per frame.
     */
    public int scrollSpeedDivisor = 4;
    public boolean scrollbarAlwaysVisible = false;
    /**
     * 0 means nothing pending, 1 means scroll to the focused child as if moving forward, and 2 as
     * if moving back; consumed by layoutChildren.
     */
    private int scrollRequest;
    /**
     * Number of children readState keeps before it starts evicting.
     */
    int childLimit = 40;
    /**
     * When true, readState inserts new children at the head and evicts from the tail; when false,
     * it appends and evicts from the head.
     */
    boolean circular;
    boolean hasMoreAbove = false;
    public boolean acceptsFocus = false;// 接收焦点

    /**
     * Child whose locked state marks it as selected; getText prefers its text over the focused
     * child's.
     */
    private Widget selectedChild = null;
    /**
     * When true, accept scrolls the content continuously by a fixed step instead of moving toward
     * scrollTarget.
     */
    private boolean loopEnabled = false;
    /**
     * Holds the loop attribute so deactivate can turn looping back on after focusNext has turned
     * it off.
     */
    private boolean expandToFill = false;
    /**
     * Frames counted down in accept before continuous scrolling starts; it goes negative to pause
     * at the end of a pass.
     */
    private int scrollDelay = MainCanvas.scrollDelayFrames;
    private boolean showScrollbar = false;
    /**
     * Sub-area of the active child reported through onBounds, relative to that child; -1 when none
     * is pending.
     */
    private int pendingAreaStart = -1, pendingAreaSize = -1;
    public int align = 0;// 0 = clamp scrolling to the content, 1 = centre the items
    public int edgeMode = 0;  // 0 = stop at the ends, 1 = wrap focus around, 2 = wrap around continuously
    /**
     * pageCount -1 means pages are not computed for the focused child. pageStep is the distance
     * between page targets and pageIndex is the current page.
     */
    private int pageCount = -1, pageStep, pageIndex;


    public ScrollableGroup() {
        // With smoothScroll off, updateScrollTarget sets scrollPos straight to the target.
        smoothScroll = false;
    }

    /**
     * Reads the group's attributes by numeric key, keeping a default where findValue returns -1.
     * The layout is horizontal only when key 54 equals 2, and the presence of keys 72 and 71 sets
     * acceptsFocus and looping. Always returns null.
     */
    public Dimensions readAttributes(int hash, Table buffer) {
        super.readAttributes(hash, buffer);

        // One scratch node is shared by both readParams calls.
        Node scratch = new Node();
        ResourceManager.readParams(null, (short) 11, buffer, scratch);
        ResourceManager.readParams(this.styleData, (short) 12, buffer, scratch);

        horizontal = buffer.findValue((short) 54) == 2;

        int val = buffer.findValue((short) 130);// childLimit
        if (val != -1) {
            childLimit = val;
        }
        val = buffer.findValue((short) 131);// circular
        if (val != -1) {
            // Only the value 1 turns circular insertion off; any other value, or no value, leaves
            // it on.
            circular = (val != 1);
        } else {
            circular = true;
        }
        columnCount = buffer.findValue((short) 70);
        if (columnCount == -1) columnCount = 4;
        acceptsFocus = buffer.countKey(0, 72)  > 0;
        loopEnabled = buffer.countKey(0, 71)  > 0;
        // expandToFill records the loop attribute so that looping can be restored after focus is
        // taken.
        expandToFill = loopEnabled;

        spacing = buffer.findValue((short) 53);
        scrollMode = buffer.findValue((short) 81);
        if (scrollMode == -1) scrollMode = 1;

        edgeMode = buffer.findValue((short) 73);
        if (edgeMode == -1) {
            edgeMode = 0;
        }

        align = buffer.findValue((short) 74);
        if (align == -1) align = 0;
        return null;
    }

    /**
     * Loads every item under keys 4 and 21. It passes each item's key-250 value to loadTile as the
     * widget id, then orders the children by getOrder.
     */
    public void readDetails(Table buffer) {
        super.readDetails(buffer);

        Node itemCursor = new Node();
        Table item;
        while (null != (item = (Table) buffer.getObject(4, 21, itemCursor))) {
            int id = item.findValue((short) 250);// wid
            addChild(ResourceManager.instance.loadTile(DocumentSession.instance.documentId, id, item));
        }

        sortChildren();
    }

    /**
     * Adds one child from a state table. Below childLimit it inserts the child and keeps focus on
     * the same child. At the limit it deactivates and clears the child at the opposite end, then
     * shifts the array by one. Example: childLimit 3, circular, children [A,B,C] with focus 1 on B
     * become [N,A,B] with focus 2, still on B.
     */
    public void readState(Table buffer) {
        int id = buffer.findValue((short) 250);// wid
        Widget child = ResourceManager.instance.loadTile(DocumentSession.instance.documentId, id, buffer);
        if (childCount < childLimit) {
            if (childCount == 0) hasMoreAbove = true;
            insertChild(child, circular);
            // A head insertion moves every existing child one slot right, so focusIndex follows
            // its child.
            if (circular && childCount > 1) focusIndex++;
            // If this group or the active screen is active, focus moves on; otherwise
            // propagateChange can make the new child focused and notify ancestors.
            if (isActive() || MainCanvas.instance.activeScreen.isActive()) {
                focusNext();
            } else {
                propagateChange(child);
            }
        } else {
            if (circular) {
                // The tail slot is evicted; the earlier slots then shift one place toward it.
                children[childLimit - 1].deactivate();
                children[childLimit - 1].clearState();
                for (int i = childLimit - 1; i > 0; i--) {
                    children[i] = children[i - 1];
                }
                child.setParent(this);
                children[0] = child;
                // If the focused child was the evicted tail, the index stays put and the child now
                // in that slot is activated when the group is active.
                if (focusIndex < childLimit - 1) {
                    focusIndex++;
                } else if (isActive())
                    children[focusIndex].activate();
            } else {
                children[0].deactivate();
                children[0].clearState();
                // Non-circular eviction drops children[0] and shifts everyone left, so focusIndex
                // moves down by one to keep its child.
                for (int i = 0; i < childLimit - 1; i++) {
                    children[i] = children[i + 1];
                }
                child.setParent(this);
                children[childLimit - 1] = child;
                if (focusIndex > 0) {
                    focusIndex--;
                } else if (isActive())
                    children[focusIndex].activate();
            }
        }
        if (isActive()) {
            focusNext();
        }
        requestFocus();
    }

    /**
     * Collects names depth-first, this widget's own entries first and then each child's in order,
     * threading the running count through every call.
     */
    public int collectNames(char[][] outNames, Widget[] outWidgets, int count) {
        count = super.collectNames(outNames, outWidgets, count);
        for (int i = 0; i < childCount; i++) {
            count = children[i].collectNames(outNames, outWidgets, count);
        }
        return count;
    }

    /**
     * Bubble sort by getOrder that repeats passes until one makes no swap; it only swaps on
     * strictly greater, so children with equal order keep their insertion order.
     */
    private void sortChildren() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < childCount - 1; i++) {
                if (children[i].getOrder() > children[i + 1].getOrder()) {
                    Widget temp = this.children[i];
                    children[i] = children[i + 1];
                    children[i + 1] = temp;
                    changed = true;
                }
            }
        }
    }

    public void addChild(Widget child) {
        insertChild(child, false);
    }

    /**
     * Appends the child, or shifts all children right and places it at index 0 when head is true.
     * When acceptsFocus is set and the child is locked, it replaces the previous selection, so the
     * last locked child added ends up selected.
     */
    public void insertChild(Widget child, boolean head) {
        // Doubling keeps room for one more child; e.g. a full array of 10 becomes 20 with the old
        // entries copied.
        if (childCount >= children.length) {
            Widget[] tmp = children;
            children = new Widget[tmp.length * 2];
            System.arraycopy(tmp, 0, children, 0, tmp.length);
        }
        if (head) {
            for (int i = childCount; i > 0; i--) {
                children[i] = children[i - 1];
            }
            children[0] = child;
        } else {
            children[childCount] = child;
        }
        childCount++;
        child.setParent(this);
        if (acceptsFocus && child.isLocked()){
            if (selectedChild != null) {
                selectedChild.setSelected(false);
            }
            selectedChild = child;
            selectedChild.setSelected(true);
        }
    }
    /**
     * Writes this group's focusIndex as one frame entry, then each child's entries in order;
     * fillArray reads them back in the same order.
     */
    public void onIndex(int scriptIdx) {
        DocumentSession.instance.appendFrame(scriptIdx, new Integer(focusIndex));
        for (int i = 0; i < childCount; i++) {
            children[i].onIndex(scriptIdx);
        }
    }

    public int fillArray(Object[] dataFrame, int pos) {
        // A null slot skips the whole restore and returns pos unchanged, so no child entries are
        // consumed.
        if (dataFrame[pos] != null) {
            focusIndex = (Integer) dataFrame[pos++];
            for (int i = 0; i < childCount; i++) {
                if (children[i] == null) break;
                pos = children[i].fillArray(dataFrame, pos);
            }
        }
        return pos;
    }

    public boolean isReady() {
        // An empty group is not ready, so parents skip it when moving focus.
        return childCount != 0;
    }

    public void deactivate() {
        super.deactivate();
        // Restores looping once the group loses focus, but only when the loop attribute was set.
        loopEnabled = expandToFill ? expandToFill : loopEnabled;
    }

    public void activate() {
        super.activate();
        focusNext();
    }

    /**
     * Moves focus forward from focusIndex to the first ready child, restarting once from 0 if none
     * is found before the end. Example: ready flags [yes,no,no] with focusIndex 1 scan to 3,
     * restart, and settle on 0. If no child is ready, focusIndex becomes 0 and activeChild and
     * scrollRequest are left unchanged.
     */
    public void focusNext() {
        scrollDelay = MainCanvas.scrollDelayFrames;
        // Looping is switched off while the group has focus, so the user's selection is not
        // carried away.
        loopEnabled = expandToFill ? !expandToFill : loopEnabled;

        while (focusIndex < childCount && !children[focusIndex].isReady()) {
            ++focusIndex;
        }
        if (focusIndex >= childCount) {
            focusIndex = 0;
            while (focusIndex < childCount && !children[focusIndex].isReady()) {
                ++focusIndex;
            }
            if (focusIndex == childCount) {
                focusIndex = 0;
                return;
            }
        }

        if (focusIndex < 0 || focusIndex >= childCount) {
            focusIndex = 0;
            activeChild = null;
        } else {
            activeChild = children[focusIndex];
            activeChild.activate();
        }

        // The next layout scrolls the newly focused child into view.
        scrollRequest = 1;
    }

    public void onPostLayout() {
        for (int i = childCount - 1; i >= 0; --i) {
            children[i].onPostLayout();
        }
    }

    /**
     * Drops every child reference and resets scroll, focus and selection state to its defaults.
     * Fields such as horizontal, spacing, scrollMode and expandToFill keep the values that
     * readAttributes gave them.
     */
    public void clearState() {
        super.clearState();
        for (int i = childCount - 1; i >= 0; --i) {
            children[i] = null;
        }
        childCount = 0;
        scrollPos = scrollTarget = maxScroll = scrollStep = focusIndex = firstVisible = lastVisible = 0;
        columnCount = 4;
        acceptsFocus = false;
        selectedChild = null;
        pendingAreaSize = pendingAreaStart = -1;
        loopEnabled = false;
        scrollDelay = MainCanvas.scrollDelayFrames;
        showScrollbar = false;
        align = 0;
        edgeMode = 0;
        childLimit = 40;
        circular = true;
    }

    /**
     * Marks this group for relayout and notifies the parent only on the first raise. Later calls
     * while level is already 1 or more just request a re-scroll.
     */
    public void raiseLevel(Widget child, int mode) {
        if (level < 1) {
            level = 1;
            if (parent != null) {
                parent.raiseLevel(this, 1);
            }
        }
        scrollRequest = 1;
    }

    /**
     * Called with a child whose locked state has changed. A newly locked child becomes the
     * selection and runs its action 102; an unlocked child runs action 103 and clears the
     * selection if it held it.
     */
    public void onChildLost(Widget child) {
        if (child.isLocked()) {
            if (child == selectedChild) {
                // Re-locking the current selection is ignored, so its action does not run twice.
                return;
            }
            // The old selection is marked unselected only when acceptsFocus is set.
            if (acceptsFocus && selectedChild != null) {
                selectedChild.setSelected(false);
            }
            selectedChild = child;
            // Run the on-select action (102)
            Item actionItem = selectedChild.getStyle(102);
            if (actionItem != null) {
                DocumentSession.instance.runActions(actionItem, selectedChild);
            }
        } else {
            // Run the on-deselect action (103)
            Item deselectAction = child.getStyle(103);
            if (deselectAction != null) {
                DocumentSession.instance.runActions(deselectAction, child);
            }
            // Clear selection if this was the selected child.
            if (child == selectedChild) {
                selectedChild = null;
            }
        }
    }

    /**
     * Applies this group's style, lays the children out inside the content box, and in scrollMode
     * 1 lays them out again whenever the scrollbar's visibility has to change. Always returns
     * false and leaves the group clean at level 0.
     */
    public boolean layoutAt(int mode, int maxW, int maxH, int prefW, int prefH, int minW, int minH, boolean force) {
        locked = false;
        ResourceManager.instance.pushNode(handle).applyResult(styleData);
        locked |= MainCanvas.isColorCursor(styleData);
        // A level-2 relayout also re-scrolls to the focused child.
        if (level == 2 && scrollRequest == 0) {
            scrollRequest = 1;
        }
        maxWidth = maxW;
        maxHeight = maxH;

        // Maps the outer limit to the content box, e.g. 100 wide with borders 1+1 and margins 2+2
        // gives 94; -1 stays unbounded.
        if (maxW != -1) maxW -= borderLeft + borderRight + marginLeft + marginRight;
        if (maxH != -1) maxH -= borderTop + borderBottom + marginTop + marginBottom;
        measuredWidth = maxW;
        measuredHeight = maxH;

        layoutChildren(mode, maxW, maxH, prefW, prefH, minW, minH, force);

        if (scrollMode == 1) {// 自动出现
            if (showScrollbar) {
                if (maxScroll == 0) {
                    showScrollbar = false;
                    // The scrollbar takes scrollbarWidth from the cross axis, so children are
                    // forced to relayout when it appears or disappears.
                    layoutChildren(mode, maxW, maxH, prefW, prefH, minW, minH, true);
                }
            } else if (maxScroll > 0) {
                showScrollbar = true;
                layoutChildren(mode, maxW, maxH, prefW, prefH, minW, minH, true);
            }
        }
        ResourceManager.instance.popNode(handle);
        level = 0;
        dirtyFlag = true;
        return false;
    }

    /**
     * Positions the children end to end along the scroll axis with spacing between them, then
     * derives the group's size, maxScroll and clip area. Only children at level 1 or higher are
     * laid out again unless force is set. It finally handles any pending scrollRequest, because
     * that needs the new positions.
     */
    private void layoutChildren(int layoutMode, int maxW, int maxH, int prefW, int prefH, int minW, int minH, boolean force) {
        int contentSize = 0;
        int scrollSpace = horizontal ? measuredHeight : measuredWidth;
        // Only the vertical branch uses this cross-axis width.
        if (showScrollbar) scrollSpace -= scrollbarWidth;
        int positionOffset = 0;
        totalItemSize =  -spacing;
        if (horizontal) {// 所有子控件使用统一宽度
            // Example: measuredWidth 100, spacing 2 and 4 columns give (100 - 6) / 4 = 23 per
            // cell.
            cellSize = (measuredWidth - spacing * (columnCount - 1)) / columnCount;
            contentSize = 0;
            for (int i = 0; i < childCount; i++) {
                Widget child = children[i];
                if (child.level > 0 || force) {
                    if (child instanceof FullWidthWidget) {
                        child.layoutAt(layoutMode, 0, -1, measuredWidth, -1, -1, -1, force);
                    } else {
                        child.layoutAt(layoutMode, cellSize, -1, cellSize, -1, -1, -1, force);
                    }
                }
                child.setPosition(positionOffset, 0);
                positionOffset += child.maxWidth + spacing;
                totalItemSize += child.maxWidth + spacing;
                contentSize = Math.max(child.maxHeight, contentSize);
            }
            // Second pass: once the tallest child is known, every child is laid out again at that
            // height so the row is even.
            for (int i = childCount - 1; i >= 0; i--) {
                Widget child = children[i];
                if (child.level > 0 || force) {
                    if (child instanceof FullWidthWidget) {
                        child.layoutAt(layoutMode, 0, contentSize, measuredWidth, contentSize, -1, contentSize, force);
                    } else {
                        child.layoutAt(layoutMode, cellSize, contentSize, cellSize, contentSize, -1, contentSize, force);
                    }
                }
            }

            maxHeight = contentSize + marginTop + marginBottom + borderTop + borderBottom;
            measuredHeight = contentSize;
            if (showScrollbar) maxHeight += scrollbarWidth;
            if (childCount > 0) {
                // End of the last child minus the visible width, e.g. a child at 120 that is 23
                // wide in a width of 100 gives 43.
                maxScroll = children[childCount - 1].positionX + children[childCount - 1].maxWidth - measuredWidth;
                if (maxScroll < 0) maxScroll = 0;
            }
        } else {// 纵向滚动
            for (int i = 0; i < childCount; i++) {
                Widget child = children[i];
                if (child.level > 0 || force) {
                    child.layoutAt(layoutMode, scrollSpace, -1, scrollSpace, -1, scrollSpace, -1, force);
                }
                if (align == 1 && i == 0 && measuredHeight != -1) {
                    // Centres the first child, e.g. a height of 80 and a child 20 high give an
                    // offset of 30.
                    positionOffset = (measuredHeight - child.maxHeight) / 2;
                }
                child.setPosition(0, positionOffset);
                positionOffset += child.maxHeight + spacing;
                totalItemSize += child.maxHeight + spacing;
                contentSize = Math.max(child.maxWidth, contentSize);
            }
            // With unbounded height the content is as tall as the end of the last child, capped by
            // prefH when one is given.
            if (maxH == -1) {
                if (childCount > 0) {
                    Widget last = children[childCount - 1];
                    measuredHeight = last.positionY + last.maxHeight;
                    maxHeight = measuredHeight + borderTop + borderBottom + marginTop + marginBottom;
                }
                if (prefH != -1) {
                    maxHeight = Math.min(maxHeight, prefH);
                    measuredHeight = maxHeight - borderTop - borderBottom - marginTop - marginBottom;
                }
            }

            if (childCount > 0) {
                if (align == 0) {
                    maxScroll = children[childCount - 1].positionY + children[childCount - 1].maxHeight - measuredHeight;
                    if (maxScroll < 0) maxScroll = 0;
                } else {
                    // Allows the last child to be centred: a child at 130 that is 20 high in a
                    // height of 80 gives 130 + 20 + 30 - 80 = 100. This value is not clamped and
                    // can be negative.
                    maxScroll = children[childCount - 1].positionY + children[childCount - 1].maxHeight  + (measuredHeight - children[childCount - 1].maxHeight) / 2 - measuredHeight;
                }
            }

            if (maxW == -1) {
                maxWidth = contentSize + borderLeft + borderRight + marginRight + marginLeft;
                measuredWidth = contentSize;
            }
        }
        switch (scrollRequest) {
            case 1:
                scrollToChild(true);
                break;
            case 2:
                scrollToChild(false);
                break;
        }

        if (horizontal) {
            clipOffsetX = 0;
            clipOffsetY = 0;
            innerWidth = maxWidth - borderLeft - borderRight - marginLeft - marginRight;
            innerHeight = contentSize;
        } else {
            clipOffsetX = 0;
            clipOffsetY = 0;
            innerWidth = contentSize;
            innerHeight = maxHeight - borderTop - borderBottom - marginTop - marginBottom;
        }
    }

    /**
     * Only the active child's report is kept; its start and size on the scroll axis are stored and
     * centred by scrollToChild at the next layout.
     */
    public void onBounds(Widget child, int x, int y, int w, int h) {
        if (child != activeChild) return;
        if (horizontal) {
            pendingAreaStart = x;
            pendingAreaSize = w;
        } else {
            pendingAreaStart = y;
            pendingAreaSize = h;
        }
        // Centre on the reported area at the next layout.
        if (scrollRequest == 0) scrollRequest = 1;
    }

    /**
     * The active child sees each key first, then applyStyleAt. After that, the two arrow codes on
     * the scroll axis move back or forward: 4 and 5 when horizontal, 6 and 7 when vertical.
     */
    public boolean handleEvent(int keyCode, int gameKey) {
        boolean handled = false;
        scrollDelay = MainCanvas.scrollDelayFrames;
        if (activeChild != null) {
            handled = activeChild.handleEvent(keyCode, gameKey);
        }
        if (!handled) {
            if (applyStyleAt(keyCode)) return true;
            if (horizontal) {
                switch (keyCode) {
                    case 4:
                        handled = scrollBy(false);
                        break;
                    case 5:
                        handled = scrollBy(true);
                        break;
                }
            } else {
                switch (keyCode) {
                    case 6:
                        handled = scrollBy(false);
                        break;
                    case 7:
                        handled = scrollBy(true);
                        break;
                }
            }
        }
        return handled;
    }


    /**
     * Tries three moves in order: the next page inside an oversized focused child, then focus to a
     * neighbouring ready child, and last plain scrolling by 70% of the visible size. Returns false
     * only when none of them applies.
     */
    private boolean scrollBy(boolean next) {
        // 分段显示（跨页滚动）
        if (stepWithinPage(next)) {
            scrollToChild(next);
            dirtyFlag = true;
            return true;
        }

        // With edgeMode 0, focus moves only when a neighbour exists in that direction; otherwise
        // wrapping to the other end is allowed.
        if (edgeMode != 0 || (next ? (focusIndex < childCount - 1) : (focusIndex > 0))) {
            int nextFocus = focusIndex;
            if (next) {
                nextFocus++;
                if (edgeMode != 0 && nextFocus >= childCount) {
                    nextFocus = 0;
                    if (edgeMode == 2 && nextFocus != focusIndex) {
                        // Continuous wrap shifts scrollPos by the content length plus one gap,
                        // e.g. 64 + 2 = 66, so the scroll keeps going in the same direction.
                        scrollPos -= (totalItemSize + spacing);
                    }
                }
                while (nextFocus < childCount && !children[nextFocus].isReady()) {
                    ++nextFocus;
                }
            } else {
                nextFocus--;
                if (edgeMode != 0 && nextFocus < 0) {
                    nextFocus = childCount - 1;
                    if (edgeMode == 2 && nextFocus != focusIndex) {
                        scrollPos += (totalItemSize + spacing);
                    }
                }
                while (nextFocus >= 0 && !children[nextFocus].isReady()) {
                    --nextFocus;
                }
            }

            // When no other ready child exists, a wrapping group consumes the key anyway, while
            // edgeMode 0 falls through to plain scrolling.
            if (nextFocus == focusIndex || nextFocus < 0 || nextFocus >= childCount) {
                if (edgeMode != 0) {
                    return true;
                }
            } else {
                activeChild.deactivate();
                focusIndex = nextFocus;
                activeChild = children[focusIndex];
                activeChild.activate();

                // Reset so scrollToChild computes pages for the new child; request 2 opens a tall
                // child on its last page when moving back.
                pageCount = -1;
                scrollRequest = next ? 1 : 2;
                dirtyFlag = true;
                return true;
            }
        }

        if ((next && scrollTarget < maxScroll) || (!next && scrollTarget > 0)) {
            // Uses 70% of the visible size along the axis, e.g. 200 gives 140. This local value is
            // separate from the scrollStep field.
            int scrollStep = getSize(horizontal) * 70 / 100;
            if (next) {
                scrollTarget += scrollStep;
                if (scrollTarget > maxScroll) scrollTarget = maxScroll;
            } else {
                scrollTarget -= scrollStep;
                if (scrollTarget < 0) scrollTarget = 0;
            }
            updateScrollTarget();
            dirtyFlag = true;
            return true;
        }
        return false;
    }

    /**
     * 分段显示
     */
    private boolean stepWithinPage(boolean next) {
        // Returns false at the first or last page, or when pages are not computed, so scrollBy
        // moves focus instead.
        if (pageCount > 0) {
            int nextPage = pageIndex + (next ? 1 : -1);
            if (nextPage >= 0 && nextPage < pageCount) {
                pageIndex = nextPage;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets scrollTarget for the active child. A pending sub-area is centred first and then
     * cleared. A child that fits is centred, and a taller child is shown one page at a time.
     */
    private void scrollToChild(boolean next) {
        if (maxHeight <= 0) return;

        if (pendingAreaSize >= 0) {
            // Example: child at 300, area start 10 and size 20, visible size 100: 300 + 10 - 40 =
            // 270.
            scrollTarget = activeChild.getPosition(horizontal) + pendingAreaStart - (getSize(horizontal) - pendingAreaSize) / 2;
            if (align == 0) {
                if (scrollTarget < 0) scrollTarget = 0;
                if (scrollTarget > maxScroll) scrollTarget = maxScroll;
            }
            updateScrollTarget();
            pendingAreaStart = pendingAreaSize = -1;
            scrollRequest = 0;
            return;
        }
        if (activeChild != null) {
            // Along the scroll axis, getPosition(horizontal) is used as the child's start and
            // getSize(horizontal) as its extent.
            int h = activeChild.getSize(horizontal);
            int y = activeChild.getPosition(horizontal);
            int max = getSize(horizontal);
            if (h > max) {
                if (pageCount < 0) {
                    if (focusIndex == 0) {
                        // The first and last child take in the group's margins so their first and
                        // last pages show the edge.
                        y -= marginTop;
                        h += marginTop;
                    }
                    if (focusIndex == childCount - 1) {
                        h += marginBottom;
                    }

                    // Example: max 100 and h 250 give navSpacing 70, pageCount 4 and pageStep 60.
                    // The targets are y, y+60, y+120, and y+150 for the last page, which aligns
                    // the child's end.
                    int navSpacing = max * 70 / 100;
                    pageCount = h / navSpacing + 1;
                    pageStep = (h - navSpacing) / (pageCount - 1);
                    pageIndex = next ? 0 : pageCount - 1;
                }
                if (pageIndex == pageCount - 1) {
                    scrollTarget = y + h - max;
                } else {
                    scrollTarget = y + pageIndex * pageStep;
                }
            } else {
                pageCount = -1;
                // Example: max 100, h 20 and y 200 give 200 - 40 = 160.
                scrollTarget = y - (max - h) / 2;
            }

            // Only align 0 clamps; centring mode may scroll before the start or past maxScroll.
            if (align == 0) {
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                }
                if (scrollTarget > maxScroll) {
                    scrollTarget = maxScroll;
                }
            }

            updateScrollTarget();
        }// end active child
        scrollRequest = 0;
    }

    /**
     * With smooth scrolling it fixes a per-frame step of diff / scrollSpeedDivisor, with a
     * magnitude of at least 1, e.g. diff 3 with divisor 4 gives 1. Otherwise it jumps straight to
     * the target.
     */
    private void updateScrollTarget() {
        if (smoothScroll) {
            int diff = scrollTarget - scrollPos;
            if (diff != 0) {
                if ((scrollStep = diff / scrollSpeedDivisor) == 0) scrollStep = diff > 0 ? 1 : -1;
            }
        } else {
            scrollPos = scrollTarget;
        }
    }

    /**
     * Per-frame paint: advances the scroll, then repaints the background, scrollbar and visible
     * range when dirty. It paints the children and draws arrows in scrollMode 2. Returns whether
     * anything was painted.
     */
    public boolean accept(Object uiCanvas, int x, int y, boolean force) {
        if (maxHeight <= 0) return false;
        Graphics g = (Graphics) uiCanvas;
        boolean painted = false;
        // 滚动延时
        if (scrollDelay > 0) --scrollDelay;
        // 墙壁滚动
        if (loopEnabled && MainCanvas.scrollDelayFrames >= 0 && scrollDelay <= 0) {
            int trackSize = horizontal ? innerWidth : innerHeight;
            // Once the content has scrolled fully out, it pauses for scrollDelayFrames more
            // frames. It then restarts from -trackSize so the content enters from the far edge.
            if (scrollPos >= maxScroll + trackSize) {
                if (scrollDelay > -MainCanvas.scrollDelayFrames) {
                    --scrollDelay;
                } else {
                    scrollPos = horizontal ? -innerWidth : -innerHeight;
                    scrollDelay = MainCanvas.scrollDelayFrames;
                }
            } else {
                scrollPos += MainCanvas.scrollStepSize;
            }
            dirtyFlag = true;
        } else {
            int diff = scrollTarget - scrollPos;
            if (diff != 0) {
                // Steps by a fixed amount and snaps on overshoot, e.g. from 0 toward 10 in steps
                // of 3: 3, 6, 9, then 12 snaps back to 10.
                scrollPos += scrollStep;
                diff = scrollTarget - scrollPos;
                if (diff == 0) {
                    scrollStep = 0;
                } else if ((diff > 0 && scrollStep < 0) || (diff < 0 && scrollStep > 0)) {
                    scrollPos = scrollTarget;
                    scrollStep = 0;
                }
                dirtyFlag = true;
            }
        }

        dirtyFlag |= (force || locked);
        x += borderLeft;
        y += borderTop;

        if (dirtyFlag) {
            painted = true;
            MainCanvas.instance.fillCursorRect(g, styleData, x, y, maxWidth - borderLeft - borderRight, maxHeight - borderTop - borderBottom);
            if (showScrollbar) {
                if (horizontal) {
                    MainCanvas.instance.drawScrollBar(g, x, y + maxHeight - borderTop - borderBottom - scrollbarWidth - marginTop, maxWidth - borderLeft - borderRight, scrollbarWidth,
                            true, scrollPos, maxScroll + maxWidth - borderLeft - borderRight, maxWidth - borderLeft - borderRight, scrollbarTrackColor, scrollbarThumbColor, scrollbarVisible);
                } else {
                    MainCanvas.instance.drawScrollBar(g, x + maxWidth - borderLeft - borderRight - scrollbarWidth - marginLeft, y, scrollbarWidth, maxHeight - borderTop - borderBottom, false,
                            scrollPos, maxScroll + maxHeight - borderTop - borderBottom, maxHeight - borderTop - borderBottom, scrollbarTrackColor, scrollbarThumbColor, scrollbarVisible);
                }
            }

            if (childCount > 0) {
                boolean wrapping = edgeMode == 2;

                firstVisible = focusIndex;
                // Walks back from the focused child while the space before it is still on screen.
                // It takes at most childCount - 1 steps, and stops at index 0 unless wrapping.
                int edgeScroll = children[focusIndex].getPosition(horizontal) - spacing - scrollPos;
                while (edgeScroll > 0 && firstVisible > focusIndex - childCount + 1 && (wrapping || firstVisible > 0)) {
                    --firstVisible;
                    // The index can go negative when wrapping, so it is brought back into range.
                    int priorIndex = firstVisible % childCount;
                    if (priorIndex < 0) priorIndex += childCount;
                    edgeScroll -= children[priorIndex].getSize(horizontal) + spacing;
                }
                lastVisible = focusIndex;// 从当前项往下绘制
                edgeScroll = children[focusIndex].getPosition(horizontal) + children[focusIndex].getSize(horizontal) + spacing - scrollPos; // 从焦点项开始
                // Walks forward the same way until the painted edge passes the visible size.
                while (edgeScroll < getSize(horizontal) && lastVisible < focusIndex + childCount - 1 && (wrapping || lastVisible < childCount - 1)) {
                    ++lastVisible;
                    edgeScroll += children[lastVisible % childCount].getSize(horizontal) + spacing;
                }
            }
            dirtyFlag = false;
        }
        int contentX = x + marginLeft;
        int contentY = y + marginTop;
        painted = paintChildren(g, contentX, contentY, painted);

        if (painted) {
            // Arrows show only in scrollMode 2 while active. Any non-zero edgeMode draws both,
            // since the group can always move. The anchors combine standard Graphics constants,
            // e.g. 6 is VCENTER|LEFT and 33 is BOTTOM|HCENTER.
            if (scrollMode == 2 && active) {
                if (horizontal) {
                    if (scrollTarget > 0 || edgeMode != 0) {
                        g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 3, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight,
                                0, contentX, contentY + (maxHeight - borderTop - borderBottom - marginTop - marginBottom) / 2, 6);
                    }
                    if (scrollTarget < maxScroll || edgeMode != 0) {
                        g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 1, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight,
                                0, contentX + (maxWidth - borderLeft - borderRight - marginLeft - marginRight), contentY + (maxHeight - borderTop - borderBottom - marginTop - marginBottom) / 2, 10);
                    }
                } else {
                    if (scrollTarget > 0 || edgeMode != 0) {
                        g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 0, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight,
                                0, contentX + (maxWidth - borderLeft - borderRight - marginLeft - marginRight) / 2, contentY, 17);
                    }
                    if (scrollTarget < maxScroll || edgeMode != 0) {
                        g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight,
                                0, contentX + (maxWidth - borderLeft - borderRight - marginLeft - marginRight) / 2, contentY + (maxHeight - borderTop - borderBottom - marginTop - marginBottom), 33);
                    }
                }
            }
        }
        return painted;
    }

    /**
     * Paints from the focused child back to firstVisible, placing each by its end edge, then
     * forward to lastVisible by its start edge. Positions are measured from the focused child
     * rather than the stored ones, so wrapped repeats line up. With no children it returns force;
     * otherwise it returns whether any child painted.
     */
    private boolean paintChildren(Graphics g, int x, int y, boolean force) {
        if (childCount <= 0) return force;
        boolean dirty = false;
        MainCanvas.instance.pushClip(g, x + clipOffsetX, y + clipOffsetY, innerWidth, innerHeight);
        int currentY = children[focusIndex].getPosition(horizontal) + children[focusIndex].getSize(horizontal) - scrollPos;
        for (int i = focusIndex; i >= firstVisible; --i) {
            int s = i % childCount;
            if (s < 0) s += childCount;
            Widget c = children[s];
            if (horizontal) {
                dirty |= c.accept(g, x + currentY - c.maxWidth, y + c.positionY, force);
                currentY -= c.maxWidth + spacing;
            } else {
                dirty |= c.accept(g, x + c.positionX, y + currentY - c.maxHeight, force);
                currentY -= c.maxHeight + spacing;
            }
        }

        currentY = children[focusIndex].getPosition(horizontal) + children[focusIndex].getSize(horizontal) + spacing - scrollPos;
        for (int i = focusIndex + 1; i <= lastVisible; ++i) {
            Widget c = children[i % childCount];
            if (horizontal) {
                dirty |= c.accept(g, x + currentY, y + c.positionY, force);
                currentY += c.maxWidth + spacing;
            } else {
                dirty |= c.accept(g, x + c.positionX, y + currentY, force);
                currentY += c.maxHeight + spacing;
            }
        }
        MainCanvas.instance.popClip(g);
        return dirty;
    }

    public void propagateChange(Widget changedChild) {
        for (int i = 0; i < childCount; i++) {
            Widget child = children[i];
            // Makes changedChild the focused child if it is ready and not already active. It then
            // reports upward so ancestors move focus to this group too. Any other argument leaves
            // focusIndex as it was.
            if (child == changedChild && child.isReady()) {
                focusIndex = i;
                // Already the active child: returns without reporting to the parent.
                if (activeChild == child) return;
                // Uses the base activate so the override's focusNext does not move focus away from
                // this child.
                super.activate();
                if (activeChild != null) activeChild.deactivate();
                activeChild = child;
                activeChild.activate();
                updateLeftArrow();
                updateRightArrow();
                scrollRequest = 1;
                if (parent != null) {
                    parent.propagateChange(this);
                    return;
                }
                break;
            }
        }
        if (parent != null) {
            parent.propagateChange(this);
        }
    }

    public char[] getText() {
        // The selected child's text takes precedence over the focused one's. A focused child that
        // is checkable (isDisabled) counts only once selected. An empty array is returned when
        // neither applies.
        if (selectedChild != null) {
            return selectedChild.getText();
        }
        if (childCount > 0 && focusIndex >= 0 && !children[focusIndex].isDisabled()) {
            return children[focusIndex].getText();
        }
        return new char[0];
    }

    public void onPaint() {
        // Re-sorts before focusing, since children may have changed order.
        sortChildren();
        requestFocus();
    }

    /**
     * Flags backward movement as possible when there is scroll room or an earlier ready child,
     * counting the wrap in edgeMode 2.
     */
    public void updateLeftArrow() {
        if (scrollTarget > 0 || hasPrevious(focusIndex, false)) {
            MainCanvas.instance.setFlagPair(true, horizontal);
        } else {
            MainCanvas.instance.setFlagPair(false, horizontal);
        }
    }

    public void updateRightArrow() {
        if (scrollTarget < maxScroll || hasNext(focusIndex, false)) {
            MainCanvas.instance.setHeldFlagPair(true, horizontal);
        } else {
            MainCanvas.instance.setHeldFlagPair(false, horizontal);
        }
    }

    /**
     * With edgeMode 2, a ready child anywhere else also counts; checkOtherEdge stops the two
     * methods from calling each other more than once.
     */
    protected boolean hasPrevious(int focusIndex, boolean checkOtherEdge) {
        for (int i = focusIndex - 1; i >= 0; i--) {
            if (children[i].isReady()) return true;
        }
        if (edgeMode == 2 && !checkOtherEdge) {
            return hasNext(focusIndex, true);
        }
        return false;
    }

    protected boolean hasNext(int focusIndex, boolean checkOtherEdge) {
        for (int i = focusIndex + 1; i < childCount; i++) {
            if (children[i].isReady()) return true;
        }
        if (edgeMode == 2 && !checkOtherEdge)
            return hasPrevious(focusIndex, true);
        return false;
    }

    /**
     * Notifies the children in reverse order, like onPostLayout.
     */
    public void onRemoved() {
        for (int i = childCount - 1; i >= 0; --i) {
            children[i].onRemoved();
        }
    }
}
