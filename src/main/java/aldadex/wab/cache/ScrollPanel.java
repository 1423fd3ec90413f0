/*
 * Shows a block of wrapped text that scrolls vertically inside a fixed area. readAttributes reads
 * the text and back styles and a renderer index, and readDetails loads the text into a TextEditor
 * model. layoutAt then fetches the renderer, wraps the text to the usable width and works out the
 * line height, the lines in view and the largest scroll offset. handleEvent moves a target offset,
 * and each accept call steps the drawn offset toward it before painting the background, the lines
 * in view and a bar or arrows. accept divides by lineHeight, so layoutAt must run before the first
 * paint.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;

import aldadex.wab.me.FontRenderer;
import unnamed.CacheNode;
import unnamed.Dimensions;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

public class ScrollPanel extends Widget {
	/**
	 * Field initializers run before this body, so smoothScroll starts out false even though its
	 * declaration says true.
	 */
	public ScrollPanel() {
		// set sensible defaults
		smoothScroll = false;

		model = new TextEditor();
		model.host = this;
	}

	public Node textStyle = new Node();
	public Node backStyle = new Node();
	public int rendererIndex;
	private FontRenderer renderer;
	public boolean centered;

	public int contentWidth;
	private TextEditor model;
	/**
	 * Holds the title read by readDetails; refocus loads its value again as the text.
	 */
	private Node titleCursor = new Node();

	public int padding = 2;
	private int lineHeight;
	private int visibleCount;

	// Scrolling state
	private int scrollOffset;
	/**
	 * targetOffset is where a scroll should end; scrollOffset is what accept draws, and it moves
	 * by scrollStep on each paint until it gets there.
	 */
	private int targetOffset;
	private int maxOffset;
	private int scrollStep;

	// Scroll indicator: 1 draws a bar, 2 draws arrows
	public int scrollMode = 1;
	public int scrollBarWidth = 8;

	public int thumbColor = 0xCCCCCC;
	public int trackColor = 0x888888;
	public boolean insetThumb = true;

	public boolean smoothScroll = true;
	/**
	 * A smooth scroll's step is set once per event to the distance divided by this value, so it
	 * must not be zero.
	 */
	public int stepDivisor = 4;

	/**
	 * Every scroll value goes back to zero so new text starts at the top; the lines are wrapped
	 * later, in layoutAt, not here.
	 */
	public void setTitle(char[] title) {
		scrollOffset = 0;
		targetOffset = 0;
		maxOffset = 0;
		scrollStep = 0;

		model.text = title;
		requestFocus();
	}

	public void refocus(){
		setTitle((char[])titleCursor.value);
	}

	public boolean accept(Object g, int layout_x, int layout_y, boolean force)
	{
		boolean painted = false;

		// Process smooth scrolling
		int scrollDelta = targetOffset - scrollOffset;
		// For example, from 0 to a target of 30 with a step of 7 the offset goes 7, 14, 21, 28,
		// 35, and the overshoot check below snaps it back to 30.
		if(scrollDelta != 0)
		{
			// Advance one step
			scrollOffset += scrollStep;

			// Stop at the target
			int offsetFromTarget = targetOffset - scrollOffset;
			// The step may not divide the distance evenly, so passing the target in the direction
			// of travel also ends the scroll there.
			if(offsetFromTarget == 0)
				scrollStep = 0;
			else if((scrollDelta > 0 && offsetFromTarget < 0) || (scrollDelta < 0 && offsetFromTarget > 0))
			{
				scrollOffset = targetOffset;
				scrollStep = 0;
			}

			// Each animation step forces a repaint, so the scroll keeps moving on every accept
			// call until it stops.
			dirtyFlag = true;
		}

		// locked is set in layoutAt when a style is a color cursor, which repaints the panel on
		// every call.
		dirtyFlag |= force || locked;
		if(dirtyFlag)
		{
			Graphics graphics = (Graphics)g;

			// Paint the background
			MainCanvas.instance.pushClip(graphics, layout_x, layout_y, maxWidth, maxHeight);
			// Fill with the back style
			MainCanvas.instance.fillCursorRect(graphics, backStyle, layout_x, layout_y, maxWidth, maxHeight);

			// Paint the visible lines
			int line_y = layout_y + (padding-scrollOffset) % lineHeight;

			// Java's % keeps the dividend's sign: with padding 2, lineHeight 12 and offset 30,
			// line_y starts 4 pixels above the top and firstLine is 28/12 = 2; at offset 0, line_y
			// is 2 pixels down and firstLine is 0.
			int firstLine = (scrollOffset-padding)/lineHeight;
			// visibleCount already counts two extra lines for lines cut off at the top and bottom,
			// and this clamp stops at the last line of text.
			int linesDisplayed = Math.min(model.lineCount - firstLine, visibleCount);

			// Apply the text style
			MainCanvas.instance.applyColor(graphics, textStyle);

			int line_x = layout_x + padding;
			// Centered text is drawn from the middle of the content width.
			if(centered) line_x += contentWidth/2;

			renderer.drawLines(graphics, model, firstLine, linesDisplayed, line_x, line_y, false);

			// Paint the scroll indicator
			switch(scrollMode)
			{
				case 1: // draw scroll bar
					// The bar sits inside the right edge; it is passed the current offset,
					// maxOffset+maxHeight and maxHeight.
					MainCanvas.instance.drawScrollBar(graphics, layout_x+maxWidth-scrollBarWidth, layout_y, scrollBarWidth, maxHeight, false, scrollOffset, maxOffset+maxHeight, maxHeight, thumbColor, trackColor, insetThumb);
					break;
				case 2: // draw scroll buttons
					// Arrow cells are square regions of one strip: the first cell goes at the top
					// while the text can scroll up, the third at the bottom while it can scroll
					// down.
					if(scrollOffset > 0)
						graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight*0, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, layout_x+(this.maxWidth/2), layout_y, Graphics.TOP | Graphics.HCENTER);
					if(scrollOffset < maxOffset)
						graphics.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight*2, 0, MainCanvas.scrollArrowsHeight, MainCanvas.scrollArrowsHeight, 0, layout_x+(this.maxWidth/2), layout_y+maxHeight, Graphics.BOTTOM | Graphics.HCENTER);
					break;
			}

			MainCanvas.instance.popClip(graphics);
			painted = true;
		}

		// Cleared even when nothing was painted, so only a new change, force or locked repaints.
		dirtyFlag = false;

		return painted;
	}
	public boolean handleEvent(int event, int event_x)
	{
		boolean handled = false;

		switch(event)
		{
			// Events 6 and 7 move a third of the height up or down, clamped to 0 and maxOffset. At
			// a limit they return false, so an enclosing WidgetGroup on the 6/7 axis can move the
			// focus instead. When the text is shorter than the area, maxOffset is negative and
			// neither event scrolls.
			case 6:
				if(targetOffset <= 0)
					return false;
				targetOffset -= this.maxHeight/3;
				if(targetOffset < 0)
					targetOffset = 0;
				handled = true;
				break;
			case 7:
				if(targetOffset >= maxOffset)
					return false;
				targetOffset += this.maxHeight/3;
				if(targetOffset > maxOffset)
					targetOffset = maxOffset;
				handled = true;
				break;
		}

		// Process smooth scrolling
		if(smoothScroll)
		{
			int scrollDelta = targetOffset - scrollOffset;
			if(scrollDelta != 0)
			{
				// For example, a distance of 30 with stepDivisor 4 gives steps of 7; a distance of
				// 3 gives 0, which becomes 1.
				scrollStep = scrollDelta/stepDivisor;
				// Make sure we don't have 0 scroll
				if(scrollStep == 0)
					scrollStep = scrollDelta > 0 ? 1 : -1;
			}
		}
		else
		{
			// Without smooth scrolling the jump is immediate, and any event, handled or not, marks
			// the panel dirty.
			scrollOffset = targetOffset;
			dirtyFlag = true;
		}

		return handled;
	}

	public void readDetails(Table table)
	{
		MainCanvas.instance.readCursor(table, titleCursor, this, null);
		// Only a cursor whose hash is 1 replaces the text; any other leaves the current text as it
		// is.
		if(titleCursor.hash != 1)
			return;

		setTitle((char[])titleCursor.value);
	}
	public Dimensions readAttributes(int id, Table table)
	{
		Node path = new Node();
		// The style keys below are read from sub-table 0x2 of the given table, not from the table
		// itself.
		table = (Table)table.getObject(4, 0x2, null);
		ResourceManager.readParams(textStyle, (short)11, table, path);
		ResourceManager.readParams(backStyle, (short)12, table, path);
		// The index is resolved to a FontRenderer later, in layoutAt.
		rendererIndex = table.findValue((short)0xE);

		return null;
	}

	public boolean isReady()
	{
		return true;
	}

	public boolean layoutAt(int mode, int width, int height, int available_x, int available_y, int parent_x, int parent_y, boolean force) 
	{
		// Recomputed on each layout from the two styles, then read by accept to decide on forced
		// repaints.
		locked = false;

		// Apply any current state from the resource
		CacheNode frame = ResourceManager.instance.pushNode(handle);
		frame.applyResult(textStyle);
		locked |= MainCanvas.isColorCursor(textStyle);
		frame.applyResult(backStyle);
		locked |= MainCanvas.isColorCursor(backStyle);

		// Fetch text renderer
		renderer = (FontRenderer)frame.get(rendererIndex);

		// Set new styles/renderer
		model.setRenderer(backStyle, textStyle, renderer);

		// The push and pop on handle must pair up, so styles and renderer are read between them.
		ResourceManager.instance.popNode(handle);

		// Store the assigned size
		this.maxWidth = width;
		this.maxHeight = height;

		// Line height and the number of lines that fit
		lineHeight = renderer.getLineHeight();
		// Two extra lines cover a line cut off at the top and one cut off at the bottom.
		visibleCount = this.maxHeight/lineHeight+2;

		// Width available for the text
		contentWidth = this.maxWidth - (padding*2);

		// Leave room for the scroll bar
		if(scrollMode == 1)
			contentWidth -= scrollBarWidth;
		// The width passed here is the area minus padding on both sides and, in bar mode, the bar
		// width.
		renderer.wrapLines(model, contentWidth);

		// After wrapping, the largest offset is lineCount*lineHeight - maxHeight + 2*padding; for
		// example, 10 lines of 12 in a height of 100 with padding 2 give 24.
		if(centered)
			renderer.measureLines(model, 1);

		// Largest scroll offset
		maxOffset = model.lineCount*lineHeight - this.maxHeight+(padding*2);

		level = 0;
		markDirty();

		return false;
	}

	public void clearState()
	{
		super.clearState();

		renderer = null;
		centered = false;
		model.release();
		padding = 2;
		visibleCount = 0;
		scrollOffset = 0;
		targetOffset = 0;
		maxOffset = 0;
		scrollStep = 0;

		textStyle.clear();
		backStyle.clear();
		rendererIndex = 0;

		renderer = null;
		contentWidth = 0;
		model.reset();
		titleCursor.clear();
		lineHeight = 0;

		scrollMode = 1;
		scrollBarWidth = 8;
		thumbColor = 0xCCCCCC;
		trackColor = 0x888888;
		insetThumb = true;

		smoothScroll = true;
		smoothScroll = false;
		// Ends with smoothScroll false, matching the constructor rather than the field's declared
		// value.
		stepDivisor = 4;
	}
}
