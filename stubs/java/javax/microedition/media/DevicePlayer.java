/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

/**
 * The Player behind every locator but device://tone.
 * <p>
 * A media player reads its whole source when realized, then, once started, "plays"
 * for a time proportional to the data length (between MIN_PLAY_MILLIS and
 * MAX_PLAY_MILLIS) and posts END_OF_MEDIA. A capture player (camera or microphone)
 * runs until it is stopped; its camera or microphone is held from prefetch until
 * deallocate or close, and a second capture player cannot prefetch it meanwhile.
 * <p>
 * Events go to the listeners in order on the player's own thread, which also
 * watches for the end of the media.
 */
class DevicePlayer implements Player, Runnable {

	static final int KIND_MEDIA = 0;

	static final int KIND_CAMERA = 1;

	static final int KIND_MICROPHONE = 2;

	/** Shortest and longest play time of a media player. */
	static final long MIN_PLAY_MILLIS = 300L;

	static final long MAX_PLAY_MILLIS = 2000L;

	/** Bytes of media per millisecond of play: 16 KB plays the full two seconds. */
	static final int BYTES_PER_MILLI = 8;

	private static final String CONTROL_PACKAGE = "javax.microedition.media.control.";

	private static DevicePlayer cameraOwner;

	private static DevicePlayer microphoneOwner;

	private final int kind;

	private final String locator;

	private Connection connection;

	private InputStream source;

	private final boolean remote;

	private String contentType;

	private int dataLength;

	private int state = UNREALIZED;

	private boolean realizing;

	private int loopCount = 1;

	private int loopsLeft = 0;

	private long duration = TIME_UNKNOWN;

	/** Media time in microseconds while not started; the start point while started. */
	private long position;

	/** Wall clock time, in milliseconds, of the last start. */
	private long startedAt;

	private final Vector listeners = new Vector();

	private final Vector events = new Vector();

	private Thread worker;

	private DeviceVideoControl videoControl;

	private DeviceRecordControl recordControl;

	private DeviceVolumeControl volumeControl;

	DevicePlayer(int kind, String locator, Connection connection, InputStream source, String contentType, boolean remote) {
		this.kind = kind;
		this.locator = locator;
		this.connection = connection;
		this.source = source;
		this.contentType = contentType;
		this.remote = remote;
	}

	/**
	 * capture://video or capture://audio, with an optional query such as
	 * ?encoding=amr, which picks the recording format.
	 */
	static DevicePlayer openCapture(String locator) throws MediaException {
		String rest = locator.substring("capture:".length());
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		String query = "";
		int mark = rest.indexOf('?');
		if (mark >= 0) {
			query = rest.substring(mark + 1);
			rest = rest.substring(0, mark);
		}
		String device = rest.toLowerCase();
		String encoding = parameter(query, "encoding");
		DevicePlayer player;
		if (device.equals("video") || device.equals("camera") || device.equals("devcam0")) {
			player = new DevicePlayer(KIND_CAMERA, locator, null, null, "video/x-raw", false);
			player.recordControl = new DeviceRecordControl(player, DeviceRecordControl.recordType(encoding, "video/3gpp"));
		} else if (device.equals("audio")) {
			player = new DevicePlayer(KIND_MICROPHONE, locator, null, null, "audio/x-raw", false);
			player.recordControl = new DeviceRecordControl(player, DeviceRecordControl.recordType(encoding, "audio/amr"));
		} else {
			throw new MediaException("no such capture device: " + locator);
		}
		return player;
	}

	// ------------------------------------------------------------------ life cycle

