/*
 * Fills a SpriteFrame array from a Table. The number of key 1 entries sizes the array, which is
 * reused when its length already matches, and each entry's index selects the frame that reads the
 * next key 2 table.
 */
package unnamed;

public class FrameSet {
    public SpriteFrame[] frames;

    public void read(Table src) {
        Node cursor = new Node();
        Node frameCursor = new Node();
        int count = src.countKey(0, 1);
        if (frames == null || frames.length != count) {
            frames = new SpriteFrame[count];
            int i = count;

            while(--i >= 0) {
                frames[i] = new SpriteFrame();
            }
        }

        while (src.getObject(0, 1, cursor) != null) {
            int i = cursor.param;
            // The frame table is fetched before the range check, so a skipped index still uses up
            // its record and the next index is paired with the next record.
            Table frame = (Table) src.getObject(4, 2, frameCursor);
            if (i < 0 || i >= frames.length) {
                continue;
            }
            frames[i].read(frame);
        }
    }
}
