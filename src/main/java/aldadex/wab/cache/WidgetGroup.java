/*
 * Holds a fixed-capacity list of child widgets, lays them out one after another along one axis and
 * passes painting, focus, save and restore calls down to them. readAttributes must run before
 * readDetails: it sizes the children array from the number of weight entries and sets
 * initialFocus, and readDetails then creates one child per content table. layoutAt lays out
 * zero-weight children first and splits what is left among the weighted children in proportion to
 * weight. accept paints the background, fill and decoration, then each child at its stored
 * position. handleEvent lets the focused child try each event first and otherwise moves the focus
 * to the nearest ready child along the axis.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CacheNode;
import unnamed.Dimensions;
import unnamed.DocumentSession;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

public class WidgetGroup extends Widget {
	public WidgetGroup() {
		super();
	}

	/**
	 * Allocated by readAttributes with one slot per weight entry; addChild fills the slots in
	 * order.
	 */
	protected Widget[] children;
	protected int childCount;
	public boolean vertical;
	private int initialFocus;
	/**
	 * Index of the focused child; it is saved by onIndex and restored by fillArray.
	 */
	protected int focusIndex;

	/**
	 * Children are visited from last to first here and in onRemoved.
	 */
	public void onPostLayout() {
		int i = childCount-1;
		for(; i >= 0; --i)
			children[i].onPostLayout();
	}

	/**
	 * Set from the first 0x6 entry in readDetails and pushed around handle during layoutAt.
	 */
	public CacheNode resourceRef = null;
	public Node layoutState = new Node();
	public TextEditor decoration;
	public Image backgroundImage;
	/**
	 * Child slots are nulled before the array itself is dropped, and childCount goes back to 0 so
	 * addChild starts over.
	 */
	public void clearState()
	{
		super.clearState();

		// clean up the decoration
		decoration = null;
		backgroundImage = null;
		
		// clean up the children
		int i = childCount -1;
		for(; i >= 0; --i)
			children[i] = null; // GC children
		childCount = 0;
		children = null;

		// clean up group-specific state
		focusIndex = 0;
		vertical = false;
	}


	/**
	 * Tells MainCanvas whether a ready child comes before the focused one, passing the axis with
	 * it.
	 */
	public void updateLeftArrow()
	{
		if(hasPrevious(focusIndex, false))
			MainCanvas.instance.setFlagPair(true, vertical);
		else
			MainCanvas.instance.setFlagPair(false, vertical);
	}
	public void updateRightArrow()
	{
		if(hasNext(focusIndex, false))
			MainCanvas.instance.setHeldFlagPair(true, vertical);
		else
			MainCanvas.instance.setHeldFlagPair(false, vertical);
	}
	/**
	 * Only earlier children that are ready count; the scan stops at the first one found.
	 */
	protected boolean hasPrevious(int index, boolean wrap)
	{
		for(int i = index-1; i >= 0; --i)
		{
			if(children[i].isReady())
				return true;
		}

		return false;
	}

	protected boolean hasNext(int index, boolean wrap)
	{
		// True if a later child can take the focus
		for(int i = index+1; i < childCount; ++i)
		{
			if(children[i].isReady())
				return true;
		}

		return false;
	}

	public void activate() {
		super.activate();

		// Focus the next ready child
		while(focusIndex < childCount && !children[focusIndex].isReady())
			++focusIndex;
		// If nothing from focusIndex on is ready, the search starts again at 0; if no child is
		// ready at all it returns with focusIndex equal to childCount and activeChild as it was.
		if(focusIndex >= childCount)
		{
			// Wrap around if there's any children
			focusIndex = 0;
			while(focusIndex < childCount && !children[focusIndex].isReady())
				++focusIndex;
			
			// No children found
			if(focusIndex == childCount)
				return;
		}

		// The arrow flags are updated before the child is activated.
		if(focusIndex >= 0 && focusIndex < childCount)
		{
			activeChild = children[focusIndex];
			updateLeftArrow();
			updateRightArrow();

			activeChild.activate();
		}
		else // No children to focus
		{
			focusIndex = -1;
			activeChild = null;
		}
	}


	/**
	 * The focused child gets the event first; only when it returns false does the group try
	 * applyStyleAt and then focus movement.
	 */
	public boolean handleEvent(int event, int event_x) {
		boolean ret = false;
		if(null != activeChild) {
			ret = activeChild.handleEvent(event, event_x);
		}

		if(!ret) {
			if(applyStyleAt(event))
				return true;

			// move the focus between children along the group's axis
			int left, right;
			// A vertical group moves focus with events 4 and 5, a horizontal one with 6 and 7.
			if(vertical) {
				left = 4;
				right = 5;
			} else {
				left = 6;
				right = 7;
			}

			int nextPos = focusIndex;

			// Children that are not ready are skipped; for example, with focus at 2 and children 1
			// and 0 not ready, nextPos runs to -1 and the check below keeps the focus where it is.
			if(event == left && focusIndex > 0)
				for(nextPos = focusIndex-1; nextPos >= 0 && !children[nextPos].isReady(); --nextPos) ;
			else if(event == right && focusIndex < childCount-1)
				for(nextPos = focusIndex+1; nextPos < childCount && !children[nextPos].isReady(); ++nextPos) ;

			// The old child is deactivated before the new one is activated, and the arrows are
			// updated for the new position.
			if(nextPos != focusIndex && nextPos >= 0 && nextPos < childCount) {
				activeChild.deactivate();

				focusIndex = nextPos;
				activeChild = children[focusIndex];

				activeChild.activate();
				ret = true;
				updateLeftArrow();
				updateRightArrow();
			}

		}

		return ret;
	}

	/**
	 * When every slot is full, the child is dropped without any error.
	 */
	public void addChild(Widget child) {
		if(childCount < children.length) {
			children[childCount] = child;
			++childCount;
			child.setParent(this);
		}
	}

	public void readDetails(Table table) {
		super.readDetails(table);

		// initialFocus comes from readAttributes, so that call must already have happened.
		focusIndex = initialFocus;

		Node scratch = new Node();

		Node entry = null;
		int entryCount = 0;
		// The first entry sets resourceRef and each later one overwrites this.handle, so the last
		// one wins.
		while((entry = (Node)table.getObject(0, 0x6, scratch)) != null)
		{
			if(entryCount++ == 0)
			{
				// Only a group with no parent registers its resource node as the session listener.
				resourceRef = ResourceManager.instance.getNode(DocumentSession.instance.documentId, entry.param);
				if(parent == null)
					MainCanvas.instance.setSessionListener(resourceRef);
			}
			else
				this.handle = ResourceManager.instance.getNode(DocumentSession.instance.documentId, entry.param);
		}

		Node node = new Node();
		Table content;
		// Each 0x15 sub-table becomes one child, created from the widget id under key 250 and
		// added in table order.
		while(null != (content = (Table)table.getObject(4, 0x15, node)))
		{
			int widgetId = content.findValue((short)250);

			// create the child widget
			addChild(ResourceManager.instance.loadTile(DocumentSession.instance.documentId, widgetId, content));
		}
	}

	/**
	 * The group's own names come first, then each child's in order, with pos carried through so
	 * entries follow one another.
	 */
	public int collectNames(char[][] names, Widget[] widgets, int pos)
	{
		pos = super.collectNames(names, widgets, pos);

		int i = 0;
		for(; i < childCount; i++)
			pos = children[i].collectNames(names, widgets, pos);

		return pos;
	}


	public Dimensions readAttributes(int hash, Table table) {
		super.readAttributes(hash, table);
		Dimensions ret = null;

		// Read items and values
		Node scratch = new Node();
		Node weightCursor = new Node();
		ResourceManager.readParams(layoutState, (short)0xC, table, scratch);

		// The group is vertical only when key 0x36 holds 2; any other value or a missing key makes
		// it horizontal.
		vertical = 0x2 == table.findValue((short)0x36);

		// One weight is read for each 0x34 entry, and the same count sets how many children the
		// group can hold.
		int weightCount = table.countKey(0, 0x34);
		childWeights = new int[weightCount];
		int i = 0;
		for(; i < weightCount; i++)
			childWeights[i] = ((Node)table.getObject(0, 0x34, weightCursor)).param;

		// A missing focus key gives -1, which falls back to the first child.
		initialFocus = table.findValue((short)0x50);
		if(initialFocus == -1)
			initialFocus = 0;

		children = new Widget[weightCount];

		// Read the decoration
		TextEditor editor = MainCanvas.instance.obtainItem(this);
		Node cursor = new Node();

		editor.setItem(MainCanvas.instance.readCursor(table, cursor, null, null), -1);
		// The editor is always obtained but kept as the decoration only when the cursor read
		// something with a positive hash.
		if(cursor.hash > 0)
			decoration = editor;

		return ret;
	}

	/**
	 * Writes the focus index, then lets each child write its data at the same pos.
	 */
	public void onIndex(int pos)
	{
		// Save the selected item
		DocumentSession.instance.appendFrame(pos, new Integer(focusIndex));

		// save handles
		int i = 0;
		for(; i < childCount; i++)
			children[i].onIndex(pos);
	}

	/**
	 * Reads back in the same order that onIndex wrote: the focus index first, then each child's
	 * data in child order, and returns the next unread position.
	 */
	public int fillArray(Object[] dataFrame, int pos)
	{
		// load the selected item
		focusIndex = ((Integer)dataFrame[pos++]).intValue();

		//load handles
		int i = 0;
		for(; i < childCount; i++)
			pos = children[i].fillArray(dataFrame, pos);

		return pos;
	}

	public boolean isReady()
	{
		return true;
	}

	/**
	 * resourceRef is pushed before handle, and both branches pop them in reverse order.
	 */
	public boolean layoutAt(int offset_x, int width, int height, int available_x, int available_y, int parent_x, int parent_y, boolean force) {
		locked = false;

		// Apply content
		ResourceManager.instance.pushNode(resourceRef);
		ResourceManager.instance.pushNode(handle).applyResult(layoutState);
		locked |= MainCanvas.isColorCursor(layoutState);

		// Find the remaining space
		int fullWidth = width-borderLeft-borderRight-marginLeft-marginRight;
		int fullHeight = height-borderTop-borderBottom-marginTop-marginBottom;

		// compute the decoration's margins
		int remWidth = fullWidth;
		int remHeight = fullHeight;
		if(decoration != null)
			decoration.layout(fullWidth, fullHeight, 1, 4680, borderLeft, borderRight, borderTop, borderBottom, -1, -1, -1);

		// A full layout runs when forced or when level is not 1; otherwise children keep their
		// sizes and only those marked for layout are laid out again.
		if(force || level != 1)
		{
			int difference = 0;
			int totalWeight = 0;
			int i = childCount -1, z=0;

			// Extent across the layout axis
			int minor_size = vertical ? remHeight : remWidth;
			// A size of -1 means none was given, so the parent's value is used instead.
			if(minor_size == -1)
				minor_size = vertical ? parent_y : parent_x;

			maxWidth = remWidth;
			maxHeight = remHeight;

			// Compute the total weight of all children
			for(z = childWeights.length -1; z >= 0; z--)
				totalWeight += childWeights[z];

			// The space to share starts as the full extent on the other axis from minor_size, and
			// each zero-weight child's size is taken out of it.
			int natural_size = vertical ? remWidth : remHeight;

			int total_size = 0, minorMax = 0;
			// Layout zero-weight children at their own size first
			i = childCount -1;
			// Zero-weight children are laid out first, with -1 passed in the weighted size's
			// place, so their sizes are known before the rest is shared.
			if(childWeights != null)
			{
				for(; i >= 0; --i)
				{
					if(childWeights[i] == 0)
					{
						if(vertical)
						{
							children[i].layoutAt(2, -1, minor_size, -1, minor_size, 0, minor_size, force);
							if(children[i].maxHeight > minorMax)
								minorMax = children[i].maxHeight;
						}
						else
							children[i].layoutAt(2, minor_size, -1, minor_size, -1, minor_size, 0, force);
						natural_size -= children[i].getSize(vertical);
					}
				}
			}

			// Clamp the space left for the weighted children
			if(natural_size < 0)
			{
				// Zero-weight children can take more than the space available; weighted children
				// then get nothing rather than a negative size.
				natural_size = 0;
			}

			// Size each child sequentially
			for(i = 0; i <= childCount -1; ++i)
			{
				//Get the child's size
				int actualSize;
				// The last child gets whatever is left. With 100 left and weights 1, 1, 1, the
				// first child gets 33, the second 67*1/2 = 33 and the last the remaining 34, so
				// rounding loss goes to later children.
				if(i == childCount -1)
					actualSize = natural_size; // Absorb the slack
				else
					actualSize = weightedSize(i, natural_size, totalWeight);
				// For a zero-weight child this keeps the size from the first pass, which still
				// moves the next child's position.
				difference = children[i].getSize(vertical);

				// Layout the weighted child
				if(childWeights == null || childWeights[i] != 0)
				{
					// When vertical is true, the share is passed as the child's width with
					// remHeight as its height; otherwise the share is passed as the height.
					if(vertical)
					{
						children[i].layoutAt(2, actualSize, remHeight, actualSize, -1, actualSize, 0, force);
						if(children[i].maxHeight > minorMax)
							minorMax = children[i].maxHeight;
					}
					else
						children[i].layoutAt(2, remWidth, actualSize, remWidth, actualSize, remWidth, actualSize, force);

					// The space used and the weight are taken off after each child, so later
					// shares are worked out from what is actually left.
					difference = children[i].getSize(vertical);

					// Size the children and recompute height
					natural_size -= difference;
					if(childWeights != null)
						totalWeight -= childWeights[i];
				}

				if(vertical)
				{
					children[i].setPosition(total_size, 0);
					// In a vertical group the height becomes the tallest child plus borders and
					// margins, not the space that was offered.
					maxHeight = minorMax + borderTop + borderBottom + marginTop + marginBottom;
				}
				else
					children[i].setPosition(0, total_size);

				// Accumulate child size
				total_size += difference;
			}

			ResourceManager.instance.popNode(this.handle);
			ResourceManager.instance.popNode(resourceRef);

			level = 0;
			markDirty();
		}
		else // Keep the original extent
		{
			// Only relayout children that need it
			for(int i = childCount -1; i >= 0; --i)
			{
				// Children marked for layout, or all children when forced, are laid out again at
				// their current size.
				Widget child = children[i];
				if(child.level > 0 || force)
					child.layoutAt(2, child.maxWidth, child.maxHeight, remWidth, remHeight, fullWidth, 0, force);
			}

			level = 0;
			ResourceManager.instance.popNode(this.handle);
			ResourceManager.instance.popNode(resourceRef);

			return false;
		}

		return false;
	}

	private int[] childWeights; // Child weighting for layout
	/**
	 * With a total weight of 0 the child gets the whole amount, which also avoids dividing by
	 * zero.
	 */
	private int weightedSize(int i, int available, int totalWeight)
	{
		if(totalWeight == 0)
			return available;
		return available*childWeights[i]/totalWeight;
	}

	public void onData(Object data)
	{
		// The data is cast to Image, so anything else passed here throws ClassCastException.
		backgroundImage = (Image)data;
	}

	public boolean accept(Object o, int layout_x, int layout_y, boolean force)
	{
		boolean painted = false;
		Graphics g = (Graphics)o;

		// A dirty or locked group forces every child to repaint too, because force is passed down
		// to each.
		force |= dirtyFlag||locked;

		// Paint the group's background
		if(force && backgroundImage != null)
			g.drawImage(backgroundImage, layout_x, layout_y, Graphics.TOP|Graphics.LEFT);

		int childX = layout_x + borderLeft;
		int childY = layout_y + borderTop;

		// Paint the group's decoration
		if(force)
		{
			painted = true;
			// The fill starts inside the border and covers the content area plus both margins.
			MainCanvas.instance.fillCursorRect(g, layoutState, childX, childY, this.maxWidth + this.marginLeft + this.marginRight, this.maxHeight + this.marginTop + this.marginBottom);
			if(decoration != null)
				decoration.paint(g, childX, childY, force);
		}

		childX += marginLeft;
		childY += marginTop;

		// Paint the group's children
		int i = 0;
		for(; i < childCount; i++)
		{
			Widget w = children[i];
			// Children are placed inside border and margin at their positions from layoutAt, and
			// the result is true if any of them painted.
			painted |= w.accept(g, childX + w.positionX, childY + w.positionY, force);
		}

		dirtyFlag = false;

		return painted;
	}

	public void onRemoved() {
		int i = childCount-1;
		for(; i >= 0; --i)
			children[i].onRemoved();
	}
	
	/**
	 * The focus moves only if the changed widget is one of the children and is ready; the group is
	 * made active, the old child deactivated and the new one activated.
	 */
	public void propagateChange(Widget changedChild) {
		// Look for the child that changed
		Widget child;
		// Only a ready child that matches takes the focus; any other argument leaves focusIndex as
		// it was.
		for(int i = 0; i < childCount; i++) {
			child = children[i];
			if(child == changedChild && child.isReady()) {
				focusIndex = i;
				// Change focus to the child if it changed
				if(activeChild != child) {
					super.activate();

					// De-activate old
					if(activeChild != null)
						activeChild.deactivate();

					// Activate new
					activeChild = child;
					// After the new child is active, the arrows are updated and the parent is
					// told, so every group up the chain focuses on this branch.
					activeChild.activate();

					// Update the left/right arrows
					MainCanvas.instance.setFlagPair(true, vertical);
					updateLeftArrow();
					updateRightArrow();

					// Notify the parent
					if(parent != null)
						parent.propagateChange(this);
				}

				return;
			}
		}

		// When the argument is not a ready child of this group, the call just passes up to the
		// parent.
		if(parent != null)
			parent.propagateChange(this);
	}

}
