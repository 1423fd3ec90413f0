/*
 * Shows a scrollable group in two modes: collapsed, only the active child is laid out and painted,
 * with an icon cell from MainCanvas.scrollArrows on its right; expanded, it defers to
 * ScrollableGroup. A FIRE event (type 0) flips the mode. Expanding focuses the active child and
 * makes this widget the root screen. Collapsing refocuses this widget and calls showRootScreen.
 * The active child starts as the first added child, and readDetails can move it to the child whose
 * text matches this item's text. Methods such as canFocus, layoutAt, accept and onRemoved branch
 * on expandState, so a new mode needs handling in each of them.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;

import unnamed.Dimensions;
import unnamed.DocumentSession;
import unnamed.HashedBytes;
import unnamed.Item;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

/**
 * Collapsed (expandState 0) it shows only the active child plus an icon. Expanded (expandState 1) it behaves
 * as a full ScrollableGroup.
 */
public class ExpandableItem
extends ScrollableGroup
{
	/**
	 * Only handleEvent changes this field, and it moves it only between 0 and 1.
	 */
	private int expandState;


	public ExpandableItem()
	{
		this.expandState = 0;
		horizontal = false;
		scrollMode = 2;
		marginTop = 10;
		marginBottom = 10;
		marginLeft = 10;
		marginRight = 10;
	}


	public boolean canFocus()
	{
		if (expandState == 1)
		{
			return super.canFocus();
		}
		// A collapsed item is always focusable, so it can receive the FIRE event that expands it.
		return true;
	}


	public boolean handleEvent(int eventType, int direction)
	{
		if (eventType == 0)
		{
			switch (expandState)
			{
				case 0:
					this.expandState = 1;
					// Expanding needs a non-null activeChild, which addChild sets from the first
					// child added.
					activeChild.requestFocus();
					MainCanvas.instance.setRootScreen(this);
					return true;

				case 1:
					this.expandState = 0;
					requestFocus();
					MainCanvas.instance.showRootScreen(this);
					return true;

				default:
					break;
			}
		}

		if (expandState == 1)
		{
			return super.handleEvent(eventType, direction);
		}

		// While collapsed, any event other than FIRE is left unhandled by returning false.
		return false;
	}


	public void addChild(Widget item)
	{
		super.addChild(item);

		// Only the first child becomes active here; later children never replace it.
		if (activeChild == null)
		{
			activeChild = item;
		}
	}


	public void readDetails(Table source)
	{
		super.readDetails(source);

		if (text != null)
		{

			// The first child whose text has equal characters wins. If none matches, activeChild
			// stays the first child added.
			for (int i = 0; i < childCount; ++i)
			{
				if (HashedBytes.equalChars(text, children[i].text))
				{
					focusIndex = i;

					activeChild = children[focusIndex];

					break;
				}
			}
		}
	}


	public Dimensions readAttributes(int hash, Table source)
	{
		super.readAttributes(hash, source);

		// Forces vertical stacking whatever orientation the attributes set in
		// super.readAttributes.
		horizontal = false;

		return null;
	}


	public void activate()
	{
		if (expandState == 1)
		{
			super.activate();
		}
		else
		{
			if (activeChild != null)
			{
				activeChild.activate();
			}
		}

		// Focus is requested in both modes, after the activation is forwarded.
		requestFocus();
	}


	public void deactivate()
	{
		// The actions of style 106 run before active is cleared and before the active child is
		// deactivated.
		Item style = getStyle(106);

		if (style != null)
		{
			DocumentSession.instance.runActions(style, this);
		}

		active = false;

		if (activeChild != null)
		{
			activeChild.deactivate();
		}

		requestFocus();
	}


	public boolean layoutAt(int mode, int maxW, int maxH, int prefW, int prefH, int minW, int minH, boolean force)
	{
		if (expandState == 1)
		{
			return super.layoutAt(mode, maxW, maxH, prefW, prefH, minW, minH, force);
		}

		locked = false;

		ResourceManager.instance.pushNode(this.handle).applyResult(this.styleData);

		locked = locked | MainCanvas.isColorCursor(this.styleData);

		// A pass that is not forced at level 1 keeps this item's size. It re-lays the active child
		// only when that child's level is above 0, reusing the child's last maxWidth and maxHeight
		// as bounds, and it still pops the pushed node.
		if (!force && this.level == 1)
		{
			if (activeChild.level > 0 || force)
			{
				activeChild
						.layoutAt(2, activeChild.maxWidth, activeChild.maxHeight, activeChild.maxWidth, -1, maxW, 0,
								force);
			}

			this.level = 0;

			ResourceManager.instance.popNode(this.handle);

			return false;
		}

		maxWidth = maxW;

		// Reserves room for the icon on the right, while -1 stays unbounded. A maxW of 200 with
		// scrollArrowsHeight 16 gives the child 184.
		if (maxW != -1)
		{
			maxW = maxW - MainCanvas.scrollArrowsHeight;
		}

		if (prefW != -1)
		{
			prefW = prefW - MainCanvas.scrollArrowsHeight;
		}

		activeChild.layoutAt(mode, maxW, maxH, prefW, prefH, minW, minH, force);

		// The outer width adds the icon back: a child width of 184 plus 16 gives 200. The height
		// is the child's alone.
		maxWidth = activeChild.maxWidth + MainCanvas.scrollArrowsHeight;
		maxHeight = activeChild.maxHeight;

		ResourceManager.instance.popNode(this.handle);

		level = 0;

		markDirty();

		return false;
	}


	public boolean accept(Object ctx, int xOffset, int yOffset, boolean dirty)
	{
		if (expandState == 1)
		{
			return super.accept(ctx, xOffset, yOffset, dirty);
		}

		boolean result = false;

		Graphics g = (Graphics) ctx;

		// A locked item, one whose style has a colour cursor, repaints on every pass.
		dirty = dirty | (dirtyFlag || locked);

		if (dirty)
		{
			result = true;

			Node background;

			// The background comes from the active child's render info so that both match, and
			// falls back to this item's own style.
			if (activeChild != null)
			{
				background = activeChild.getRenderInfo();
			}
			else
			{
				background = styleData;
			}

			MainCanvas.instance.fillCursorRect(g, background, xOffset, yOffset, maxWidth, maxHeight);
		}

		if (activeChild != null)
		{
			result = result | activeChild.accept(ctx, xOffset, yOffset, dirty);

			// The icon is moved down by the child's top margin so that it lines up with the
			// child's content.
			yOffset = yOffset + activeChild.marginTop;
		}

		if (dirty)
		{
			// Draws the third scrollArrowsHeight cell of the strip. Anchor 24 is RIGHT | TOP, so its right
			// edge sits at xOffset + maxWidth.
			g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight,
					MainCanvas.scrollArrowsHeight, 0, xOffset + maxWidth, yOffset, 24);
		}

		// The dirty flag is cleared after each paint, so only new changes or a locked style
		// trigger the next repaint.
		dirtyFlag = false;

		return result;
	}


	public void onRemoved()
	{
		if (expandState == 1)
		{
			super.onRemoved();
		}

		if (activeChild != null)
		{
			activeChild.onRemoved();
		}
	}


	/**
	 * The text mirrors the active child's text, and is null when there is no child.
	 */
	public char[] getText()
	{
		if (activeChild != null)
		{
			return activeChild.getText();
		}
		return null;
	}
}
