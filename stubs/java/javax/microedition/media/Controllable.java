/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media;

/**
 * Something that hands out Controls by name.
 */
public interface Controllable {

	Control[] getControls();

	Control getControl(String controlType);
}