	public void realize() throws MediaException {
		synchronized (this) {
			checkNotClosed();
			while (realizing) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new MediaException("interrupted");
				}
				checkNotClosed();
			}
			if (state != UNREALIZED) {
				return;
			}
			// Realizing a capture player opens no device and cannot fail for lack of one, and
			// nothing is ever captured, whereas a JSR-135 capture player takes its content from
			// the real camera or microphone.
			if (kind != KIND_MEDIA) {
				if (kind == KIND_CAMERA) {
					videoControl = new DeviceVideoControl(this);
				}
				state = REALIZED;
				return;
			}
			realizing = true;
		}
		byte[] data = null;
		MediaException failure = null;
		try {
			data = readSource();
		} catch (MediaException e) {
			failure = e;
		}
		synchronized (this) {
			realizing = false;
			notifyAll();
			if (state == CLOSED) {
				throw new MediaException("closed while realizing");
			}
			if (failure != null) {
				throw failure;
			}
			if (contentType == null) {
				contentType = sniffType(data);
			}
			if (contentType == null) {
				throw new MediaException("cannot tell the media type of " + describe());
			}
			// Unlike a JSR-135 player, which decodes the media and reports its true length, this
			// stub keeps only the byte count and drops the data. Play time is bytes / 8 ms,
			// clamped to 300..2000: 1,000 bytes give 125, raised to 300, so 300,000 µs; 40,000
			// bytes give 5,000, cut to 2,000.
			dataLength = data.length;
			long millis = dataLength / BYTES_PER_MILLI;
			if (millis < MIN_PLAY_MILLIS) {
				millis = MIN_PLAY_MILLIS;
			}
			if (millis > MAX_PLAY_MILLIS) {
				millis = MAX_PLAY_MILLIS;
			}
			duration = millis * 1000L;
			volumeControl = new DeviceVolumeControl(this);
			if (contentType.startsWith("video/")) {
				videoControl = new DeviceVideoControl(this);
			}
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		synchronized (this) {
			checkNotClosed();
			if (state != REALIZED) {
				return;
			}
			if (kind == KIND_CAMERA) {
				if (cameraOwner != null && cameraOwner != this) {
					throw new MediaException("the camera is in use");
				}
				cameraOwner = this;
			} else if (kind == KIND_MICROPHONE) {
				if (microphoneOwner != null && microphoneOwner != this) {
					throw new MediaException("the microphone is in use");
				}
				microphoneOwner = this;
			}
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		synchronized (this) {
			checkNotClosed();
			if (state != PREFETCHED) {
				return;
			}
			if (duration != TIME_UNKNOWN && position >= duration) {
				position = 0;
			}
			state = STARTED;
			startedAt = System.currentTimeMillis();
			post(PlayerListener.STARTED, new Long(position));
			if (recordControl != null) {
				recordControl.playerStarted();
			}
			notifyAll();
		}
		refreshVideo();
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkNotClosed();
			if (state != STARTED) {
				return;
			}
			position = currentTime();
			state = PREFETCHED;
			if (recordControl != null) {
				recordControl.playerStopped();
			}
			post(PlayerListener.STOPPED, new Long(position));
			notifyAll();
		}
		refreshVideo();
	}

	/**
	 * A started player is stopped first (posting STOPPED); a prefetched one gives
	 * back its camera or microphone and returns to REALIZED.
	 */
	public void deallocate() {
		try {
			stop();
		} catch (MediaException e) {
		}
		synchronized (this) {
			checkNotClosed();
			// Only a prefetched player changes state here, and a realize still reading its source
			// is left running. In JSR-135, deallocate during a blocked realize makes that realize
			// throw a MediaException and returns the player to UNREALIZED.
			if (state == PREFETCHED) {
				releaseDevice();
				state = REALIZED;
			}
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			if (state == STARTED) {
				position = currentTime();
				if (recordControl != null) {
					recordControl.playerStopped();
				}
			}
			releaseDevice();
			closeSource();
			if (recordControl != null) {
				recordControl.playerClosed();
			}
			state = CLOSED;
			post(PlayerListener.CLOSED, null);
			notifyAll();
		}
		refreshVideo();
		try {
			MIDletBridge.removeMediaPlayer(this);
		} catch (Throwable t) {
		}
	}

	// ------------------------------------------------------------------ time

	public long setMediaTime(long now) throws MediaException {
		synchronized (this) {
			checkNotClosed();
			if (state == UNREALIZED) {
				throw new IllegalStateException("player is unrealized");
			}
			if (kind != KIND_MEDIA) {
				throw new MediaException("a capture player cannot seek");
			}
			if (now < 0) {
				now = 0;
			}
			if (now > duration) {
				now = duration;
			}
			position = now;
			startedAt = System.currentTimeMillis();
			notifyAll();
			return position;
		}
	}

	public synchronized long getMediaTime() {
		checkNotClosed();
		return currentTime();
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long getDuration() {
		checkNotClosed();
		return duration;
	}

	public synchronized String getContentType() {
		checkRealized();
		return contentType;
	}

	public synchronized void setLoopCount(int count) {
		checkNotClosed();
		if (state == STARTED) {
			throw new IllegalStateException("player is started");
		}
		if (count == 0 || count < -1) {
			throw new IllegalArgumentException("loop count: " + count);
		}
		loopCount = count;
		loopsLeft = count == -1 ? -1 : count - 1;
	}

	// ------------------------------------------------------------------ listeners and controls

	public synchronized void addPlayerListener(PlayerListener playerListener) {
		checkNotClosed();
		if (playerListener != null && !listeners.contains(playerListener)) {
			listeners.addElement(playerListener);
		}
	}

	public synchronized void removePlayerListener(PlayerListener playerListener) {
		checkNotClosed();
		listeners.removeElement(playerListener);
	}

	public synchronized Control[] getControls() {
		checkRealized();
		Vector found = new Vector();
		if (videoControl != null) {
			found.addElement(videoControl);
		}
		if (recordControl != null) {
			found.addElement(recordControl);
		}
		if (volumeControl != null) {
			found.addElement(volumeControl);
		}
		Control[] result = new Control[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * A name without a package means javax.microedition.media.control.
	 */
	public synchronized Control getControl(String controlType) {
		if (controlType == null) {
			throw new IllegalArgumentException("control type is null");
		}
		checkRealized();
		String name = controlType.indexOf('.') < 0 ? CONTROL_PACKAGE + controlType : controlType;
		if (name.equals(VideoControl.class.getName()) || name.equals(GUIControl.class.getName())) {
			return videoControl;
		}
		if (name.equals(RecordControl.class.getName())) {
			return recordControl;
		}
		if (name.equals(VolumeControl.class.getName())) {
			return volumeControl;
		}
		return null;
	}

	// ------------------------------------------------------------------ the player's thread

	/**
	 * Delivers the queued events in order and ends the media when its time is up.
	 * Ends after the CLOSED event has been delivered.
	 */
	public void run() {
		while (true) {
			Object[] event;
			Object[] targets;
			synchronized (this) {
				while (events.size() == 0) {
					if (state == CLOSED) {
						worker = null;
						return;
					}
					long wait = 0;
					if (state == STARTED && kind == KIND_MEDIA) {
						wait = (duration - currentTime() + 999L) / 1000L;
						if (wait <= 0) {
							reachEnd();
							continue;
						}
					}
					try {
						wait(wait);
					} catch (InterruptedException e) {
					}
				}
				event = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
				targets = new Object[listeners.size()];
				listeners.copyInto(targets);
			}
			for (int i = 0; i < targets.length; i++) {
				try {
					((PlayerListener) targets[i]).playerUpdate(this, (String) event[0], event[1]);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called with the lock held, when a started media player's time is up: posts
	 * END_OF_MEDIA, then either loops or returns to PREFETCHED.
	 */
	private void reachEnd() {
		position = duration;
		post(PlayerListener.END_OF_MEDIA, new Long(duration));
		if (loopsLeft != 0) {
			if (loopsLeft > 0) {
				loopsLeft--;
			}
			position = 0;
			startedAt = System.currentTimeMillis();
			return;
		}
		loopsLeft = loopCount == -1 ? -1 : loopCount - 1;
		state = PREFETCHED;
	}

	/**
	 * Queues an event for the player's thread; called with the lock held.
	 */
	synchronized void post(String event, Object eventData) {
		events.addElement(new Object[] { event, eventData });
		if (worker == null) {
			worker = new Thread(this, "Player " + describe());
			worker.setDaemon(true);
			worker.start();
		}
		notifyAll();
	}

	// ------------------------------------------------------------------ helpers

	/** Media time in microseconds; called with the lock held. */
	private long currentTime() {
		if (state != STARTED) {
			return position;
		}
		long now = position + (System.currentTimeMillis() - startedAt) * 1000L;
		if (duration != TIME_UNKNOWN && now > duration) {
			now = duration;
		}
		return now;
	}

	boolean isClosed() {
		synchronized (this) {
			return state == CLOSED;
		}
	}

	boolean isStarted() {
		synchronized (this) {
			return state == STARTED;
		}
	}

	void checkNotClosed() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	private void checkRealized() {
		checkNotClosed();
		if (state == UNREALIZED) {
			throw new IllegalStateException("player is unrealized");
		}
	}

	private void releaseDevice() {
		if (cameraOwner == this) {
			cameraOwner = null;
		}
		if (microphoneOwner == this) {
			microphoneOwner = null;
		}
	}

	private void refreshVideo() {
		DeviceVideoControl control;
		synchronized (this) {
			control = videoControl;
		}
		if (control != null) {
			control.refresh();
		}
	}

	/**
	 * Reads the whole source. A network source posts BUFFERING_STARTED and
	 * BUFFERING_STOPPED around the reading.
	 */
	private byte[] readSource() throws MediaException {
		InputStream in;
		synchronized (this) {
			in = source;
		}
		if (in == null) {
			throw new MediaException("no source for " + describe());
		}
		if (remote) {
			post(PlayerListener.BUFFERING_STARTED, new Long(0));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			if (data.length == 0) {
				throw new MediaException("no media data in " + describe());
			}
			return data;
		} catch (IOException e) {
			throw new MediaException("cannot read " + describe() + ": " + e.getMessage());
		} finally {
			synchronized (this) {
				closeSource();
			}
			if (remote) {
				post(PlayerListener.BUFFERING_STOPPED, new Long(0));
			}
		}
	}

	private void closeSource() {
		if (source != null) {
			try {
				source.close();
			} catch (Exception e) {
			}
			source = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection = null;
		}
	}

	private String describe() {
		return locator != null ? locator : "stream";
	}

	private static String parameter(String query, String name) {
		int start = 0;
		while (start < query.length()) {
			int end = query.indexOf('&', start);
			if (end < 0) {
				end = query.length();
			}
			String pair = query.substring(start, end);
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name)) {
				return pair.substring(eq + 1);
			}
			start = end + 1;
		}
		return null;
	}

	// ------------------------------------------------------------------ content types

	/** Lower case, without parameters such as "; charset=". */
	static String normalizeType(String type) {
		if (type == null) {
			return null;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim().toLowerCase();
		return type.length() == 0 ? null : type;
	}

	static boolean isMediaType(String type) {
		return type != null && (type.startsWith("audio/") || type.startsWith("video/"));
	}

	/** The type a file name's extension stands for, or null. */
	static String typeFromName(String name) {
		if (name == null) {
			return null;
		}
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot < name.lastIndexOf('/')) {
			return null;
		}
		String ext = name.substring(dot + 1).toLowerCase();
		if (ext.equals("wav")) {
			return "audio/x-wav";
		}
		if (ext.equals("amr")) {
			return "audio/amr";
		}
		if (ext.equals("awb")) {
			return "audio/amr-wb";
		}
		if (ext.equals("mid") || ext.equals("midi")) {
			return "audio/midi";
		}
		if (ext.equals("mp3")) {
			return "audio/mpeg";
		}
		if (ext.equals("aac") || ext.equals("m4a")) {
			return "audio/mp4";
		}
		if (ext.equals("jts")) {
			return "audio/x-tone-seq";
		}
		if (ext.equals("3gp") || ext.equals("3gpp")) {
			return "video/3gpp";
		}
		if (ext.equals("mp4")) {
			return "video/mp4";
		}
		if (ext.equals("mpg") || ext.equals("mpeg")) {
			return "video/mpeg";
		}
		return null;
	}

	/** The type the first bytes of the data show, or null. */
	static String sniffType(byte[] d) {
		if (startsWith(d, 0, "RIFF") && startsWith(d, 8, "WAVE")) {
			return "audio/x-wav";
		}
		if (startsWith(d, 0, "#!AMR-WB")) {
			return "audio/amr-wb";
		}
		if (startsWith(d, 0, "#!AMR")) {
			return "audio/amr";
		}
		if (startsWith(d, 0, "MThd")) {
			return "audio/midi";
		}
		if (startsWith(d, 0, "ID3") || (d.length > 1 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0)) {
			return "audio/mpeg";
		}
		if (startsWith(d, 4, "ftyp")) {
			if (startsWith(d, 8, "3g")) {
				return "video/3gpp";
			}
			if (startsWith(d, 8, "M4A")) {
				return "audio/mp4";
			}
			return "video/mp4";
		}
		if (d.length > 3 && d[0] == 0 && d[1] == 0 && d[2] == 1 && ((d[3] & 0xFF) == 0xBA || (d[3] & 0xFF) == 0xB3)) {
			return "video/mpeg";
		}
		return null;
	}

	private static boolean startsWith(byte[] data, int offset, String magic) {
		if (data.length < offset + magic.length()) {
			return false;
		}
		for (int i = 0; i < magic.length(); i++) {
			if (data[offset + i] != (byte) magic.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
