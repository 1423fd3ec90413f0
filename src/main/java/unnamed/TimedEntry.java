package unnamed;

/**
 * A task in TaskScheduler's table: its target, id and payload, due at expiresAt; a persistent
 * task is due again every ttl ms.
 */
class TimedEntry {
	Focusable target;
	int type;
	Object payload;
	int ttl;
	long expiresAt;
	boolean persistent;

	TimedEntry(Focusable target, int type, Object payload, int ttl, boolean persistent) {
		this.target = target;
		this.type = type;
		this.payload = payload;
		this.ttl = ttl;
		this.persistent = persistent;
		this.expiresAt = System.currentTimeMillis() + ttl;
	}
}
