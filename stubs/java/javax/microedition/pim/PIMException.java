/*
 * Stand-in for the phone's contacts (JSR-75 PIM), for MicroEmulator, which has none.
 * The exception the PIM calls throw; the reason codes are JSR-75's.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	/** The list type or the operation is not supported. */
	public static final int FEATURE_NOT_SUPPORTED = 0;
	/** Any other failure, e.g. the contacts file cannot be read or written. */
	public static final int GENERAL_ERROR = 1;
	/** The list was closed. */
	public static final int LIST_CLOSED = 2;

	private int reason;

	public PIMException() {
		super();
		reason = GENERAL_ERROR;
	}

	public PIMException(String detailMessage) {
		super(detailMessage);
		reason = GENERAL_ERROR;
	}

	public PIMException(String detailMessage, int reason) {
		super(detailMessage);
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}
}
