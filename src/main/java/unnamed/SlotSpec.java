/*
 * Holds per-slot settings read from a Table: a SpriteFrame child, a child index, borders, margins
 * and text limits for each slot. load reads the slot count and reallocates the children only when
 * that count changes. It then walks the table's slot entries and reads each nested table into that
 * slot's frame and arrays. As a Dimensions it reports width 0, height defaultValue and depth -1.
 */
package unnamed;

public class SlotSpec implements Dimensions
{
    public int lastIndex;
    public SpriteFrame[] children;
    public int[] childIndices;
    public boolean enabled;
    public boolean hasPriority;
    public int mode;
    public int defaultValue;
    public int[] marginLefts;
    public int[] marginRights;
    public int[] marginTops;
    public int[] marginBottoms;
    public int[] borderLefts;
    public int[] borderRights;
    public int[] borderTops;
    public int[] borderBottoms;
    public int[] maxChars;
    public int[] maxLines;
    public int[] minLines;

    public SlotSpec() {
        this.lastIndex = -1;
        this.enabled = true;
        this.hasPriority = false;
        this.mode = -1;
        this.defaultValue = 8;
        // Every per-slot array has 7 entries; load skips slots at 7 or above even when children is
        // longer.
        this.marginLefts = new int[7];
        this.marginRights = new int[7];
        this.marginTops = new int[7];
        this.marginBottoms = new int[7];
        this.borderLefts = new int[7];
        this.borderRights = new int[7];
        this.borderTops = new int[7];
        this.borderBottoms = new int[7];
        this.maxChars = new int[7];
        this.maxLines = new int[7];
        this.minLines = new int[7];
    }

    public void load(final Table table) {
        final Node entry = new Node();
        final Node cursor = new Node();
        final Node scratch = new Node();
        this.lastIndex = table.findValue((short) 250);
        int slotCount = table.countKey(0, 1);
        // With an unchanged slot count the existing frames and child indices are reused, and each
        // read overwrites them.
        if (this.children == null || this.children.length != slotCount) {
            this.childIndices = new int[slotCount];
            this.children = new SpriteFrame[slotCount];
            while (--slotCount >= 0) {
                this.children[slotCount] = new SpriteFrame();
            }
        }
        this.enabled = (table.findValue((short) 82) != 0);
        this.mode = table.findValue((short) 87);
        // The loop ends when getObject returns null; entry carries the position and its param
        // gives the slot number.
        while (table.getObject(0, 1, entry) != null) {
            final int slot = entry.param;
            scratch.clear();
            // Fetched before the range check, so cursor also moves on for slots that are skipped.
            final Table slotTable = (Table)table.getObject(4, 2, cursor);
            // The slot must fit both children and the 7-entry arrays.
            if (slot < 0 || slot >= this.children.length || slot >= this.marginLefts.length) {
                continue;
            }
            this.children[slot].read(slotTable);
            this.childIndices[slot] = slotTable.findValue((short) 15);
            // A missing child index (-1) is stored as 0.
            if (this.childIndices[slot] == -1) {
                this.childIndices[slot] = 0;
            }
            // load never sets this back to false, so once slot 2 or 3 has appeared it stays true.
            if (slot == 2 || slot == 3) {
                this.hasPriority = true;
            }
            // Borders and margins change only when the table has a value (not -1), so earlier
            // values stay otherwise.
            final int borderLeft = slotTable.findValue((short) 61);
            if (borderLeft != -1) {
                this.borderLefts[slot] = borderLeft;
            }
            final int borderRight = slotTable.findValue((short) 101);
            if (borderRight != -1) {
                this.borderRights[slot] = borderRight;
            }
            final int borderTop = slotTable.findValue((short) 62);
            if (borderTop != -1) {
                this.borderTops[slot] = borderTop;
            }
            final int borderBottom = slotTable.findValue((short) 103);
            if (borderBottom != -1) {
                this.borderBottoms[slot] = borderBottom;
            }
            final int marginLeft = slotTable.findValue((short) 63);
            if (marginLeft != -1) {
                this.marginLefts[slot] = marginLeft;
            }
            final int marginRight = slotTable.findValue((short) 67);
            if (marginRight != -1) {
                this.marginRights[slot] = marginRight;
            }
            final int marginTop = slotTable.findValue((short) 64);
            if (marginTop != -1) {
                this.marginTops[slot] = marginTop;
            }
            final int marginBottom = slotTable.findValue((short) 69);
            if (marginBottom != -1) {
                this.marginBottoms[slot] = marginBottom;
            }
            // Text limits are stored as read, including -1 when a value is missing.
            this.maxChars[slot] = slotTable.findValue((short) 120);
            this.maxLines[slot] = slotTable.findValue((short) 121);
            this.minLines[slot] = slotTable.findValue((short) 122);
        }
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return this.defaultValue;
    }

    @Override
    public int getDepth() {
        return -1;
    }
}
