/*
 * Checks a server for a newer version of this app in the background and, if one is offered, shows
 * the update dialog on the UI thread. doInBackground calls fetchUpdateInfo, which sends the
 * package name and version code and parses a JSON reply. onPostExecute hands the result to
 * showUpdateDialog. A null result, from a failed lookup, a failed request or a non-200 status,
 * shows nothing. Its Ok button leads to DownloadClickListener, which starts the download.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

class UpdateCheckTask
extends AsyncTask<Context, Void, UpdateInfo>
{
  final ApkDownloader updater;
  
  UpdateCheckTask(ApkDownloader updater)
  {
    this.updater = updater;
  }
  
  protected UpdateInfo fetchUpdateInfo(Context... contexts)
  {
    String endpoint = null;
    try
    {
      // Package info is cached on the updater, so only the first check asks the PackageManager.
      if (updater.packageInfo == null) {
        updater.packageInfo = contexts[0].getPackageManager().getPackageInfo(contexts[0].getPackageName(), 0);
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.e(ApkDownloader.TAG, "Fail to get package manager, unable to continue update process.", e);
      return null;
    }
    UpdateInfo info = null;
    String userAgent = String.format("SoftwareChecker/%s (Android %s; %s/%s; %s) %s", "1.1.5", Build.VERSION.RELEASE, updater.packageInfo.packageName, updater.packageInfo.versionName, Locale.getDefault(), Build.MODEL);
    // For package a.b.c with version code 12 this appends ?identifier=a.b.c&version=12 to
    // checkUrl.
    endpoint = String.format("%s?identifier=%s&version=%s", updater.checkUrl, updater.packageInfo.packageName, updater.packageInfo.versionCode);
    try
    {
      HttpURLConnection conn = (HttpURLConnection)new URL(endpoint).openConnection();
      conn.setRequestProperty("User-Agent", userAgent);
      conn.setRequestProperty("X-Device-Id", updater.getMacAddress());
      conn.setReadTimeout(5000);
      // A response code of -1 means the reply was not valid HTTP; the thrown exception is caught
      // below and the method returns null.
      if (conn.getResponseCode() == -1) {
        throw new IOException("Server didn't response as respected, try again later.");
      }
      InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream(), "utf-8");
      StringBuilder builder = new StringBuilder();
      char[] cbuf = new char[1024];
      int len = 0;
      // Reads the whole body in 1024-char chunks until read returns -1 at end of stream.
      while ((len = inputStreamReader.read(cbuf)) > -1) {
        builder.append(cbuf, 0, len);
      }
      inputStreamReader.close();
      conn.disconnect();
      JSONObject response = new JSONObject(builder.toString());
      Log.d(ApkDownloader.TAG, String.format("Update server response = %s", response.toString(4)));
      // The status field inside the JSON body, not the HTTP code, decides whether an update is
      // offered; any other value leaves info null.
      if (200 == response.optInt("status"))
      {
        info = new UpdateInfo();
        info.url = response.optString("url");
        info.description = response.optString("description");
        info.version = response.optString("version");
      }
    }
    catch (Exception e)
    {
      Log.w(ApkDownloader.TAG, "Exception occurred when trying to connect to target resource (" + endpoint + "), try again later.", e);
    }
    return info;
  }
  
  protected void showUpdateDialog(UpdateInfo info)
  {
    if (info != null)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(updater.context);
      if (updater.title == null) {
        updater.title = updater.context.getString(ResourceStrings.title_software_update_available);
      }
      // Title and message are filled only while null, so values set on the updater beforehand win.
      // Once filled, they stay on the updater for later checks.
      if (updater.message == null) {
        updater.message = info.description;
      }
      builder.setTitle(updater.title);
      builder.setMessage(updater.message);
      builder.setPositiveButton("Ok", new DownloadClickListener(this, info));
      builder.setNegativeButton("Cancel", new DeclineUpdateListener(this));
      AlertDialog updateAlert = builder.create();
      // A non-activity context needs a system alert window type to show the dialog.
      if (!(updater.context instanceof Activity)) {
        updateAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
      updateAlert.show();
      // The listener is told an update is available only after the dialog is shown.
      if (updater.downloadListener != null) {
        updater.downloadListener.onUpdateAvailable(updater);
      }
      super.onPostExecute(info);
    }
  }
  
  protected UpdateInfo doInBackground(Context... contexts)
  {
    return fetchUpdateInfo(contexts);
  }
  
  protected void onPostExecute(UpdateInfo info)
  {
    showUpdateDialog(info);
  }
}
