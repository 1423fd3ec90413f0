/*
 * Shows an image through a fixed-size viewport and lets direction events scroll it. readDetails
 * resets the scroll state and binds a source item through imageCursor, taking that item's image
 * when its itemType is 4. readAttributes loads the two styles, the scroll mode and keyToggles.
 * layoutAt then sizes the viewport, decides which bars fit and computes the scroll limits maxX and
 * maxY. handleEvent moves targetX and targetY, and each accept call steps scrollX and scrollY
 * toward those targets while drawing, keeping dirtyFlag set until no motion is pending.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Dimensions;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.CacheNode;
import unnamed.Table;
import unnamed.Widget;

/**
 * Widget that shows an image through a fixed size viewport.
 * Displays horizontal and/or vertical scroll bars or arrows and moves the
 * view by a third of a page on each scroll key.
 */
public class ScrollPane extends Widget {
	/**
	 * Drawn at the offset minus the scroll position; when null, only the backdrop, bars and frame
	 * are painted.
	 */
	public Image image = null;
	private TextEditor source;
	/**
	 * Filled by readCursor, then passed to source.setItem to select the item whose image is shown;
	 * refocus reads through it again.
	 */
	private Node imageCursor = new Node();

	/**
	 * style settings around image.
	 */
	public Node backStyle = new Node();

	/**
	 * style settings for the focus frame and corner marks.
	 */
	public Node frameStyle = new Node();

	/**
	 * viewWidth and viewHeight start as the full size in layoutAt and lose barSize for each bar
	 * shown.
	 */
	private int viewWidth, viewHeight, imageWidth, imageHeight;
	/**
	 * Set when the image exceeds the view on either axis; handleEvent ignores every event while
	 * this is false.
	 */
	private boolean scrollable;
	/**
	 * Toggled by event 0 in keyToggles mode; while set, direction events 4 to 7 are consumed.
	 * deactivate clears it.
	 */
	private boolean collapsed = false;
	private boolean hasVerticalBar = false, hasHorizontalBar = false;

	/**
	 * scroll direction available.
	 */
	public int scrollMode = 1;

	/**
	 * width of the scroll bars, one size shared between both.
	 */
	public int barSize = 8;

	/**
	 * scroll bar colours and shape.
	 */
	public int barColor = 0xcccccc;
	public int barTrackColor = 0x888888;
	public boolean insetThumb = true;

	/**
	 * when set, the view moves towards the target in steps instead of jumping.
	 */
	public boolean smoothScroll = true;
	/**
	 * Per-frame step is distance divided by this, with a floor of 1: a 90 pixel move with divisor
	 * 4 steps 22 pixels per frame.
	 */
	public int scrollDivisor = 4;
	// realtime state
	private int scrollY, targetY, maxY;
	private int scrollX, targetX, maxX;
	private int velocityY, velocityX;
	/**
	 * When true, events toggle the collapsed marks instead of scrolling the view.
	 */
	public boolean keyToggles = true;

	public ScrollPane() {
		// Makes a new pane jump straight to each target; clearState ends with the same setting.
		this.smoothScroll = false;
	}

	/**
	 * reads in the image store argument.
	 */
	public void readDetails(Table styleList) {
		super.readDetails(styleList);
		// A reused widget starts at the top-left with no pending motion.
		scrollY = targetY = maxY = 0;
		scrollX = targetX = maxX = 0;
		velocityY = velocityX = 0;
		// propertyId source-image component
		MainCanvas.instance.readCursor(styleList, imageCursor, this, null);
		source = MainCanvas.instance.obtainItem( this );
		source.setItem(imageCursor, -1);
		// Only an itemType 4 source supplies an image; otherwise the current image is kept.
		if (source.itemType == 4) {
			setImage(source.image);
		}
	}

	public void setImage(Image img) {
		image = img;
		// requestFocus may replace img with the source image when the source is itemType 4.
		requestFocus();
	}

