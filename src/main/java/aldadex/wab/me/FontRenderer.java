/*
 * Measures and draws text either through a platform Font or through strip images that hold the
 * glyphs for ' ' to 'z' side by side, with the strip chosen by the current Graphics colour. The
 * constructors and setFont fix the metrics that charWidth and textWidth use for alignment,
 * truncation and wrapping. For multi-line text, wrapLines fills the editor's lineOffsets and
 * lineCount, measureLines turns them into per-line alignment offsets in lineWidths, and drawLines
 * renders a range of lines. wrapLines clears lineWidths, so measureLines must run after it when
 * alignment matters. getOffsetForWidth stores on the editor where a single line is cut to fit an
 * ellipsis.
 */
package aldadex.wab.me;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import aldadex.wab.cache.TextEditor;
import unnamed.Table;

/**
 * Font rendering, with image-based fonts for software tint support.
 */
public class FontRenderer {

    /**
     * Font height plus lineSpacing; drawLines moves down by this much for each line.
     */
    private int lineHeight;
    private int lineSpacing;
    /**
     * Added to every y in drawChar and drawChars before drawing.
     */
    protected int baseline;

    protected Font font = null;
    /**
     * Chooses between the Font path and the strip-image path in every measuring and drawing
     * method; setFont sets it to true.
     */
    protected boolean nativeFont;

    /**
     * Parallel to tintColors: tintImages[i] is used when the Graphics colour equals tintColors[i]
     * exactly.
     */
    protected Image[] tintImages = null;
    /**
     * Fallbacks used when no tint colour matches, picked by the brightness of the current colour.
     */
    protected Image brightImage = null;
    protected Image darkImage = null;

    /**
     * Horizontal stride of one glyph cell in the strip images: glyph n starts at x = n *
     * glyphWidth.
     */
    protected int glyphWidth;
    /**
     * Advance width for each glyph, indexed by glyphIndex.
     */
    protected int[] charWidths;
    /**
     * Added on both sides by textWidth and on the left by drawChars.
     */
    protected int padding;

    protected int[] tintColors;

    /**
     * Shared by all instances; it only grows and holds only '*', so a longer buffer can be reused
     * for shorter masked runs.
     */
    public static char[] maskBuffer;

    static public final char[] ELLIPSIS = {'.', '.', '.'};

    /**
     * Width of "..." including both paddings, cached by setFont.
     */
    private int ellipsisWidth;

    /**
     * Stays -1 unless the Table constructor set it.
     */
    public int styleIndex = -1;

    public FontRenderer(Font font, int baseline, int spacingAdjust, int padding) {
        setFont(font, baseline, spacingAdjust, padding);
    }

    /**
     * Decodes a style byte read under key 30: the low nibble selects size or style, and bits 0x40,
     * 0x20 and 0x10 are flags. Every branch passes baseline 1, spacing 2 and padding 2.
     */
    public FontRenderer(int index, Table source) {
        this.styleIndex = index;
        byte[] data = source.readBytesByKey(null, (short) 30, null);
        byte basic = (byte) (data[0] & 0xF);
        boolean bold = (data[0] & 0x40) == (byte) 0x40;
        boolean italic = (data[0] & 0x20) == (byte) 0x20;
        boolean underline = (data[0] & 0x10) == (byte) 0x10;

        // Without bit 0x40, nibble 0 gives small plain, 1 gives small bold, 2 gives medium plain,
        // and any other value gives small plain.
        if (!bold) {

            switch (basic) {
                case 0:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 1, 2, 2);

                    break;
                case 1:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 1, 2, 2);

                    break;
                case 2:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 1, 2, 2);

