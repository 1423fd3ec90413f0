package unnamed;

/**
 * Takes the messages of one kind: Client hands each received message, decoded into a Table, to
 * handlers[kind].handle(message, kind, type). getPriority is called once the login is accepted.
 */
public interface MessageHandler {
	Object handle(Table message, byte kind, short type);

	int getPriority(Client client);

	/** The message kind this handler takes, its index in the handler table. */
	byte getKind();
}
