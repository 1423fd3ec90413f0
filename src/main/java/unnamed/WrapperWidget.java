/*
 * A widget that passes most calls on to one wrapped widget and returns false, 0 or nothing when
 * none is set. It ignores table details and attributes. During layout it pushes its own handle
 * around the wrapped layout and copies the wrapped widget's size. The first layout after
 * construction or wrap is forced.
 */
package unnamed;

public class WrapperWidget extends Widget
{
    public Widget wrapped;
    /**
     * Makes the next layoutAt forced, whatever the caller passes.
     */
    private boolean firstPass;

    public WrapperWidget() {
        this.wrapped = null;
        this.firstPass = true;
    }

    /**
     * Marks the wrapper and the wrapped widget dirty and raises the focus level, so the next
     * accept and layout are forced.
     */
    public void wrap(final Widget wrapped) {
        this.wrapped = wrapped;
        this.wrapped.setParent(this);
        this.markDirty();
        this.requestFocus();
        this.firstPass = true;
    }

    @Override
    public boolean accept(final Object target, final int x, final int y, boolean force) {
        // A pending dirty flag forces a single accept and is cleared even when nothing is wrapped.
        force |= this.dirtyFlag;
        this.dirtyFlag = false;
        if (this.wrapped != null) {
            return this.wrapped.accept(target, x, y, force);
        }
        return false;
    }

    @Override
    public void readDetails(final Table table) {
    }

    @Override
    public int collectNames(final char[][] names, final Widget[] widgets, final int index) {
        if (this.wrapped != null) {
            return this.wrapped.collectNames(names, widgets, index);
        }
        return 0;
    }

    @Override
    public Dimensions readAttributes(final int hash, final Table table) {
        return null;
    }

    @Override
    public boolean isReady() {
        if (this.wrapped != null) {
            return this.wrapped.isReady();
        }
        return false;
    }

    @Override
    public void activate() {
        if (this.wrapped != null) {
            this.wrapped.activate();
        }
    }

    @Override
    public void deactivate() {
        if (this.wrapped != null) {
            this.wrapped.deactivate();
        }
    }

    @Override
    public boolean handleEvent(final int event, final int param) {
        if (this.wrapped != null) {
            return this.wrapped.handleEvent(event, param);
        }
        return false;
    }

    @Override
    public boolean handleOther(final int event, final int param) {
        if (this.wrapped != null) {
            return this.wrapped.handleOther(event, param);
        }
        return false;
    }

    @Override
    public void markDirty() {
        this.dirtyFlag = true;
        if (this.wrapped != null) {
            this.wrapped.markDirty();
        }
    }

    @Override
    public void onRemoved() {
        if (this.wrapped != null) {
            this.wrapped.onRemoved();
        }
    }

    @Override
    public boolean layoutAt(final int x, final int y, final int width, final int height, final int clipWidth, final int clipHeight, final int flags, boolean force) {
        // firstPass forces exactly one layout and then clears.
        force |= this.firstPass;
        this.firstPass = false;
        if (this.wrapped != null) {
            // The wrapper's handle is pushed before the wrapped layout and popped after it, so the
            // wrapped widget lays out with it in place.
            ResourceManager.instance.pushNode(this.handle);
            final boolean result = this.wrapped.layoutAt(x, y, width, height, clipWidth, clipHeight, flags, force);
            // The wrapper reports the wrapped widget's size as its own.
            this.maxWidth = this.wrapped.maxWidth;
            this.maxHeight = this.wrapped.maxHeight;
            ResourceManager.instance.popNode(this.handle);
            // Dropping the level to 0 lets the next requestFocus raise it again and notify the
            // parents.
            this.level = 0;
            return result;
        }
        return false;
    }

    @Override
    public void onPostLayout() {
        if (this.wrapped != null) {
            this.wrapped.onPostLayout();
        }
    }

    @Override
    public void clearState() {
        // Only the wrapped reference is dropped; the base fields keep their values.
        this.wrapped = null;
    }

    @Override
    public int fillArray(final Object[] items, final int index) {
        if (this.wrapped != null) {
            return this.wrapped.fillArray(items, index);
        }
        return index;
    }

    @Override
    public void onIndex(final int index) {
        if (this.wrapped != null) {
            this.wrapped.onIndex(index);
        }
    }

    @Override
    public void onData(final Object data) {
        if (this.wrapped != null) {
            this.wrapped.onData(data);
        }
    }
}