	/**
	 * Reloads the image from the source item.
	 */
	public void refocus() {
		// Unlike readDetails, this takes source.image whatever the item type.
		source.setItem(imageCursor,-1);
		setImage(source.image);
	}

	public void requestFocus() {
		super.requestFocus();
		if (source.itemType == 4) {
			image = source.image;
		}
	}

	public boolean accept(Object obj, int offsetX, int offsetY, boolean force) {
		// Nothing is painted unless forced, dirty or locked by a color-cursor style.
		if ((force | dirtyFlag | locked) == false)
			return false;
		// first are we scrolling;
		int steerY = targetY - scrollY;
		if (steerY != 0) {
			scrollY += velocityY;
			int remaining = targetY - scrollY;
			if (remaining == 0) {
				velocityY = 0;
			} else {
				// A sign flip means the step passed the target. With velocity 3 toward 10, the
				// positions run 3, 6, 9, 12, and 12 snaps back to 10.
				if (((steerY > 0) && (remaining < 0)) || ((steerY < 0) && (remaining > 0))) {
					scrollY = targetY;
					velocityY = 0;
				}
			}
			// Keeps the pane dirty so the next frame continues the motion.
			dirtyFlag = true;
		}
		int steerX = targetX - scrollX;
		if (steerX != 0) {
			scrollX += velocityX;
			int remaining = targetX - scrollX;
			if (remaining == 0) {
				velocityX = 0;
			} else {
				if (((steerX > 0) && (remaining < 0)) || ((steerX < 0) && (remaining > 0))) {
					scrollX = targetX;
					velocityX = 0;
				}
			}
			dirtyFlag = true;
		}

		// back around image
		Graphics g = (Graphics) obj;
		MainCanvas.instance.applyColor(g, backStyle);
		// Covers the full area, including the strips the bars are drawn over.
		g.fillRect(offsetX, offsetY, maxWidth, maxHeight);
		// scrollbars use width/height as backdrop
		if (hasHorizontalBar)
			MainCanvas.instance.drawScrollBar(g, offsetX, offsetY, viewWidth, maxHeight, true, scrollX, maxX + maxWidth, maxWidth, barColor, barTrackColor, insetThumb);
		// Sits at the right edge, barSize wide and barSize shorter than the pane so it stops above
		// the corner. The content extent passed is maxY + maxHeight.
		if (hasVerticalBar)
			MainCanvas.instance.drawScrollBar(g, offsetX + maxWidth - barSize, offsetY, barSize, maxHeight - barSize, false, scrollY, maxY + maxHeight, maxHeight, barColor, barTrackColor, insetThumb);
		// Clipped to the view so the image cannot paint over the bars; popClip below restores it.
		MainCanvas.instance.pushClip(g, offsetX, offsetY, viewWidth, viewHeight);

		if (image != null) {
			g.drawImage(image, offsetX - scrollX, offsetY - scrollY, Graphics.LEFT | Graphics.TOP);
		}
		if (active) {
			// Mode 2 shows arrows instead of bars, each only where further scrolling is possible.
			// Cells are squares of scrollArrowsHeight in one strip: 0 up, 1 right, 2 down, 3 left.
			if (scrollMode == 2) {
				if (scrollX > 0) {
					g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 3, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, offsetX, offsetY + viewHeight / 2, Graphics.LEFT | Graphics.VCENTER);
				}
				if (scrollX < maxX) {
					g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 1, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, offsetX + viewWidth, offsetY + viewHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
				}
				if (scrollY > 0) {
					g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 0, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, offsetX + viewWidth / 2, offsetY, Graphics.HCENTER | Graphics.TOP);
				}
				if (scrollY < maxY) {
					g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, Sprite.TRANS_NONE, offsetX + viewWidth / 2, offsetY + viewHeight, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
			// Corner marks are drawn in toggle mode while not collapsed; otherwise a plain outline
			// is drawn around the view.
			if (keyToggles && (collapsed == false)) {
				MainCanvas.instance.applyColor(g, frameStyle);
				if (collapsed == false) {
					// Each mark is 16 pixels long and inset 16 from a corner; with viewWidth 100,
					// the right marks start at offsetX + 84.
					int base = 16, step = 16;
					int cx = offsetX + base, cy = offsetY + base;
					g.drawLine(cx, cy, cx + step, cy);
					g.drawLine(cx, cy, cx, cy + step);
					cx = offsetX + viewWidth - base;
					g.drawLine(cx, cy, cx - step, cy);
					g.drawLine(cx, cy, cx, cy + step);
					cy = offsetY + viewHeight - base;
					g.drawLine(cx, cy, cx - step, cy);
					g.drawLine(cx, cy, cx, cy - step);
					cx = offsetX + base;
					g.drawLine(cx, cy, cx + step, cy);
					g.drawLine(cx, cy, cx, cy - step);
				}
			} else {
				MainCanvas.instance.applyColor(g, frameStyle);
				g.drawRect(offsetX, offsetY, viewWidth - 1, viewHeight - 1);
			}
		}
		MainCanvas.instance.popClip(g);
		// Cleared only when neither axis had motion pending at the start of this frame.
		if ((steerY == 0) && (steerX == 0))
			dirtyFlag = false;
		return true;
	}