                    break;
                default:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 1, 2, 2);

                    break;
            }
        } else {
            // With bit 0x40, the style comes only from the italic and underline bits, and the
            // nibble picks small, medium or large, defaulting to small.
            int fontStyle = 0;

            if (italic) fontStyle = Font.STYLE_ITALIC;

            if (underline) fontStyle |= Font.STYLE_UNDERLINED;

            switch (basic) {
                case 0:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL), 1, 2, 2);

                    break;
                case 1:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_MEDIUM), 1, 2, 2);

                    break;
                case 2:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_LARGE), 1, 2, 2);

                    break;
                default:
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL), 1, 2, 2);

                    break;
            }

        }
    }

    public void setFont(Font font, int baseline, int spacingAdjust, int padding) {
        nativeFont = true;
        this.font = font;
        this.baseline = baseline;
        lineSpacing = spacingAdjust;
        this.padding = padding;
        lineHeight = this.font.getHeight() + lineSpacing;
        // Must come last: textWidth reads nativeFont and padding, which are set above.
        ellipsisWidth = textWidth(ELLIPSIS, 0, ELLIPSIS.length);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int charWidth(char c) {
        if (nativeFont) {
            return font.charWidth(c);
        } else {
            int i = glyphIndex(c);

            // Characters outside ' '..'z' have no glyph and measure zero.
            return (i >= 0) ? charWidths[i] : 0;
        }
    }

    public int textWidth(char[] str, int offset, int len) {
        if (nativeFont) {
            // Example: characters 20 pixels wide in total with padding 2 give 20 + 4 = 24.
            return font.charsWidth(str, offset, len) + (padding << 1);
        } else {
            int width = padding << 1;
            int i;

            // Unsupported characters add nothing, matching drawChars, which skips them without
            // advancing.
            for (i = offset + len - 1; i >= offset; --i) {
                int glyph = glyphIndex(str[i]);

                if (glyph >= 0) width += charWidths[glyph];
            }

            return width;
        }
    }

    public int getAlignOffset(char[] str, int offset, int len, int align) {
        if ((align & Graphics.LEFT) != 0) return 0;

        int width = textWidth(str, offset, len);

        // Example: width 25 gives -25 >> 1 = -13, since the arithmetic shift rounds toward
        // negative infinity.
        if ((align & Graphics.HCENTER) != 0)
            return -width >> 1;

        return -width; // RIGHT or default
    }

    public void drawChar(Graphics g, char c, int x, int y) {
        // Unlike drawChars, no padding is added to x here.
        y += baseline;

        if (nativeFont) {
            g.setFont(font);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int color = g.getColor();
            int i;

            // Searches from the end for an exact colour match; it leaves i at -1 when none
            // matches.
            for (i = tintImages.length - 1; i >= 0 && tintColors[i] != color; --i)
                ;

            Image img;

            if (i >= 0) {
                img = tintImages[i];
            } else {
                // Sums the R, G and B channels, which range from 0 to 765. For example, 0x808080
                // sums to 384, which is not above 384, so it takes darkImage.
                i = (color & 0xFF) + ((color & 0xFF00) >> 8) + ((color & 0xFF0000) >> 16);
                img = (i > 384) ? brightImage : darkImage;

            }

            // Copies one pixel less than the cell stride from the strip.
            i = glyphWidth - 1;
            int glyph = glyphIndex(c);

            // Returns only after the image has been chosen, so an unsupported character draws
            // nothing.
            if (glyph < 0) return;

            g.drawRegion(img, glyph * glyphWidth, 0, i, img.getHeight(), Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT
            );

        }
    }

    public void drawChars(Graphics g, char[] s, int offset, int len, int x, int y, boolean flagMasked) {
        // Builds or grows the shared buffer only when masking is requested and it is too short.
        if (flagMasked && (maskBuffer == null || maskBuffer.length < len)) {
            maskBuffer = new char[len];

            int i = len - 1;
            while (i >= 0) maskBuffer[i--] = '*';
        }

        y += baseline;
        // Shifts right by the left padding, which textWidth counts in the width.
        x += padding;


        if (nativeFont) {
            g.setFont(font);
            // After setting the font, an out-of-range run returns without drawing.
            if (len + offset > s.length) return;
            if (flagMasked) {
                // Masked text draws len asterisks, whatever the source characters are.
                g.drawChars(maskBuffer, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawChars(s, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int i = g.getColor();
            int index;

            for (index = tintImages.length - 1; index >= 0 && tintColors[index] != i; --index)
                ;

            Image img;

            if (index >= 0) {
                img = tintImages[index];
            } else {
                // Same brightness rule as drawChar: a channel sum above 384 picks brightImage.
                img = ((i & 0xFF) + ((i & 0xFF00) >> 8) + ((i & 0xFF0000) >> 16) > 384) ? brightImage : darkImage;
            }

            int srcW = glyphWidth - 1;
            int srcH = img.getHeight();

            int lastIdx = offset + len - 1;

            for (int sIdx = offset; sIdx <= lastIdx; sIdx++) {
                if (flagMasked) {
                    // In masked mode every position uses the '*' glyph.
                    i = glyphIndex('*');
                } else {
                    i = glyphIndex(s[sIdx]);
                }
                if (i >= 0) {
                    g.drawRegion(img, i * glyphWidth, 0, srcW, srcH, Sprite.TRANS_NONE, x, y,
                            Graphics.TOP | Graphics.LEFT
                    );
                    // The pen moves only for drawn glyphs, so skipped characters take no space.
                    x += charWidths[i];
                }
            }

        }
    }


    /*
     * Return glyph index 0...90 for ' '..'z', -1 for any other char
     */
    private static int glyphIndex(char c) {
        // Example: 'A' (65) minus ' ' (32) gives glyph 33.
        return (c >= ' ' && c <= 'z') ? c - ' ' : -1;
    }

    /**
     * When the whole text plus padding fits, overflowOffset is set to -1 and the full width is
     * returned. Otherwise it records the prefix length to show before "..." in overflowOffset,
     * that prefix's width in scrollPos, and returns prefix width plus ellipsisWidth.
     */
    public int getOffsetForWidth(TextEditor editor, int availWidth) {
        char[] str = editor.text;
        int len = str.length;
        int width;

        if ((width = textWidth(str, 0, str.length)) > availWidth) {
            int start = 0;
            int end = len - 1;
            int endWidth = 0;
            int ix = start + (end - start >> 1);
            // Example: padding 2, chars 5 wide and ellipsisWidth 13 with availWidth 60 give 47.
            int maxPrefixWidth = availWidth - ellipsisWidth;

            // Binary search for the longest prefix that leaves room for the ellipsis
            while (start <= end) {
                // Width of the first ix characters with only the left padding. For 20 chars, ix 9
                // gives 45 + 4 - 2 = 47, which equals the limit, so the search stops with 9
                // characters.
                endWidth = textWidth(str, 0, ix) - padding;

                if (endWidth > maxPrefixWidth) {
                    end = ix - 1;
                } else if (endWidth < maxPrefixWidth - charWidth(str[ix])) {
                    start = ix + 1;
                } else {
                    // Stops when the prefix fits but adding character ix would reach the limit.
                    break;
                }
                ix = start + (end - start >> 1);
            }
            editor.overflowOffset = ix;
            editor.scrollPos = endWidth;
            width = endWidth + ellipsisWidth;
        } else {
            editor.overflowOffset = -1;
        }
        return width;
    }

    /*
    *   Wrap to line width
    */
    public void wrapLines(TextEditor editor, int availWidth) {
        // Lines break after a '\n', ' ' or '-', at the last separator that still fits. A word
        // wider than availWidth stays whole on an over-wide line. Empty text gives lineCount 0.
        editor.lineWidths = null;
        char[] str = editor.text;
        int len = str.length;
        int start = 0;
        int lineCount = 0;
        int lastBreak = 0;
        int pos = 0;

        while (pos < len) {
            // lastBreak starts at start, so a line with no fitting separator cannot back off.
            lastBreak = start = pos;

            // Find limit of line
            while (pos < len) {
                // Advance to next separator
                for (; pos < len - 1 && "\n -".indexOf(str[pos]) < 0; pos++)
                    ;

                // Measure from starting position
                if (textWidth(str, start, pos - start + 1) > availWidth) break;

                // Remembers the last separator that fits; for a newline, pos is moved back so the
                // line ends right after it.
                lastBreak = pos++;

                if (str[lastBreak] == '\n') {
                    pos--;
                    break;
                }
            }

            // Backs off to the last fitting separator only after an overflow. The pos < len test
            // excludes the case where the rest of the text fit.
            if (
                    lastBreak > start && pos > lastBreak && pos < len
            ) {
                pos = lastBreak;
            }

            // step past the line's last character
            ++pos;

            if (lineCount > 0) {
                if (editor.lineOffsets == null) {
                    editor.lineOffsets = new int[2];
                    editor.lineOffsets[0] = 0;
                }

                if (lineCount >= editor.lineOffsets.length) {
                    // Grows by five slots and keeps the existing offsets.
                    int[] tmp = new int[editor.lineOffsets.length + 5];

                    System.arraycopy(editor.lineOffsets, 0, tmp, 0, editor.lineOffsets.length);
                    editor.lineOffsets = tmp;
                }
                editor.lineOffsets[lineCount] = start;
            }


            // Skip any remaining spaces
            while (pos < len && ' ' == str[pos]) {
                // These skipped spaces fall into the previous line's length, because lengths come
                // from the next line's offset.
                pos++;
            }

            ++lineCount;
        }

        editor.lineCount = lineCount;
    }

    /**
     * Runs the same wrapping steps as wrapLines without storing anything, so both give the same
     * count for the same text and width.
     */
    public int countLines(TextEditor editor, int availWidth) {
        char[] str = editor.text;
        int len = str.length;
        int start = 0;
        int lineCount = 0;
        int lastBreak = 0;
        int pos = 0;

        while (pos < len) {
            ++lineCount;
            lastBreak = start = pos;

            while (pos < len) {
                // Advance to next separator
                for (; pos < len - 1 && "\n -".indexOf(str[pos]) < 0; pos++)
                    ;

                // Measure from starting position
                if (textWidth(str, start, pos - start + 1) > availWidth) break;

                lastBreak = pos++;
                if (str[lastBreak] == '\n') {
                    pos--;
                    break;
                }
            }

            if (lastBreak > start && pos > lastBreak && pos < len)
                pos = lastBreak;

            ++pos;

            // pos = new start of subsequent line here
            // Skip any remaining spaces
            while (pos < len && ' ' == str[pos]) {
                pos++;
            }
        }

        return lineCount;
    }

    public void drawLines(Graphics g, TextEditor editor, int first, int numLines, int lX, int lY, boolean masked) {

        // With no offsets, or only one slot, the whole text is drawn as one run at the origin.
        if (editor.lineOffsets == null || editor.lineOffsets != null && editor.lineOffsets.length == 1) {
            drawChars(g, editor.text, 0, editor.text.length, lX, lY, masked);
        }
        if (first < 0) first = 0;

        int last = first + numLines - 1;

        // Clamps the range so that lines past lineCount are never indexed.
        if (last >= editor.lineCount) last = editor.lineCount - 1;

        for (; first <= last; first++) {
            int x = lX;

            // Adds the alignment offset from measureLines; these values are zero or negative.
            if (editor.lineWidths != null) x += editor.lineWidths[first];
            int visibleLength;
            if (editor.lineCount > 1) {
                int chPos = editor.lineOffsets[first];

                // The last line runs to the end of the text; any other line runs to the next
                // line's offset.
                int lineLength = first == editor.lineCount - 1 ? editor.text.length - chPos : editor.lineOffsets[first + 1] - chPos;
                // A trailing newline is part of the line's length but is not drawn.
                visibleLength = (editor.text[chPos + lineLength - 1] == '\n') ? lineLength - 1 : lineLength;


                drawChars(g, editor.text, editor.lineOffsets[first], visibleLength, x, lY, masked);
                // Only the multi-line branch moves down by lineHeight.
                lY += lineHeight;
            } else
                drawChars(g, editor.text, 0, editor.text.length, x, lY, masked);


        }
    }

    /**
     * Computes each line's horizontal offset, using align as the alignment anchor.
     */
    public void measureLines(TextEditor editor, int align) {

        // Texts with fewer than two lines keep whatever lineWidths already holds.
        if (editor.lineCount < 2)
            return;

        // Sized to the capacity of lineOffsets, which can exceed lineCount.
        editor.lineWidths = new int[editor.lineOffsets.length];

        for (int i = 0; i <= editor.lineCount - 1; i++) {

            int chPos = editor.lineOffsets[i];
            int lineLength = i == editor.lineCount - 1 ? editor.text.length - chPos : editor.lineOffsets[i + 1] - chPos;

            int visibleLength = (editor.text[chPos + lineLength - 1] == '\n') ? lineLength - 1 : lineLength;
            // With LEFT every entry is 0; HCENTER and RIGHT give -width/2 and -width of the
            // visible line, padding included.
            editor.lineWidths[i] = getAlignOffset(editor.text, editor.lineOffsets[i], visibleLength, align);
        }
    }

}
