package unnamed;

/**
 * Told of the media player's errors, and of message 33403 (a forbidden stream) as what 1, extra
 * -50403.
 */
public interface InfoCallback {
	void onInfo(CdnPlayer player, int what, int extra);
}
