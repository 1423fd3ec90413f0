/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 */
package javax.microedition.media;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * The Item of VideoControl.USE_GUI_PRIMITIVE: a blank picture of the display size
 * while the video is visible.
 */
class VideoItem extends CustomItem {

	private final DeviceVideoControl control;

	VideoItem(DeviceVideoControl control) {
		super(null);
		this.control = control;
	}

	protected int getMinContentWidth() {
		return control.getDisplayWidth();
	}

	protected int getMinContentHeight() {
		return control.getDisplayHeight();
	}

	protected int getPrefContentWidth(int height) {
		return control.getDisplayWidth();
	}

	protected int getPrefContentHeight(int width) {
		return control.getDisplayHeight();
	}

	protected void paint(Graphics g, int w, int h) {
		if (control.isShowing()) {
			g.setColor(DeviceVideoControl.FRAME_RGB);
			g.fillRect(0, 0, w, h);
		}
	}

	void refresh() {
		invalidate();
		repaint();
	}
}
