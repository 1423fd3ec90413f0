package unnamed;

/**
 * What a transport tells the user interface: status texts, messages and traffic.
 */
public interface Platform {
	void setStatus(String text);

	void showMessage(String text, boolean retry, boolean fatal);

	void addTraffic(int bytes);
}
