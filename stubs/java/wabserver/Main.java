package wabserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the application server: it logs the client in and serves pages from text
 * files, so the client can be run and tested without the real server. It is not a rebuild of
 * that server.
 *
 * <pre>
 * java -cp target/classes wabserver.Main PORT DATA_FOLDER      (listens on 127.0.0.1 only)
 *
 * UDP on PORT for the client's session; HTTP on PORT + 1 for uploads (see UPLOAD; with PORT 0,
 * as the tests start it, both take a free port).
 *
 * It prints every message it receives, decoded, on one line ("session 1: login 1/1 {...}"), and
 * the session's events (handshake, login accepted or refused, answer sent, close).
 *
 * THE WIRE PROTOCOL (as unnamed.DatagramSession, RequestBuffer, Table and Client speak it)
 *
 * Numbers are little-endian (the low byte first) everywhere: header, chunk lengths, fields.
 *
 * Packet header, 8 bytes: f0, f1, session id (u16), seq (u16), aux (u16). Before sending, bytes
 * 0-3 and 6-7 are masked with values taken from the seq bytes, and the seq bytes are replaced by
 * a table lookup (DatagramSession.scramble; undone by receivePacket). Flags:
 *   f0: 0x10 always; 1 close; 2 sync (handshake, ping, keep-alive); 4 ack or control.
 *   f1: bits 0-1 the stream; 4 ping/pong; 8 nack; 0x20 payload; 0x40 set on client data.
 * Client to server:
 *   handshake   f0 0x12, f1 0x04, session 0, bytes 8-9 = 404 (the largest datagram)
 *   ping        f0 0x12, f1 s|4, seq = ping number
 *   data        f0 0x10, f1 s|0x60, seq 0, 1, 2... ; payload from byte 8; aux is not set
 *   data ack    f0 0x14, f1 s|0x20, aux = the server data seq received (an echo of its header)
 *   echo        f0 0x16, f1 s: the keep-alive was taken
 *   close       f0 0x11
 * Server to client:
 *   handshake   f0 0x16, f1 s, session id, seq = the port the session goes on (this one;
 *               another port makes the client reconnect there)
 *   keep-alive  f0 0x12, f1 s, seq 0, aux = T seconds: the client pings after T idle seconds
 *   pong        f0 0x14, f1 s|4, seq = the ping's seq
 *   data ack    f0 0x14, f1 s, aux = the client data seq received
 *   data        f0 0x10, f1 s|0x20, seq 0, 1, 2... ; resent until acked; the client takes them
 *               in order only
 *   close       f0 0x11, f1 s: the server ends the session (the client shows "logged off")
 * Data payload: [u16 chunk length][chunk]. At most 404 - 10 = 394 chunk bytes per packet; a
 * message starts a new packet and goes on in the next ones until its total size is reached.
 *
 * Message: 0x37, u16 total size (header included), u8 kind, u8 type, u16 field count, fields.
 * The kind picks the client's handler (1 session (Client), 4 CacheSession, 5 Cache, 6
 * SyncManager, 8 DocumentSession, 9 ResourceManager, 14 Registry).
 * Field: (wire type << 4 | key >> 8), key & 0xFF, then the value:
 *   1 u16 length + UTF-8 text      2 UTF-8 text + 0          3 u16      4 int32
 *   6, 9 u8                        7 u16 length + bytes      8 int64 (FILETIME)
 *   10 u16 field count + fields (a nested table)
 * Keys may repeat; the order is kept.
 *
 * LOGIN (kind 1; Client.java)
 *   Client sends, once the handshake is done: 1/1 login
 *     {1/1 user, 7/2 password, 3/3 protocol version (Client.protocolVersion, 4),
 *      7/258 session id of the cache, 7/255 cache key (when the cache has one),
 *      1/4 client version text (Client.KEY_CLIENT_VERSION)}
 *   Server answers one of:
 *     1/2 accepted {7/5 nonce (secure only); optionally 1/1 user + 7/2 password: new
 *         credentials the client stores in its account}. The client then asks for the
 *         account's page: 8/1 {1/2 URI, 9/11 1, 3/66 screen depth}.
 *     1/3 refused or an error {3/6 code}: 1 wrong password (lit_ACCOUNT_INVALID), 2 unknown
 *         user (lit_WRONG_ACCOUNT_DEF), 3 protocol version not spoken (lit_INCOMPATIBLE_SERVER),
 *         4 service offline (lit_BACKEND_OFFLINE); any other code shows "Error code:N". The
 *         client shows the text and closes the session.
 *     1/4 update offered {3/3 version, 7/4 update URI}: MainCanvas.leaveNode asks the user.
 *   Once the login is accepted the server also sends the login's answer file (1-1.txt, see THE
 *   DATA FOLDER), e.g. the cache key (see CACHE); to a secure account only after the client's
 *   first request, as the client may not yet decrypt before.
 *   Client sends 1/6 logoff {} when the user leaves, then close.
 * Secure accounts (user starting with "_$"): 7/2 carries SHA-1(password) instead of the
 * password, and once accepted both sides encrypt every data payload after the login reply
 * (bytes 8 to the end, the chunk length included) with Blowfish (the standard tables, the
 * client's /blowfish.dat) under the key SHA-1(password + nonce): whole 8-byte blocks in ECB, the
 * tail XORed with 0xD1, 0xD2... After the login reply the server sends nothing until the
 * client's first (encrypted) request.
 *
 * THE DATA FOLDER
 *   accounts.txt   one account per line: USER PASSWORD ("#" starts a comment line)
 *   answer files   what to send for a request, chosen by the request's kind K, type T and key:
 *                  the first of its text fields 1/2 or 1/227, or its bytes 7/255 or 7/231
 *                  (as text when printable, else as hex). The first file found is sent:
 *                    K-T-KEY.txt   e.g. 8-3-start.txt (actions on page "start")
 *                    KEY.txt       for kind 8 only (but 8/7): the page KEY, e.g. start.txt
 *                    K-T.txt       e.g. 4-1.txt (every resource request)
 *                  A request with no file is only printed.
 *
 * ANSWER FILE FORMAT: the messages to send, in order. Blank lines and lines starting with "#"
 * are skipped.
 *   message KIND TYPE      starts a message
 *   WIRE/KEY VALUE         a field; VALUE by wire type:
 *                            1, 2   text (to the end of the line; \n \t \\ escapes)
 *                            3, 4, 6, 8, 9   a number (decimal, or 0x hex, may be negative)
 *                            7      hex:0a1b..., file:NAME (a file of the data folder), or text
 *                            7 also file:NAME OFFSET LENGTH: at most LENGTH bytes of the
 *                                   file from OFFSET (for blocks of a large resource)
 *   10/KEY {               a nested table: its fields follow, up to a line "}"
 *   echo                   sends the request itself back (a test aid)
 *   wait SECONDS           the messages after it are sent SECONDS later (a push: the client
 *                          has not asked for them); not before "close"
 *   close                  (last) the server ends the session after sending
 * Example: stubs/server/start.txt, the page the JAD's account opens.
 *
 * CACHE, RESOURCES AND SYNC (as unnamed.Cache, CacheSession and SyncManager take them)
 *   5/1 {7/255 cache key, 7/258 session id}   server: the key the page cache is kept under.
 *       The client keeps its cache across runs only under a key the server gave; a key other
 *       than its own empties the cache, and the client answers 5/2 {7/255 key}. The login sends
 *       the key it has (7/255). Example: stubs/server/1-1.txt.
 *   4/1 {7/231 id, 7/231 id...}   client: the resources a page shows and the cache lacks. Each
 *       id gets the answer file of its own key, 4-1-ID.txt (e.g. 4-1-small.png.txt).
 *   4/5 {7/231 id, 7/255 group, 4/256 stamp, 7/4 bytes}   server: a resource in one message;
 *       with 255 and a stamp of 1 or more the client keeps it in its record store and, after a
 *       restart, shows it without asking again. The client acks with 4/7 {7/255 group or 7/231
 *       id, 3/6 0}.
 *   4/5 {..., 4/5 total size, 7/4 bytes 0-19999} then 4/6 {7/231 id, 3/6 N, 7/4 the next
 *       20000 bytes} for N = 1, 2...: a resource in blocks of 20000 bytes (use file:NAME OFFSET
 *       LENGTH); the client acks each block with 4/7 {..., 3/6 N} and shows the resource once
 *       the last block is in. Example: 4-1-big.png.txt.
 *   6/1 {7/1 key, 7/2 value}, 6/2 {7/1 key, 4/5 generation}, 6/3 {7/1 key}   client: a page's
 *       sync entry put (action 410), touched (411), removed (508).
 *   6/2 {7/1 key, 10/3 {4/253 1, 1/254 text, 4/25 slot, [4/5 generation]}...}   server: values
 *       of a sync entry; each goes into its slot and the slot's widget shows it. Usually sent
 *       after a "wait". Example: 6-1.txt.
 *
 * PAGES AND NAVIGATION (DocumentSession, Item, Registry; start.txt, page2.txt and form.txt
 * document the records)
 *   8/4 {1/227 name}   client: a link (actions 2, 509) or back (401): answered NAME.txt
 *   8/3 {[6/35 target, 10/34 {1/64 text, 1/61 name, 1/62 value...}], 7/255 group or 1/227
 *       page, 4/31 version}   client: an action (1; 302 sends the named widgets of its form,
 *       key 60): answered 8-3-KEY.txt
 *   8/13 {1/2 key[, 1/227 data]}   client: a submit by key (514, 515): answered 8-13-KEY.txt
 *       or KEY.txt
 *   8/7 {1/227 name}   client: the page was shown from its page cache (a page with 255 and a
 *       256 of 1 or more); nothing is sent back
 *   14/1, 14/2 {1/1 name..., 4/207 document}   client: the named widgets (110) of a page shown,
 *       added / removed: answered 14-1.txt
 *   14/1 {1/1 name, 4/250 record, 1/110 name, 253/254 cells...}   server: a value pushed to
 *       a named widget
 *
 * UPLOAD (aldadex.wab.cache.ReportTask, action 303)
 *   HTTP on 127.0.0.1:PORT+1: a POST to any path keeps the body as DATA_FOLDER/uploads/NAME
 *   (NAME from the header X-File-Name, else upload.bin), prints it and answers its URL,
 *   http://127.0.0.1:PORT+1/uploads/NAME, as the body; a GET of that URL gives the file back.
 *   A GET of /NAME gives the data folder's file NAME (the media pages play, e.g. tune.wav).
 *   The client then hands the URL to the page's action (8/3 {... 10/34 {1/61 name, 1/62 URL}}).
 * </pre>
 */
public class Main implements Runnable {
	static final int PROTOCOL_VERSION = 4;
	/** Seconds: the client pings when idle this long; a session silent for 6 times this ends. */
	static final int KEEP_ALIVE = 10;
	static final byte[] ENCODE = { -41, 34, 114, 27, -60, -112, -63, -100, 48, -70, 65, 106, 32, 25, -49, -6, 4, -11, -22, -34, -12, 24, -103, 57, -95, -123, -79, 15, 3, -18, 6, -87, -81, -67, 97, 118, -24, 80, -93, -75, 81, 50, -31, -108, 41, -114, 104, 109, 59, -59, 84, 87, -82, 52, 17, 38, -104, 72, 33, -116, 88, -7, 107, -126, -35, -102, -28, -76, 30, -107, -106, -26, -17, -91, -4, -65, -110, 113, -71, 102, 70, -117, 9, 76, -2, 105, -39, -25, 82, 64, 31, -36, 115, -111, 12, -109, -118, -78, 1, -8, -37, 117, 7, -42, -98, -127, 55, -3, -56, -83, -121, -92, -1, -58, 22, -84, 14, 58, -13, -61, 42, -89, 127, -44, -72, 20, -40, 51, -88, -97, -105, -120, 39, -73, -27, 79, 98, 13, 62, 49, 29, 116, 21, -125, -99, 37, 103, -33, 56, 99, -48, -96, 85, 78, 46, 63, 71, -52, 60, 11, -15, 54, -46, -30, -94, 89, -51, -90, -16, -68, -29, -85, 28, 122, -43, -74, -55, -86, 90, -32, -50, -45, 95, 83, 120, 119, 112, 67, 77, 94, -47, 43, 126, 100, 53, -19, -113, -14, 121, 8, 96, 108, -9, -54, 93, 5, -80, 19, 18, -5, -57, -10, 44, 124, 47, -115, -101, 86, -128, -77, -38, 40, -69, 61, 35, 111, 68, 74, 73, 23, -124, 2, 10, 125, 110, -23, 26, 36, 16, 101, 92, 45, -53, -20, -21, 91, -62, -119, -64, -66, 0, -122, 66, 123, 75, 69 };
	static final byte[] DECODE = new byte[256];
	static {
		for (int i = 0; i < 256; i++) {
			DECODE[ENCODE[i] & 255] = (byte) i;
		}
	}

	/** One client: its address, the sequence numbers of both directions and the login. */
	static final class Session {
		int id;
		InetAddress address;
		int port;
		int stream;
		int sendSeq;
		/** Sent data packets not yet acked (unmasked), in seq order. */
		Vector unacked = new Vector();
		long lastResend;
		int expected;
		byte[] message;
		int have;
		long lastHeard;
		boolean loggedIn;
		/** The Blowfish key of a secure session, once accepted. */
		byte[] key;
		/** Messages of a "wait" in an answer file: {Long time to send, byte[] message}. */
		Vector later = new Vector();
		/** A secure login whose answer file waits for the client's first encrypted request. */
		byte[] loginRequest;
	}

	private final DatagramSocket socket;
	private final HttpServer http;
	private final File data;
	private final PrintStream out;
	private final Hashtable sessions = new Hashtable();
	private final Random random = new Random();
	private int nextId = 1;

	public Main(int port, File data, PrintStream out) throws SocketException, IOException {
		this.socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		this.socket.setSoTimeout(100);
		this.data = data;
		this.out = out;
		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port == 0 ? 0 : port + 1), 0);
		this.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				upload(exchange);
			}
		});
		this.http.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java -cp target/classes wabserver.Main PORT DATA_FOLDER");
			System.exit(2);
		}
		new Main(Integer.parseInt(args[0]), new File(args[1]), System.out).run();
	}

	/** Starts a server on a thread of its own; port 0 takes a free port. */
	public static Main start(int port, File data, PrintStream out) throws IOException {
		Main server = new Main(port, data, out);
		Thread thread = new Thread(server, "wabserver");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public int getUploadPort() {
		return http.getAddress().getPort();
	}

	public void close() {
		socket.close();
		http.stop(0);
	}

	/** POST: keeps the body as uploads/NAME and answers its URL; GET of NAME gives uploads/NAME or the data folder's NAME. */
	private void upload(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestHeaders().getFirst("X-File-Name");
		if (name == null || !name.matches("[A-Za-z0-9._-]+")) {
			name = "upload.bin";
		}
		File file = new File(new File(data, "uploads"), name);
		byte[] answer;
		if (exchange.getRequestMethod().equals("POST")) {
			file.getParentFile().mkdirs();
			InputStream in = exchange.getRequestBody();
			OutputStream stored = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				stored.write(buffer, 0, n);
			}
			stored.close();
			answer = Page.utf8("http://127.0.0.1:" + getUploadPort() + "/uploads/" + name);
			out.println("upload: " + file.length() + " bytes kept as " + file.getPath() + ", answered " + Page.text(answer));
		} else {
			file = new File(new File(data, "uploads"), new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				file = new File(data, file.getName());
			}
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			answer = Page.readFile(file, 0, file.length());
		}
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	public void run() {
		out.println("wabserver: listening on 127.0.0.1:" + getPort() + ", data " + data.getAbsolutePath());
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (!socket.isClosed()) {
			try {
				packet.setLength(buffer.length);
				socket.receive(packet);
				receive(packet);
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				if (!socket.isClosed()) {
					out.println("wabserver: " + e);
				}
			} catch (RuntimeException e) {
				out.println("wabserver: bad packet: " + e);
			}
			tick();
		}
	}

	private void receive(DatagramPacket packet) throws IOException {
		int length = packet.getLength();
		if (length < 8) {
			return;
		}
		byte[] p = new byte[length];
		System.arraycopy(packet.getData(), 0, p, 0, length);
		unmask(p);
		int f0 = p[0] & 255;
		int f1 = p[1] & 255;
		int sessionId = (int) Page.readNumber(p, 2, 2);
		int seq = (int) Page.readNumber(p, 4, 2);
		int aux = (int) Page.readNumber(p, 6, 2);
		String from = packet.getAddress().getHostAddress() + ":" + packet.getPort();
		Session s = (Session) sessions.get(from);
		if (sessionId == 0 && (f0 & 2) != 0 && (f1 & 4) != 0) {
			s = new Session();
			s.id = nextId++;
			s.address = packet.getAddress();
			s.port = packet.getPort();
			s.stream = s.id & 3;
			s.lastHeard = System.currentTimeMillis();
			sessions.put(from, s);
			out.println("session " + s.id + ": handshake from " + from);
			send(s, packet(s, 0x16, s.stream, getPort(), 0), 8);
			send(s, packet(s, 0x12, s.stream, 0, KEEP_ALIVE), 8);
			return;
		}
		if (s == null || sessionId != s.id || (f1 & 3) != s.stream) {
			return;
		}
		s.lastHeard = System.currentTimeMillis();
		if ((f0 & 1) != 0 || (f1 & 0x80) != 0) {
			out.println("session " + s.id + ": close");
			sessions.remove(from);
			return;
		}
		if ((f1 & 0x20) == 0) {
			if ((f0 & 2) != 0 && (f0 & 4) == 0 && (f1 & 4) != 0) {
				send(s, packet(s, 0x14, s.stream | 4, seq, 0), 8);
			}
			return;
		}
		if ((f1 & 0x40) == 0) {
			// the client's echo of a data packet of ours
			for (int i = 0; i < s.unacked.size(); i++) {
				if (Page.readNumber((byte[]) s.unacked.elementAt(i), 4, 2) == aux) {
					s.unacked.removeElementAt(i);
					break;
				}
			}
			return;
		}
		if (seq > s.expected) {
			// ahead of its turn: not acked, so the client sends it again
			return;
		}
		send(s, packet(s, 0x14, s.stream, 0, seq), 8);
		if (seq < s.expected) {
			out.println("session " + s.id + ": data " + seq + " again");
			return;
		}
		s.expected++;
		if (s.key != null) {
			crypt(s.key, Cipher.DECRYPT_MODE, p, 8, length);
		}
		int size = (int) Page.readNumber(p, 8, 2);
		if (s.message == null) {
			s.message = new byte[(int) Page.readNumber(p, 11, 2)];
			s.have = 0;
		}
		System.arraycopy(p, 10, s.message, s.have, size);
		s.have += size;
		if (s.have == s.message.length) {
			byte[] message = s.message;
			s.message = null;
			out.println("session " + s.id + ": " + Page.describe(message));
			handle(s, message);
		}
	}

	private void handle(Session s, byte[] message) throws IOException {
		int kind = message[3] & 255;
		int type = message[4] & 255;
		Vector fields = Page.decode(message);
		if (s.loginRequest != null) {
			answer(s, s.loginRequest, Page.decode(s.loginRequest));
			s.loginRequest = null;
		}
		if (kind == 1 && type == 1) {
			login(s, fields);
			if (s.loggedIn && s.key == null) {
				answer(s, message, fields);
			} else if (s.loggedIn) {
				s.loginRequest = message;
			}
		} else if (s.loggedIn && kind == 4 && type == 1) {
			// one request may name several resources: each gets the answer file of its own key
			for (int i = 0; i < fields.size(); i++) {
				if (((Page.Field) fields.elementAt(i)).key == 231) {
					Vector one = new Vector();
					one.addElement(fields.elementAt(i));
					answer(s, message, one);
				}
			}
		} else if (s.loggedIn) {
			answer(s, message, fields);
		}
	}

	private void login(Session s, Vector fields) throws IOException {
		String user = (String) Page.find(fields, 1, 1);
		byte[] password = (byte[]) Page.find(fields, 7, 2);
		Long version = (Long) Page.find(fields, 3, 3);
		String stored = accounts().getProperty(user == null ? "" : user);
		boolean secure = user != null && user.startsWith("_$");
		int code = 0;
		if (version == null || version.intValue() != PROTOCOL_VERSION) {
			code = 3;
		} else if (stored == null) {
			code = 2;
		} else if (password == null || !MessageDigest.isEqual(password, secure ? sha1(Page.utf8(stored), null) : Page.utf8(stored))) {
			code = 1;
		}
		Vector reply = new Vector();
		if (code != 0) {
			out.println("session " + s.id + ": login of " + user + " refused, code " + code);
			reply.addElement(new Page.Field(3, 6, new Long(code)));
			sendMessage(s, Page.encode(1, 3, reply));
			return;
		}
		byte[] nonce = null;
		if (secure) {
			nonce = new byte[8];
			random.nextBytes(nonce);
			reply.addElement(new Page.Field(7, 5, nonce));
		}
		sendMessage(s, Page.encode(1, 2, reply));
		if (secure) {
			s.key = sha1(Page.utf8(stored), nonce);
		}
		s.loggedIn = true;
		out.println("session " + s.id + ": login of " + user + " accepted" + (secure ? ", encrypted" : ""));
	}

	private java.util.Properties accounts() throws IOException {
		java.util.Properties accounts = new java.util.Properties();
		File file = new File(data, "accounts.txt");
		if (file.exists()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] words = line.trim().split("\\s+");
					if (words.length == 2 && !words[0].startsWith("#")) {
						accounts.setProperty(words[0], words[1]);
					}
				}
			} finally {
				in.close();
			}
		}
		return accounts;
	}

	/** Sends the answer file for this request, if there is one (see the top of this file). */
	private void answer(Session s, byte[] request, Vector fields) {
		int kind = request[3] & 255;
		int type = request[4] & 255;
		String key = requestKey(fields);
		File file = null;
		if (key != null) {
			file = new File(data, kind + "-" + type + "-" + key + ".txt");
			if (!file.exists() && kind == 8 && type != 7) {
				file = new File(data, key + ".txt");
			}
		}
		if (file == null || !file.exists()) {
			file = new File(data, kind + "-" + type + ".txt");
		}
		if (!file.exists()) {
			return;
		}
		Page page;
		try {
			page = Page.read(file, data);
		} catch (IOException e) {
			out.println("session " + s.id + ": " + e.getMessage());
			return;
		}
		long at = 0;
		int waits = 0;
		for (int i = 0; i < page.messages.size(); i++) {
			if (page.messages.elementAt(i) instanceof Long) {
				waits++;
				at = System.currentTimeMillis() + 1000 * ((Long) page.messages.elementAt(i)).longValue();
				continue;
			}
			byte[] message = (byte[]) page.messages.elementAt(i);
			if (at == 0) {
				sendMessage(s, message == Page.ECHO ? request : message);
			} else {
				s.later.addElement(new Object[] { new Long(at), message == Page.ECHO ? request : message });
			}
		}
		out.println("session " + s.id + ": sent " + file.getName() + ", " + (page.messages.size() - waits) + " messages" + (waits > 0 ? " (some after a wait)" : "") + (page.close ? ", then close" : ""));
		if (page.close) {
			send(s, packet(s, 0x11, s.stream, 0, 0), 8);
			sessions.remove(s.address.getHostAddress() + ":" + s.port);
		}
	}

	/** The request's key for the answer file name, or null. */
	private static String requestKey(Vector fields) {
		Object key = Page.find(fields, 1, 2);
		if (key == null) {
			key = Page.find(fields, 1, 227);
		}
		if (key == null) {
			key = Page.find(fields, 7, 255);
		}
		if (key == null) {
			key = Page.find(fields, 7, 231);
		}
		if (key instanceof byte[]) {
			StringBuffer sb = new StringBuffer();
			Page.bytes(sb, (byte[]) key);
			key = sb.toString().startsWith("hex:") ? sb.substring(4) : sb.substring(1, sb.length() - 1);
		}
		if (key == null || !((String) key).matches("[A-Za-z0-9._-]+")) {
			return null;
		}
		return (String) key;
	}

	private void sendMessage(Session s, byte[] message) {
		int offset = 0;
		do {
			int size = Math.min(394, message.length - offset);
			byte[] p = packet(s, 0x10, s.stream | 0x20, s.sendSeq++, 0);
			byte[] full = new byte[10 + size];
			System.arraycopy(p, 0, full, 0, 8);
			full[8] = (byte) size;
			full[9] = (byte) (size >> 8);
			System.arraycopy(message, offset, full, 10, size);
			if (s.key != null) {
				crypt(s.key, Cipher.ENCRYPT_MODE, full, 8, full.length);
			}
			s.unacked.addElement(full);
			send(s, full, full.length);
			offset += size;
		} while (offset < message.length);
		s.lastResend = System.currentTimeMillis();
	}

	/**
	 * Sends what a "wait" held back once it is due; resends what is not acked every half second;
	 * ends sessions long silent.
	 */
	private void tick() {
		long now = System.currentTimeMillis();
		Enumeration e = sessions.keys();
		while (e.hasMoreElements()) {
			Object from = e.nextElement();
			Session s = (Session) sessions.get(from);
			if (now - s.lastHeard > 6000L * KEEP_ALIVE) {
				out.println("session " + s.id + ": silent, ended");
				sessions.remove(from);
			} else if (s.later.size() > 0 && ((Long) ((Object[]) s.later.elementAt(0))[0]).longValue() <= now) {
				byte[] message = (byte[]) ((Object[]) s.later.elementAt(0))[1];
				s.later.removeElementAt(0);
				sendMessage(s, message);
				out.println("session " + s.id + ": sent later " + Page.describe(message));
			} else if (s.unacked.size() > 0 && now - s.lastResend > 500) {
				s.lastResend = now;
				for (int i = 0; i < s.unacked.size(); i++) {
					byte[] p = (byte[]) s.unacked.elementAt(i);
					send(s, p, p.length);
				}
			}
		}
	}

	private static byte[] packet(Session s, int f0, int f1, int seq, int aux) {
		byte[] p = new byte[8];
		p[0] = (byte) f0;
		p[1] = (byte) f1;
		p[2] = (byte) s.id;
		p[3] = (byte) (s.id >> 8);
		p[4] = (byte) seq;
		p[5] = (byte) (seq >> 8);
		p[6] = (byte) aux;
		p[7] = (byte) (aux >> 8);
		return p;
	}

	private void send(Session s, byte[] p, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(p, 0, copy, 0, length);
		mask(copy);
		try {
			socket.send(new DatagramPacket(copy, length, s.address, s.port));
		} catch (IOException e) {
			out.println("session " + s.id + ": " + e);
		}
	}

	/** Masks header bytes 0-3 and 6-7 with values from the seq bytes 4-5, as the client does. */
	static void mask(byte[] p) {
		int low = (p[4] ^ 103) & 255;
		int high = (p[5] ^ 201) & 255;
		int odd = (high << 4 | low >>> 4) & 255;
		int even = (high & 240 | low & 15) & 255;
		xor(p, even, odd);
		p[4] = ENCODE[odd];
		p[5] = ENCODE[even];
	}

	static void unmask(byte[] p) {
		int odd = DECODE[p[4] & 255] & 255;
		int even = DECODE[p[5] & 255] & 255;
		xor(p, even, odd);
		p[4] = (byte) ((even & 15 | odd << 4) ^ 103);
		p[5] = (byte) ((even & 240 | odd >>> 4) ^ 201);
	}

	private static void xor(byte[] p, int even, int odd) {
		p[0] ^= even;
		p[1] ^= odd;
		p[2] ^= even;
		p[3] ^= odd;
		p[6] ^= even;
		p[7] ^= odd;
	}

	static byte[] sha1(byte[] first, byte[] second) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(first);
			if (second != null) {
				sha.update(second);
			}
			return sha.digest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Blowfish on bytes from..to in place: whole blocks in ECB, the tail XORed with 0xD1, 0xD2... */
	static void crypt(byte[] key, int mode, byte[] p, int from, int to) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "Blowfish"));
			int blocks = (to - from) / 8 * 8;
			if (blocks > 0) {
				cipher.doFinal(p, from, blocks, p, from);
			}
			for (int i = from + blocks, x = 0xD1; i < to; i++, x++) {
				p[i] ^= x;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
