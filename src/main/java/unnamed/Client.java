package unnamed;

import java.util.Vector;

/**
 * The message pump between the transport and the handlers. start opens the session (the
 * handshake, in DatagramSession.connect) and sends the login once the link is up. A reader
 * thread joins the chunks the transport delivers into whole messages, and poll, called on the UI
 * thread, decodes each into a Table and hands it to handlers[kind]. Kind 1 is the session's own:
 * the login reply, refusals and error codes, an update offer. The wire format is written down at
 * the top of wabserver.Main (stubs/java).
 */
public class Client implements Runnable {
	public static Client instance;
	public static Codec uiHandler;
	/** The page the account opens, asked for once the login is accepted. */
	public static char[] lookupChars;
	/** Sent with the login; the server refuses a version it does not speak. */
	public static int protocolVersion = 4;
	/** Login request key of the client version text. */
	public static final short KEY_CLIENT_VERSION = 4;
	public static String connectionFailed;
	public static String timeout;
	public static String reconnecting;
	public static String retrying;
	public static String unsupportedMessage;
	public static String notSupportedMessage;
	public static String sessionExpired;
	public static String localeMessage;
	public static String errorMessage;
	public static String errorTitle;

	public PacketEncoder transport;
	/** Set once the login is accepted, cleared when the session stops. */
	public boolean initialized;
	private RequestBuffer surface;
	private MessageHandler[] handlers;
	private Vector listeners = new Vector();
	private Vector received = new Vector();
	private PacketBuffer buffer = new PacketBuffer(0);
	private Table table = new Table(48);
	private byte[] user;
	private byte[] password;
	private boolean secure;
	private boolean loginPending;
	private volatile boolean readFailed;
	private volatile boolean closed;
	private Thread reader;
	private int idleTicks;

	public Client() {
		instance = this;
	}

	/** defaultBytes, CBaseMidlet's built-in default (null in this build), has no use here. */
	public void init(PacketEncoder transport, RequestBuffer surface, byte[] defaultBytes) {
		this.transport = transport;
		this.surface = surface;
	}

	public void setHandlers(MessageHandler[] handlers, Codec display) {
		this.handlers = handlers;
		uiHandler = display;
	}

	/** handler.getPriority(this) is called when the login is accepted. */
	public void addHandler(MessageHandler handler) {
		listeners.addElement(handler);
	}

	/**
	 * Opens the session to host:port; the login follows in poll once the handshake is done. A
	 * secure login sends the password's SHA-1 and encrypts the session once accepted.
	 */
	public void start(byte[] user, byte[] password, char[] host, char[] port, boolean secure) {
		this.user = user;
		this.password = password;
		this.secure = secure;
		initialized = false;
		closed = false;
		readFailed = false;
		received.removeAllElements();
		PacketEncoder.disconnectReason = null;
		uiHandler.begin();
		// A stopped session's transport thread ends within one of its loops; until then it would
		// take the new session's state for its own and end it. Its reader ends once that thread
		// has closed the connection; until then it would read the new session's packets.
		while (transport.state == -1 && (!transport.finished || reader != null && reader.isAlive())) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		if (transport.connect(uiHandler, 3, host, port)) {
			loginPending = true;
			reader = new Thread(this);
			reader.start();
		} else {
			uiHandler.showErrorMessage(PacketEncoder.errorText, false, true);
		}
	}

	/**
	 * The reader thread: each chunk is [u16 length][bytes], and a message starts a chunk with its
	 * header (0x37, u16 total size, ...). It ends when the transport is closed.
	 */
	public void run() {
		byte[] chunk = new byte[404];
		byte[] message = null;
		int have = 0;
		int length;
		while ((length = transport.readChunk(chunk)) != -1) {
			if (length < 2) {
				continue;
			}
			int size = PacketEncoder.getShort(chunk, 0);
			if (message == null && chunk[2] == 0x37) {
				message = new byte[PacketEncoder.getShort(chunk, 3)];
				have = 0;
			}
			if (message == null || have + size > message.length) {
				// out of step with the message boundaries
				readFailed = true;
				return;
			}
			System.arraycopy(chunk, 2, message, have, size);
			have += size;
			if (have == message.length) {
				received.addElement(message);
				message = null;
			}
		}
		closed = PacketEncoder.disconnectReason != null;
	}

