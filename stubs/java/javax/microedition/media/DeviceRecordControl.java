/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RecordControl;

/**
 * Records a capture Player. Time is recorded while recording is requested
 * (startRecord) and the player is STARTED; RECORD_STARTED and RECORD_STOPPED
 * mark those stretches. commit writes a recording of that length: a valid file
 * header plus silence or blank content for the recording type:
 * <ul>
 * <li>audio/amr: "#!AMR\n" and one NO_DATA frame per 20 ms;</li>
 * <li>audio/x-wav: RIFF/WAVE, 8 kHz, 8-bit mono silence;</li>
 * <li>video/3gpp, video/mp4: an ftyp box and an mdat box of zero bytes.</li>
 * </ul>
 * A record location must be a file: URL; it is opened through Connector, so
 * MicroEmulator's file root applies, and the file is replaced on commit.
 */
class DeviceRecordControl implements RecordControl {

	private final DevicePlayer player;

	private final String contentType;

	private OutputStream stream;

	private String location;

	/** startRecord was called since the last commit. */
	private boolean pending;

	/** Recording is wanted: between startRecord and stopRecord. */
	private boolean requested;

	private boolean running;

	private long runningSince;

	private long recordedMillis;

	DeviceRecordControl(DevicePlayer player, String contentType) {
		this.player = player;
		this.contentType = contentType;
	}

	/**
	 * The recording type for a capture locator's "encoding" parameter, or the
	 * default type.
	 */
	static String recordType(String encoding, String defaultType) {
		if (encoding == null) {
			return defaultType;
		}
		String e = encoding.toLowerCase();
		if (e.indexOf("amr-wb") >= 0 || e.indexOf("amr_wb") >= 0) {
			return "audio/amr-wb";
		}
		if (e.indexOf("amr") >= 0) {
			return "audio/amr";
		}
		if (e.indexOf("wav") >= 0 || e.indexOf("pcm") >= 0) {
			return "audio/x-wav";
		}
		if (e.indexOf("3gp") >= 0) {
			return "video/3gpp";
		}
		if (e.indexOf("mp4") >= 0 || e.indexOf("mpeg4") >= 0) {
			return "video/mp4";
		}
		return defaultType;
	}

