package app.iptv.cloudtv;

/**
 * Receives the outcome of a PlanSyncTask on the UI thread.
 */
public interface UpdateCallback {
    void onSuccess();

    void onError(Exception exception);

    void onCancel();
}
