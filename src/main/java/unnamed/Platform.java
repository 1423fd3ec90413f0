package unnamed;

/**
 * What a transport tells the user interface: status texts, messages and traffic.
 */
public interface Platform {
	void emitString(String text);

	void showErrorMessage(String text, boolean forceFlush, boolean allowUsage);

	void pushInt(int bytes);
}
