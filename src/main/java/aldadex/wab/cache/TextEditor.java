package aldadex.wab.cache;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Table;
import unnamed.ListLayout;
import unnamed.Cache;
import unnamed.PacketBuffer;
import unnamed.Node;
import unnamed.DocumentSession;
import unnamed.PacketEncoder;
import unnamed.CellStyle;
import unnamed.Focusable;
import unnamed.Entry;
import unnamed.Widget;
import unnamed.LocaleStrings;
import unnamed.CacheSession;
import unnamed.TaskScheduler;
import unnamed.ExtentSolver;
import aldadex.wab.me.FontRenderer;

/**
 * Layout and paint state for one cell of the document layout: text, image
 * or icon content, with horizontal scrolling of overflowing single-line text
 * and in-place text entry.
 */
public class TextEditor implements CellStyle, Focusable, CommandListener {
   
    public char[] text;          // rendered string for this style change
	public Image image;             // decoded image for item==IMAGE type
    
    public Entry imageSource = null; // resource entry for resource-backed items
    
    public int[] lineWidths;
    public int[] lineOffsets;
    public int lineCount;           // number of lines of text in this change
    
    protected Widget host = null;

    public FontRenderer renderer;                 // rendering strategy (text or image)

    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;

    public int layoutFlags;

    private static final int SCROLL_GAP = 40; // pixel gap between scroll loop repeats

    // scroll indexes
    private int textX;            // horizontal offset of this item's text inside its own box
    private int textY;            // vertical offset of this item's text inside its own box
    private int textWidth;        // total pixel width
    private int textHeight;       // total pixel height
    private int scrollX;          // scroll pos for scrolling text
    private int startIndex;       // first visible char index in scrolling text window
    private int endIndex;         // last char in the scroll window (sliding right edge)
    private int tailIndex;        // end of the repeat-gap loop (char offset for wrap-around)
    public int scrollPos;
    public int overflowOffset = -1;      // pixel count hidden to the right of the clip
    public int itemType = -1;            // type of item ID
    public int tag;
    public int cellFrameIndex;            // style frame index of a table cell (key 26)
    private int lastWidth;        // width at last layout
    private int lastHeight;       // height at last layout

    public Node item = null;          // item target in the flow layout
    public Node textStyle = new Node();
    public Node backgroundStyle = new Node(); 

    public static Table sharedBuffer = new Table(32);

    public static PacketBuffer sharedValue = new PacketBuffer(0);

	private volatile boolean needsLayout;       // true when the scroll window must be recalculated
	public volatile  boolean isScrollable;

    // TextBox constraints per input mode
    public static final int[] inputTypes = new int[] {
        TextField.ANY,
        TextField.ANY,
        TextField.NUMERIC,
        TextField.PASSWORD,
        TextField.PHONENUMBER,
        TextField.DECIMAL
    };

    public int inputMode;
    
    private int scrollStep;

    // display width in pixels and height in pixels
    public int width;
    public int height;

    // maximum number of characters allowed for editing
    private int maxChars = -1;

    // multi-tap input buffer
    StringBuffer typedBuffer = new StringBuffer();

    // true while the field is being edited
    public boolean editing;

    /**
     * Key codes that drive multi-tap input, in key-table order.
     */
    private static final int[] keyCodes = new int[] {
        10, 11, 12, 13, 14, 15, 16, 17, 8, 9
    };

    /**
     * Multi-tap character table, five slots per key in {@code keyCodes}
     * order, indexed by {@code keyIndex * 5 + pressCount}. {@code '~'} marks
     * an empty slot; reaching it wraps back to the key's first character.
     */
    private static final char[] keyChars = new char[] {
        'a','b','c','2', '~','d','e','f','3', '~','g','h','i','4', '~',
        'j','k','l','5', '~','m','n','o','6', '~','p','q','r','s','7',
        't','u','v','8', '~','w','x','y','z','9', ' ','0', '~','~', '~'
    };

    /**
     * Characters cycled through by key code 9.
     */
    private static final char[] punctuation = new char[] {
        '1','.',',','?','!','"','-','(',')','@','/',':','_',';'
    };

    /**
     * Signals the last key pressed from the user for multi-tap key input
     * handling.
     */
    protected int lastKey = -1;

    /**
     *  Number of repeated presses of the last key
     */
    protected int pressCount = 0;


    /**
     * Keeps track of the character position within the key press sequence
     * of the multi-tap input character
     */
    protected int charIndex = -1;


    /**
     * Signals that a commit option is scheduled for the key pressed event.
     */
    protected boolean pendingCommit = false;

    /**
     * Signals changes in the text box content.
     */
    protected boolean dirty = false;


    // edit box for this text
    private static TextBox editorBox = null;

    private static final String editTitle = LocaleStrings.getString("lit_EDIT_TEXT");

    private static final int PHONE_KEYBOARD_INPUT_TYPE = 6;

    /**
     * Constructor
     */
    public TextEditor() {
        // This is integer division, so framesPerCycle must be nonzero, and any value above 12 gives
        // a step of 0, which stops the scrolling. Example: framesPerCycle 3 scrolls 4 pixels per
        // paint.
        scrollStep = (12 / PacketEncoder.framesPerCycle);
        inputMode = 1;
        maxChars = -1;
    }

