/*
 * Callbacks for option events, for a failure with its exception and characters, and for
 * completion.
 */
package unnamed;

public interface LoadListener {
	public void onAdded(Options ev);
	public void onRemoved(Options ev);
	public void onChanged(Options ev);
	public void onSelected(Options ev);
	public void onCleared(Options ev);
	public void onFailure(Exception ex, char[] parts);
	public void onComplete();
}
