/*
 * Lays out and paints a bar of up to three widgets in columns. The widgets come from the source
 * table in readDetails, and each column can be replaced by a text slot. applyStates sets the slot
 * texts, and a column with slot text paints the slot instead of its widget. layoutAt must run
 * before accept, because it styles the slot editors and sets the sizes that painting places
 * content by. The first column paints at the left, the second at the right and the third from one
 * third of the width. Events 1 and 2 reach the first and second widgets as FIRE (event 0).
 */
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

public class MenuPanel
extends Widget
{
	public Node textStyle;

	public Node backStyle;

	private Widget firstItem;

	private Widget secondItem;

	private Widget thirdItem;

	private TextEditor firstSlot;

	private TextEditor secondSlot;

	private TextEditor thirdSlot;

	/**
	 * This counts addChild calls so that children fill the first, second and third widgets in
	 * order; from the fourth call on, children are dropped. Only readDetails resets it.
	 */
	private int addCount;


	public MenuPanel()
	{
		this.textStyle = new Node();
		this.backStyle = new Node();
		this.firstItem = null;
		this.secondItem = null;
		this.thirdItem = null;
		this.firstSlot = new TextEditor();
		this.secondSlot = new TextEditor();
		this.thirdSlot = new TextEditor();
		this.firstSlot.itemType = 1;
		this.secondSlot.itemType = 1;
		this.thirdSlot.itemType = 1;
	}


	public void applyStates(Item[] states)
	{
		boolean updated = false;

		// States map crosswise: index 1 feeds the first slot, 2 the second and 0 the third, so the
		// array needs at least three entries. The non-short-circuit | makes all three slots update
		// even after one reports a change.
		updated = updateSlot(1, firstSlot, states) | updated;

		updated = updateSlot(2, secondSlot, states) | updated;

		updated = updateSlot(0, thirdSlot, states) | updated;

		if (updated)
		{
			requestFocus();
		}
	}


	private boolean updateSlot(int index, TextEditor slot, Item[] states)
	{
		char[] old = slot.text;

		if (states[index] != null)
		{
			slot.text = states[index].signature;
		}
		else
		{
			slot.text = null;
		}

		// Reports a change only when the characters differ, so focus is requested only on a real
		// text change.
		return !HashedBytes.equalChars(old, slot.text);
	}


	public boolean accept(Object ctx, int xOffset, int yOffset, boolean dirty)
	{
		boolean result = false;

		// The bar registers itself as the overlay screen on every paint.
		MainCanvas.instance.setOverlayScreen(this);

		Graphics g = (Graphics) ctx;

		MainCanvas.instance.pushClip(g, xOffset, yOffset, maxWidth, maxHeight);

		// Slot text is painted only on a dirty pass, but a column with slot text still sets result
		// to true.
		dirty |= locked;

		dirtyFlag |= dirty;

		if (dirtyFlag)
		{
			MainCanvas.instance.fillCursorRect(g, backStyle, xOffset, yOffset, maxWidth, maxHeight);

			result = true;
		}

		// Slot text takes priority over the widget in the same column.
		if (firstSlot.text != null)
		{
			if (dirtyFlag)
			{
				firstSlot.paint(g, xOffset, yOffset, dirtyFlag);
			}

			result = true;
		}
		else if (firstItem != null)
		{
			result = result | firstItem.accept(g, xOffset, yOffset, dirtyFlag);
		}

		if (secondSlot.text != null)
		{
			if (dirtyFlag)
			{
				// The second slot starts two thirds across: a width of 240 gives xOffset + 160.
				// The widget variant is right-aligned by its own width.
				secondSlot.paint(g, xOffset + maxWidth - maxWidth / 3, yOffset, dirtyFlag);
			}

			result = true;
		}
		else if (secondItem != null)
		{
			result = result
					| secondItem.accept(g, xOffset + maxWidth - secondItem.maxWidth, yOffset, dirtyFlag);
		}

		if (thirdSlot.text != null)
		{
			if (dirtyFlag)
			{
				// The third slot starts one third across, so a width of 240 gives xOffset + 80,
				// while thirdItem is painted at xOffset.
				thirdSlot.paint(g, xOffset + maxWidth / 3, yOffset, dirtyFlag);
			}

			result = true;
		}
		else if (thirdItem != null)
		{
			result = result | thirdItem.accept(g, xOffset, yOffset, dirtyFlag);
		}

		MainCanvas.instance.popClip(g);

		dirtyFlag = false;

		return result;
	}


	public void onRemoved()
	{
		if (firstItem != null)
		{
			firstItem.onRemoved();
		}

		if (secondItem != null)
		{
			secondItem.onRemoved();
		}

		if (thirdItem != null)
		{
			thirdItem.onRemoved();
		}
	}


	public boolean handleEvent(int eventType, int direction)
	{
		boolean handled = false;

		switch (eventType)
		{
			// Only events 1 and 2 are routed, each as FIRE to one widget. The third widget and all
			// other events get nothing.
			case 1:
				if (firstItem != null)
				{
					handled = firstItem.handleEvent(0, direction);
				}
				break;
			case 2:
				if (secondItem != null)
				{
					handled = secondItem.handleEvent(0, direction);
				}
				break;
		}

		return handled;
	}


	public void readDetails(Table source)
	{
		Table item;

		Node path = new Node();
		addCount = 0;

		// Each table found under key 4/21 is loaded as a tile using its key-250 value as style.
		// The shared path object advances the search between calls.
		while (null != (item = (Table) source.getObject(4, 21, path)))
		{
			int style = item.findValue((short) 250);

			addChild(ResourceManager.instance.loadTile(DocumentSession.instance.documentId, style, item));
		}
	}


	public void addChild(Widget item)
	{
		switch (addCount++)
		{
			case 0:
				firstItem = item;
				break;
			case 1:
				secondItem = item;
				break;
			case 2:
				thirdItem = item;
				break;
			default:
				return;
		}

		item.setParent(this);
	}


	public Dimensions readAttributes(int page, Table record)
	{
		Node path = new Node();

		ResourceManager.readParams(textStyle, (short) 11, record, path);

		ResourceManager.readParams(backStyle, (short) 12, record, path);

		return null;
	}


	public boolean isReady()
	{
		return false;
	}


	public boolean layoutAt(int mode, int availableWidth, int availableHeight, int arg3, int arg4, int arg5, int arg6, boolean force)
	{
		locked = false;

		CacheNode frames = ResourceManager.instance.pushNode(handle);

		frames.applyResult(backStyle);
		locked = locked | MainCanvas.isColorCursor(backStyle);

		frames.applyResult(textStyle);
		locked = locked | MainCanvas.isColorCursor(textStyle);

		firstSlot.setRenderer(null, textStyle, MainCanvas.instance.titleFont);
		secondSlot.setRenderer(null, textStyle, MainCanvas.instance.titleFont);
		thirdSlot.setRenderer(null, textStyle, MainCanvas.instance.titleFont);

		maxWidth = availableWidth;

		// thirdSlot is set in the constructor and never reassigned, so this test is true and each
		// column is maxWidth / 3: a width of 240 gives 80.
		boolean hasThirdColumn = thirdItem != null || thirdSlot != null;

		int columnWidth = hasThirdColumn ? maxWidth / 3 : (maxWidth - 10) / 2;
		maxHeight = 0;

		if (firstSlot.text != null)
		{
			firstSlot.layout(columnWidth, 0, 1, 512, 0, 0, 0, 0, -1, -1, -1);
			firstSlot.arrange();

			maxHeight = Math.max(maxHeight, firstSlot.height);
		}
		else if (firstItem != null)
		{
			firstItem.layoutAt(2, columnWidth, availableHeight, columnWidth, -1, -1, -1, force);

			maxHeight = firstItem.maxHeight;
		}

		if (secondSlot.text != null)
		{
			secondSlot.layout(columnWidth, 0, 1, 2048, 0, 0, 0, 0, -1, -1, -1);
			secondSlot.arrange();

			maxHeight = Math.max(maxHeight, secondSlot.height);
		}
		else if (secondItem != null)
		{
			secondItem.layoutAt(2, columnWidth, availableHeight, columnWidth, -1, -1, -1, force);

			maxHeight = Math.max(maxHeight, secondItem.maxHeight);
		}

		if (thirdSlot.text != null)
		{
			thirdSlot.layout(columnWidth, 0, 1, 1024, 0, 0, 0, 0, -1, -1, -1);
			thirdSlot.arrange();

			maxHeight = Math.max(maxHeight, thirdSlot.height);
		}
		else if (thirdItem != null)
		{
			// The third widget gets the full width as its maximum but the column width as its
			// preferred width.
			thirdItem.layoutAt(2, maxWidth, availableHeight, columnWidth, -1, -1, -1, force);

			maxHeight = Math.max(maxHeight, thirdItem.maxHeight);
		}

		// The node pushed for handle above must be popped on every return path.
		ResourceManager.instance.popNode(handle);

		level = 0;

		markDirty();

		return false;
	}


	public void onPostLayout()
	{
		if (thirdItem != null)
		{
			thirdItem.onPostLayout();
		}

		if (firstItem != null)
		{
			firstItem.onPostLayout();
		}

		if (secondItem != null)
		{
			secondItem.onPostLayout();
		}
	}


	public void clearState()
	{
		// The slot editors are kept and only their texts are cleared. addCount is reset only by
		// the next readDetails.
		super.clearState();

		this.firstItem = null;
		this.secondItem = null;
		this.thirdItem = null;
		this.firstSlot.text = null;
		this.secondSlot.text = null;
		this.thirdSlot.text = null;
	}
}
