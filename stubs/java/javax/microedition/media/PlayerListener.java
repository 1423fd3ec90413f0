/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media;

/**
 * Receives a Player's events. The event names are compile-time constants, so they are
 * interned strings and may be compared with ==.
 */
public interface PlayerListener {

	String STARTED = "started";

	String STOPPED = "stopped";

	String END_OF_MEDIA = "endOfMedia";

	String DURATION_UPDATED = "durationUpdated";

	String DEVICE_UNAVAILABLE = "deviceUnavailable";

	String DEVICE_AVAILABLE = "deviceAvailable";

	String VOLUME_CHANGED = "volumeChanged";

	String ERROR = "error";

	String CLOSED = "closed";

	String BUFFERING_STARTED = "bufferingStarted";

	String BUFFERING_STOPPED = "bufferingStopped";

	String SIZE_CHANGED = "sizeChanged";

	String RECORD_STARTED = "recordStarted";

	String RECORD_STOPPED = "recordStopped";

	String RECORD_ERROR = "recordError";

	void playerUpdate(Player player, String event, Object eventData);
}
