/*
 * Reads a grid layout from a Table: a header id, column and row counts with a weight for each, a
 * cell padding value, and then one record per key 50 entry. From each record it takes a start, an
 * inclusive end, a scale, text limits and up to eight optional index values. The index arrays stay
 * on the shared EMPTY array until a record supplies a value. Each value in the B, D, F and H
 * arrays falls back to its partner in A, C, E or G when it is absent.
 */
package unnamed;

public class GlyphTable {

    public int columnCount;
    public int rowCount;
    public int[] maxChars;
    public int[] maxLines;
    public int[] minLines;
    /**
     * Shared placeholder with 25 zeros. The index arrays are compared to it by identity to see
     * whether any record has given them their own array yet.
     */
    public static final int[] EMPTY = {0, 0 , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 ,0};


    public int[] columnWeights = null;
    public int[] rowWeights = null;
    public int[] startX;
    public int[] startY;
    public int[] endX;
    public int[] endY;
    public int cellPadding;
    public int[] indexA = EMPTY;
    public int[] indexB = EMPTY;
    public int[] indexC = EMPTY;
    public int[] indexD = EMPTY;
    public int[] indexE = EMPTY;
    public int[] indexF = EMPTY;
    public int[] indexG = EMPTY;
    public int[] indexH = EMPTY;
    public int[] scales;
    public int headerId = -1;

    public void read(Table src)
    {
        Node cursor = new Node();
        GlyphTable table = this;
        table.headerId = src.findValue((short) 54);
        table.columnCount = src.findValue((short) 55);
        table.rowCount = src.findValue((short) 56);
        table.columnWeights = new int[table.columnCount];
        for(int i = 0; i < table.columnCount; i++)
        {
            // Every one of columnCount entries is expected here; unlike rowWeights, a missing entry is
            // not checked.
            table.columnWeights[i] = ((Node)src.getObject(0, 52, cursor)).param;
        }
        // Resets the cursor so the key 51 row lookup starts over instead of going on from where
        // the column lookup stopped.
        cursor.clear();
        table.rowWeights = new int[table.rowCount];
        for(int i = 0; i < table.rowCount; i++)
        {
            Node pair = (Node)src.getObject(0, 51, cursor);
            // A missing row weight is stored as 0, so rowWeights always has rowCount entries.
            if(pair != null)
                table.rowWeights[i] = pair.param;
            else
            	table.rowWeights[i] = 0;
        }
        
        table.cellPadding = src.findValue((short) 53);       
        // The number of key 50 records sets the length of every per-record array below, including
        // any index array created later.
        int count = src.countKey(4, 50);
        table.startX = new int[count];
        table.startY = new int[count];
        table.endX = new int[count];
        table.endY = new int[count];
        table.scales = new int[count];
        maxChars = new int[count];
        maxLines = new int[count];
        minLines = new int[count];
        cursor.clear();
        for (int i = 0; i < count; i++) {
            Table rec = (Table) src.getObject(4, 50, cursor);
            table.startX[i] = rec.findValue((short) 57);
            table.startY[i] = rec.findValue((short) 58);
            // Widths become inclusive end coordinates. For example, start 10 and width 5 give 10 +
            // 5 - 1 = 14.
            table.endX[i] = rec.findValue((short) 59) + table.startX[i] - 1;
            table.endY[i] = rec.findValue((short) 60) + table.startY[i] - 1;
            table.scales[i] = rec.findValue((short) 65);
            int valA = rec.findValue((short) 61);
            if (valA != -1) {
                // The array is created at most once, on the first record that has a value. Records
                // before it and records without a value keep 0.
                if (table.indexA == EMPTY) {
                    table.indexA = new int[count];
                }

                table.indexA[i] = valA;
            }

            int valB = rec.findValue((short) 101);
            // The index is written when either value is present, and the B value wins. For
            // example, A = 7 and B = -1 store 7, while A = 7 and B = 3 store 3.
            if (valB != -1 || valA != -1) {
                if (table.indexB == EMPTY) {
                    table.indexB = new int[count];
                }
                if (valB != -1) {
                    table.indexB[i] = valB;
                } else {
                    table.indexB[i] = valA;
                }
            }
            int valC = rec.findValue((short) 62);
            if (valC != -1) {
                if (table.indexC == EMPTY) {
                    table.indexC = new int[count];
                }
                table.indexC[i] = valC;
            }
            int valD = rec.findValue((short) 103);
            if (valD != -1 || valC != -1) {
                if (table.indexD == EMPTY) {
                    table.indexD = new int[count];
                }
                if (valD != -1) {
                    table.indexD[i] = valD;
                } else {
                    table.indexD[i] = valC;
                }
            }
            int valE = rec.findValue((short) 63);
            if (valE != -1) {
                if (table.indexE == EMPTY) {
                    table.indexE = new int[count];
                }
                table.indexE[i] = valE;
            }
            int valF = rec.findValue((short) 67);
            if (valF != -1 || valE != -1) {
                if (table.indexF == EMPTY) {
                    table.indexF = new int[count];
                }
                if (valF != -1) {
                    table.indexF[i] = valF;
                } else {
                    table.indexF[i] = valE;
                }
            }
            int valG = rec.findValue((short) 64);
            if (valG != -1) {
                if (table.indexG == EMPTY) {
                    table.indexG = new int[count];
                }
                table.indexG[i] = valG;
            }
            int valH = rec.findValue((short) 69);
            if (valH != -1 || valG != -1) {
                if (table.indexH == EMPTY) {
                    table.indexH = new int[count];
                }
                if (valH != -1) {
                    table.indexH[i] = valH;
                } else {
                    table.indexH[i] = valG;
                }
            }
            // These three are stored as returned, without the -1 checks used for the index values.
            maxChars[i] = rec.findValue((short) 120);
            maxLines[i] = rec.findValue((short) 121);
            minLines[i] = rec.findValue((short) 122);
        }
		
	}
}
