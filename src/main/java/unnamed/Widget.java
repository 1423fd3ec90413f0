/*
 * Base class for widgets in a tree. It holds position, size, margins, borders, a focus level,
 * activation state, and up to 35 style action items keyed by event id. readState, readDetails and
 * readAttributes fill the fields from Tables. handleEvent offers an event to the active child
 * first and then to the widget's own style actions. requestFocus raises the focus level up through
 * the parents, and clearState resets the fields so the object can be reused. Identity rests on
 * hash: hashCode returns it, and equals compares hash codes.
 */
package unnamed;

public abstract class Widget implements Acceptor
{
    protected int hash;
    public Widget parent;
    public int positionX;
    public int positionY;
    public int maxWidth;
    public int maxHeight;
    public boolean changed;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public int borderLeft;
    public int borderRight;
    public int borderTop;
    public int borderBottom;
    public int level;
    protected int depth;
    public int tabIndex;
    protected int state;
    protected boolean active;
    protected Widget activeChild;
    public boolean dirtyFlag;
    protected boolean locked;
    /**
     * 35 slots indexed by styleSlot(id), created by readDetails the first time a table has styles.
     */
    private Item[] styleSet;
    public char[] labelChars;
    public char[] text;
    public Object userData;
    protected CacheNode handle;
    protected boolean registered;
    public char[] name;

    public Widget() {
        this.level = 2;
        this.tabIndex = -1;
        this.state = 0;
        this.dirtyFlag = false;
        this.locked = false;
        this.styleSet = null;
        this.labelChars = null;
        this.text = null;
        this.handle = null;
        this.registered = false;
    }

    /**
     * Never returns null; a missing text gives an empty array.
     */
    public char[] getText() {
        if (this.text == null) {
            return new char[0];
        }
        return this.text;
    }

    public abstract boolean isReady();

    public boolean isActive() {
        return this.active;
    }

    /**
     * Style 100 runs after active is set, so its actions see the widget as active.
     */
    public void activate() {
        this.active = true;
        if (this.getStyle(100) != null) {
            DocumentSession.instance.runActions(this.getStyle(100), this);
        }
    }

    /**
     * Style 106 runs while the widget is still active; deactivation then passes down to the active
     * child, which is dropped.
     */
    public void deactivate() {
        if (this.getStyle(106) != null) {
            DocumentSession.instance.runActions(this.getStyle(106), this);
        }
        this.active = false;
        if (this.activeChild != null) {
            this.activeChild.deactivate();
            this.activeChild = null;
        }
    }

    /**
     * Parents are raised only when this widget was below level 2, but the dirty flag is set every
     * time.
     */
    public void requestFocus() {
        if (this.level < 2) {
            this.level = 2;
            if (this.parent != null) {
                this.parent.raiseLevel(this, 2);
            }
        }
        this.dirtyFlag = true;
    }

    /**
     * Levels only rise; the walk up stops at the first ancestor already at newLevel or higher.
     */
    public void raiseLevel(final Widget child, final int newLevel) {
        if (this.level < newLevel) {
            this.level = newLevel;
            if (this.parent != null) {
                this.parent.raiseLevel(this, newLevel);
            }
        }
    }