	public boolean isReady() {
		return true;
	}

	public void activate() {
		super.activate();
		// Forces a redraw so the frame changes with focus.
		dirtyFlag = true;
	}

	public void deactivate() {
		super.deactivate();
		dirtyFlag = true;
		collapsed = false;
	}

	public Dimensions readAttributes(int id, Table node) {
		// propertyId frame-styling properties
		Node path = new Node();
		// Settings are read from the nested attribute table of the node.
		Table attributes = (Table) node.getObject(4, 2, null);
		// propertyId viewport-background frame-styling properties
		ResourceManager.readParams(frameStyle, (short) 11, attributes, path);
		// propertyId image-background frame-styling properties
		ResourceManager.readParams(backStyle, (short) 12, attributes, path);
		// propertyId enable-sliders
		keyToggles = attributes.findValue((short) 85) == 1;
		// propertyId scroll-directions
		scrollMode = attributes.findValue((short) 81);
		// A result of -1 falls back to mode 1, which uses scroll bars.
		if (scrollMode == -1)
			scrollMode = 1;
		return null;
	}

	public boolean layoutAt(int mode, int overallWidth, int overallHeight, int targetTop, int horizontal, int spanWidth, int spanHeight, boolean force) {
		// Recomputed on each layout: either style using a color cursor keeps accept redrawing.
		locked = false;
		// Style results are read inside this push, closed by the popNode call below.
		CacheNode frame = ResourceManager.instance.pushNode(handle);
		frame.applyResult(backStyle);
		locked |= MainCanvas.isColorCursor(backStyle);
		frame.applyResult(frameStyle);
		locked |= MainCanvas.isColorCursor(frameStyle);
		maxWidth = overallWidth;
		maxHeight = overallHeight;
		viewWidth = maxWidth;
		viewHeight = maxHeight;
		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		} else {
			imageWidth = imageHeight = 0;
		}
		scrollable = (imageWidth > viewWidth) || (imageHeight > viewHeight); 
		if ( scrollMode == 1 ) {
			// The horizontal bar is checked first, so its height counts against the vertical
			// check. With maxHeight 100 and an image 95 tall, a horizontal bar leaves 92 rows, so
			// a vertical bar is added.
			if ( imageWidth > viewWidth ) { 
				hasHorizontalBar = true;
				viewHeight -= barSize;
			}
			if (imageHeight > viewHeight) {
				hasVerticalBar = true;
				viewWidth -= barSize;
			}
		} 
		ResourceManager.instance.popNode( handle );
		if ( image != null ) {
			if ( scrollMode == 1 ) {
				// For example, an image 300 wide in a 120 wide pane with no margins and an 8 pixel
				// bar gives maxX = 300 - 120 + 8 = 188. A null image leaves the old limits.
				maxY = image.getHeight() - maxHeight + marginBottom + marginTop + barSize;
				maxX = image.getWidth() - maxWidth - marginLeft - marginRight + barSize;
			} else {
				maxY = image.getHeight() - maxHeight + marginBottom + marginTop;
				maxX = image.getWidth() - maxWidth - marginLeft - marginRight;				
			}
		}
		level = 0;
		markDirty();
		return false;
	}

	public boolean handleEvent(int type, int arg) {
		// Returns without reaching super, so a non-scrollable pane passes every event on.
		if ( scrollable == false ) return false;
		boolean handled = false;
		if ( keyToggles ) {
			// send collapse on press
			switch ( type ) {
				case 0:
					collapsed = !collapsed;
					dirtyFlag = true;
					handled = true;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					handled = collapsed;
					break;
			}
		} else {
			// runtime scrolling
			switch ( type ) {
				case 4: {
					// Returning false at the edge leaves the event unhandled, so it can go
					// elsewhere.
					if (targetX <= 0) {
						dirtyFlag = true;
						return false;
					}
					// Moves a third of the pane: with maxWidth 120, a target of 20 becomes -20 and
					// is clamped to 0.
					targetX -= maxWidth / 3;		
					if (targetX < 0) {
						targetX = 0;
					}
					handled = true;
					dirtyFlag = true;
					break;
				}
				case 5: {
					if (targetX >= maxX) {
						dirtyFlag = true;
						return false;
					}
					targetX += maxWidth / 3;
					if (targetX > maxX) {
						targetX = maxX;
					}
					handled = true;
					dirtyFlag = true;
					break;
				}
				case 6: {
					if (targetY <= 0) {
						return false;
					}
					targetY -= maxHeight / 3;		
					if (targetY < 0) {
						targetY = 0;
					}
					handled = true;
					dirtyFlag = true;
					break;
				}
				case 7: {
					if (targetY >= maxY) {
						dirtyFlag = true;
						return false;
					}
					targetY += maxHeight / 3;		
					if (targetY > maxY) {
						targetY = maxY;
					}
					handled = true;
					dirtyFlag = true;
					break;
				}
				// send no scroll here
				default:
			}
			// Velocity is set once per key press from the remaining distance; accept then applies
			// it each frame.
			if ( smoothScroll ) {
				int steer = targetY - scrollY;
				if ( steer != 0) {
					velocityY = steer / scrollDivisor;
					if ( velocityY == 0 ) {
						velocityY = steer > 0 ? 1 : -1;
					}
				}
				steer = targetX - scrollX;
				if ( steer != 0) {
					velocityX = steer / scrollDivisor;
					if ( velocityX == 0 ) {
						velocityX = steer > 0 ? 1 : -1;
					}
				}
			} else {
				scrollY = targetY;
				scrollX = targetX;
				dirtyFlag = true;				
			}
		}
		if ( handled == false ) {
			// Events this pane did not use go to the base widget.
			handled = super.handleEvent(type, arg); 			
		}
		return handled;
	}

	/**
	 * clears local resources and restores the default settings.
	 */
	public void clearState() {
		super.clearState();
		// Restores every setting to its default so the instance can be reused with new details.
		image = null;
		source = null;
		imageCursor.clear();
		backStyle.clear();
		frameStyle.clear();
		collapsed = false;
		hasVerticalBar = false;
		hasHorizontalBar = false;
		scrollMode = 1;
		barSize = 8;
		barColor = 0xcccccc;
		barTrackColor = 0x888888;
		insetThumb = true;
		keyToggles = true;
		smoothScroll = true;
		smoothScroll = false;
		scrollDivisor = 4;
	}
}
