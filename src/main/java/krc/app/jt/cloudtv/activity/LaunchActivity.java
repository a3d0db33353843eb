/*
 * Asks the user for the stream bitrate on every launch. The stored low-bitrate flag is removed
 * first, so LowBitrateListener sets it again only for a low choice. StandardBitrateListener leaves
 * it absent, which initPlayer reads as false. Cancelling the dialog goes to ExitOnCancelListener,
 * which sets exitRequested so onDestroy ends the process.
 */
package krc.app.jt.cloudtv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;

import gv.cloudtvbox.R;

/**
 * Activity to choose the stream bitrate before initialization.
 * 
 */
public class LaunchActivity extends Activity {
  /**
   * Opened with the same "IPTV_SAHRED" file name that BoxChannelActivity reads, so the choice made
   * here reaches initPlayer.
   */
  SharedPreferences prefs;

  boolean exitRequested = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get preferences.
    prefs = getSharedPreferences("IPTV_SAHRED", MODE_PRIVATE);
    // commit writes synchronously, so the old choice is gone before the dialog can lead on to the
    // next activity.
    prefs.edit().remove("VIDEO_QUALITY_PREFER_LOW").commit();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.text_select_stream_bitrate)
        .setPositiveButton(R.string.text_select_stream_bitrate_standard, new StandardBitrateListener(this))
        .setNegativeButton(R.string.text_select_stream_bitrate_low, new LowBitrateListener(this))
        .setOnCancelListener(new ExitOnCancelListener(this));
    builder.create().show();
  }

  @Override
  protected void onDestroy() {
    if (exitRequested) {
      Process.killProcess(Process.myPid());
    }
    super.onDestroy();
  }

}
