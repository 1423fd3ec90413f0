package unnamed;

/**
 * Load event callbacks; onComplete receives no event.
 */
public interface LoadListener {
	public void onAdded(Event ev);
	public void onRemoved(Event ev);
	public void onChanged(Event ev);
	public void onSelected(Event ev);
	public void onCleared(Event ev);
	public void onFailure(Exception ex, char[] parts);
	public void onComplete();
}
