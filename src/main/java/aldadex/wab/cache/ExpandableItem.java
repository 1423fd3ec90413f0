package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;

import unnamed.CacheNode;
import unnamed.Dimensions;
import unnamed.DocumentSession;
import unnamed.HashedBytes;
import unnamed.Item;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

/**
 * Collapsed (state6 0) it shows only the active child plus an icon. Expanded (state6 1) it behaves
 * as a full ScrollableGroup.
 */
public class ExpandableItem
extends ScrollableGroup
{
	private int state6;


	public ExpandableItem()
	{
		this.state6 = 0;
		horizontal = false;
		scrollMode = 2;
		marginTop = 10;
		marginBottom = 10;
		marginLeft = 10;
		marginRight = 10;
	}


	public boolean canFocus()
	{
		if (state6 == 1)
		{
			return super.canFocus();
		}
		return true;
	}


	public boolean handleEvent(int eventType, int direction)
	{
		// Event 0 toggles. Expanding focuses the active child and makes this the root screen;
		// collapsing takes focus back and restores the root screen.
		if (eventType == 0)
		{
			switch (state6)
			{
				case 0:
					this.state6 = 1;
					activeChild.requestFocus();
					MainCanvas.instance.setRootScreen(this);
					return true;

				case 1:
					this.state6 = 0;
					requestFocus();
					MainCanvas.instance.showRootScreen(this);
					return true;

				default:
					break;
			}
		}

		// While collapsed, every other event is left unhandled.
		if (state6 == 1)
		{
			return super.handleEvent(eventType, direction);
		}

		return false;
	}


	public void addChild(Widget item)
	{
		super.addChild(item);

		// The first added child is active until readDetails finds a child whose text matches.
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


	public Dimensions readAttributes(int page, Table source)
	{
		super.readAttributes(page, source);

		// Forced vertical again after the superclass has read its attributes.
		horizontal = false;

		return null;
	}


	public void activate()
	{
		if (state6 == 1)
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

		requestFocus();
	}


	public void deactivate()
	{
		// Style 106 actions run before this item and its child are deactivated.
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


	public boolean layoutAt(int indent, int bounds, int top, int arg3, int arg4, int arg5, int arg6, boolean force)
	{
		if (state6 == 1)
		{
			return super.layoutAt(indent, bounds, top, arg3, arg4, arg5, arg6, force);
		}

		locked = false;

		CacheNode frames = ResourceManager.instance.pushNode(this.handle);

		frames.applyResult(this.styleData);

		locked = locked | MainCanvas.isColorCursor(this.styleData);

		// At level 1 without force, only the active child is laid out again, at its current size.
		if (!force && this.level == 1)
		{
			if (activeChild.level > 0 || force)
			{
				activeChild
						.layoutAt(2, activeChild.maxWidth, activeChild.maxHeight, activeChild.maxWidth, -1, bounds, 0,
								force);
			}

			this.level = 0;

			ResourceManager.instance.popNode(this.handle);

			return false;
		}

		maxWidth = bounds;

		// Reserves room for the icon on the right, while -1 stays unbounded. Bounds 200 with
		// scrollArrowsHeight 16 gives the child 184.
		if (bounds != -1)
		{
			bounds = bounds - MainCanvas.scrollArrowsHeight;
		}

		if (arg3 != -1)
		{
			arg3 = arg3 - MainCanvas.scrollArrowsHeight;
		}

		activeChild.layoutAt(indent, bounds, top, arg3, arg4, arg5, arg6, force);

		maxWidth = activeChild.maxWidth + MainCanvas.scrollArrowsHeight;
		maxHeight = activeChild.maxHeight;

		ResourceManager.instance.popNode(this.handle);

		level = 0;

		markDirty();

		return false;
	}


	public boolean accept(Object ctx, int xOffset, int yOffset, boolean dirty)
	{
		if (state6 == 1)
		{
			return super.accept(ctx, xOffset, yOffset, dirty);
		}

		boolean result = false;

		Graphics g = (Graphics) ctx;

		dirty = dirty | (dirtyFlag || locked);

		if (dirty)
		{
			result = true;

			Node background;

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

			// The icon is aligned with the child's top margin.
			yOffset = yOffset + activeChild.marginTop;
		}

		if (dirty)
		{
			// Draws the third scrollArrowsHeight cell of the strip. Anchor 24 is RIGHT | TOP, so its right
			// edge sits at xOffset + maxWidth.
			g.drawRegion(MainCanvas.scrollArrows, MainCanvas.scrollArrowsHeight * 2, 0, MainCanvas.scrollArrowsHeight,
					MainCanvas.scrollArrowsHeight, 0, xOffset + maxWidth, yOffset, 24);
		}

		dirtyFlag = false;

		return result;
	}


	public void onRemoved()
	{
		if (state6 == 1)
		{
			super.onRemoved();
		}

		if (activeChild != null)
		{
			activeChild.onRemoved();
		}
	}


	public char[] getText()
	{
		if (activeChild != null)
		{
			return activeChild.getText();
		}
		return null;
	}
}
