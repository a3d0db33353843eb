/*
 * Shows the channel list with single-choice selection and passes item clicks to a
 * ChannelItemClickListener built with this fragment. The adapter and list view are created in
 * onActivityCreated, so getAdapter and getListView return null before then. BoxChannelActivity
 * sets the ChannelSelectListener in its onCreate and drives selection through getListView and
 * getAdapter.
 */
package krc.app.jt.cloudtv.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import gv.cloudtvbox.R;

import unnamed.ChannelListAdapter;

/**
 * Channel list UI component.
 * 
 */
@SuppressLint("NewApi")
public class ChannelListFragment extends Fragment {

  private ListView listView;

  private ChannelListAdapter adapter;
  
  /**
   * Set by BoxChannelActivity in its onCreate; it is package-visible rather than private.
   */
  ChannelSelectListener listener;
  
  /**
   * Created when the fragment is constructed and attached to the list in onActivityCreated.
   */
  private AdapterView.OnItemClickListener itemClickListener = new ChannelItemClickListener(this);
  
  public ChannelListAdapter getAdapter() {
    return adapter;
  }

  public void setListener(ChannelSelectListener listener) {
    this.listener = listener;
  }

  public ListView getListView() {
    return listView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    adapter = new ChannelListAdapter(getActivity());
    listView = (ListView) getView().findViewById(R.id.listViewChannels);
    // In single-choice mode a clicked row stays checked, so the list marks the channel that was
    // last clicked or selected.
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_channel_list, container, false);
  }

}
