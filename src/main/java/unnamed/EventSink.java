package unnamed;

/**
 * What the sessions report to the user (MainCanvas): the loading overlay, upload progress, the
 * data used and the message that ends a session.
 */
public interface EventSink {
	void emitString(String message);

	void setProgress(int progress);

	void pushInt(int value);

	void flush();

	void showErrorMessage(String message, boolean forceFlush, boolean allowUsage);
}
