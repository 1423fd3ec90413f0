package unnamed;

/**
 * Layout of a list tile for its 4 states (0 idle, 1 focused, 2 expanded, 3 expanded and focused),
 * read from a Table the way SlotSpec reads its slots: each entry under key 0,1 names a state and is
 * paired with the next table under key 4,2. A state that is absent keeps null entries.
 */
public class ListLayout implements Dimensions
{
    public Node[] stateNodes;
    public Node[] altNodes;
    public int[] styleRefs;
    public Node[][] childNodes;
    public Node[][] altChildren;
    public int[][] frameStyles;
    public int[][] itemIndices;
    public GlyphTable[] glyphTables;
    public Node[] nodeTable;
    public boolean expandable;
    public boolean ready;
    public int selectedIndex;
    public int[] borderLefts;
    public int[] borderRights;
    public int[] borderTops;
    public int[] borderBottoms;
    public int[] marginLefts;
    public int[] marginRights;
    public int[] marginTops;
    public int[] marginBottoms;

    public ListLayout() {
        this.stateNodes = new Node[4];
        this.altNodes = new Node[4];
        this.styleRefs = new int[4];
        this.childNodes = new Node[4][];
        this.altChildren = new Node[4][];
        this.frameStyles = new int[4][];
        this.itemIndices = new int[4][];
        this.glyphTables = new GlyphTable[4];
        this.borderLefts = new int[4];
        this.borderRights = new int[4];
        this.borderTops = new int[4];
        this.borderBottoms = new int[4];
        this.marginLefts = new int[4];
        this.marginRights = new int[4];
        this.marginTops = new int[4];
        this.marginBottoms = new int[4];
    }

    /**
     * The state table holds the state's frame (keys 11, 12, 14 and the border keys, as SpriteFrame
     * reads them), its padding (keys 63, 67, 64, 69) and its GlyphTable. Each key-50 cell record of
     * the GlyphTable names the item shown in that cell (key 15) and may override the state's
     * styles for it (keys 11, 12, 14). Content listed in the definition itself (key 253) comes
     * first in the item numbering; it is bound to tile.
     */
    public void readLayout(final Table table, final Widget tile) {
        final Node entry = new Node();
        final Node cursor = new Node();
        final Node scratch = new Node();
        this.ready = (table.findValue((short) 82) != 0);
        this.selectedIndex = table.findValue((short) 87);
        final int contentCount = table.countKey(0, 253);
        if (contentCount > 0) {
            this.nodeTable = new Node[contentCount];
            final Node[] cursors = Node.createArray(5);
            for (int i = 0; i < contentCount; ++i) {
                this.nodeTable[i] = DocumentSession.instance.display.readCursor(table, null, tile, cursors);
            }
        }
        while (table.getObject(0, 1, entry) != null) {
            final int state = entry.param;
            // The state table is taken before the range check, so both cursors stay in step.
            final Table stateTable = (Table)table.getObject(4, 2, cursor);
            if (state < 0 || state >= 4) {
                continue;
            }
            if (state == 2 || state == 3) {
                this.expandable = true;
            }
            final SpriteFrame frame = new SpriteFrame();
            frame.read(stateTable);
            this.stateNodes[state] = frame.firstSpan;
            this.altNodes[state] = frame.secondSpan;
            this.styleRefs[state] = frame.fontIndex;
            this.borderLefts[state] = frame.indexA;
            this.borderRights[state] = frame.indexB;
            this.borderTops[state] = frame.indexC;
            this.borderBottoms[state] = frame.indexD;
            this.marginLefts[state] = Math.max(0, stateTable.findValue((short) 63));
            this.marginRights[state] = Math.max(0, stateTable.findValue((short) 67));
            this.marginTops[state] = Math.max(0, stateTable.findValue((short) 64));
            this.marginBottoms[state] = Math.max(0, stateTable.findValue((short) 69));
            final GlyphTable glyphs = new GlyphTable();
            glyphs.read(stateTable);
            this.glyphTables[state] = glyphs;
            final int count = glyphs.startX.length;
            this.itemIndices[state] = new int[count];
            this.childNodes[state] = new Node[count];
            this.altChildren[state] = new Node[count];
            this.frameStyles[state] = new int[count];
            scratch.clear();
            for (int i = 0; i < count; ++i) {
                final Table cell = (Table)stateTable.getObject(4, 50, scratch);
                // A missing item index (-1) shows item 0, and a missing style keeps the state's.
                this.itemIndices[state][i] = Math.max(0, cell.findValue((short) 15));
                this.childNodes[state][i] = ResourceManager.readParams(null, (short) 12, cell, null);
                this.altChildren[state][i] = ResourceManager.readParams(null, (short) 11, cell, null);
                final int style = cell.findValue((short) 14);
                this.frameStyles[state][i] = (style != -1) ? style : this.styleRefs[state];
            }
        }
    }

    /**
     * Family 0, type 0: createScreen builds a ListTile again from these dimensions.
     */
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getDepth() {
        return -1;
    }
}
