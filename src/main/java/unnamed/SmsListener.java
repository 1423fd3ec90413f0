package unnamed;

/**
 * Told the result of a text message send: code 0 when it went, another code when it failed.
 */
public interface SmsListener {
	void showErrorCode(Object source, int code);
}
