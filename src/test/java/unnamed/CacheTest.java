/*
 * Exercises the resource cache by playing the server. Each test encodes kind 5 and kind 4 messages
 * with Wire and hands the raw bytes to Client.dispatch. It then checks both the replies the client
 * sent, which Wire also keeps, and what Cache.instance holds. setUp points RequestBuffer at the
 * Wire and registers a page cache and a CacheSession under their kinds. open() then builds a new
 * RecordPageCache on the same store name, which acts as a restart. One test swaps the Wire for a
 * real DatagramSession talking to wabserver.Main, which serves stubs/server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

import aldadex.wab.cache.RecordPageCache;
import wabserver.Main;

/**
 * Resources from the server (kind 4) through Client.dispatch, CacheSession and the page cache
 * (RecordPageCache on MicroEmulator's in-memory record stores); what the client sends is caught
 * by Wire.
 */
public class CacheTest {

	/** The MIDlet MicroEmulator starts so that record stores and images work. */
	public static class Blank extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** Starts MicroEmulator once per JVM, with record stores in memory. */
	public static void startEmulator() {
		// Headless.main runs only when no emulator exists yet, so every test class in the JVM
		// shares one emulator and its in-memory record stores.
		if (org.microemu.MIDletBridge.getMicroEmulator() == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"unnamed.CacheTest$Blank" });
		}
	}

	/** Encodes what the client sends into whole messages, and encodes the server's messages. */
	static class Wire extends PacketEncoder {
		final Vector sent = new Vector();

		Wire() {
			// A single 64 KiB buffer must hold a whole encoded message; writePos marks how much of
			// it is used.
			writeBuffer = new byte[65536];
		}

		public void sendMessage(RequestBuffer message, boolean auto) {
			sent.addElement(encode(message));
		}

		/**
		 * Works in two passes. The fields are written first so their length is known, then copied
		 * aside. The buffer is rewound, the header is written with 7 plus that length, and the
		 * fields are appended after it.
		 */
		byte[] encode(RequestBuffer message) {
			writePos = 0;
			message.writeTo(this);
			byte[] fields = new byte[writePos];
			System.arraycopy(writeBuffer, 0, fields, 0, writePos);
			writePos = 0;
			message.writeHeader(this, 7 + fields.length);
			writeBytes(fields);
			byte[] whole = new byte[writePos];
			System.arraycopy(writeBuffer, 0, whole, 0, writePos);
			return whole;
		}

		Table table(int i) {
			return ClientTest.parse((byte[]) sent.elementAt(i));
		}

		/**
		 * The kind is read from byte 3 and the type from byte 4 of the encoded message, each as
		 * one signed byte.
		 */
		int kind(int i) {
			return ((byte[]) sent.elementAt(i))[3];
		}

		int type(int i) {
			return ((byte[]) sent.elementAt(i))[4];
		}

		public void flushBuffer() {
		}

		/**
		 * connect always succeeds, getState is always 2 and readChunk always returns -1, so no
		 * bytes ever arrive through this wire. Incoming messages reach the client only through the
		 * tests' dispatch calls.
		 */
		public boolean connect(Platform platform, int limit, char[] host, char[] port) {
			return true;
		}

		public int readChunk(byte[] buffer) {
			return -1;
		}

		public int getState() {
			return 2;
		}

		public void setEnabled(boolean enabled) {
		}

		public void setStreams(BlowfishCipher ordered, BlowfishCipher unordered, byte[] key) {
		}

		public void prepare() {
		}

		public void reset() {
		}
	}

	/** The reports a session makes, as MainCanvas takes them. */
	static class Sink implements EventSink {
		public void emitString(String message) {
		}

		public void setProgress(int progress) {
		}

		public void pushInt(int value) {
		}

		public void flush() {
		}

		public void showErrorMessage(String message, boolean forceFlush, boolean allowUsage) {
		}
	}

	static final byte[] ID = "img-1".getBytes();
	static final byte[] GROUP = "grp".getBytes();

	Wire wire = new Wire();
	RequestBuffer surface;
	Client client = new Client();
	MessageHandler[] handlers = new MessageHandler[18];
	/**
	 * The name is unique for each test instance, so no test opens a store an earlier test wrote
	 * to.
	 */
	String store = "CacheTest" + System.nanoTime();

	/**
	 * Random pixels from a fixed seed give the same PNG on every run and keep it from compressing
	 * well. A 120 by 120 image is relied on to exceed 40000 bytes.
	 */
	static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Before
	public void setUp() {
		startEmulator();
		// The buffer returned here is the surface that both the cache and the CacheSession are
		// given.
		surface = RequestBuffer.init(wire, 80, 4, 24);
		client.setHandlers(handlers, new ClientTest.Screen());
		open();
		CacheSession cacheSession = new CacheSession(surface, new ClientTest.Screen(), new Sink(), null, null);
		handlers[cacheSession.getKind()] = cacheSession;
	}

	/** Opens the store as CBaseMidlet does at start. */
	Cache open() {
		// Each call opens a new RecordPageCache on the same store and replaces the handler for its
		// kind. Tests call it again to read back what an earlier instance kept, as after a
		// restart.
		Cache cache = new RecordPageCache(store, null);
		cache.surface = surface;
		handlers[cache.getKind()] = cache;
		return cache;
	}

	@Test
	public void aResourceInOneMessageIsKeptAndShownAgainAfterARestart() throws Exception {
		byte[] data = png(3, 2);
		// Every cache test sends this kind 5 type 1 message, with the group under key 255, before
		// any kind 4 resource.
		send(5, 1, new Object[] { new Integer(7), new Integer(255), GROUP });
		// The whole PNG travels under key 4. The block tests send only its length under key 5, and
		// the bytes follow in type 6 messages.
		send(4, 5, new Object[] { new Integer(7), new Integer(231), ID, new Integer(7), new Integer(255), GROUP,
				new Integer(3), new Integer(256), new Integer(1), new Integer(7), new Integer(4), data });

		// The reply to a resource is the last message the client sent: kind 4 type 7, with 0 under
		// key 6. Key 6 is the same key that carries the block number in the block tests.
		Table ack = wire.table(wire.sent.size() - 1);
		assertEquals(4, wire.kind(wire.sent.size() - 1));
		assertEquals(7, wire.type(wire.sent.size() - 1));
		assertEquals(0, ack.findValue((short) 6));

		open();
		assertTrue(Cache.instance.contains(ID));
		Entry entry = new Entry();
		entry.data = ID;
		entry.type = 1;
		// Type 1 with get(entry, true) is expected to give back an Image, whose 3 by 2 size
		// matches the PNG sent before the restart.
		Image image = (Image) Cache.instance.get(entry, true);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
	}

	@Test
	public void aResourceIn20000ByteBlocksIsJoinedAndKept() throws Exception {
		byte[] data = png(120, 120);
		assertTrue(data.length > 40000);
		send(5, 1, new Object[] { new Integer(7), new Integer(255), GROUP });
		int sentBefore = wire.sent.size();
		send(4, 5, new Object[] { new Integer(7), new Integer(231), ID, new Integer(7), new Integer(255), GROUP,
				new Integer(3), new Integer(256), new Integer(1), new Integer(4), new Integer(5), new Integer(data.length) });
		// Blocks are 20000 bytes, and the last one is shorter. For a PNG of 45000 bytes, blocks 0
		// and 1 carry 20000 each and block 2 carries the remaining 5000.
		for (int block = 0; block * 20000 < data.length; block++) {
			byte[] part = new byte[Math.min(20000, data.length - block * 20000)];
			System.arraycopy(data, block * 20000, part, 0, part.length);
			// The resource must stay absent until every block is in. Each block is acknowledged
			// with its own number under key 6.
			assertFalse(Cache.instance.contains(ID));
			send(4, 6, new Object[] { new Integer(7), new Integer(231), ID, new Integer(3), new Integer(6),
					new Integer(block), new Integer(7), new Integer(4), part });
			assertEquals(block, wire.table(wire.sent.size() - 1).findValue((short) 6));
		}
		// There is one reply per block plus one reply to the type 5 message. So 1 + 3 means the
		// PNG needs exactly three blocks, that is, between 40001 and 60000 bytes.
		assertEquals(1 + 3, wire.sent.size() - sentBefore);

		open();
		Entry entry = new Entry();
		entry.data = ID;
		entry.type = 1;
		assertEquals(120, ((Image) Cache.instance.get(entry, true)).getWidth());
	}

	@Test
	public void clearCacheEmptiesItOnceTheServerGivesItsKey() throws Exception {
		send(5, 1, new Object[] { new Integer(7), new Integer(255), GROUP });
		send(4, 5, new Object[] { new Integer(7), new Integer(231), ID, new Integer(7), new Integer(255), GROUP,
				new Integer(3), new Integer(256), new Integer(1), new Integer(7), new Integer(4), png(3, 2) });

		// "Clear cache", as CBaseMidlet does it
		Cache.instance.clear();
		// With the key emptied, the next kind 5 type 1 message is expected to be answered with
		// kind 5 type 2. The test then expects ID to be gone, both now and after the store is
		// reopened.
		Cache.instance.cacheKey = new HashedBytes(new byte[0]);
		send(5, 1, new Object[] { new Integer(7), new Integer(255), GROUP });

		assertFalse(Cache.instance.contains(ID));
		assertEquals(5, wire.kind(wire.sent.size() - 1));
		assertEquals(2, wire.type(wire.sent.size() - 1));
		open();
		assertFalse(Cache.instance.contains(ID));
		Entry entry = new Entry();
		entry.data = ID;
		entry.type = 1;
		assertNull(Cache.instance.get(entry, true));
	}

	@Test
	public void theStandInSendsTheCacheKeyAndTheImagesOfItsPageInOneMessageAndInBlocks() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Port 0 lets the server pick a free port, which getPort reads back. The server's log is
		// the only record of what it sent and received.
		Main server = Main.start(0, new File("stubs/server"), new PrintStream(log, true));
		// The Wire from setUp is replaced by a real transport, so the surface, client, cache and
		// CacheSession are all rebuilt around it.
		DatagramSession transport = new DatagramSession(64, 64, true);
		surface = RequestBuffer.init(transport, 80, 4, 24);
		client = new Client();
		client.init(transport, surface, null);
		client.setHandlers(handlers, new ClientTest.Screen());
		open();
		CacheSession cacheSession = new CacheSession(surface, new ClientTest.Screen(), new Sink(), null, null);
		handlers[cacheSession.getKind()] = cacheSession;
		byte[] small = "small.png".getBytes();
		byte[] big = "big.png".getBytes();
		try {
			client.start("demo".getBytes(), "demo".getBytes(), "127.0.0.1".toCharArray(), Integer.toString(server.getPort()).toCharArray(), false);
			// Polls every 50 ms, for about 5 s at most, until the key from the server replaces the
			// empty one.
			for (int i = 0; i < 100 && Cache.instance.cacheKey.data.length == 0; i++) {
				client.poll();
				Thread.sleep(50);
			}
			assertEquals("stand-in-cache-1", new String(Cache.instance.cacheKey.data));
			cacheSession.addPending(small);
			cacheSession.addPending(big);
			cacheSession.flushPending();
			// Waits up to about 10 s for both resources and for the log to show that block 1 was
			// received.
			for (int i = 0; i < 200 && !(Cache.instance.contains(small) && Cache.instance.contains(big)
					&& log.toString("UTF-8").contains("3/6=1}")); i++) {
				client.poll();
				Thread.sleep(50);
			}
		} finally {
			// Stopping the client and server in finally releases both even when an assertion
			// inside the try fails.
			client.stop(false);
			server.close();
		}
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/small.png").toPath()), (byte[]) Cache.instance.load(small));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/big.png").toPath()), (byte[]) Cache.instance.load(big));
		String out = log.toString("UTF-8");
		assertTrue(out, out.contains("sent 4-1-small.png.txt, 1 messages"));
		// big.png takes two messages and small.png one, matching the block path and the
		// single-message path tested above.
		assertTrue(out, out.contains("sent 4-1-big.png.txt, 2 messages"));
		assertTrue(out, out.contains("block received 4/7 {7/255=\"images\" 3/6=1}"));
	}

	@Test
	public void aResourceOfWholeBlocksIsKeptOnceItsLastBlockIsIn() throws Exception {
		// 40000 bytes is exactly two full blocks, so there is no short final block. The data must
		// be kept once block 1 arrives, and load must return it byte for byte.
		byte[] data = new byte[40000];
		new Random(2).nextBytes(data);
		send(5, 1, new Object[] { new Integer(7), new Integer(255), GROUP });
		send(4, 5, new Object[] { new Integer(7), new Integer(231), ID, new Integer(7), new Integer(255), GROUP,
				new Integer(3), new Integer(256), new Integer(1), new Integer(4), new Integer(5), new Integer(data.length) });
		for (int block = 0; block < 2; block++) {
			byte[] part = new byte[20000];
			System.arraycopy(data, block * 20000, part, 0, part.length);
			send(4, 6, new Object[] { new Integer(7), new Integer(231), ID, new Integer(3), new Integer(6),
					new Integer(block), new Integer(7), new Integer(4), part });
		}
		assertArrayEquals(data, (byte[]) Cache.instance.load(ID));
	}

	/** The server sends kind/type with fields given as wire type, key, value triples. */
	void send(int kind, int type, Object[] fields) {
		RequestBuffer message = new RequestBuffer(wire, 16);
		// Fields are read three at a time. An array whose length is not a multiple of three throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 3) {
			message.add(((Integer) fields[i]).intValue(), (short) ((Integer) fields[i + 1]).intValue(), fields[i + 2]);
		}
		byte[] raw = wireMessage(message, kind, type);
		client.dispatch(new PacketBuffer(0), raw, new Table(16), (short) 0);
	}

	byte[] wireMessage(RequestBuffer message, int kind, int type) {
		// Sending through the Wire appends the encoded message to sent. It is removed again so
		// that sent holds only the client's own messages.
		int n = wire.sent.size();
		message.send(kind, (short) type);
		byte[] raw = (byte[]) wire.sent.elementAt(n);
		wire.sent.removeElementAt(n);
		return raw;
	}
}
