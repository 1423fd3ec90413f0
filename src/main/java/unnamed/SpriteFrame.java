/*
 * Reads one sprite frame's settings from a Table. It takes two param nodes through
 * ResourceManager.readParams, a font index, a mode and four index values. Missing values become 0,
 * and B and D copy A and C.
 */
package unnamed;

public class SpriteFrame {
    private static Node scratchReader = new Node();
    public Node firstSpan;
    public Node secondSpan;
    public int fontIndex;
    public int mode;
    public int indexA;
    public int indexB;
    public int indexC;
    public int indexD;

    public void read(Table src) {
        // The cursor is static, so every SpriteFrame shares it. It is cleared so this read does
        // not go on from a previous frame's position.
        scratchReader.clear();
        secondSpan = ResourceManager.readParams(null, (short) 11, src, scratchReader);
        firstSpan = ResourceManager.readParams(null, (short) 12, src, scratchReader);
        fontIndex = src.findValue((short) 14);
        if (fontIndex == -1) {
            fontIndex = 0;
        }

        mode = src.findValue((short) 65);
        indexA = src.findValue((short) 61);
        if (indexA == -1) {
            indexA = 0;
        }

        // Because indexA has already been given its default, a record with neither value yields 0
        // for both.
        indexB = src.findValue((short) 101);
        if (indexB == -1) {
            indexB = indexA;
        }

        indexC = src.findValue((short) 62);
        if (indexC == -1) {
            indexC = 0;
        }

        indexD = src.findValue((short) 103);
        if (indexD == -1) {
            indexD = indexC;
        }
    }
}
