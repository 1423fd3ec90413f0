/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media;

/**
 * A media player with the JSR-135 life cycle: UNREALIZED, REALIZED, PREFETCHED,
 * STARTED and CLOSED. Times are in microseconds.
 */
public interface Player extends Controllable {

	int UNREALIZED = 100;

	int REALIZED = 200;

	int PREFETCHED = 300;

	int STARTED = 400;

	int CLOSED = 0;

	long TIME_UNKNOWN = -1L;

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();

	void close();

	long setMediaTime(long now) throws MediaException;

	long getMediaTime();

	int getState();

	long getDuration();

	String getContentType();

	void setLoopCount(int count);

	void addPlayerListener(PlayerListener playerListener);

	void removePlayerListener(PlayerListener playerListener);
}
