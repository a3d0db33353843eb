package unnamed;

/**
 * Told when the update dialog is shown.
 */
public interface DownloadListener {
	void onUpdateAvailable(ApkDownloader downloader);
}
