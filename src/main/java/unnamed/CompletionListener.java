package unnamed;

/**
 * Told when the user accepts the update, before the download is enqueued.
 */
public interface CompletionListener {
	void onCompletion(ApkDownloader downloader);
}