	public void setRecordStream(OutputStream recordStream) {
		if (recordStream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		synchronized (player) {
			player.checkNotClosed();
			if (pending || location != null) {
				throw new IllegalStateException("a recording to a location or a started recording is pending; commit it first");
			}
			stream = recordStream;
		}
	}

	/**
	 * Only file: locators. The file is checked for writing now and written on
	 * commit.
	 */
	public void setRecordLocation(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (!locator.toLowerCase().startsWith("file:")) {
			throw new MediaException("cannot record to " + locator);
		}
		synchronized (player) {
			player.checkNotClosed();
			if (pending || stream != null) {
				throw new IllegalStateException("a recording to a stream or a started recording is pending; commit it first");
			}
		}
		FileConnection file = (FileConnection) Connector.open(locator, Connector.READ_WRITE);
		try {
			if (file.exists() && file.isDirectory()) {
				throw new IOException("is a folder: " + locator);
			}
			if (!file.exists()) {
				file.create();
			}
		} finally {
			file.close();
		}
		synchronized (player) {
			location = locator;
		}
	}

	public void startRecord() {
		synchronized (player) {
			player.checkNotClosed();
			if (stream == null && location == null) {
				throw new IllegalStateException("no record stream or location");
			}
			pending = true;
			if (requested) {
				return;
			}
			requested = true;
			if (player.isStarted()) {
				begin();
			}
		}
	}

	public void stopRecord() {
		synchronized (player) {
			if (!requested) {
				return;
			}
			requested = false;
			end();
		}
	}

	/**
	 * Stops the recording and writes it. The record stream is flushed but left open
	 * for its owner; a location is written and closed. Afterwards a new stream or
	 * location must be set before the next recording.
	 */
	public void commit() throws IOException {
		OutputStream out;
		String target;
		long millis;
		synchronized (player) {
			if (stream == null && location == null) {
				throw new IllegalStateException("no record stream or location");
			}
			requested = false;
			pending = false;
			end();
			out = stream;
			target = location;
			millis = recordedMillis;
			stream = null;
			location = null;
			recordedMillis = 0;
		}
		byte[] data = encode(contentType, millis);
		try {
			if (out != null) {
				out.write(data);
				out.flush();
			} else {
				FileConnection file = (FileConnection) Connector.open(target, Connector.READ_WRITE);
				try {
					if (file.exists()) {
						file.delete();
					}
					file.create();
					OutputStream fileOut = file.openOutputStream();
					try {
						fileOut.write(data);
						fileOut.flush();
					} finally {
						fileOut.close();
					}
				} finally {
					file.close();
				}
			}
		} catch (IOException e) {
			if (!player.isClosed()) {
				player.post(PlayerListener.RECORD_ERROR, "commit failed: " + e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * Drops what was recorded so far; a running recording goes on from now.
	 */
	public void reset() throws IOException {
		synchronized (player) {
			recordedMillis = 0;
			if (running) {
				runningSince = System.currentTimeMillis();
			}
		}
	}

	// ------------------------------------------------------------------ from the player, with its lock held

	void playerStarted() {
		if (requested) {
			begin();
		}
	}

	void playerStopped() {
		end();
	}

	void playerClosed() {
		pending = false;
		requested = false;
		running = false;
		stream = null;
		location = null;
		recordedMillis = 0;
	}

	private void begin() {
		if (running) {
			return;
		}
		running = true;
		runningSince = System.currentTimeMillis();
		player.post(PlayerListener.RECORD_STARTED, new Long(player.getMediaTime()));
	}

	private void end() {
		if (!running) {
			return;
		}
		running = false;
		recordedMillis += System.currentTimeMillis() - runningSince;
		player.post(PlayerListener.RECORD_STOPPED, new Long(player.getMediaTime()));
	}

	// ------------------------------------------------------------------ recorded content

	static byte[] encode(String type, long millis) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (type.equals("audio/amr") || type.equals("audio/amr-wb")) {
			writeAscii(out, type.equals("audio/amr") ? "#!AMR\n" : "#!AMR-WB\n");
			long frames = Math.max(1, millis / 20);
			for (long i = 0; i < frames; i++) {
				// Frame type 15 (NO_DATA), quality bit set: a frame of silence with no payload.
				out.write(0x7C);
			}
		} else if (type.equals("audio/x-wav")) {
			int samples = (int) Math.max(80, millis * 8);
			writeAscii(out, "RIFF");
			writeIntLE(out, 36 + samples);
			writeAscii(out, "WAVE");
			writeAscii(out, "fmt ");
			writeIntLE(out, 16);
			writeShortLE(out, 1); // PCM
			writeShortLE(out, 1); // mono
			writeIntLE(out, 8000); // samples per second
			writeIntLE(out, 8000); // bytes per second
			writeShortLE(out, 1); // block align
			writeShortLE(out, 8); // bits per sample
			writeAscii(out, "data");
			writeIntLE(out, samples);
			for (int i = 0; i < samples; i++) {
				out.write(0x80); // unsigned 8-bit silence
			}
		} else {
			String brand = type.equals("video/3gpp") ? "3gp4" : "isom";
			writeIntBE(out, 24);
			writeAscii(out, "ftyp");
			writeAscii(out, brand);
			writeIntBE(out, 0);
			writeAscii(out, brand);
			writeAscii(out, "isom");
			int blank = (int) Math.max(16, millis);
			writeIntBE(out, 8 + blank);
			writeAscii(out, "mdat");
			for (int i = 0; i < blank; i++) {
				out.write(0);
			}
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String text) {
		for (int i = 0; i < text.length(); i++) {
			out.write(text.charAt(i));
		}
	}

	private static void writeIntLE(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >>> 8);
		out.write(value >>> 16);
		out.write(value >>> 24);
	}

	private static void writeShortLE(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >>> 8);
	}

	private static void writeIntBE(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}
}
