package unnamed;

/**
 * The page side of the client as the sessions and widgets call it (MainCanvas): building and
 * showing screens, the action slots, form values and the loading overlay.
 */
public interface ScriptHandler {
	Node getSlot(int index);

	Object resolveValue(Node cursor, Widget widget);

	Widget resolveAction(int index, Node value);

	void writeState(RequestBuffer request, int state);

	Node readCursor(Table payload, Node cursor, Widget grid, Node[] scratch);

	void resetScreen(int flags, Widget w);

	void showScreen(Widget wg);

	void exitNode(Widget wg);

	char[] mergeChars(char[] existing, char[] incoming);

	int getDepth();

	void emitString(String message);

	void emitChars(char[] chars, boolean persistent, boolean entry);

	void flush();
}