    /**
     * Clean up the object for reuse or freeing
     */ 
    public void release() {
    	// release also drops the host and renderer, and it clears the background and text style
    	// nodes, which after setRenderer are the objects the caller passed in. Editing and typed
    	// input end, so the next user starts from its own text.
    	reset();
    	clearInput();
    	editing = false;
    	host = null;
    	inputMode = 1;
    	if (textStyle != null) {
    	    textStyle.clear();
	    }
	
	    if (backgroundStyle != null) {
            backgroundStyle.clear();
	    }

    	renderer = null;
    }

    /**
     * Reset the object for reuse or freeing
     */ 
    public void reset() {
        item = null;
        itemType = -1;
        imageSource = null;
        image = null;
        text = null;
        lineCount = 0;
        isScrollable = false;
        // This makes the next scrollable paint measure the window from the start.
        needsLayout = true;

        lineOffsets = null;
        lineWidths = null;

        paddingLeft = 0;
        paddingRight = 0;
        paddingTop = 0;
        paddingBottom = 0;

        layoutFlags = 0;

        // scrolling indexes
        textX = 0;
        textY = 0;

        textWidth = 0;
        textHeight = 0;

        resetScroll();

        // -1 never equals a real size, so the next arrange counts as a size change.
        lastWidth = -1;
        lastHeight = -1;
    }

    public void clearInput() {
        typedBuffer.delete(0, typedBuffer.length());
        lastKey = -1;
        pressCount = 0;
        charIndex = -1;
        dirty = false;

        // cancel the timer for the multi-tap key press
        if (pendingCommit) {
            // Only a pending commit has a timer to cancel. Task id 0 is the one handleKey
            // schedules.
            TaskScheduler.unschedule(this, 0);
        }

        pendingCommit = false;
    }


    private void resetScroll() {
        scrollPos = 0;
        scrollX = 0;
        startIndex = 0;
        endIndex = 0;
        tailIndex = 0;
        overflowOffset = -1;
    }

    /**
     * Inits the renderer
     */
    public void setRenderer(Node background, Node foreground, FontRenderer rend) {
        // set the node styles & renderer for the text
        backgroundStyle = background;
        textStyle = foreground;
        renderer = rend;
    }

