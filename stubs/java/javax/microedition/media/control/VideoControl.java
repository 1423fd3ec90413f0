/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * microemu-midp has no VideoControl; this adds it to that package.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Shows a Player's video on a Canvas (USE_DIRECT_VIDEO) or as an Item
 * (USE_GUI_PRIMITIVE), and takes snapshots of it.
 */
public interface VideoControl extends GUIControl {

	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
