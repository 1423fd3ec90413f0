/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 */
package javax.microedition.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

/**
 * The video of a camera or video Player. It draws nothing itself: it keeps the
 * display location, size, full screen and visibility, and repaints the Canvas (or
 * the Item) whenever they or the player's state change. Snapshots are blank frames
 * encoded as PNG.
 */
class DeviceVideoControl implements VideoControl {

	/** Size of the camera's frames, and of a video's picture. */
	static final int SOURCE_WIDTH = 160;

	static final int SOURCE_HEIGHT = 120;

	/** Colour of the blank frames. */
	static final int FRAME_RGB = 0x808080;

	private final DevicePlayer player;

	private int mode = -1;

	private Canvas canvas;

	private VideoItem item;

	private int x;

	private int y;

	private int width = SOURCE_WIDTH;

	private int height = SOURCE_HEIGHT;

	private boolean fullScreen;

	private int windowX;

	private int windowY;

	private int windowWidth;

	private int windowHeight;

	private boolean visible;

	DeviceVideoControl(DevicePlayer player) {
		this.player = player;
	}

	/**
	 * USE_DIRECT_VIDEO with a Canvas returns null and starts invisible;
	 * USE_GUI_PRIMITIVE with null or "javax.microedition.lcdui.Item" returns a
	 * visible Item. Only one call is allowed.
	 */
	public Object initDisplayMode(int displayMode, Object arg) {
		Object result = null;
		synchronized (player) {
			if (mode != -1) {
				throw new IllegalStateException("display mode already set");
			}
			if (displayMode == USE_DIRECT_VIDEO) {
				if (!(arg instanceof Canvas)) {
					throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
				}
				canvas = (Canvas) arg;
				visible = false;
			} else if (displayMode == USE_GUI_PRIMITIVE) {
				if (arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
					throw new IllegalArgumentException("USE_GUI_PRIMITIVE gives a javax.microedition.lcdui.Item");
				}
				item = new VideoItem(this);
				result = item;
				visible = true;
			} else {
				throw new IllegalArgumentException("display mode: " + displayMode);
			}
			mode = displayMode;
		}
		refresh();
		return result;
	}

	/**
	 * Ignored in USE_GUI_PRIMITIVE mode, as the Item is placed by its Form.
	 */
	public void setDisplayLocation(int newX, int newY) {
		synchronized (player) {
			checkMode();
			if (mode != USE_DIRECT_VIDEO) {
				return;
			}
			if (fullScreen) {
				windowX = newX;
				windowY = newY;
				return;
			}
			x = newX;
			y = newY;
		}
		refresh();
	}

	/**
	 * In full screen mode the size is kept for when full screen ends.
	 */
	public void setDisplaySize(int newWidth, int newHeight) throws MediaException {
		if (newWidth <= 0 || newHeight <= 0) {
			throw new IllegalArgumentException("display size " + newWidth + "x" + newHeight);
		}
		boolean changed;
		synchronized (player) {
			checkMode();
			if (fullScreen) {
				windowWidth = newWidth;
				windowHeight = newHeight;
				return;
			}
			changed = width != newWidth || height != newHeight;
			width = newWidth;
			height = newHeight;
			if (changed) {
				sizeChanged();
			}
		}
		refresh();
	}

	/**
	 * Full screen scales the picture to the Canvas, keeping its aspect ratio, and
	 * centres it; leaving full screen restores the earlier location and size.
	 */
	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
		int canvasWidth = 0;
		int canvasHeight = 0;
		Canvas target;
		synchronized (player) {
			checkMode();
			if (fullScreen == fullScreenMode) {
				return;
			}
			target = canvas;
		}
		if (target != null) {
			canvasWidth = target.getWidth();
			canvasHeight = target.getHeight();
		}
		synchronized (player) {
			int oldWidth = width;
			int oldHeight = height;
			if (fullScreenMode) {
				windowX = x;
				windowY = y;
				windowWidth = width;
				windowHeight = height;
				if (canvasWidth > 0 && canvasHeight > 0) {
					if (canvasWidth * SOURCE_HEIGHT <= canvasHeight * SOURCE_WIDTH) {
						width = canvasWidth;
						height = Math.max(1, canvasWidth * SOURCE_HEIGHT / SOURCE_WIDTH);
					} else {
						height = canvasHeight;
						width = Math.max(1, canvasHeight * SOURCE_WIDTH / SOURCE_HEIGHT);
					}
					x = (canvasWidth - width) / 2;
					y = (canvasHeight - height) / 2;
				}
			} else {
				x = windowX;
				y = windowY;
				width = windowWidth;
				height = windowHeight;
			}
			fullScreen = fullScreenMode;
			if (oldWidth != width || oldHeight != height) {
				sizeChanged();
			}
		}
		refresh();
	}

	public void setVisible(boolean show) {
		synchronized (player) {
			checkMode();
			if (visible == show) {
				return;
			}
			visible = show;
		}
		refresh();
	}

	public int getDisplayWidth() {
		synchronized (player) {
			checkMode();
			return width;
		}
	}

	public int getDisplayHeight() {
		synchronized (player) {
			checkMode();
			return height;
		}
	}

	/**
	 * A blank frame as a PNG. The image type may be null (PNG), "png", "image/png",
	 * or "encoding=png" with optional "&amp;width=W&amp;height=H"; without a size
	 * the frame has the display size, or the source size before initDisplayMode.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		int w;
		int h;
		synchronized (player) {
			player.checkNotClosed();
			if (mode == -1) {
				w = SOURCE_WIDTH;
				h = SOURCE_HEIGHT;
			} else {
				w = width;
				h = height;
			}
		}
		if (imageType != null) {
			String encoding = null;
			String type = imageType.trim().toLowerCase();
			if (type.indexOf('=') < 0) {
				encoding = type;
			} else {
				int start = 0;
				while (start < type.length()) {
					int end = type.indexOf('&', start);
					if (end < 0) {
						end = type.length();
					}
					String pair = type.substring(start, end);
					int eq = pair.indexOf('=');
					if (eq > 0) {
						String name = pair.substring(0, eq);
						String value = pair.substring(eq + 1);
						if (name.equals("encoding")) {
							encoding = value;
						} else if (name.equals("width")) {
							w = parseSize(value, imageType);
						} else if (name.equals("height")) {
							h = parseSize(value, imageType);
						}
					}
					start = end + 1;
				}
			}
			if (encoding == null || !(encoding.equals("png") || encoding.equals("image/png"))) {
				throw new MediaException("unsupported snapshot type: " + imageType);
			}
		}
		return PngFrame.encode(w, h, FRAME_RGB);
	}

	/** Repaints what shows the video; called without the player's lock. */
	void refresh() {
		Canvas target;
		VideoItem shown;
		synchronized (player) {
			target = canvas;
			shown = item;
		}
		if (target != null) {
			target.repaint();
		}
		if (shown != null) {
			shown.refresh();
		}
	}

	boolean isShowing() {
		synchronized (player) {
			return visible && !player.isClosed();
		}
	}

	private void sizeChanged() {
		if (!player.isClosed()) {
			player.post(PlayerListener.SIZE_CHANGED, this);
		}
	}

	private void checkMode() {
		if (mode == -1) {
			throw new IllegalStateException("initDisplayMode has not been called");
		}
	}

	private static int parseSize(String value, String imageType) throws MediaException {
		try {
			int size = Integer.parseInt(value);
			if (size > 0 && size <= 2048) {
				return size;
			}
		} catch (NumberFormatException e) {
		}
		throw new MediaException("bad snapshot size in " + imageType);
	}
}
