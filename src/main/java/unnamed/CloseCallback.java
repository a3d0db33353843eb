package unnamed;

/**
 * Called by a RequestListener when its connection closes.
 */
public interface CloseCallback {
	void cancel();
}
