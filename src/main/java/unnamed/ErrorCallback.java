package unnamed;

/**
 * Told of the media player's info events, such as 901 with the transfer rate in extra.
 */
public interface ErrorCallback {
	void onError(CdnPlayer player, int what, int extra);
}
