/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * microemu-midp has no GUIControl; this adds it to that package.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * A control that shows something on the screen.
 */
public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
