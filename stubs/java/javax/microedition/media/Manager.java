/*
 * Stand-in for the phone's camera, microphone and media player, for MicroEmulator,
 * which has none (its own javax.microedition.media package returns no Player).
 * This source shadows the class of the same name in microemu-midp.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;
import org.microemu.midp.media.audio.PCTonePlayer;

/**
 * Creates Players. Locators understood:
 * <ul>
 * <li>capture://video (camera) and capture://audio (microphone), with optional
 * ?encoding=... parameters choosing the recording format;</li>
 * <li>resource:/path, read from the MIDlet's class path;</li>
 * <li>file:///..., http://..., https://..., read through Connector, so that
 * MicroEmulator's file root and network apply;</li>
 * <li>device://tone, MicroEmulator's own tone player.</li>
 * </ul>
 * The players do not decode anything: they read their source, then play for a short
 * time derived from its length.
 */
public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final String[] CONTENT_TYPES = {
		"audio/x-wav", "audio/amr", "audio/amr-wb", "audio/midi", "audio/sp-midi",
		"audio/mpeg", "audio/mp4", "audio/x-tone-seq", "video/3gpp", "video/mp4",
		"video/mpeg"
	};

	private static final String[] CAPTURE_TYPES = {
		"audio/amr", "audio/x-wav", "video/3gpp", "video/mp4"
	};

	private static final String[] PROTOCOLS = {
		"capture", "device", "file", "http", "https", "resource"
	};

	private static PCTone tone;

	public Manager() {
	}

	/**
	 * The content types a protocol can carry, or all of them for null. An unknown
	 * protocol gives an empty array.
	 */
	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol == null) {
			return copy(CONTENT_TYPES);
		}
		String p = protocol.toLowerCase();
		if (p.equals("capture")) {
			return copy(CAPTURE_TYPES);
		}
		if (p.equals("device")) {
			return new String[] { "audio/x-tone-seq" };
		}
		if (p.equals("file") || p.equals("http") || p.equals("https") || p.equals("resource")) {
			return copy(CONTENT_TYPES);
		}
		return new String[0];
	}

	/**
	 * The protocols that can carry a content type, or all of them for null.
	 */
	public static String[] getSupportedProtocols(String contentType) {
		if (contentType == null) {
			return copy(PROTOCOLS);
		}
		String type = DevicePlayer.normalizeType(contentType);
		Vector found = new Vector();
		if (contains(CONTENT_TYPES, type)) {
			found.addElement("file");
			found.addElement("http");
			found.addElement("https");
			found.addElement("resource");
		}
		if (contains(CAPTURE_TYPES, type)) {
			found.addElement("capture");
		}
		if ("audio/x-tone-seq".equals(type)) {
			found.addElement("device");
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		int colon = locator.indexOf(':');
		if (colon <= 0) {
			throw new MediaException("malformed locator: " + locator);
		}
		String scheme = locator.substring(0, colon).toLowerCase();
		Player player;
		if (scheme.equals("capture")) {
			player = DevicePlayer.openCapture(locator);
		} else if (scheme.equals("device")) {
			if (!locator.equalsIgnoreCase(TONE_DEVICE_LOCATOR)) {
				throw new MediaException("no such device: " + locator);
			}
			player = new PCTonePlayer();
		} else if (scheme.equals("resource")) {
			player = openResource(locator);
		} else if (scheme.equals("file") || scheme.equals("http") || scheme.equals("https")) {
			player = openConnection(locator, !scheme.equals("file"));
		} else {
			throw new MediaException("unsupported protocol: " + scheme);
		}
		register(player);
		return player;
	}

	/**
	 * A Player reading a stream. A null type lets the player find the type from the
	 * data; anything but an audio or video type is refused.
	 */
	public static Player createPlayer(InputStream stream, String type)
			throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		String contentType = null;
		if (type != null) {
			contentType = DevicePlayer.normalizeType(type);
			if (!DevicePlayer.isMediaType(contentType)) {
				throw new MediaException("unsupported content type: " + type);
			}
		}
		Player player = new DevicePlayer(DevicePlayer.KIND_MEDIA, null, null, stream, contentType, false);
		register(player);
		return player;
	}

	/**
	 * Plays a note through MicroEmulator's tone generator, as the emulator's own
	 * Manager does (its tone player calls this).
	 */
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (note < 0 || note > 127) {
			throw new IllegalArgumentException("note out of range: " + note);
		}
		if (duration <= 0) {
			throw new IllegalArgumentException("duration must be positive: " + duration);
		}
		try {
			if (tone == null) {
				tone = new PCTone();
			}
			tone.play((double) note, (double) duration, (double) volume);
		} catch (RuntimeException e) {
			throw new MediaException("tone device unavailable: " + e);
		} catch (LinkageError e) {
			throw new MediaException("tone device unavailable: " + e);
		}
	}

	private static Player openResource(String locator) throws IOException {
		String path = locator.substring("resource:".length());
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		InputStream in = findResource("/" + path);
		if (in == null) {
			throw new IOException("resource not found: /" + path);
		}
		return new DevicePlayer(DevicePlayer.KIND_MEDIA, locator, null, in, DevicePlayer.typeFromName(path), false);
	}

	/**
	 * The running MIDlet's class loader first, so that its jar or class path is
	 * searched; then this class's loader and the thread's.
	 */
	private static InputStream findResource(String path) {
		InputStream in = null;
		try {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				in = midlet.getClass().getResourceAsStream(path);
			}
		} catch (Throwable t) {
			in = null;
		}
		if (in == null) {
			in = Manager.class.getResourceAsStream(path);
		}
		if (in == null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				in = loader.getResourceAsStream(path.substring(1));
			}
		}
		return in;
	}

	private static Player openConnection(String locator, boolean remote) throws IOException, MediaException {
		Connection connection = Connector.open(locator, Connector.READ);
		InputStream in = null;
		String type = null;
		try {
			if (!(connection instanceof InputConnection)) {
				throw new MediaException("cannot read from " + locator);
			}
			if (connection instanceof HttpConnection) {
				int code = ((HttpConnection) connection).getResponseCode();
				if (code != HttpConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + locator);
				}
			}
			if (connection instanceof ContentConnection) {
				type = DevicePlayer.normalizeType(((ContentConnection) connection).getType());
				if (!DevicePlayer.isMediaType(type)) {
					type = null;
				}
			}
			if (type == null) {
				type = DevicePlayer.typeFromName(locator);
			}
			in = ((InputConnection) connection).openInputStream();
		} catch (IOException e) {
			closeQuietly(connection);
			throw e;
		} catch (MediaException e) {
			closeQuietly(connection);
			throw e;
		} catch (RuntimeException e) {
			closeQuietly(connection);
			throw e;
		}
		return new DevicePlayer(DevicePlayer.KIND_MEDIA, locator, connection, in, type, remote);
	}

	/**
	 * MicroEmulator closes the registered players when the MIDlet is destroyed.
	 */
	private static void register(Player player) {
		try {
			MIDletBridge.addMediaPlayer(player);
		} catch (Throwable t) {
		}
	}

	private static void closeQuietly(Connection connection) {
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	private static boolean contains(String[] list, String value) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static String[] copy(String[] list) {
		String[] result = new String[list.length];
		System.arraycopy(list, 0, result, 0, list.length);
		return result;
	}
}