    /**
     * Paint the cached style
     */
    public void paint(Object g, int boxX, int boxY, boolean focus) {
        Graphics graph = (Graphics)g;
        // All drawing is clipped to the cell box. The breaks inside the text case only leave the
        // switch, so restoreClip still runs.
        MainCanvas.instance.pushClip(graph, boxX, boxY, width, height);

        MainCanvas.instance.fillCursorRect(graph, backgroundStyle, boxX, boxY, width, height);

		// paint the style
		boxX += textX;
		boxY += textY;

        // which style is being painted?
        switch (itemType) {
            case 1 : 
            case 8 : 
            case 10 : 
            {
                // scrolling text
                if (textStyle.hash != 1) {
                    if ((renderer != null) && (text != null) && (text.length != 0)) {
						if (lineCount > 1) {
                            // wrapped text - no scrolling possible
                            MainCanvas.instance.applyColor(graph, textStyle);
							// The last argument is true only for inputMode 3, the mode that
							// inputTypes maps to TextField.PASSWORD. Every draw call in this
							// method passes the same test.
							renderer.drawLines(graph, this, 0, lineCount, boxX, boxY, (inputMode == 3));
						} else {
                            if (isScrollable) {
                                int scrolledX= boxX - textX;
								// calculate scroll ranges only once
								if (needsLayout) {
                                    // The scroll window is measured only while needsLayout is set.
                                    // reset sets it, arrange sets it when the size changes, and
                                    // paint sets it while the text is not scrollable.
                                    scrollX = 0;
                                    scrollPos = 0;
                                    startIndex = 0;
                                    endIndex = 0;

                                    // get the end point that can be accomodated for this
									// box size
                                    int startX = 0;
                                    // endIndex counts the characters that fill the box from the
                                    // left. The last one may hang past the edge, and
                                    // overflowOffset holds by how many pixels. Example: width 50
                                    // with 8 pixel characters stops after 7 characters at 56
                                    // pixels, an overflow of 6.
                                    while ((startX < width) && (endIndex < text.length - 1)) {
                                        startX += renderer.charWidth(text[endIndex++]);
									}
	
									overflowOffset = startX - width;

									// find the index at the box size - scroll 
									// gap
									tailIndex = 0;
									startX = 0;
                                    // tailIndex counts the characters that fit in the width minus
                                    // the gap. They are the start of the text, drawn again behind
                                    // the gap once the end has scrolled into view.
                                    while ((startX < width - SCROLL_GAP) && (tailIndex < text.length - 1)) {
                                        startX += renderer.charWidth(text[tailIndex++]);
									}
									
									needsLayout = false;
								}

								// the text has scrolled fully out - restart behind the gap
								if (scrollX < -textWidth) {
                                    // Jumping forward by textWidth plus the gap puts the restarted
                                    // text exactly where the trailing copy was drawn on the
                                    // previous frame, so the loop shows no jump. Example:
                                    // textWidth 200, gap 40 and scrollX -204 give 36, and the copy
                                    // was at 200 + 40 - 204 = 36.
                                    scrollX += (textWidth + SCROLL_GAP);

                                    startIndex = 0;

									scrollPos = scrollX;

									// recalculate end point
                                    endIndex = 0;
									int clipX = scrollX;
                                    while ((clipX < width) && (endIndex < text.length - 1)) {
                                        clipX += renderer.charWidth(text[endIndex++]);
									}

                                    overflowOffset = clipX - width;

								}

                                MainCanvas.instance.applyColor(graph, textStyle);
								// draw the text
								renderer.drawChars(graph, text, startIndex, endIndex - startIndex + 1, scrolledX + scrollPos, boxY, (inputMode == 3));

								// if the scroll has moved off end, draw the start of the text
								// again after the gap
								if (scrollX + textWidth + SCROLL_GAP < width) {
                                    // The trailing copy starts textWidth plus the gap to the right
                                    // of the current text origin. It is drawn only once that point
                                    // is inside the box.
                                    renderer.drawChars(graph, text, 0, tailIndex, scrolledX + textWidth + SCROLL_GAP + scrollX, boxY, (inputMode == 3));
								}
								
								// scroll the text over
                                scrollX -= scrollStep;
								// scrollX is the offset of the whole text and scrollPos the offset
								// of the first drawn character. Both move by scrollStep on every
								// paint, so the scroll speed follows the paint rate.
								scrollPos -= scrollStep;
								
								// adjust indexes for efficiency in drawing
								int charWidth;
								// look to see if this character should be dropped from the head
                                while ((startIndex < text.length - 1) && (-scrollPos > (charWidth = renderer.charWidth(text[startIndex])))) {
                                    // Each character whose whole width has passed the left edge is
                                    // dropped, and its width is given back to scrollPos, so
                                    // drawing from startIndex still lands on the same pixel.
                                    // Example: scrollPos -10 with an 8 pixel first character
                                    // becomes -2 at startIndex 1.
                                    scrollPos += charWidth;					
									startIndex++;
								}

								// recalculate end points
                                overflowOffset -= scrollStep;

                                // overflowOffset shrinks by the same step as the text. Once it
                                // goes negative the right edge shows empty space, so characters
                                // are added to endIndex until they cover it again or the text
                                // ends.
                                while ((endIndex < text.length - 1) && (overflowOffset < 0)) {
									// look to see if a character should be added
                                    overflowOffset += renderer.charWidth(text[++endIndex]);
								}

                            } else {
                                // resetting the layout will force a re-calculation
								// of the rendering boundaries
                                needsLayout = true;
								
                                MainCanvas.instance.applyColor(graph, textStyle);
								if ((overflowOffset > 0) && ((layoutFlags & 1) == 0)) {
									// text overflows, drop it off ...
									renderer.drawChars(graph, text, 0, overflowOffset, boxX, boxY, (inputMode == 3));
									
									// and draw the ellipsis at the cutoff
                                    renderer.drawChars(graph, FontRenderer.ELLIPSIS, 0, FontRenderer.ELLIPSIS.length, boxX + scrollPos, boxY, (inputMode == 3));
                                    break;
								} else if (inputMode == PHONE_KEYBOARD_INPUT_TYPE) {
								    // multi-tap entry: highlight the pending character
								    if ((text != null) && (text.length > 0) && (pendingCommit)) {
								        // While a multi-tap character waits for its timeout, the
								        // last character is drawn in the background style on a
								        // text-styled background and the rest in the normal
								        // style. This marks the character that the next press of
								        // the same key will replace.
								        MainCanvas.instance.fillCursorRect(graph, textStyle,
                                                boxX + renderer.textWidth(text, 0, text.length - 1),
                                                boxY, renderer.charWidth(text[text.length - 1]),
                                                height);

                                        MainCanvas.instance.applyColor(graph, backgroundStyle);
								        renderer.drawChar(graph, text[text.length - 1],
                                            boxX + renderer.textWidth(text, 0, text.length - 1), boxY);
                                        MainCanvas.instance.applyColor(graph, textStyle);
	                                    renderer.drawChars(graph, text, 0, text.length - 1,
	                                        boxX, boxY, (inputMode == 3));
		                            } else if ((text != null) && (text.length > 0)) {
                                        MainCanvas.instance.applyColor(graph, textStyle);
		                                  renderer.drawChars(graph, text, 0, text.length, boxX, boxY, (inputMode == 3));
		                            }
		                            
		                            break;
								}

                                renderer.drawChars(graph, text, 0, text.length, boxX, boxY, (inputMode == 3));
							}
						}
                    }
                }
            }
            break;

            case 4 : 
            {
                if (image != null) {
                    // A missing source or a source of type 1 means the image is drawn whole.
                    // Otherwise the image is a horizontal strip of equal frames, and extra selects
                    // one of them.
                    if ((imageSource == null) || (imageSource.type == 1)) {
                        // just draw this image
                        graph.drawImage(image, boxX, boxY, Graphics.LEFT|Graphics.TOP);
                    } else {
                        // this is an image offset into the source
                        // graphic
                        int frameWidth = imageSource.getFrameWidth();
                        int frameHeight = imageSource.getHeight();
                        // Example: a frame width of 16 and extra 3 start the region at x 48.
                        int frameX = frameWidth * imageSource.extra;
				    
                        graph.drawRegion(image, frameX, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, boxX, boxY, Graphics.LEFT|Graphics.TOP);
                    }
                }
            }
            break;

            case 7 : 
            {
                // pick the frame for the current state
                int srcX = 0;
                // The frames sit side by side in latencyImage, each latencyHeight pixels wide.
                // State 2 uses the third frame, state 3 the second, and every other state the
                // first. Example: size 12 and state 2 start at x 24.
                switch (MainCanvas.instance.connectionState) {
                    case 2 : {
                        srcX = MainCanvas.latencyHeight * 2;
                    }
                    break;        
                    
                    case 3 : {
                        srcX = MainCanvas.latencyHeight;
                    }
                    break;
                    
                    default : {

                    }
                }
		    
                graph.drawRegion(MainCanvas.latencyImage, srcX, 0, MainCanvas.latencyHeight, MainCanvas.latencyHeight, 0, boxX, boxY, Graphics.LEFT|Graphics.TOP);
                
            }
            break;
            
            case 11 : {
                // draw the scroll arrows for each direction that can scroll
                if (MainCanvas.instance.keyStateA) {
                    // scrollArrows holds four frames of scrollArrowsHeight each, used here in the order up,
                    // right, down, left.
                    graph.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 0, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, boxX + width / 2, boxY, Graphics.TOP|Graphics.HCENTER);
                }

                if (MainCanvas.instance.keyStateB) {
                    graph.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, boxX + width / 2, boxY + height, Graphics.BOTTOM|Graphics.HCENTER);
                }

                if (MainCanvas.instance.keyStateD) {
                    graph.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 3, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, boxX, boxY + height / 2, Graphics.LEFT|Graphics.VCENTER);
                }
            
