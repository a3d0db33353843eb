/*
 * Shows the details of one channel, identified by its channel number, in a list. loadDetail stores
 * the number and starts a ChannelAdapterLoader on a new thread. onResume reloads each time the
 * fragment resumes. The number is written to the saved state under "chn" and read back in
 * onActivityCreated, so a recreated fragment reloads the same channel.
 */
package krc.app.jt.cloudtv.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import gv.cloudtvbox.R;

/**
 * The UI component to display channel details.
 *
 */
@SuppressLint("NewApi")
public class ChannelDetailFragment extends Fragment {

  /**
   * Assigned in onActivityCreated, so it is null before then; BoxChannelActivity attaches its key
   * and focus listeners to it in onResume.
   */
  public ListView listView;

  private String channelNo;

  public ListView getListView() {
    return listView;
  }

  /**
   * Load channel details for channel specified by it's channel No.
   * This is done in a background thread.
   */
  void loadDetail(String channelNo) {
    // The number is stored even when it is null, so the saved state always matches the last
    // request; a null number starts no load.
    this.channelNo = channelNo;
    if (channelNo != null) {
      new Thread(new ChannelAdapterLoader(this,channelNo)).start();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listView = (ListView) getView().findViewById(R.id.listViewChnDetail);
    // Restored before onResume runs, so the reload in onResume uses the saved number.
    if (savedInstanceState != null) {
      channelNo = savedInstanceState.getString("chn");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_channel_detail, container, false);
  }

  @Override
  public void onResume() {
    // Reloads on each resume, which starts a fresh background thread every time.
    loadDetail(channelNo);
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("chn", channelNo);
  }

}
