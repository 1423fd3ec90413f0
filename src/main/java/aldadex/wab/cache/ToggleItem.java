/*
 * A widget painted through a TextEditor and driven by a SlotSpec of per-state styles, borders,
 * margins and text limits. The state is 0 or 1 for inactive or active, plus 2 when a checkable
 * item (hasPriority) is toggled. Calls must go in order: readAttributes builds the spec,
 * readDetails loads five cursor buffers and creates the renderer through showBuffer, and layoutAt
 * then styles and sizes that renderer. Toggling goes through FIRE, canFocus or setSelected, and
 * each of them recomputes the state and shows the matching buffer.
 */
package aldadex.wab.cache;

import aldadex.wab.me.FontRenderer;
import unnamed.CacheNode;
import unnamed.Dimensions;
import unnamed.Node;
import unnamed.ResourceManager;
import unnamed.SlotSpec;
import unnamed.SpriteFrame;
import unnamed.Table;
import unnamed.Widget;

public class ToggleItem
extends Widget
{
	private SlotSpec animation;

	public TextEditor renderer;

	private Node[] buffers;

	private boolean toggled;

	/**
	 * With the default of 8, loading runs normally. Any other value makes readDetails and
	 * showBuffer return early and forces layout flags to 4680.
	 */
	public int state5;


	public ToggleItem()
	{
		this.animation = null;
		this.renderer = null;
		this.buffers = Node.createArray(5);
		this.toggled = false;
		this.state5 = 8;
	}


	public Dimensions readAttributes(int hash, Table record)
	{
		super.readAttributes(hash, record);

		this.animation = new SlotSpec();
		this.animation.load(record);
		this.animation.defaultValue = state5;

		return this.animation;
	}


	/**
	 * Replaces the spec wholesale with the callback data, which must be a SlotSpec.
	 */
	public void onCallback(int callbackType, Dimensions data)
	{
		this.animation = (SlotSpec) data;
	}


	public void readDetails(Table source)
	{
		if (state5 != 8)
		{
			return;
		}

		super.readDetails(source);

		// An item starts toggled only if it is checkable and the source holds at least one key-65
		// entry.
		toggled = animation.hasPriority && source.countKey(0, 65) > 0;

		MainCanvas.instance.readCursors(source, buffers, this);

		// This shows the buffer for the state held before loading, and updateFrameIndex then
		// recomputes the state and shows again.
		showBuffer(buffers[animation.childIndices[state]]);

		updateFrameIndex();
	}


	public void showBuffer(Node buffer)
	{
		if (state5 != 8)
		{
			return;
		}

		if (renderer == null)
		{
			renderer = MainCanvas.instance.obtainItem(this);
		}

		renderer.setItem(buffer, -1);

		requestFocus();
	}


	public void refocus()
	{
		showBuffer(buffers[animation.childIndices[state]]);
	}


	public void clearState()
	{
		super.clearState();

		renderer = null;

		Node.clearAll(buffers);

		animation = null;
		toggled = false;
		state5 = 8;
	}


	public boolean layoutAt(int mode, int width, int height, int widthLimit, int heightLimit, int minWidth, int minHeight, boolean force)
	{
		locked = false;

		CacheNode frames = ResourceManager.instance.pushNode(handle);

		SpriteFrame sprite = animation.children[state];

		// The renderer must already exist here, which needs readDetails or showBuffer to have run.
		Node render = renderer.backgroundStyle;
		render.copyFrom(sprite.firstSpan);

		frames.applyResult(render);
		locked = locked | MainCanvas.isColorCursor(render);

		Node selection = renderer.textStyle;
		selection.copyFrom(sprite.secondSpan);

		frames.applyResult(selection);
		locked = locked | MainCanvas.isColorCursor(selection);

		FontRenderer font = (FontRenderer) frames.get(sprite.fontIndex);

		renderer.setRenderer(render, selection, font);

		borderLeft = this.animation.borderLefts[state];
		borderTop = this.animation.borderTops[state];
		borderRight = this.animation.borderRights[state];
		borderBottom = this.animation.borderBottoms[state];

		marginLeft = animation.marginLefts[state];
		marginTop = animation.marginTops[state];
		marginRight = animation.marginRights[state];
		marginBottom = animation.marginBottoms[state];

		int layoutFlags = sprite.mode;

		if (state5 != 8)
		{
			layoutFlags = 4680;
		}

		renderer.layout(0, 0, 1, layoutFlags, borderLeft, borderRight, borderTop, borderBottom,
				animation.maxChars[state], animation.maxLines[state], animation.minLines[state]);

		int textWidth = renderer.width;
		// Outer width adds both side insets: text 100, borderLeft 4, borderRight 6 gives 110. A bound
		// of -1 is ignored. widthLimit is applied after minWidth, so it wins when the two conflict.
		maxWidth = textWidth + borderLeft + borderRight;

		if (minWidth != -1 && maxWidth < minWidth)
		{
			maxWidth = minWidth;
		}

		if (widthLimit != -1 && maxWidth > widthLimit)
		{
			maxWidth = widthLimit;
		}

		// Relays the text at the inner width. A widthLimit of 80 with borders 4 and 6 gives 70.
		if (maxWidth != textWidth)
		{
			renderer.layout(maxWidth - borderLeft - borderRight, 0, 1, layoutFlags, borderLeft, borderRight, borderTop, borderBottom,
					animation.maxChars[state], animation.maxLines[state], animation.minLines[state]);
		}

		maxHeight = renderer.height + borderTop + borderBottom;

		renderer.arrange();

		ResourceManager.instance.popNode(handle);

		level = 0;

		dirtyFlag = true;

		return false;
	}


	public boolean handleEvent(int eventType, int direction)
	{
		boolean handled = false;

		if (applyStyleAt(eventType))
		{
			return true;
		}

		// FIRE (event 0) toggles a checkable item through canFocus.
		return eventType == 0 ? canFocus() : handled;
	}


	/**
	 * Flips toggled for a checkable item and reports it handled. A non-checkable item returns
	 * false and changes nothing.
	 */
	public boolean canFocus()
	{
		boolean handled = false;

		if (animation.hasPriority)
		{
			setSelected(!toggled);

			handled = true;
		}

		return handled;
	}


	public boolean isDisabled()
	{
		return animation.hasPriority;
	}


	public boolean isReady()
	{
		return animation.enabled;
	}


	public void activate()
	{
		super.activate();

		MainCanvas.instance.setPendingScreen(this);

		dirtyFlag = true;

		updateFrameIndex();
	}


	public void deactivate()
	{
		super.deactivate();

		dirtyFlag = true;

		updateFrameIndex();
	}


	/**
	 * A checkable item that is toggled and active gives state 3, toggled and inactive gives 2,
	 * otherwise 1 or 0.
	 */
	private void updateFrameIndex()
	{
		if (animation.hasPriority && toggled)
		{
			state = active ? 3 : 2;
		}
		else
		{
			state = active ? 1 : 0;
		}

		// A state without a sprite frame falls back to 0, so childIndices and children must always
		// cover state 0.
		if (state >= animation.children.length || animation.children[state] == null)
		{
			state = 0;
		}

		showBuffer(buffers[animation.childIndices[state]]);

		requestFocus();
	}


	/**
	 * Returns -1 without a spec or when the spec's mode is -1; otherwise it returns the param of
	 * the buffer at that mode.
	 */
	public int getOrder()
	{
		if (animation == null || animation.mode == -1)
		{
			return -1;
		}

		return buffers[animation.mode].param;
	}


	public Node getRenderInfo()
	{
		return renderer.backgroundStyle;
	}


	public boolean accept(Object ctx, int xOffset, int yOffset, boolean dirty)
	{
		if (maxHeight <= 0)
		{
			return false;
		}

		boolean result = false;

		// && binds tighter than ||, so a dirty screen forces a repaint only for an item of type 7.
		dirtyFlag |= dirty || locked || renderer.isScrollable
				|| MainCanvas.instance.screenDirty && renderer.itemType == 7;

		boolean repaint = dirtyFlag;
		dirtyFlag = false;

		if (repaint)
		{
			renderer.paint(ctx, xOffset + borderLeft, yOffset + borderTop, dirty);

			result = true;
		}

		return result;
	}


	/**
	 * The parent is told through onChildLost only after the new state and buffer are applied.
	 */
	public void setSelected(boolean selected)
	{
		if (!animation.hasPriority)
		{
			return;
		}

		toggled = selected;

		updateFrameIndex();

		parent.onChildLost(this);
	}


	public boolean isLocked()
	{
		if (animation.hasPriority)
		{
			return toggled;
		}
		return false;
	}
}