	/**
	 * Called every few frames on the UI thread: sends the login once the link is up, hands on the
	 * messages received since, and reports a logoff by the server, a message that could not be
	 * read or the end of the idle time. Returns the link state: 1 or less while connecting, 2 to
	 * 4 up, -2 stalled.
	 */
	public int poll() {
		int state = transport.getState();
		if (loginPending && state >= 2) {
			loginPending = false;
			surface.add(1, (short) 1, user);
			surface.add(7, (short) 2, secure ? digest(password, null) : password);
			surface.add(3, (short) 3, new Integer(protocolVersion));
			uiHandler.visitVariable(surface);
			surface.sendAsync(1, (short) 1);
		}
		while (received.size() > 0) {
			byte[] message = (byte[]) received.elementAt(0);
			received.removeElementAt(0);
			dispatch(buffer, message, table, (short) 0);
		}
		if (readFailed) {
			readFailed = false;
			uiHandler.showErrorMessage(connectionFailed, false, true);
		}
		if (closed) {
			closed = false;
			uiHandler.endBlock();
			uiHandler.showErrorMessage(PacketEncoder.disconnectReason, false, true);
		}
		if (idleTicks > 0 && --idleTicks == 0) {
			uiHandler.showErrorMessage(timeout, true, true);
		}
		return state;
	}

	/**
	 * Decodes message (header included) into dst and hands it to the handler of its kind.
	 * override 0 keeps the header's type; any other value is passed as the type instead (-1
	 * replays a cached page, 3 builds a stored record).
	 */
	public Object dispatch(PacketBuffer buf, byte[] message, Table dst, short override) {
		buf.parseHeader(message, 0, message.length);
		dst.parse(buf, buf.extraLength);
		byte kind = (byte) buf.kind;
		short type = override == 0 ? (short) buf.type : override;
		if (kind == 1) {
			session(dst, type);
		}
		MessageHandler handler = handlers[kind];
		if (handler == null) {
			return null;
		}
		return handler.handle(dst, kind, type);
	}

	/** Kind 1: 2 login accepted, 3 refused or an error code, 4 an update offered. */
	private void session(Table message, short type) {
		switch (type) {
		case 2:
			char[] newUser = (char[]) message.getObject(1, 1, null);
			if (newUser != null) {
				uiHandler.sendCredentials(newUser, message.readBytes(null, 2, (short) 2, null));
			}
			if (secure) {
				byte[] key = digest(password, message.readBytes(null, 2, (short) 5, null));
				Object[] tables = uiHandler.takeValues();
				transport.setStreams(new BlowfishCipher(key, tables), new BlowfishCipher(key, tables), key);
			}
			initialized = true;
			uiHandler.clearAndCollect(message);
			for (int i = 0; i < listeners.size(); i++) {
				((MessageHandler) listeners.elementAt(i)).getPriority(this);
			}
			break;
		case 3:
			int code = message.findValue((short) 6);
			String text = null;
			switch (code) {
			case 1:
				text = notSupportedMessage;
				break;
			case 2:
				text = unsupportedMessage;
				break;
			case 3:
				text = sessionExpired;
				break;
			case 4:
				text = localeMessage;
				break;
			}
			if (text != null) {
				uiHandler.showErrorMessage(text, false, true);
			} else {
				uiHandler.showErrorCode(this, code);
			}
			break;
		case 4:
			uiHandler.leaveNode(message);
			break;
		}
	}

	private static byte[] digest(byte[] first, byte[] second) {
		Sha1Digest sha = new Sha1Digest();
		sha.update(first);
		if (second != null) {
			sha.update(second);
		}
		return sha.digest(null);
	}

	/**
	 * The UI went idle (or hidden): the link is kept with slower pings, and after ticks more
	 * polls without a retry the session ends with the timeout text.
	 */
	public void onTimeout(int ticks) {
		if (initialized) {
			transport.setEnabled(true);
			idleTicks = ticks;
		}
	}

	/** The UI is back: true when the session goes on, false when it has ended meanwhile. */
	public boolean retry() {
		idleTicks = 0;
		if (initialized && !closed) {
			transport.setEnabled(false);
			return true;
		}
		return false;
	}

	/** Ends the session; logoff first tells the server the user leaves. */
	public void stop(boolean logoff) {
		boolean up = initialized;
		initialized = false;
		loginPending = false;
		idleTicks = 0;
		if (logoff && up) {
			surface.sendAsync(1, (short) 6);
		}
		transport.reset();
		uiHandler.reset();
	}
}
