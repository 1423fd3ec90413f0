/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The output volume of a Player, 0 to 100.
 */
public interface VolumeControl extends Control {

	void setMute(boolean mute);

	boolean isMuted();

	int setLevel(int level);

	int getLevel();
}
