package unnamed;

/**
 * The user-interface side of the client, as the sessions call it: data pushed for the page
 * (store, clear, decode) and what the connection reports. Client calls the session members:
 * visitVariable adds the UI's fields to the login request, sendCredentials stores credentials the
 * server hands out, clearAndCollect marks the accepted login, leaveNode offers an update,
 * endBlock takes a logoff by the server, takeValues gives the Blowfish tables, begin and reset
 * open and close a session. As the transport's Platform it shows status, messages and traffic.
 */
public interface Codec extends Platform {
	void store(byte[] key, String targetField, byte[] data, boolean append);

	void clear(byte[] data);

	Object decode(byte[] key, byte[] data, int offset, int size);

	void showErrorCode(Object errorSource, int errorCode);

	void resetTimeout();

	void visitVariable(RequestBuffer request);

	void sendCredentials(char[] user, byte[] pass);

	void clearAndCollect(Table data);

	void leaveNode(Table data);

	void endBlock();

	Object[] takeValues();

	void begin();

	void reset();
}
