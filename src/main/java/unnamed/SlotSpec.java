package unnamed;

/**
 * Per-slot sizing values read from a Table, for up to 7 slots.
 */
public class SlotSpec implements Dimensions
{
    public int lastIndex;
    public SpriteFrame[] children;
    public int[] childIndices;
    public boolean enabled;
    public boolean hasPriority;
    public int mode;
    public int defaultValue;
    public int[] minSizes;
    public int[] weights;
    public int[] gaps;
    public int[] spans;
    public int[] shrinks;
    public int[] grows;
    public int[] basis;
    public int[] offsets;
    public int[] sizes;
    public int[] leadMargins;
    public int[] trailMargins;

    public SlotSpec() {
        this.lastIndex = -1;
        this.enabled = true;
        this.hasPriority = false;
        this.mode = -1;
        this.defaultValue = 8;
        this.minSizes = new int[7];
        this.weights = new int[7];
        this.gaps = new int[7];
        this.spans = new int[7];
        this.shrinks = new int[7];
        this.grows = new int[7];
        this.basis = new int[7];
        this.offsets = new int[7];
        this.sizes = new int[7];
        this.leadMargins = new int[7];
        this.trailMargins = new int[7];
    }

    public void load(final Table table) {
        final Node entry = new Node();
        final Node cursor = new Node();
        final Node scratch = new Node();
        this.lastIndex = table.findValue((short) 250);
        int slotCount = table.countKey(0, 1);
        // Children are rebuilt only when the slot count changes. Otherwise existing frames are
        // read over.
        if (this.children == null || this.children.length != slotCount) {
            this.childIndices = new int[slotCount];
            this.children = new SpriteFrame[slotCount];
            while (--slotCount >= 0) {
                this.children[slotCount] = new SpriteFrame();
            }
        }
        this.enabled = (table.findValue((short) 82) != 0);
        this.mode = table.findValue((short) 87);
        // Each entry under key 0,1 is paired with the next table under key 4,2. The loop stops
        // when entries run out.
        while (table.getObject(0, 1, entry) != null) {
            final int slot = entry.param;
            scratch.clear();
            // The slot table is taken before the range check, so the two cursors stay in step even
            // when a slot is skipped.
            final Table slotTable = (Table)table.getObject(4, 2, cursor);
            // The slot must index both children and the 7-entry arrays.
            if (slot < 0 || slot >= this.children.length || slot >= this.minSizes.length) {
                continue;
            }
            this.children[slot].read(slotTable);
            this.childIndices[slot] = slotTable.findValue((short) 15);
            // A missing index (-1) is stored as 0.
            if (this.childIndices[slot] == -1) {
                this.childIndices[slot] = 0;
            }
            // Once set, hasPriority stays true across later loads.
            if (slot == 2 || slot == 3) {
                this.hasPriority = true;
            }
            // A value of -1 keeps the previous value (0 on a fresh object) for the fields below.
            final int shrink = slotTable.findValue((short) 61);
            if (shrink != -1) {
                this.shrinks[slot] = shrink;
            }
            final int grow = slotTable.findValue((short) 101);
            if (grow != -1) {
                this.grows[slot] = grow;
            }
            final int base = slotTable.findValue((short) 62);
            if (base != -1) {
                this.basis[slot] = base;
            }
            final int offset = slotTable.findValue((short) 103);
            if (offset != -1) {
                this.offsets[slot] = offset;
            }
            final int minSize = slotTable.findValue((short) 63);
            if (minSize != -1) {
                this.minSizes[slot] = minSize;
            }
            final int weight = slotTable.findValue((short) 67);
            if (weight != -1) {
                this.weights[slot] = weight;
            }
            final int gap = slotTable.findValue((short) 64);
            if (gap != -1) {
                this.gaps[slot] = gap;
            }
            final int span = slotTable.findValue((short) 69);
            if (span != -1) {
                this.spans[slot] = span;
            }
            // These three are stored even when they are -1.
            this.sizes[slot] = slotTable.findValue((short) 120);
            this.leadMargins[slot] = slotTable.findValue((short) 121);
            this.trailMargins[slot] = slotTable.findValue((short) 122);
        }
    }

    /**
     * Fixed dimensions: width 0, height defaultValue (8 unless changed), depth -1.
     */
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
