/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media;

/**
 * A control of a Player: a marker interface, as in JSR-135.
 */
public interface Control {
}
