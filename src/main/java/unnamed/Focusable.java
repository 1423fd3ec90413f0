package unnamed;

/**
 * The target of a TaskScheduler task: onIdle runs when the task's time comes.
 */
public interface Focusable {
	void onIdle(int type, Object payload);
}
