/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Tone sequences, as kept by MicroEmulator's own tone player (PCToneControl).
 */
public interface ToneControl extends Control {

	byte VERSION = -2;

	byte TEMPO = -3;

	byte RESOLUTION = -4;

	byte BLOCK_START = -5;

	byte BLOCK_END = -6;

	byte PLAY_BLOCK = -7;

	byte SET_VOLUME = -8;

	byte REPEAT = -9;

	byte C4 = 60;

	byte SILENCE = -1;

	void setSequence(byte[] sequence);
}