                if (MainCanvas.instance.keyStateC) {
                    graph.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 1, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, boxX + width, boxY + height / 2, Graphics.RIGHT|Graphics.VCENTER);
                }
            }
            break;

            default :
            break;
        }   
		
        MainCanvas.instance.popClip(graph);
    }
  
    /**
     * Returns the cache width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the cache height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Layout the text for cache and scrolling information
     */
    public boolean layout(int maxWidth, int minHeight,
        int constraints, int layoutFlags,
        int padLeft, int padRight, int padTop, int padBot,
        int charLimit,
        int maxLines, int minLines) {

        this.layoutFlags = layoutFlags;
        paddingLeft = padLeft;
        paddingRight = padRight;
        paddingTop = padTop;
        paddingBottom = padBot;

        // set the max number of characters to be allowed
        maxChars = charLimit;
        
        // determine the size of the text cache
        boolean globalChange = false;

        textWidth = 0;
        textHeight = 0;

        lineWidths = null;
            
        // Only constraints 0 and 1 measure content. Any other value keeps maxWidth and minHeight
        // as passed and just adds the padding back at the end.
        if ((constraints == 1) || (constraints == 0)) {
            // A maxWidth of 0 means size to content. Padding is taken off only from a positive
            // width, so 0 stays recognisable in the cases below.
            if (maxWidth > 0) {
                maxWidth -= (padLeft + padRight);
            }
			// minHeight loses its padding unconditionally and may go negative. The padding is
			// added back at the end.
			minHeight -=(padTop + padBot);

			switch (itemType) {
			    case 1 :
                case 8 : 
                case 10 : 
				{
					if ((text != null) && (text.length != 0)) {
						if (maxChars > 0) {
							// The field itself is replaced by the shortened copy, so the cut
							// characters stay gone for later layouts and paints until the text is
							// set again. Example: maxChars 5 with 8 characters keeps the first 5.
							if (text.length > maxChars) {
							    char[] truncated = new char[maxChars];
								System.arraycopy(text, 0, truncated, 0, maxChars);
							
								text = truncated;
							}
						}

						// check to see if the text needs to wrap
						if (((layoutFlags & 2) != 0) && (maxWidth > 0)) {
							// retrieve the number of lines
							lineCount = renderer.countLines(this, maxWidth);
						} else {
							lineCount = 1;
						}

						// if a minimal amount of lines is desired (more than one)
						// perhaps for a text area - bulk up the line count
						if (minLines > 0) {
							// minLines is applied before maxLines, so maxLines wins when they
							// conflict. Example: 1 measured line, minLines 3 and maxLines 2 give
							// 2.
							lineCount = Math.max(lineCount,  minLines);
						}

						// only a certain amount of lines?
						if (maxLines > 0) {
							lineCount = Math.min(lineCount, maxLines);
						} 
						// Only a single line with no given width is measured here. Otherwise
						// textWidth is set in arrange.
						if ((lineCount == 1) && (maxWidth == 0)) {
							// the text row hasn't been measured, so set the value
							textWidth = renderer.textWidth(text, 0, text.length);
							maxWidth = textWidth;
						}
					} else {
						if (minLines > 0) {
							lineCount = minLines;
						} else {
							lineCount = 0 ; 
						}
					}

					// height of all text lines
					textHeight = (lineCount * renderer.getLineHeight());
				}
				break;

                case 4 : {
					// A type 2 source is a frame strip, so its frame size is used instead of the
					// whole image size. Every other case reads the image, which must then be set.
					if ((imageSource != null) && (imageSource.type == 2)) {
						// for these images the frame size
						// must be found
						textWidth = imageSource.getFrameWidth();
						textHeight = imageSource.getHeight();
					} else {
						textWidth = image.getWidth();
						textHeight = image.getHeight();
					}

					if (maxWidth == 0) {
					    maxWidth = textWidth;
					}
				}
                break;
			    
                case 5 : {
					if (imageSource != null) {
						// Types 1, 3 and 6 take their size from the entry fields and type 2 from
						// its frame size. Other types leave the size at 0.
						switch (imageSource.type) {
							case 1 :
							case 3 :
							case 6 : {
								textWidth = imageSource.width;
								textHeight = imageSource.height;
							}
							break;
							case 2 : {
								textWidth = imageSource.getFrameWidth();
								textHeight = imageSource.getHeight();
							}
							break;
                            default:
                            break;
						}

						// adjust the maximums
						if (maxWidth == 0) {
							maxWidth = textWidth;
						}
					}
				}
				break;
                case 7 : {
                    textWidth = textHeight = MainCanvas.latencyHeight;
                    if (maxWidth == 0) {
                        maxWidth = textWidth;
                    }
                }
                break;
			    
  			    case 11 : {
  			        textWidth = 2 + MainCanvas.scrollArrowsHeight * 2;
  			        textHeight = 2 + MainCanvas.scrollArrowsHeight * 2;
  			        
  			        if (maxWidth == 0) {
  			            maxWidth = textWidth;
  			        }
  			    }
  			    break;
  			    
			    default : 
			    {
					if (maxWidth == 0) {
					    maxWidth = textWidth;
					}
				}
				break;
			}

			
			
			// globalChange reports that the content needs more height than was offered.
			if (textHeight > minHeight) {
				minHeight = textHeight;

				globalChange = true;
			}
        }
        
        // width and height always include the padding. Example for constraints 0: maxWidth 100
        // with padding 4 and 4 measures content against 92 and ends at 100 again.
        width = (maxWidth + paddingLeft + paddingRight);
        height = (minHeight + paddingTop + paddingBottom);
		
		return globalChange;
    }


    /**
     * Weave in the computed dimensions of the text and images for
     * part of the entire layout, to position them within the corresponding
     * cache area
     */
    public void arrange() {
        int cacheWidth = (width - (paddingLeft + paddingRight));
        int cacheHeight = (height - (paddingTop + paddingBottom));

        // align the text
        isScrollable = false;
        if (lineCount == 1) {
            // single line of text
            if ((layoutFlags & 1)!= 0) {
                // attempt to scroll the text in place
                textWidth = renderer.textWidth(text, 0, text.length);

                // Only a size change since the last arrange restarts the scroll window. The same
                // size keeps the current scroll position.
                if ((width != lastWidth) || (height != lastHeight)) {
                    needsLayout = true;
                }
        } else {
        textWidth = renderer.getOffsetForWidth(this, cacheWidth);
		    }
        } else if (lineCount > 1) {
            // multiple lines
            renderer.wrapLines(this, cacheWidth);

            // not scrolling
            textWidth = 0;
        }

        // Overflowing and fitting text use different flag bits. Bits 4 and 0x10 align overflowing
        // text right or centre, and 0x800 and 0x400 do the same when it fits. The vertical bits
        // follow the same split with 0x20 and 0x80 against 0x4000 and 0x2000.
        if (textWidth > cacheWidth) {
            if ((layoutFlags & 4) != 0) {
                // right align text
                textX = (width - paddingRight - textWidth);

            } else if ((layoutFlags & 0x10) != 0) {
                // centered text
                textX = ((width - textWidth) >> 1);

            } else {
                 textX = paddingLeft;
            }

			// only scrolled text which is a single line can potentially scroll
			isScrollable = (!((text == null) || (lineCount != 1) || ((layoutFlags & 1) == 0) || (textWidth <= (width - (paddingLeft + paddingRight)))));
        } else {
            if ((layoutFlags & 0x800) != 0) {
                // For wrapped text, textX is only the reference edge: the right edge here and the
                // centre below. Each line is then placed by measureLines.
                if (lineCount > 1) {
                    textX = (width - paddingRight);

                    // measure the line width for proper alignment
                    renderer.measureLines(this, 8);
                } else {
                    textX = (width - paddingRight - textWidth);
                }

            } else if ((layoutFlags & 0x400) != 0) {
                if (lineCount > 1) {
                    textX = (width >> 1);

                    // measure the line width for proper alignment
                    renderer.measureLines(this, 1);
                } else {
                    textX = ((width - textWidth) >> 1);
                }

            } else {
                textX = paddingLeft;
            }
        }

        // align the text
        if (textHeight > cacheHeight) {
            if ((layoutFlags & 0x20) != 0) {
                // bottom aligned
                textY = (height - paddingBottom - textHeight);
            } else if ((layoutFlags & 0x80) != 0) {
                // centered
                textY = ((height - textHeight) >> 1);
            } else {
                textY = paddingTop;
            }
        } else {
            if ((layoutFlags & 0x4000) != 0) {
                textY = (height - paddingBottom - textHeight);
            } else if ((layoutFlags & 0x2000) != 0) {
                textY = ((height - textHeight) >> 1);
            } else {
                textY = paddingTop;
            }
        }

		// remember layout for potential future use
		lastWidth = width;
		// These sizes are compared on the next arrange. reset sets them to -1, so the first
		// arrange after reuse always recomputes the scroll window.
		lastHeight = height;
    }
    
    /**
     * Build the text state for an item change
     */
    
    public boolean setItem(Node source, int attributes) {
        // reset runs first, so no text, image or scroll state from the previous item survives,
        // even when source is null or its type is rejected.
        reset();
      
        if (source == null) {
            return true;
        }

        // set the style context
        item = source;
        // itemType comes from source.hash. loadResource may change it to 4 or 1 when a type 5
        // resource is already in the cache.
        itemType = source.hash;

        switch (itemType) {
            case 0 :
            case 7 :
            break;

            case 1 : 
              text = (char[])source.value;
           break;
            
            case 4 :
              image = (Image)source.value;
            break;
            
            case 5 :
              imageSource = (Entry)source.value;
      
              // load this graphical resource
              loadResource();
            break;
            
            case 8 :
                // Type 8 shares the host's text array, so host must be set. An empty array is
                // stored back on the host so both keep pointing at the same array.
                text = host.text;
                if (text == null) {
                    text = new char[0];
                    host.text = text;
                }
                
                // set the type associated with the input
                if (source.param >= 1) {
                    // A param below 1 keeps the current inputMode.
                    inputMode = source.param;
                }
                break;
                
            case 10 :
                text = (char[])source.value;
                
                MainCanvas.instance.setTextTarget(this, host);
              break;

            default :
              // Unknown types return false with item and itemType already set from the source.
              return false;
        }
        
        // relayout the text
        if (host != null) {
            host.requestFocus();
        }
        
        return true;
    }
    
    /**
     * Load this image data indexed by the content library
     */
    private void loadResource() {
        // load the source data into the image
        Object loadedData  = Cache.instance.get(imageSource, true);
        
        // A null result leaves the item at type 5, which paint does not draw.
        if (loadedData == null) {
            if (imageSource.format == 7) {
                // report the missing resource
                ErrorDisplay.show(CacheSession.instance, imageSource.label, imageSource.data, true);
            } else {
                // The entry's data is queued for request except for format 3, and for format 1
                // while redirectmode is 0.
                if (((imageSource.format != 1) || (DocumentSession.instance.redirectmode != 0)) && (imageSource.format != 3)) {
                    CacheSession.instance.addPending(imageSource.data);
                }
            }
            return;
        }
        
        // initialize the operational state from the loaded resource
        switch (imageSource.type) {
            // Entry types 1 and 2 turn the item into an image and type 5 into text. Other types
            // keep itemType 5.
            case 1 :
            case 2 : {
                // set the image into its operative position
                image = (Image)loadedData;
                itemType = 4;
			}
            break;
            
            case 5 : {
                // the loaded resource is text
                text = (char[])loadedData;                
                itemType = 1;
             }
            break;

            default :
            break;
        }
    }
    
    /**
     * Applies data delivered by an asynchronous load
     */
    public Object onDataLoaded(byte[] data, int offset, int len, Object returnValue) {
        // initialize the operational state from the loaded resource
        boolean updated = true;
        // A null returnValue means data holds raw bytes that must be decoded here. Otherwise
        // returnValue is an already decoded value and is applied as it is.
        if (returnValue == null) {
            switch (imageSource.type) {
                case 1 : 
                case 2 : {
                    try {
					    // set the image into its operative position
                        image = MainCanvas.decodeImage(data, offset, len);
                                                
                        // set the new item state
                        itemType = 4;
                        returnValue = image;
                    } catch (Exception se) {
                        // A failed decode leaves image null and itemType unchanged, and null is
                        // returned.
                        image = null;
                    }
                }
                break;

                case 5 : {
                    // set the text value for indexing later
                    itemType = 1;
                    // The bytes are decoded with the platform's default character encoding.
                    text = (new String(data, offset, len)).toCharArray();
                    returnValue = text;
                    
                    // reset the scroll operations to start point
                    resetScroll();
                }
                break;
				
                default :
			    break;
		    }
        } else {
            updated = applyLoaded(returnValue);
        }
        
        if (host != null) {
            if (updated) {
                host.requestFocus();
            } else {
                host.markDirty();
            }
        }

        return returnValue;
    }
    
    /**
     * Apply the loaded value to this item
     */
     private boolean applyLoaded(Object returnValue) {
        boolean result = true;

        switch (imageSource.type) {
            case 1 : 
            case 2 : {
                itemType = 4;
                image = (Image)returnValue;
             }
            break;
            
            case 5 : {
                itemType = 1;
                text = (char[])returnValue;
                
                // reset the scroll operations to start point
                resetScroll();
            }
            break;

            default :
				break;
        }

        return result;
    }
    
    /**
     * Paints the first {@code total} cells at their solved positions
     */
    public static void paintAll(Graphics g, int x, int y,
            int clipX, int clipY, ExtentSolver solver,
            ListLayout layout, TextEditor[] cells, int total, int clipCount, Node clipItem, boolean focus) {
        // Nothing is painted unless focus is true.
        if (focus) {
			int[] deltaX = solver.layout.indexA;
			int[] deltaY = solver.layout.indexC;
			
			int size = solver.layout.startX.length;
			for (int index = 0; index < size; index++) {
				// Each index picks a column and a row from the layout. columnEdges gives the column
				// start, rowEdges the row position, and deltaX and deltaY shift the cell within
				// them.
				int startX = solver.columnEdges[solver.layout.startX[ index]];
				int startY = solver.rowEdges[solver.layout.startY[ index]];

				int posX = (startX+ (x + deltaX[ index]));
				int posY = (startY+ (y + deltaY[ index]));

				// The loop runs over every layout cell, but only the first total cells are
				// painted, so cells must hold at least total entries.
				if (index < total) {
					cells[ index].paint(g, posX, posY, true);
				}
			}
        }
    }
    
    /**
     * To meet the focus interface
     */
    public void onFocus() { 

    }

    /**
     * Open up the editing text box
     */
    public void openEditor() {
        // Modes 2 and 6 are typed in place by handleKey, so no TextBox is shown for them.
        if (inputMode == 2 || inputMode == PHONE_KEYBOARD_INPUT_TYPE) {
            // these modes are edited in place; multi-tap goes on from the text already there
            if (inputMode == PHONE_KEYBOARD_INPUT_TYPE) {
                typedBuffer.setLength(0);
                typedBuffer.append(text);
                charIndex = typedBuffer.length() - 1;
            }
            editing = true;
            return;
        }
        
        String initialText = null;
        if ((text != null) && (text.length > 0)) {
            initialText = new String(text);
        }
        
        // create the box and display the UI
        editorBox = new TextBox(editTitle, initialText,
                    Math.max(100, maxChars), inputTypes[inputMode]);
        
        // The box above allows at least 100 characters, even when maxChars is -1. Its constraints
        // come from inputTypes, so inputMode must be 0 to 5 here.
        editorBox.addCommand(CBaseMidlet.okCommand);
        editorBox.addCommand(CBaseMidlet.cancelCommand);
        // editorBox is static, so only one editor exists at a time, and commandAction reads
        // whichever box was opened last.
        editorBox.setCommandListener(this);
        
        editorBox.setChars(text, 0, text.length);
        
        // display the editor
        MainCanvas.instance.setDisplayable(editorBox);
            
        // put the application state into text box
        editing = true;
    }
    
    /**
     * Edit the selected option
     */
    public boolean handleKey(int key, int code) {
        // Keys 1, 2 and 4 to 7 pass through without opening the editor. Any other key opens it
        // first, and for modes 2 and 6 that same key is then handled below.
        if (!editing && key != 4 && key != 5 && key != 6 && key != 7 && key != 1 && key != 2) {
            openEditor();
        }
        
        // at this point editing text or the text field has focus                            
        if (editing) {
            if (inputMode == 2) {
                // Keys 8 to 17 enter the digits 0 to 9. The new text goes to host.text, and
                // setItem reloads it from there, because type 8 reads host.text.
                StringBuffer inputBuffer = new StringBuffer();


                // handle key events for input boxes
                if ((key >= 8) && (key <= 17)) {
                    // append it to a character and update this value
                    if ((text != null) && (text.length > 0)) {
                        if ((maxChars <= 0) || (text.length < maxChars)) {
                            inputBuffer.append(text);
                        } else {
                            // At the limit the oldest digit is dropped, so the length stays at
                            // maxChars. Example: maxChars 4 with 1234 and key 13 gives 2345.
                            inputBuffer.append(text, 1, maxChars - 1);
                        }
                    }

                    // this is a numeric entry
                    inputBuffer.append(key - 8);

                    // reset the text value in this container
                    host.text = inputBuffer.toString().toCharArray();

                    // update the view
                    setItem(item, -1);
                    // show this view in focus
                    host.refocus();
                    return true;
                } else if (key == 0) {
                    // Key 0 ends in-place editing and reports the key as not handled.
                    editing = false;
                    return false;
                } else if (key == 20) {
                    // erase a character from the buffer
                    if ((text != null) && (text.length > 0)) {
                        inputBuffer.append(text, 0, text.length - 1);
                    }
    
                    // reset the text value in this container
                    host.text = inputBuffer.toString().toCharArray();
    
                    // update the view
                    setItem(item, -1);
                    // show this view in focus
                    host.refocus();
                    return true;
                }
            } else if (inputMode == PHONE_KEYBOARD_INPUT_TYPE) {
                if (key == 20) { // backspace character
                    // Backspace cancels a pending commit first, so the timer cannot fire after the
                    // character is gone.
                    if (pendingCommit) {
                        TaskScheduler.unschedule(this, 0);
                        pendingCommit = false;
                    } 

                    // erase the last character - if it exists
                    if ((text != null) && (text.length > 0)) {
                        // erase a character from the buffer
                        typedBuffer.deleteCharAt(typedBuffer.length() - 1);

                        // remove the character
                        charIndex--;
                        // Resetting lastKey makes the next press start a new character instead of
                        // changing the one before the erased one.
                        pressCount = 0;
                        lastKey = -1;
                        // signals that the character was erased
                        dirty = true;

                        // update the text box
                        host.text = typedBuffer.toString().toLowerCase().toCharArray();
                        // update the view
                        setItem(item, -1);
                        return true;
                    }
                } else {
                    // Every new press cancels the pending timer. A press of the same key before
                    // the timer fires cycles the current character, because only the timer
                    // callback clears lastKey.
                    int translated = key;

                    // look if there was already a selection pressed of a multi-tap key
                    if (pendingCommit) {
                        TaskScheduler.unschedule(this, 0);

                        // signal that this the previous timer is cancelled
                        pendingCommit = false;
                    } 

                    // used to know whether to add or change character in the buffer
                    boolean repeat = (lastKey == translated);

                    // keep the press count within {0-4}
                    if (repeat) {
                        // pressCount wraps from 4 to 0, covering the five table slots of one key.
                        pressCount++;
                         // cycle through characters for key value
                        if (pressCount >= 5) {
                            pressCount = 0;
                        }
                    } else {
                        // reset the state - this key was initially pressed
                        pressCount = 0;

                        // set the active key for this input
                        lastKey = translated;
                    }
                    
                    // get the proper character in the set for this operation
                    char multitapChar = nextMultitapChar();
                    // '~' comes back only for a key with no table row. By then the pending timer
                    // is cancelled and lastKey already holds this key.
                    if (multitapChar == '~') {
                        return false;
                    }

                    // A repeat overwrites the character at charIndex. A first press appends a
                    // character and moves charIndex to it.
                    if (repeat) {
                        // reuse the current character for this text box
                        typedBuffer.setCharAt(charIndex, multitapChar);

                    } else {
                        // get the character mapped to this key
                        typedBuffer.append(multitapChar);

                        // increase the pointer to the character
                        charIndex++;
                    }

                    // link this text
                    host.text = typedBuffer.toString().toLowerCase().toCharArray();
                    // update the view
                    setItem(item, -1);

                    // signal to the view that a commit is coming up
                    pendingCommit = true;
                    // signal focus timeout until the character has been accepted
                    TaskScheduler.schedule(this, 0, null,
                        1900, false); // run the timer for 1.9 seconds
                }
            }
        }

        return false;
    }
    
    /**
     * Timer callback: ends the pending multi-tap sequence
     */
    public void onIdle(int type, Object payload) {		        
        // This runs when the 1.9 second multi-tap timer fires. Clearing lastKey ends the current
        // character, so the next press of the same key appends a new one.
        pressCount = 0;
        lastKey = -1;
        pendingCommit = false;
        dirty = true;
    }
    
	/**
	 * Fetch data from the text box and set the associated entry
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == CBaseMidlet.okCommand) {
			// OK copies the box text into host.text and reapplies the item, which reads type 8
			// text from there.
			Node indexedItem = item;
            
            // set up the host text - to be rendered now
            host.text = editorBox.getString().toCharArray();
            
            // apply the text
            setItem(indexedItem, -1);
            host.requestFocus();
            
            // return to the canvas
            MainCanvas.instance.setDisplayable(MainCanvas.instance);
        } else if (command== CBaseMidlet.cancelCommand) {
            MainCanvas.instance.setDisplayable(MainCanvas.instance);   
        }
        
        // editing ends on any command, so Cancel leaves host.text unchanged.
        editing = false;
    }
    
    /**
     * Gets the multitap charater for the pressed key.
     *
     * @return the character associated with the key, or '~' if none.
     */ 
    private char nextMultitapChar() {
        int keyIndex = -1;

        // check for punctuation key
        if (lastKey == 9) {
            // return the current punctuation
            return punctuation[pressCount];
        } 

        // Key codes 10 to 17 map to rows 0 to 7 and code 8 to row 8. Code 9 has already returned
        // from the punctuation table, which is indexed by pressCount directly, within 0 to 4.
        for (int index = 0; index < keyCodes.length; index++) {
            if (keyCodes[index] == lastKey) {
								keyIndex = index;
								break;
            }
        }

        if (keyIndex == -1) {
            return '~';
        }

        // get the character mapped to this key
        int charSlot = (keyIndex * 5) + pressCount;

        // This guards rows past the end of the table: a key whose row would start at 45 or beyond
        // gets '~'.
        if (charSlot >= keyChars.length) {
            return '~';
        }

				char pressedChar = keyChars[ charSlot];
				// An empty slot wraps to the key's first character and resets pressCount, so the
				// next repeat continues with the second. Example: key code 10 pressed five times
				// gives a, b, c, 2, a.
				if (pressedChar == '~') {
					pressCount = 0;
					pressedChar = keyChars[ keyIndex* 5];
				}

				return pressedChar;
    }
    
}
