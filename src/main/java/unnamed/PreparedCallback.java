package unnamed;

/**
 * Told when the player's stream is prepared and playing.
 */
public interface PreparedCallback {
	void onPrepared(CdnPlayer player);
}