    public void onChildLost(final Widget child) {
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    public void setSelected(final boolean selected) {
    }

    public void onData(final Object data) {
    }

    /**
     * The tile is filled again only when the value under key 250 differs from the current hash;
     * details are read every time.
     */
    public void readState(final Table table) {
        final int value = table.findValue((short) 250);
        if (value != this.hash) {
            this.hash = value;
            ResourceManager.instance.fillTile(this, DocumentSession.instance.documentId, this.hash);
        }
        this.readDetails(table);
    }

    /**
     * Stores the name and widget at index and returns the next free index; a widget without a name
     * adds nothing.
     */
    public int collectNames(final char[][] names, final Widget[] widgets, int index) {
        if (this.name != null) {
            names[index] = this.name;
            widgets[index++] = this;
        }
        return index;
    }

    public void readDetails(final Table table) {
        this.name = (char[])table.getObject(1, 110, null);
        final int value = table.findValue((short) 6);
        if (value > 0) {
            // The handle is replaced only for positive values, so a missing value keeps the
            // previous one.
            this.handle = ResourceManager.instance.getNode(DocumentSession.instance.documentId, value);
        }
        final int styleCount = table.countKey(4, 30);
        if (styleCount > 0 && this.styleSet == null) {
            this.styleSet = new Item[35];
        }
        final Node cursor = new Node();
        // Runs once per style table; cursor moves through the entries, and each fresh Item reads
        // its table into the shared styleSet.
        for (int i = styleCount - 1; i >= 0; --i) {
            final Table styleTable = (Table)table.getObject(4, 30, cursor);
            new Item().read(styleTable, this.styleSet);
        }
        if (table.findValue((short) 9) == 1) {
            DocumentSession.instance.display.exitNode(this);
        }
        this.tabIndex = table.findValue((short) 60);
        this.labelChars = (char[])table.getObject(1, 61, null);
        this.text = (char[])table.getObject(1, 62, null);
        // With a label present, text becomes the display's merge of the label and text.
        if (this.labelChars != null) {
            this.text = DocumentSession.instance.display.mergeChars(this.labelChars, this.text);
        }
    }

    public void refocus() {
        this.requestFocus();
    }

    public void onBounds(final Widget child, final int x, final int y, final int width, final int height) {
    }

    /**
     * For the left and top borders and margins, keys 100, 102, 66 and 68 take priority over 61,
     * 62, 63 and 64. A -1 from findValue leaves the field as it was. Always returns null.
     */
    public Dimensions readAttributes(final int hash, final Table table) {
        this.hash = hash;
        int value = table.findValue((short) 100);
        if (value != -1) {
            this.borderLeft = value;
        }
        else {
            value = table.findValue((short) 61);
            if (value != -1) {
                this.borderLeft = value;
            }
        }
        value = table.findValue((short) 101);
        if (value != -1) {
            this.borderRight = value;
        }
        value = table.findValue((short) 102);
        if (value != -1) {
            this.borderTop = value;
        }
        else {
            value = table.findValue((short) 62);
            if (value != -1) {
                this.borderTop = value;
            }
        }
        value = table.findValue((short) 103);
        if (value != -1) {
            this.borderBottom = value;
        }
        value = table.findValue((short) 66);
        if (value != -1) {
            this.marginLeft = value;
        }
        else {
            value = table.findValue((short) 63);
            if (value != -1) {
                this.marginLeft = value;
            }
        }
        value = table.findValue((short) 67);
        if (value != -1) {
            this.marginRight = value;
        }
        value = table.findValue((short) 68);
        if (value != -1) {
            this.marginTop = value;
        }
        else {
            value = table.findValue((short) 64);
            if (value != -1) {
                this.marginTop = value;
            }
        }
        value = table.findValue((short) 69);
        if (value != -1) {
            this.marginBottom = value;
        }
        return null;
    }

    public void onCallback(final int id, final Dimensions dimensions) {
    }

    public void setParent(final Widget parent) {
        this.parent = parent;
    }

    public void onIndex(final int index) {
    }

    public int fillArray(final Object[] items, final int index) {
        return index;
    }

    public void setRegistered(final boolean registered) {
        this.registered = registered;
    }

    public int getPosition(final boolean horizontal) {
        if (horizontal) {
            return this.positionX;
        }
        return this.positionY;
    }

    public int getSize(final boolean horizontal) {
        if (horizontal) {
            return this.maxWidth;
        }
        return this.maxHeight;
    }

    public void setPosition(final int positionX, final int positionY) {
        this.positionX = positionX;
        this.positionY = positionY;
    }

    public abstract boolean layoutAt(final int x, final int y, final int width, final int height, final int clipWidth, final int clipHeight, final int flags, final boolean force);

    public void clearState() {
        this.parent = null;
        final int sizeReset = 0;
        this.maxHeight = sizeReset;
        this.maxWidth = sizeReset;
        this.positionY = sizeReset;
        this.positionX = sizeReset;
        final int marginReset = 0;
        this.marginBottom = marginReset;
        this.marginTop = marginReset;
        this.marginRight = marginReset;
        this.marginLeft = marginReset;
        this.borderLeft = 0;
        final int borderReset = 0;
        this.borderTop = borderReset;
        this.borderRight = borderReset;
        this.borderBottom = 0;
        this.active = false;
        this.activeChild = null;
        this.dirtyFlag = false;
        this.level = 2;
        this.state = 0;
        this.handle = null;
        this.changed = false;
        this.name = null;
        if (this.registered) {
            // The listener is released only when registered, and the flag is cleared so a second
            // clear does not release it again.
            SyncManager.instance.releaseListener(this);
            this.registered = false;
        }
        // styleSet is kept and emptied, so a later readDetails reuses the same array.
        if (this.styleSet != null) {
            for (int i = this.styleSet.length - 1; i >= 0; --i) {
                this.styleSet[i] = null;
            }
        }
        this.hash = 0;
        this.tabIndex = -1;
        this.labelChars = null;
        this.text = null;
        this.userData = null;
        this.depth = 0;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(final Object o) {
        // o must not be null. Any object whose hashCode matches counts as equal.
        return o.hashCode() == this.hash;
    }

    /**
     * Example: event 5 not handled by the active child, with styleSet[5] set, runs those actions
     * and returns true. Event 0 with no style falls through to canFocus.
     */
    public boolean handleEvent(final int event, final int param) {
        boolean handled = false;
        if (this.activeChild != null) {
            handled = this.activeChild.handleEvent(event, param);
        }
        if (handled) {
            return handled;
        }
        if (this.applyStyleAt(event)) {
            return true;
        }
        switch (event) {
            case 0: {
                handled = this.canFocus();
                break;
            }
        }
        return handled;
    }

    public boolean handleOther(final int event, final int param) {
        boolean handled = false;
        if (this.activeChild != null) {
            handled = this.activeChild.handleOther(event, param);
        }
        return handled;
    }

    protected boolean applyStyle(final int slot, final Item[] styles) {
        if (styles == null) {
            return false;
        }
        final Item item = styles[slot];
        if (item == null) {
            return false;
        }
        // Returns true whenever the slot holds an item; emitString(null) runs only when runActions
        // returns true.
        if (DocumentSession.instance.runActions(item, this)) {
            DocumentSession.instance.display.emitString(null);
        }
        return true;
    }

    protected boolean applyStyleAt(final int slot) {
        return this.applyStyle(slot, this.styleSet);
    }

    public Item getStyle(final int id) {
        if (this.styleSet == null) {
            return null;
        }
        final int styleSlot = styleSlot(id);
        // Ids from 22 to 99 map to negative slots and ids above 112 map past 34, so both return
        // null.
        if (styleSlot >= 0 && styleSlot < 35) {
            return this.styleSet[styleSlot];
        }
        return null;
    }

    // ids below 22 map directly, ids from 100 on follow them
    public static int styleSlot(final int id) {
        if (id < 22) {
            return id;
        }
        // So 100 maps to 22 and 112 maps to 34, the last slot.
        return id - 100 + 22;
    }

    /**
     * Fills only empty target slots, so values already in target win; target needs at least 35
     * entries.
     */
    public void mergeStyles(final Item[] target) {
        if (this.styleSet != null) {
            for (int i = 34; i >= 0; --i) {
                if (target[i] == null && this.styleSet[i] != null) {
                    target[i] = this.styleSet[i];
                }
            }
        }
    }

    public boolean canFocus() {
        return false;
    }

    public void onRemoved() {
    }

    public void markDirty() {
        this.dirtyFlag = true;
    }

    public Node getRenderInfo() {
        return null;
    }

    public void onPostLayout() {
    }

    public void onPaint() {
    }

    public int getOrder() {
        return -1;
    }

    /**
     * Passes the change up only when this widget and every ancestor report ready; each parent
     * repeats the check for its own chain.
     */
    public void propagateChange(Widget widget) {
        Widget current = this;
        do {
            if (!current.isReady()) {
                return;
            }
            current = current.parent;
        } while (current != null);
        if (this.parent != null) {
            this.parent.propagateChange(this);
        }
    }

    @Override
    public abstract boolean accept(final Object target, final int x, final int y, final boolean force);
}
