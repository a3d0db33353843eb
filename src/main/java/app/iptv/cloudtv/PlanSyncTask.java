/*
 * Runs a four-step sync off the UI thread: doInBackground gets the access token, then fetches
 * /plan, /channels and /guide with it through get, and replace rewrites the two content provider
 * tables from the JSON arrays. publishProgress after each step reaches onProgressUpdate on the UI
 * thread, which moves the dialog to 25, 50, 75 and then 100. Any exception is returned rather than
 * thrown, so onPostExecute can tell success (null) from failure. A cancelled task gets onCancelled
 * instead of onPostExecute.
 */
package app.iptv.cloudtv;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import krc.app.jt.cloudtv.db.IpTVContentProvider;
import unnamed.TextUtils2;

/**
 * Signs the device in, reads its current plan, and replaces the stored channel list and program
 * guide with the server's. The progress bar moves after each step; the outcome goes to the
 * UpdateCallback: success, the exception that stopped the sync, or cancel.
 */
public class PlanSyncTask extends AsyncTask<Void, Integer, Exception> {
    private final Context context;
    private final ProgressDialog progressDialog;
    private final UpdateCallback callback;

    public PlanSyncTask(Context context, ProgressDialog progressDialog, UpdateCallback callback) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The cast is outside the try, so a context whose application is not IpTVApplication
        // throws instead of reaching onError.
        IpTVApplication app = (IpTVApplication) context.getApplicationContext();
        try {
            String token = app.getCloudAuth().getAccessToken().getToken();
            publishProgress(25);
            String plan = get("/plan", token);
            // A 404 sets the plan to null and the sync goes on; a plan with no description gets an
            // empty string from optString.
            app.setCurrentPlan(plan == null ? null : new Plan(new JSONObject(plan).optString("description")));
            publishProgress(50);
            // A 404 here does not skip the step: replace throws for the null body and ends the
            // sync, with the plan already stored.
            replace(IpTVContentProvider.CAT_CHANNELS_URI, get("/channels", token));
            publishProgress(75);
            replace(IpTVContentProvider.CHANNELS_DETAILS_URI, get("/guide", token));
            publishProgress(100);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Returns the body of a 200 answer, or null for 404 (nothing there); any other answer throws.
     */
    private String get(String path, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(IpTVApplication.apiBaseUrl + path).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // 15 s to connect and 30 s to read; a timeout throws and ends the sync through the catch
        // in doInBackground.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("Server response: %s, %s", code, conn.getResponseMessage()));
            }
            return TextUtils2.readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Deletes every row of the table, then inserts the rows of the JSON array, one column a key.
     */
    private void replace(Uri uri, String json) throws Exception {
        if (json == null) {
            throw new IOException("Missing " + uri.getLastPathSegment());
        }
        // The whole array is parsed before anything is deleted, so malformed JSON leaves the
        // stored rows as they were.
        JSONArray rows = new JSONArray(json);
        ContentValues[] values = new ContentValues[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            values[i] = new ContentValues();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is stored as a string, so {"channel_no":7} is put as "7".
                values[i].put(key, row.getString(key));
            }
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, null, null);
        resolver.bulkInsert(uri, values);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onError(error);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancel();
    }
}
