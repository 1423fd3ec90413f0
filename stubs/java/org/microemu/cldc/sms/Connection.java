/*
 * Stand-in for the phone's SMS network (JSR-120 WMA), for MicroEmulator, whose own
 * org.microemu.cldc.sms.Connection (microemu-jsr-120) returns null. This class has the same
 * name, so with target/classes ahead of that jar on the class path it replaces it: MicroEmulator's
 * Connector.open("sms://...") makes one with newInstance() and calls openConnection(url, ...).
 *
 * Each text message sent is delivered for real: one line
 *     address<TAB>text
 * is appended to outbox.txt (UTF-8) in the outbox folder, the system property wab.sms.outbox
 * (default ${user.home}/.microemulator/sms). The address is the message's, as the API gives it
 * (e.g. sms://+123); in the text, \\ \t \n \r stand for a backslash, a tab, a newline and a
 * carriage return. The folder is not created: when it does not exist, send throws IOException,
 * as a phone does when the network refuses a message.
 *
 * Only client connections (sms://<number>[:port]) that send text messages are supported.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	/** Serializes the appends to the outbox. */
	private static final Object OUTBOX_LOCK = new Object();

	private String url;
	private boolean closed;

	public Connection() {
	}

	/** Called by MicroEmulator's Connector with the whole URL; mode and timeouts do not matter. */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!isAddress(name)) {
			throw new IllegalArgumentException("not an sms://<number> address: " + name);
		}
		url = name;
		return this;
	}

	/** A text message addressed to this connection's number. */
	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("the SMS stand-in sends only text messages, not " + type);
		}
		OutgoingText message = new OutgoingText();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException, InterruptedIOException {
		if (message == null) {
			throw new NullPointerException("message");
		}
		if (closed) {
			throw new IOException("SMS connection closed");
		}
		if (!(message instanceof OutgoingText)) {
			throw new IllegalArgumentException("not a message of this connection");
		}
		OutgoingText text = (OutgoingText) message;
		String address = text.getAddress();
		if (!isAddress(address)) {
			throw new IllegalArgumentException("not an sms://<number> address: " + address);
		}
		String payload = text.getPayloadText();
		if (payload == null) {
			payload = "";
		}
		deliver(address, payload);
		text.sentAt = new Date();
	}

	public void close() throws IOException {
		closed = true;
	}

	public int numberOfSegments(Message message) {
		throw new RuntimeException("numberOfSegments is not supported by the SMS stand-in");
	}

	public Message receive() throws IOException, InterruptedIOException {
		throw new IOException("the SMS stand-in does not receive messages");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("the SMS stand-in does not receive messages");
	}

	/** Appends the message to the outbox file, whose folder must exist. */
	private static void deliver(String address, String text) throws IOException {
		File folder = new File(outboxFolder());
		if (!folder.isDirectory()) {
			throw new IOException("SMS outbox folder " + folder + " does not exist: message refused");
		}
		StringBuffer line = new StringBuffer();
		line.append(address).append('\t');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				line.append("\\\\");
			} else if (c == '\t') {
				line.append("\\t");
			} else if (c == '\n') {
				line.append("\\n");
			} else if (c == '\r') {
				line.append("\\r");
			} else {
				line.append(c);
			}
		}
		line.append('\n');
		synchronized (OUTBOX_LOCK) {
			Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "outbox.txt"), true), "UTF-8");
			try {
				out.write(line.toString());
			} finally {
				out.close();
			}
		}
	}

	/** The setting wab.sms.outbox, read at each send. */
	private static String outboxFolder() {
		String folder = System.getProperty("wab.sms.outbox");
		if (folder == null || folder.length() == 0) {
			folder = System.getProperty("user.home") + "/.microemulator/sms";
		}
		return folder;
	}

	/** sms://<number>[:port], the number digits with an optional leading '+'. */
	private static boolean isAddress(String address) {
		if (address == null || !address.startsWith("sms://")) {
			return false;
		}
		int end = address.indexOf(':', 6);
		String number = end < 0 ? address.substring(6) : address.substring(6, end);
		if (end >= 0 && !isDigits(address.substring(end + 1))) {
			return false;
		}
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		return isDigits(number);
	}

	private static boolean isDigits(String text) {
		if (text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/** A text message made by newMessage. */
	private static final class OutgoingText implements TextMessage {

		private String address;
		private String payload;
		Date sentAt;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return sentAt;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
