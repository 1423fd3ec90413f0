/*
 * Runs the real Client over UDP. connect starts wabserver.Main on a free port with a data
 * directory, builds the transport, surface and client, installs the recorders and logs in. Tests
 * then drive client.poll through pollFor, as a frame loop would. They check what the handlers and
 * Screen received and what the server wrote to its log. Because Screen stops the client on every
 * message it shows, shown together with initialized tells how a session ended. The last tests put
 * Peer in the server's place, sending raw transport packets to exercise handshake timing and
 * windowed delivery.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wabserver.Main;

/**
 * The real Client, DatagramSession and RequestBuffer against the stand-in server on a free
 * 127.0.0.1 port. DocumentSession and ResourceManager are played by Recorders (kinds 8 and 9),
 * and MainCanvas by Screen.
 */
public class ClientTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The UI side as MainCanvas plays it: records what it shows; a message ends the session. */
	static class Screen implements Codec {
		final Vector shown = new Vector();
		final Vector accepted = new Vector();

		public void emitString(String text) {
		}

		public void showErrorMessage(String text, boolean forceFlush, boolean allowUsage) {
			shown.addElement(text);
			// Every shown message stops the session. stop gets true only when forceFlush is set
			// and the client is initialized.
			Client.instance.stop(forceFlush && Client.instance.initialized);
		}

		public void pushInt(int bytes) {
		}

		public void store(byte[] key, String targetField, byte[] data, boolean append) {
		}

		public void clear(byte[] data) {
		}

		public Object decode(byte[] key, byte[] data, int offset, int size) {
			return null;
		}

		public void showErrorCode(Object errorSource, int errorCode) {
			// A code without a text is shown as "code N", which
			// errorCodeWithoutATextIsShownAsItsCode expects.
			showErrorMessage("code " + errorCode, false, true);
		}

		public void resetTimeout() {
		}

		/**
		 * These fields appear in the server's login line after the credentials, as 7/258=hex:0007
		 * and 1/4="test-1.0", so KEY_CLIENT_VERSION is logged as key 4.
		 */
		public void visitVariable(RequestBuffer request) {
			request.add(7, (short) 258, new byte[] { 0, 7 });
			request.add(1, Client.KEY_CLIENT_VERSION, "test-1.0");
		}

		public void sendCredentials(char[] user, byte[] pass) {
		}

		/**
		 * One entry is added per accepted login; tests count these to know how many logins
		 * succeeded.
		 */
		public void clearAndCollect(Table data) {
			accepted.addElement(data.getRawData());
		}

		public void leaveNode(Table data) {
		}

		public void endBlock() {
			Client.instance.transport.reset();
		}

		public Object[] takeValues() {
			try {
				return BlowfishCipherTest.tables();
			} catch (Exception e) {
				return null;
			}
		}

		public void begin() {
		}

		public void reset() {
		}
	}

	/**
	 * Keeps the raw messages of its kind. With a surface it also asks for the account's page
	 * once logged in, as DocumentSession.getPriority does.
	 */
	static class Recorder implements MessageHandler {
		final byte kind;
		final RequestBuffer surface;
		final Vector types = new Vector();
		final Vector messages = new Vector();

		Recorder(int kind, RequestBuffer surface) {
			this.kind = (byte) kind;
			this.surface = surface;
		}

		/**
		 * Recording happens before returning null. The type is boxed so tests can compare it with
		 * new Integer(n).
		 */
		public Object handle(Table message, byte kind, short type) {
			types.addElement(new Integer(type));
			messages.addElement(message.getRawData());
			return null;
		}

		/**
		 * Only the kind 8 recorder gets a surface, so only it requests the page named by
		 * Client.lookupChars. The server logs the request as page request 8/1 {1/2="start" 9/11=1
		 * 3/66=3}.
		 */
		public int getPriority(Client client) {
			if (surface != null) {
				surface.add(1, (short) 2, Client.lookupChars);
				surface.add(9, (short) 11, RequestBuffer.ONE);
				surface.add(3, (short) 66, new Integer(3));
				surface.sendAsync(8, (short) 1);
			}
			return 0;
		}

		public byte getKind() {
			return kind;
		}

		Table table(int i) {
			return parse((byte[]) messages.elementAt(i));
		}
	}

	Main server;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	DatagramSession transport;
	RequestBuffer surface;
	Client client;
	Screen screen = new Screen();
	MessageHandler[] handlers = new MessageHandler[18];
	Recorder documents;
	/** A whole message (header included) read into a Table. */
	static Table parse(byte[] raw) {
		// The header is parsed first; Table.parse then reads buf.extraLength bytes of fields from
		// the same buffer.
		PacketBuffer buf = new PacketBuffer(0);
		buf.parseHeader(raw, 0, raw.length);
		Table t = new Table(8);
		t.parse(buf, buf.extraLength);
		return t;
	}

	Recorder records;

	/** Starts the server on data and logs in as CBaseMidlet.connectNow does. */
	void connect(File data, String user, String password) throws Exception {
		// Port 0 asks for a free port, and every line the server prints goes into log for the
		// assertions.
		server = Main.start(0, data, new PrintStream(log, true));
		transport = new DatagramSession(64, 64, true);
		surface = RequestBuffer.init(transport, 80, 4, 24);
		client = new Client();
		client.init(transport, surface, null);
		client.setHandlers(handlers, screen);
		documents = new Recorder(8, surface);
		records = new Recorder(9, null);
		handlers[8] = documents;
		handlers[9] = records;
		// documents is both stored in handlers[8] and passed to addHandler, while records is only
		// stored in handlers[9].
		client.addHandler(documents);
		// This is the page name sent in the request after login; the stubs answer it with
		// start.txt.
		Client.lookupChars = "start".toCharArray();
		// The last argument is true only for user names starting with _$, which
		// secureAccountGetsThePageEncrypted ties to an encrypted login.
		client.start(user.getBytes("UTF-8"), password.getBytes("UTF-8"), "127.0.0.1".toCharArray(),
				Integer.toString(server.getPort()).toCharArray(), user.startsWith("_$"));
	}

	/** Polls as the frame loop does until list holds n entries (5 s at most). */
	boolean pollFor(Vector list, int n) throws InterruptedException {
		// 100 rounds of one poll and 50 ms of sleep make up the 5 s. A list that is already long
		// enough returns true without any poll.
		for (int i = 0; i < 100 && list.size() < n; i++) {
			client.poll();
			Thread.sleep(50);
		}
		return list.size() >= n;
	}

	/**
	 * Each text is written as a UTF-8 file into a new temporary folder, which then serves as the
	 * server's data directory.
	 */
	File data(String[] names, String[] texts) throws Exception {
		File dir = folder.newFolder();
		for (int i = 0; i < names.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, names[i]));
			out.write(texts[i].getBytes("UTF-8"));
			out.close();
		}
		return dir;
	}

	@After
	public void tearDown() {
		// Both are checked for null because the Peer tests never start a server, and a failed
		// connect can leave either one unset.
		if (client != null) {
			client.stop(false);
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	public void logsInAndReceivesTheStartPage() throws Exception {
		connect(new File("stubs/server"), "demo", "demo");
		// By the time the page arrives, the seven kind 9 records have come in too; the log's 8
		// messages for start.txt are those seven records plus the page.
		assertTrue(pollFor(documents.messages, 1));
		assertEquals(1, screen.accepted.size());
		assertTrue(client.initialized);
		assertEquals(7, records.messages.size());
		for (int i = 0; i < 7; i++) {
			assertEquals(new Integer(2), records.types.elementAt(i));
			assertEquals(1, records.table(i).findValue((short) 207));
		}
		Table root = records.table(1);
		assertEquals(2, root.findValue((short) 250));
		assertEquals(1, root.findValue((short) 3));
		assertEquals(1, root.findValue((short) 40));
		Table text = records.table(2);
		assertEquals(4, ((Table) text.getObject(4, 2, null)).findValue((short) 40));

		assertEquals(new Integer(5), documents.types.elementAt(0));
		Table page = documents.table(0);
		assertEquals("start", new String(page.readBytes(null, 1, (short) 227, null), "UTF-8"));
		assertEquals(1, page.findValue((short) 207));
		assertEquals(2, page.findValue((short) 250));
		Table child = (Table) page.getObject(4, 21, null);
		assertEquals(3, child.findValue((short) 250));
		assertTrue(new String((char[]) child.getObject(1, 254, null)).startsWith("Welcome."));
		assertEquals(0, screen.shown.size());

		String out = log.toString("UTF-8");
		// The login line shows user and password in clear as 1/1 and 7/2, followed by what
		// Screen.visitVariable added. The encrypted test checks that the password no longer
		// appears.
		assertTrue(out, out.contains("login 1/1 {1/1=\"demo\" 7/2=\"demo\" 3/3=4 7/258=hex:0007 1/4=\"test-1.0\"}"));
		assertTrue(out, out.contains("login of demo accepted"));
		assertTrue(out, out.contains("page request 8/1 {1/2=\"start\" 9/11=1 3/66=3}"));
		assertTrue(out, out.contains("sent start.txt, 8 messages"));
	}

	/** As after an exit and a Login on the accounts list: the same transport, opened again at once. */
	@Test
	public void everyLoginRightAfterALogoffReachesTheServer() throws Exception {
		connect(new File("stubs/server"), "demo", "demo");
		// Sixty logoff and login cycles run on one transport; each waits for its own accepted
		// login before stopping.
		for (int n = 1; n <= 60; n++) {
			assertTrue("login " + n, pollFor(screen.accepted, n));
			client.stop(true);
			// the stopped session's transport thread may still be ending
			Thread.sleep(n % 20 * 5);
			client.start("demo".getBytes("UTF-8"), "demo".getBytes("UTF-8"), "127.0.0.1".toCharArray(),
					Integer.toString(server.getPort()).toCharArray(), false);
		}
		assertTrue(pollFor(screen.accepted, 61));
		assertEquals(0, screen.shown.size());
		String out = log.toString("UTF-8");
		// split yields one more piece than there are matches, hence the minus one. The 61 logins
		// are the first one plus sixty restarts.
		assertEquals(61, out.split("login of demo accepted").length - 1);
	}

	@Test
	public void wrongPasswordIsRefusedWithItsMessage() throws Exception {
		// The refusal text is taken from the locale table before connecting, and the shown message
		// is compared with its English wording.
		Client.notSupportedMessage = LocaleStrings.getString("lit_ACCOUNT_INVALID");
		connect(new File("stubs/server"), "demo", "nope");
		assertTrue(pollFor(screen.shown, 1));
		assertEquals("The account is not valid.", screen.shown.elementAt(0));
		assertFalse(client.initialized);
		assertEquals(0, screen.accepted.size());
		assertEquals(0, documents.messages.size());
		assertTrue(log.toString("UTF-8").contains("login of demo refused, code 1"));
	}

	@Test
	public void secureAccountGetsThePageEncrypted() throws Exception {
		connect(new File("stubs/server"), "_$demo", "demo");
		assertTrue(pollFor(documents.messages, 1));
		Table page = documents.table(0);
		assertEquals("start", new String(page.readBytes(null, 1, (short) 227, null), "UTF-8"));
		String out = log.toString("UTF-8");
		assertTrue(out, out.contains("login of _$demo accepted, encrypted"));
		assertTrue(out, out.contains("page request 8/1 {1/2=\"start\""));
		// The password must not appear in clear anywhere in the log of the encrypted login.
		assertFalse(out, out.contains("7/2=\"demo\""));
	}

	@Test
	public void serverLogoffShowsLoggedOff() throws Exception {
		PacketEncoder.reasonRemoteClosed = "You have been logged off.";
		// This start.txt sends one kind 8 type 5 page and then closes, so exactly one document
		// arrives before the logoff text is shown.
		connect(data(new String[] { "accounts.txt", "start.txt" },
				new String[] { "demo demo\n", "message 8 5\n1/227 start\nclose\n" }), "demo", "demo");
		assertTrue(pollFor(screen.shown, 1));
		assertEquals(1, documents.messages.size());
		assertEquals("You have been logged off.", screen.shown.elementAt(0));
		assertFalse(client.initialized);
	}

	@Test
	public void idleSessionEndsWithTheTimeoutTextUnlessRetried() throws Exception {
		Client.timeout = "The session was closed because of inactivity.";
		connect(new File("stubs/server"), "demo", "demo");
		assertTrue(pollFor(documents.messages, 1));
		// A short count of 3 followed by a successful retry must keep the session alive, since
		// five more polls show no message.
		client.onTimeout(3);
		client.poll();
		assertTrue(client.retry());
		for (int i = 0; i < 5; i++) {
			client.poll();
		}
		assertEquals(0, screen.shown.size());
		// as MainCanvas.runFrame at the end of the idle count: 480 polls in the slow state
		client.onTimeout(480);
		for (int i = 0; i < 480; i++) {
			client.poll();
			Thread.sleep(1);
		}
		assertEquals(1, screen.shown.size());
		assertEquals("The session was closed because of inactivity.", screen.shown.elementAt(0));
		assertFalse(client.initialized);
		assertFalse(client.retry());
		// The pause gives the server time to log the logoff 1/6 and the session close before the
		// log is read.
		Thread.sleep(300);
		assertTrue(log.toString("UTF-8").contains("logoff 1/6 {}\nsession 1: close"));
	}

	@Test
	public void requestBufferMessageReadsBackThroughTableAfterARoundTrip() throws Exception {
		// The echo file for kind 7 type 3 is expected to return the sent message, which the kind 7
		// Recorder installed next catches.
		File data = data(new String[] { "accounts.txt", "7-3.txt" }, new String[] { "demo demo\n", "echo\n" });
		connect(data, "demo", "demo");
		Recorder echoes = new Recorder(7, null);
		handlers[7] = echoes;
		assertTrue(pollFor(screen.accepted, 1));

		StringBuffer longText = new StringBuffer();
		// 90 repetitions make a text of several hundred bytes, so the raw message must exceed 2 *
		// 394 bytes, as checked below.
		for (int i = 0; i < 90; i++) {
			longText.append("line ").append(i).append(' ');
		}
		RequestBuffer inner = RequestBuffer.obtain();
		inner.add(1, (short) 64, "first".toCharArray());
		inner.add(1, (short) 64, "second");
		RequestBuffer nested = RequestBuffer.obtain();
		nested.add(6, (short) 35, new Integer(200));
		nested.add(10, (short) 34, inner);
		// Keys 1 and 64 each appear twice to test repeated keys. Strings, char arrays and UTF-8
		// bytes are all read back as char arrays.
		surface.add(1, (short) 1, "h\u00e9llo");
		surface.add(1, (short) 1, "again".getBytes("UTF-8"));
		surface.add(2, (short) 2, "zero-ended");
		surface.add(3, (short) 3, new Integer(65535));
		surface.add(4, (short) 4, new Integer(-5));
		surface.add(9, (short) 9, RequestBuffer.ONE);
		surface.add(7, (short) 255, new byte[] { 0, 1, (byte) 0xff });
		surface.add(7, (short) 256, new NodeVisitor() {
			public byte[] getBytes() {
				return new byte[] { 9, 8 };
			}
		});
		surface.add(10, (short) 30, nested);
		surface.add(1, (short) 0xabc, longText.toString());
		surface.sendAsync(7, (short) 3);

		assertTrue(pollFor(echoes.messages, 1));
		assertEquals(new Integer(3), echoes.types.elementAt(0));
		Table t = echoes.table(0);
		assertEquals(2, t.countKey(1, 1));
		// A cursor shared between calls walks repeated keys: each getObject returns the next
		// occurrence, and null once they run out.
		Node cursor = new Node();
		assertEquals("h\u00e9llo", new String((char[]) t.getObject(1, 1, cursor)));
		assertEquals("again", new String((char[]) t.getObject(1, 1, cursor)));
		assertEquals(null, t.getObject(1, 1, cursor));
		assertEquals("zero-ended", new String((char[]) t.getObject(1, 2, null)));
		assertEquals(65535, t.findValue((short) 3));
		assertEquals(-5, t.findValue((short) 4));
		assertEquals(1, t.findValue((short) 9));
		// The three bytes under key 255 come back as a PacketBuffer over the received data,
		// starting at its position.
		PacketBuffer bytes = (PacketBuffer) t.getObject(2, 255, null);
		assertEquals(3, bytes.pending);
		assertEquals((byte) 0xff, bytes.data[bytes.position + 2]);
		// The two bytes from the NodeVisitor's getBytes are what was sent under key 256.
		assertEquals(2, t.readBytes(null, 2, (short) 256, null).length);
		Table n = (Table) t.getObject(4, 30, null);
		assertEquals(200, n.findValue((short) 35));
		Table i = (Table) n.getObject(4, 34, null);
		assertEquals(2, i.countKey(1, 64));
		Node second = new Node();
		i.getObject(1, 64, second);
		assertEquals("second", new String((char[]) i.getObject(1, 64, second)));
		assertEquals(longText.toString(), new String((char[]) t.getObject(1, 0xabc, null)));
		assertTrue(t.getRawData().length > 2 * 394);
		// every packet of it was acked: none is sent again after two resend periods (10 polls)
		for (int k = 0; k < 25; k++) {
			client.poll();
			Thread.sleep(20);
		}
		String out = log.toString("UTF-8");
		assertTrue(out, out.contains("7/3 {1/1=\"h\u00e9llo\" 1/1=\"again\" 2/2=\"zero-ended\""));
		assertFalse(out, out.contains(" again"));
	}

	@Test
	public void requestsSentInOneFrameGoOutTogether() throws Exception {
		File data = data(new String[] { "accounts.txt", "7-3.txt", "7-4.txt" }, new String[] { "demo demo\n", "echo\n", "echo\n" });
		connect(data, "demo", "demo");
		Recorder echoes = new Recorder(7, null);
		handlers[7] = echoes;
		assertTrue(pollFor(screen.accepted, 1));
		// as DocumentSession.runActions: an action, then the page it leads to
		surface.add(1, (short) 227, "start");
		surface.send(7, (short) 3);
		surface.add(1, (short) 227, "next");
		surface.send(7, (short) 4);
		// the transport resends after 10 polls: both must arrive well before
		for (int i = 0; i < 8 && echoes.messages.size() < 2; i++) {
			Thread.sleep(50);
			client.poll();
		}
		assertEquals(2, echoes.messages.size());
		assertEquals(new Integer(3), echoes.types.elementAt(0));
		assertEquals(new Integer(4), echoes.types.elementAt(1));
	}

	@Test
	public void errorCodeWithoutATextIsShownAsItsCode() throws Exception {
		connect(data(new String[] { "accounts.txt", "start.txt" },
				new String[] { "demo demo\n", "message 1 3\n3/6 77\n" }), "demo", "demo");
		assertTrue(pollFor(screen.shown, 1));
		assertEquals(1, screen.accepted.size());
		assertEquals("code 77", screen.shown.elementAt(0));
		assertFalse(client.initialized);
	}

	/** Once stopped, the session's transport thread closes its connection: its port is free again. */
	@Test
	public void aStoppedSessionLetsGoOfItsPort() throws Exception {
		connect(new File("stubs/server"), "demo", "demo");
		assertTrue(pollFor(screen.accepted, 1));
		client.stop(true);
		// Waits up to 0.5 s for the transport to finish. Binding a new socket to the port the
		// server logged throws if that port is still held.
		for (int i = 0; i < 50 && !transport.finished; i++) {
			Thread.sleep(10);
		}
		Matcher port = Pattern.compile("handshake from 127.0.0.1:(\\d+)").matcher(log.toString("UTF-8"));
		assertTrue(port.find());
		new DatagramSocket(Integer.parseInt(port.group(1)), InetAddress.getByName("127.0.0.1")).close();
	}

	/** A peer speaking the transport's packets itself: session 1, stream 0, masked as wabserver.Main does. */
	static class Peer {
		/**
		 * Bound to a free loopback port. The 5 s timeout makes receive throw instead of blocking
		 * forever when no handshake comes.
		 */
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		SocketAddress client;

		Peer() throws Exception {
			socket.setSoTimeout(5000);
		}

		/** Answers the client's handshake, with a keep-alive of the given seconds. */
		void accept(int seconds) throws Exception {
			// The sender of the first datagram received becomes the destination of every later
			// send.
			DatagramPacket packet = new DatagramPacket(new byte[404], 404);
			socket.receive(packet);
			client = packet.getSocketAddress();
			// Two replies answer the handshake: the first carries Peer's own port in the seq
			// field, the second the keep-alive seconds in aux.
			send(0x16, 0, socket.getLocalPort(), 0, new byte[0]);
			send(0x12, 0, 0, seconds, new byte[0]);
		}

		void send(int f0, int f1, int seq, int aux, byte[] payload) throws Exception {
			// Each packet is an 8-byte header followed by the payload. The two flags go in bytes 0
			// and 1, 1 in byte 2, seq little-endian in bytes 4 and 5, and aux in byte 6. For seq
			// 19, byte 4 is 19 and byte 5 is 0.
			byte[] p = new byte[8 + payload.length];
			p[0] = (byte) f0;
			p[1] = (byte) f1;
			p[2] = 1;
			p[4] = (byte) seq;
			p[5] = (byte) (seq >> 8);
			p[6] = (byte) aux;
			System.arraycopy(payload, 0, p, 8, payload.length);
			// Main's private mask is called through reflection on the finished packet, before it
			// is sent.
			Method mask = Main.class.getDeclaredMethod("mask", byte[].class);
			mask.setAccessible(true);
			mask.invoke(null, p);
			socket.send(new DatagramPacket(p, p.length, client));
		}
	}

	/** Opens a session to a Peer, which answers the handshake with a keep-alive of the given seconds. */
	Peer open(int seconds) throws Exception {
		Peer peer = new Peer();
		transport = new DatagramSession(64, 64, true);
		client = new Client();
		// Unlike connect, no server is started and no recorders are installed, so handlers keeps
		// whatever the test put there first.
		client.init(transport, RequestBuffer.init(transport, 80, 4, 24), null);
		client.setHandlers(handlers, screen);
		// Peer reads only the handshake datagram, so empty credentials are enough.
		client.start(new byte[0], new byte[0], "127.0.0.1".toCharArray(), Integer.toString(peer.socket.getLocalPort()).toCharArray(), false);
		peer.accept(seconds);
		// Waits up to 1 s for the transport to reach state 2 after Peer's replies.
		for (int i = 0; i < 100 && transport.state < 2; i++) {
			Thread.sleep(10);
		}
		return peer;
	}

	/** A login that stalls (the server went silent) ends with the timeout text. */
	@Test
	public void aStalledLoginTimesOut() throws Exception {
		// a keep-alive of 1 s: a stall is a second without an answer
		Peer peer = open(1);
		// Peer answers a handshake only inside accept, which ran once, so the restarted session's
		// handshake gets no reply. With the 1 s keep-alive, the client has to give up on its own.
		client.stop(false);
		client.start(new byte[0], new byte[0], "127.0.0.1".toCharArray(), Integer.toString(peer.socket.getLocalPort()).toCharArray(), false);
		// No poll is called here, so the message has to arrive without the frame loop, within 10
		// s.
		for (int i = 0; i < 100 && screen.shown.size() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("[Timed-out trying to reconnect during a stall]", screen.shown.toString());
		peer.socket.close();
	}

	/**
	 * Windowed data (f1 0x24) is taken as it comes; a packet too far ahead is dropped, and taken
	 * when the peer sends it again. Each packet here is a message of kind 7 whose type is its seq.
	 */
	@Test
	public void aWindowedPacketDroppedAsTooFarAheadIsTakenWhenSentAgain() throws Exception {
		Recorder windowed = new Recorder(7, null);
		handlers[7] = windowed;
		Peer peer = open(10);
		// 2 is missing while 19 (too far ahead) and 3 to 18 come; then 2, and 19 again
		int[] order = { 1, 19, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 2, 19 };
		for (int i = 0; i < order.length; i++) {
			// All packets are sent in one burst with no waiting, each with the same flags and a
			// payload that differs only in the byte set to its seq.
			peer.send(0x10, 0x24, order[i], 0, new byte[] { 0, 0, 7, 0, 0x37, 7, 0, 7, (byte) order[i], 0, 0 });
		}
		// 19 messages means seq 1 to 19 each once. The first 19 was dropped, so a last type of 19
		// shows it was taken from the resend.
		assertTrue(pollFor(windowed.types, 19));
		assertEquals(new Integer(19), windowed.types.lastElement());
		peer.socket.close();
	}
}
