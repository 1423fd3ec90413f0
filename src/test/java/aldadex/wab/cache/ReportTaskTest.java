/*
 * Checks that ReportTask uploads a file from the emulated phone file system over HTTP and reports
 * progress, the answered URL or a failure through an Output. Before each test, setUp maps the file
 * system root to a temporary folder and starts a local server whose handler stores the request
 * body and file name header in fields. Each test writes c/photo.jpg, starts the task, waits for
 * it, then compares what the Report and the handler captured.
 */
package aldadex.wab.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.CacheTest;
import unnamed.Output;

/**
 * An upload through ReportTask: a file of the phone (MicroEmulator's file system on a temporary
 * folder) posted to an HTTP endpoint on 127.0.0.1 that keeps the bytes and answers a URL.
 */
public class ReportTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What the task reports, as CacheSession takes it. */
	static class Report implements Output {
		int sent;
		int total;
		byte[] url;
		String failure;

		/**
		 * Copies only the slice from offset for length bytes, so the URL does not depend on the
		 * caller's buffer size.
		 */
		public void writeBytes(Object target, byte[] data, int offset, int length) {
			url = new byte[length];
			System.arraycopy(data, offset, url, 0, length);
		}

		public void writeString(Object target, String text) {
			failure = text;
		}

		public void writeInts(Object target, int first, int second) {
			sent = first;
			total = second;
		}
	}

	HttpServer server;
	/**
	 * Set on the server's thread by the handler, and read by the test only after the join.
	 */
	byte[] received;
	String name;
	/**
	 * The status the handler answers with; only the refused-upload test changes it, to 500.
	 */
	int status = 200;

	@Before
	public void setUp() throws Exception {
		CacheTest.startEmulator();
		Map params = new HashMap();
		params.put("fsRoot", folder.getRoot().getAbsolutePath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(params);
		new File(folder.getRoot(), "c").mkdir();

		// Port 0 takes a free port, which url() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					InputStream in = exchange.getRequestBody();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					// Reads to the end of the body, so the test's 10000 bytes arrive whole however
					// they are split.
					while ((n = in.read(buffer)) > 0) {
						body.write(buffer, 0, n);
					}
					received = body.toByteArray();
					name = exchange.getRequestHeaders().getFirst("X-File-Name");
					byte[] answer = ("http://127.0.0.1/files/" + name).getBytes("UTF-8");
					// The body is still the URL when the status is 500, so that test shows the
					// task judges by the status, not the body.
					exchange.sendResponseHeaders(status, answer.length);
					OutputStream out = exchange.getResponseBody();
					out.write(answer);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	@Test
	public void postsTheFileAndReportsTheUrlTheServerAnswers() throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps every 256 bytes, for example i = 300 gives 44.
			data[i] = (byte) i;
		}
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "c/photo.jpg"));
		out.write(data);
		out.close();
		Report report = new Report();

		ReportTask task = new ReportTask(report, url(), "file:///c/photo.jpg", null);
		task.start();
		// Waits at most 10 seconds for the task to finish.
		task.join(10000);

		assertNull(report.failure);
		assertArrayEquals(data, received);
		assertEquals("photo.jpg", name);
		// Sent and total both equal the file's 10000 bytes, so the last progress report covers the
		// whole file.
		assertEquals(10000, report.sent);
		assertEquals(10000, report.total);
		assertEquals("http://127.0.0.1/files/photo.jpg", new String(report.url, "UTF-8"));
	}

	@Test
	public void aRefusedUploadIsReportedAsAFailure() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "c/photo.jpg"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		status = 500;
		Report report = new Report();

		ReportTask task = new ReportTask(report, url(), "file:///c/photo.jpg", null);
		task.start();
		task.join(10000);

		assertNotNull(report.failure);
		assertNull(report.url);
	}
}
