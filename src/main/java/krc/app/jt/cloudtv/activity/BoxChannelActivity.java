/*
 * Runs the full-screen TV screen: a CdnPlayer draws on the SurfaceView, a channel list fragment
 * and a detail fragment make up a menu layer, and text views form overlays on top. A channel is
 * chosen by a list click or by selectChannelById, which goes through performItemClick; the choice
 * reaches onChannelSelected and then playChannel. playChannel saves the id under "chnNo" in prefs,
 * and switchChannel and tuneSavedChannel read that key as the current channel. Remote keys in
 * onKeyDown collect channel digits, step through channels and control playback. Delayed overlay
 * work runs on one Timer, and each scheduler cancels the earlier task of its own kind. onCreate
 * must assign app and prefs before initPlayer reads them.
 */
package krc.app.jt.cloudtv.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gv.cloudtvbox.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.logging.LogManager;

import app.iptv.cloudtv.IpTVApplication;

import unnamed.ApkDownloader;
import unnamed.CdnPlayer;
import unnamed.Channel;
import unnamed.ChannelListAdapter;
import unnamed.PlayerBuilder;
import unnamed.ProxyServer;

/**
 * 
 * Main activity for CloudTV.
 *
 */
@SuppressLint("NewApi")
public class BoxChannelActivity extends FragmentActivity implements
		View.OnClickListener, View.OnKeyListener, ChannelSelectListener {

	/**
	 * Set to true in onResume when the application reports no current plan. While it is true,
	 * onChannelSelected records the channel but does not play it or update the overlays.
	 */
	private boolean serialMissing = false;

	/**
	 * Its visibility is read as state by onClick, onKey and onKeyDown to decide whether a key
	 * opens the menu or acts on it.
	 */
	ViewGroup menuLayout;


	/**
	 * Set to null in onDestroy after release. playChannel checks for null, but the key handlers
	 * call it directly.
	 */
	CdnPlayer player;

    public SurfaceView surfaceView;

	/**
	 * Both fragments are looked up from the layout in onCreate; their list views exist only after
	 * the fragments' onActivityCreated.
	 */
	ChannelListFragment channelListFragment;
	ChannelDetailFragment channelDetailFragment;

	/**
	 * Shows the loading line for a new channel, the paused text, or the no-plan message with the
	 * device id.
	 */
	TextView infoText;

	/**
	 * Shows the digits typed so far. While it is visible, onChannelSelected does not take the
	 * same-channel shortcut, and the tail of onKeyDown fires the pending ChannelSwitchTask at
	 * once.
	 */
	TextView playerInfoView;

	/**
	 * Made visible on each new selection in onChannelSelected.
	 */
	View bufferingMask;

	private TextView extraInfoView;

	/**
	 * Opened with the file name "IPTV_SAHRED", the same one LaunchActivity uses, so the
	 * VIDEO_QUALITY_PREFER_LOW flag written there is read here in initPlayer. It also holds
	 * "chnNo" and is checked for "ADULT_PASSWORD".
	 */
	SharedPreferences prefs;

	/**
	 * The channel that is chosen by D-PAD.
	 */
	private Channel selectedChannel;
	/**
	 * Local proxy server.
	 */
	private ProxyServer server;

	/**
	 * While false, any channel whose category is "16" opens a password dialog instead of playing.
	 */
	boolean adultVerified;


	/**
	 * onKeyDown appends one character per digit key; the whole string is shown and handed to each
	 * new ChannelSwitchTask.
	 */
	StringBuilder channelInput = new StringBuilder();
	
	/**
	 * Only the latest digit-entry task is kept, so a new digit or the tail of onKeyDown can cancel
	 * it.
	 */
	private ChannelSwitchTask inputHideTask;


	/**
	 * Set only when onPause actually paused a playing stream, so onResume restarts only what was
	 * paused on the way out.
	 */
	private boolean resumePlayback = false;

	/**
	 * Switched on in onCreate after initPlayer has run, which is why onCreate passes it to the
	 * player a second time.
	 */
	boolean debug = false;

	/**
	 * Messages sent from the main thread are handled on a later turn of the main looper. The codes
	 * sent here are 7326 from onCreate and 5678 from the same-channel case and the F and WINDOW
	 * keys.
	 */
	private Handler handler = new ActivityHandler(this,Looper.getMainLooper());

	/**
	 * Switch to the last channel the user is watching or switch to the default one.
	 */
	final void tuneSavedChannel() {
		// On a first run nothing is saved and the null id selects index 0 directly. If a saved id
		// is not in the list, the second call falls back to index 0.
		String channelId = prefs.getString("chnNo", null);
		if (!selectChannelById(channelId)) {
			selectChannelById(null);
		}
	}

	/**
	 * Steps one position in adapter order and wraps at both ends. With 10 channels, forward from
	 * index 9 gives 10, which wraps to 0, and backward from 0 gives -1, which wraps to 9. With no
	 * channels it does nothing.
	 */
	private void switchChannel(boolean forward) {
		// The step is measured from the last played channel in prefs, not from the row highlighted
		// in the list.
		String channelId = prefs.getString("chnNo", null);
		ChannelListAdapter adapter = channelListFragment.getAdapter();
		int position = 0;
		// If the lookup throws, position stays 0 and the step starts from the first channel.
		try {
			// If indexOfId reports -1 for an unknown id, a forward step lands on index 0.
			position = adapter.indexOfId(channelId);
		} catch (Exception e) {
		}
		int count = adapter.getCount();
		if (count == 0) {
			return;
		}
		if (forward) {
			position += 1;
		} else {
			position -= 1;
		}
		if (position < 0) {
			position += count;
		} else if (position >= count) {
			position -= count;
		}
		// Going through selectChannelById means the new channel plays by the same click path as a
		// touch on the list.
		selectChannelById(((Channel) adapter.getItem(position)).getId());
	}

	/**
	 * Returns true only when the adapter is non-empty and the channel is found. A null channelId
	 * selects index 0. performItemClick sends the selection through the list's item click listener, the
	 * same path a user click takes.
	 */
	private boolean selectChannelById(String channelId) {
		boolean foundChannel = false;
		ListView lView = channelListFragment.getListView();
		ChannelListAdapter adapter = channelListFragment.getAdapter();
		if (adapter.isEmpty()) {
			if (debug) Log.w("BoxChannelActivity: ", "No channels available.");
		} else {
			int position = 0;
			if (channelId != null) {
				// For a non-null channelId, -1 means not found, and it stays -1 if the lookup throws.
				position = -1;
				try {
					position = adapter.indexOfId(channelId);
				} catch (Exception e) {
				}
			}
			if (position == -1) {
				if (debug) Log.w("BoxChannelActivity: ", "No such channel id: " + channelId);
			} else {
				// The row view is built with no parent and is never attached; it only fills the
				// view argument of performItemClick.
				View view = adapter.getView(position, null, null);
				lView.performItemClick(view, position, adapter.getItemId(position));
				// Moves the list's highlight to the clicked row so the menu shows the playing
				// channel when it opens.
				lView.setSelection(position);
				foundChannel = true;
			}
		}
		return foundChannel;
	}

	/**
	 * Lets other classes of this package select a channel by its id.
	 */
	static boolean selectChannel(BoxChannelActivity activity, String channelId) {
		return activity.selectChannelById(channelId);
	}

	/**
	 * Initialize the player.
	 */
	private void initPlayer() {
		// Reads app and prefs, so it must run after onCreate assigns both. The low-definition flag
		// defaults to false when LaunchActivity's standard choice left the key absent.
		player = new PlayerBuilder(this).setTokenProvider(app.getCloudAuth()).setSurfaceView(surfaceView)
				.setChannelUrl(IpTVApplication.apiBaseUrl).setPreferLowDefinition(prefs.getBoolean("VIDEO_QUALITY_PREFER_LOW", false)).build();
		player.setDebug(debug);
		// Each listener is built with this activity so it can update the overlays when the player
		// reports status, buffering or errors.
		player.setStatusListener(new HideOverlayListener(this));
		player.setBufferingListener(new TransferRateListener(this));
		player.setErrorListener(new HttpErrorListener(this));
	}

	/**
	 * Holds the only pending menu-hide task, so it can be cancelled when a new one is scheduled.
	 */
	private HideViewTask menuHideTask;

	/**
	 * Each call cancels the pending task and starts a new 5000 ms wait. For example, a key pressed
	 * 3 s after the menu opened moves the hide to 8 s after opening.
	 */
	private void scheduleMenuHide() {
		if (menuHideTask != null) {
			menuHideTask.cancel();
		}
		menuHideTask = new HideViewTask(this);
        timer.schedule(menuHideTask, 5000L);
	}

	/**
	 * Every digit cancels the pending task and starts a new 1600 ms wait. Typing 1 and then 2
	 * within that time leaves one task carrying "12".
	 */
	private void showInputNumber() {
		if (inputHideTask != null) {
			inputHideTask.cancel();
		}
		playerInfoView.setText(channelInput.toString());
		playerInfoView.setVisibility(View.VISIBLE);

		inputHideTask = new ChannelSwitchTask(this,channelInput.toString());
        timer.schedule(inputHideTask,1600L);
	}

	private DelayedActionTask delayedActionTask;

	/**
	 * Called from onChannelSelected right after playChannel; a second selection within 750 ms
	 * cancels the first task, so only the latest channel number is passed on.
	 */
	private void scheduleChannelSwitch(String channelNo) {
		if (delayedActionTask != null) {
			delayedActionTask.cancel();
		}
		delayedActionTask = new DelayedActionTask(this, channelNo);
        timer.schedule(delayedActionTask, 750L);
	}

	/**
	 * The id is saved before the category check, so a channel that is held back by the password
	 * dialog still becomes the "chnNo" that switchChannel steps from.
	 */
	private void playChannel(Channel channel) {
		if (player == null) {
			if (debug) Log.d("BoxChannelActivity: ", "Mediaplayer is gone, stop playing this video.");
		} else {
			// Stops the current stream first so the old channel does not keep playing while the
			// new one loads or waits for a password.
			if (player.isPlaying()) {
				player.stopPlayback();
			}

			// commit writes synchronously, so a switchChannel call right after this already sees
			// the new id.
			prefs.edit().putString("chnNo", channel.getId()).commit();
			if (debug) Log.d("BoxChannelActivity: ", "Get stream map for chnNo: " + channel.getNumber());

				// When a password is stored, the dialog checks the typed text against it;
				// otherwise it asks the user to set one. Both listeners receive the EditText and
				// the channel so they can act on the entry later.
				if ("16".equals(channel.getCategory())
						&& !adultVerified) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					if (prefs.contains("ADULT_PASSWORD")) {
						dialog.setTitle(R.string.text_adult_password);
						EditText et = new EditText(this);
						dialog.setView(et);
						dialog.setPositiveButton("Ok", new AdultPasswordCheckListener(this, et, channel));
						dialog.setNegativeButton("Cancel", new PasswordErrorListener(this));
						if (player != null){
							player.stopPlayback();
						}
					} else {
						dialog.setTitle(R.string.text_adult_password_setup);
						EditText et = new EditText(this);
						dialog.setView(et);
						dialog.setPositiveButton("Ok", new AdultPasswordSetListener(this, et, channel));
						dialog.setNegativeButton("Cancel", new PasswordSetupCancelListener(this));
						if (player != null) {
							player.stopPlayback();
						}
					}
					dialog.show();
				} else {
					// Only the channel id is passed; the player turns it into a stream using the
					// base URL given in initPlayer.
					player.enqueueUrl(channel.getId());
				}
		}
	}

	/**
	 * Shows the channel menu and scrolls to the selected channel when no item is positioned yet.
	 *
	 */
	private void showChannelMenu() {

		// Does nothing until a first channel has been selected, so the menu cannot open before
		// then.
		if(selectedChannel!=null){
			int position = channelListFragment.getAdapter().indexOfId(selectedChannel.getId());
			menuLayout.setVisibility(View.VISIBLE);
			// Scrolls only when no row is selected or the selected row sits at the very top. The
			// target is 40% of the list height, for example 200 px in a 500 px list, which matches
			// the upper threshold in onKey.
			if (channelListFragment.getListView().getSelectedView() == null || channelListFragment.getListView().getSelectedView().getTop()==0) {
				channelListFragment.getListView().smoothScrollToPositionFromTop(position, (int)(channelListFragment
						.getListView().getHeight() * 0.4));
				channelListFragment.getListView().setSelection(position);
			}
			channelListFragment.getListView().requestFocus();
		}
	}


	/**
	 * Reached for every selection, including the ones selectChannelById makes through
	 * performItemClick.
	 */
	@Override
	public void onChannelSelected(Channel channel) {
		selectedChannel = channel;
		if (debug) {
			Log.d("BoxChannelActivity: ", "Channel selected: " + selectedChannel.toString());
		}
		if (!serialMissing) { //App has valid serial.
			String currentChannelId = prefs.getString("chnNo", "");
			if (debug) {
				Log.d("BoxChannelActivity: ", "Current channel id = " + currentChannelId);
			}
			// Selecting the channel that is already playing, while no digits are being typed,
			// sends message 5678 instead of restarting the stream.
			if (currentChannelId != null && player != null && player.isPlaying()) {
				if (channel.getId().equals(currentChannelId) && !playerInfoView.isShown()) {
					if (debug) {
						Log.d("BoxChannelActivity: ", String.format("The channel(%s) is playing, so change the screen aspect ratio.", currentChannelId));
					}
                    handler.sendEmptyMessage(5678);
                    return;
                }
            }

			// Playback starts first; the delayed task, the overlays and the menu-hide countdown
			// follow for the newly chosen channel.
			playChannel(selectedChannel);
			scheduleChannelSwitch(channel.getNumber());
			playerInfoView.setVisibility(View.INVISIBLE);
			infoText.setText(String.format("%s %s\n%s", channel.getNumber(), channel.getName(), getString(R.string.text_video_loading)));
			infoText.setVisibility(View.VISIBLE);
			bufferingMask.setVisibility(View.VISIBLE);
			scheduleMenuHide();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			// Both settings entry points use request code 34567. TRANSPORT is read from the
			// "config" file that SettingsFragment writes, and any value other than "TCP" selects
			// UDP. The selected channel, if there is one yet, is then replayed so the change takes
			// effect.
			case 34567:
				if (getSharedPreferences("config",Context.MODE_PRIVATE).getString("TRANSPORT","UDP").equals("TCP")) {
					player.setTransport("TCP");
				} else {
					player.setTransport("UDP");
				}
				if (selectedChannel != null) {
					playChannel(selectedChannel);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onClick(View view) {
		// Tapping the video toggles the menu: it hides the menu if it is shown and opens it
		// otherwise.
		if (view.equals(surfaceView)) {
			if (menuLayout.isShown()) {
				menuLayout.setVisibility(View.INVISIBLE);
			} else {
				showChannelMenu();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (IpTVApplication) getApplication();
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.box_channel_activity);

		// Get fragment instances.
		channelListFragment = (ChannelListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_channel_list);
		// Lets the list fragment report selections back to this activity's onChannelSelected.
		channelListFragment.setListener(this);
		menuLayout = (ViewGroup) findViewById(R.id.layout_channel_menu);
		channelDetailFragment = (ChannelDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_channel_detail);

		infoText = (TextView) findViewById(R.id.info_text_view);
		playerInfoView = (TextView) findViewById(R.id.player_info_view);
		bufferingMask = findViewById(R.id.video_buffering_mask);

		extraInfoView = (TextView) findViewById(R.id.textview_extraInfomation);
		TextView settingsView = (TextView) findViewById(R.id.textview_setting);
        TextView footerView = (TextView) findViewById(R.id.textview_footer);

        // The footer shows the username from the cloud authentication, the same value onResume
        // uses as the device id.
        footerView.setText(getString(R.string.footer_message,app.getCloudAuth().getUsername()));
		settingsView.setOnClickListener(new SettingClickListener(this));
		settingsView.setOnFocusChangeListener(new FocusHighlightListener(this));

        surfaceView = (SurfaceView) findViewById(R.id.surface);

        // The screen stays on while the surface is shown, so playback is not interrupted by the
        // display timing out.
        surfaceView.setKeepScreenOn(true);

		// Get preferences.
		prefs = getSharedPreferences("IPTV_SAHRED", MODE_PRIVATE);

		// Must follow the prefs lookup above, because initPlayer reads the low-definition flag
		// from prefs.
		initPlayer();

		// Message 7326 is handled after onCreate returns, once the main looper gets to it.
		handler.sendEmptyMessage(7326);
	
		// Checks for a new app version against the API base URL on a background thread.
		new ApkDownloader(this, IpTVApplication.apiBaseUrl + "/software/api/check").start();

		// Enable Debugging. Use 'touch cache/debug' command to enable this
		try {
			// The debug flag is on only while a file named "debug" exists in the app's cache
			// directory.
			if ((new File(getCacheDir().getAbsolutePath(), "debug")).exists()) {
				debug = true;
			}
		} catch (Exception e) {}
		// The player was built before the debug flag was known, so the flag is passed to it again
		// here.
		player.setDebug(debug);
		try {
			// The java.util.logging settings come from one of two asset files, depending on the
			// debug flag.
			if (debug) {
				LogManager.getLogManager().readConfiguration(getAssets().open(
						"logging.debug.properties"));
			} else {
				LogManager.getLogManager().readConfiguration(getAssets().open(
						"logging.properties"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Listens on port 8128 and keeps its data under the cache directory. If construction
			// throws, server stays null and onDestroy skips the shutdown.
			server = new ProxyServer(null, 8128, 2 * 1024 * 1024, getCacheDir().getAbsolutePath(), 20L * 1024 * 1024, 3000L, 2L * 1024 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The player is stopped and released before the process is ended, so its resources are
		// freed first.
		if (player != null) {
			if (player.isPlaying()) {
				player.stopPlayback();
			}
      player.release();
			player = null;
		}
		// Cancelling the Timer drops every pending hide, switch and delayed task.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (server != null) {
			server.shutdown();
		}
		// Ends the whole app process, not just this activity.
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}

	/**
	 * Any key on either list first opens the menu and restarts the 5000 ms hide countdown.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (debug) {
			Log.d("BoxChannelActivity: ", "onKey: " + keyCode);
		}
		// Returning false for list keys leaves the ListView free to move its own selection.
		boolean ret = false;

		if (!menuLayout.isShown()) {
			showChannelMenu();
		}
		scheduleMenuHide();

		if (v.equals(channelListFragment.getListView())) {
			// In a 500 px list the thresholds are 200 and 300 px. Down scrolls the selected row
			// back to 300 once it sits below that, and up scrolls it to 200 once it sits above
			// that, which keeps the selection in the middle band.
			int selectThreshold1 = (int)(channelListFragment.getListView().getHeight() * 0.4);
			int selectThreshold2 = (int)(channelListFragment.getListView().getHeight() * 0.6);
			View selectedView = channelListFragment.getListView().getSelectedView();
			// Skips the scroll logic when no row is selected, because the position would then be
			// negative.
			if(channelListFragment.getListView().getSelectedItemPosition()>=0){
				switch (keyCode) {

				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (selectedView != null) {
						if (selectedView.getTop() > selectThreshold2) {
							channelListFragment.getListView().smoothScrollToPositionFromTop(
									channelListFragment.getListView().getSelectedItemPosition(),
									selectThreshold2);
						}
					}
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (selectedView != null) {
						if (selectedView.getTop() < selectThreshold1) {
							channelListFragment.getListView().smoothScrollToPositionFromTop(
									channelListFragment.getListView().getSelectedItemPosition(),
									selectThreshold1);
						}
					}
					break;

				default:
					break;
				}
			}
		} else if (v.equals(channelDetailFragment.getListView())) {
			switch (keyCode) {
			// Left on the detail list moves focus back to the channel list, and the key is
			// consumed.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				channelListFragment.getListView().requestFocus();
				ret = true;
				break;

			default:
				break;
			}
		}

		return ret;
	}

	/**
	 * Keys that break out of the switch fall through to the tail. The tail opens the menu, flushes
	 * any digit entry and restarts the hide countdown.
	 */
	@Override
	public boolean onKeyDown(int kCode, KeyEvent evt) {

		if (debug) Log.d("BoxChannelActivity: ", "onKeyDown=" + kCode);
		

		switch (kCode) {

		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_exit)
					.setMessage(R.string.text_exit_q)
					.setPositiveButton(R.string.text_confirm, new CloseActivityListener(this))
					.setNegativeButton(R.string.text_cancel, null).show();
			return true;

		// Each digit key, on the main row or the numpad, appends its digit, restarts the 1600 ms
		// entry wait and returns whatever the default handler returns.
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_NUMPAD_0:
			channelInput.append("0");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_NUMPAD_1:
			channelInput.append("1");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_NUMPAD_2:
			channelInput.append("2");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_NUMPAD_3:
			channelInput.append("3");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_NUMPAD_4:
			channelInput.append("4");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_NUMPAD_5:
			channelInput.append("5");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_NUMPAD_6:
			channelInput.append("6");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_NUMPAD_7:
			channelInput.append("7");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_NUMPAD_8:
			channelInput.append("8");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_9:
		case KeyEvent.KEYCODE_NUMPAD_9:
			channelInput.append("9");
			showInputNumber();
			return super.onKeyDown(kCode, evt);

		// Up steps forward and Down steps backward through the list, but only when Ctrl is held or
		// the menu is hidden. Otherwise the list handles the key and the tail restarts the
		// countdown.
		case KeyEvent.KEYCODE_DPAD_UP:
			if (evt.isCtrlPressed() || !menuLayout.isShown()) {
				switchChannel(true);
				return super.onKeyDown(kCode, evt);
			}
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (evt.isCtrlPressed() || !menuLayout.isShown()) {
				switchChannel(false);
				return super.onKeyDown(kCode, evt);
			}
			break;

		// When the menu is hidden, Left or Right only opens it and the key is consumed. When the
		// menu is shown, the key goes on to the focused list.
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (!menuLayout.isShown()) {
				showChannelMenu();
				scheduleMenuHide();
				return true;
			}
			scheduleMenuHide();
			return super.onKeyDown(kCode, evt);

		// These keys break to the tail: they open the menu or, while digits are shown, switch at
		// once.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_L1:
			break;

		// Sends the same message 5678 as reselecting the playing channel.
		case KeyEvent.KEYCODE_F:
		case KeyEvent.KEYCODE_WINDOW:
			handler.sendEmptyMessage(5678);
			return super.onKeyDown(kCode, evt);

		case KeyEvent.KEYCODE_M:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_PROG_RED:
			openOptionsMenu();
			return true;

		// The play, pause and stop cases call the player without a null check, so they rely on
		// onCreate having built it.
		case KeyEvent.KEYCODE_P:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			player.start();
			infoText.setVisibility(View.INVISIBLE);
			return true;

		case KeyEvent.KEYCODE_Q:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			player.pause();
			infoText.setText(getString(R.string.text_player_paused));
			infoText.setVisibility(View.VISIBLE);
			return true;

		case KeyEvent.KEYCODE_R:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (player.isPlaying()) {
				player.pause();
				infoText.setText(getString(R.string.text_player_paused));
				infoText.setVisibility(View.VISIBLE);
			} else {
				player.start();
				infoText.setVisibility(View.INVISIBLE);
			}
			return true;

		case KeyEvent.KEYCODE_S:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			player.stopPlayback();
			return true;

		// Channel keys always switch, whether the menu is shown or not.
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_CHANNEL_UP:
			switchChannel(true);
			return true;

		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_CHANNEL_DOWN:
			switchChannel(false);
			return true;

		default:
			return super.onKeyDown(kCode, evt);
		}

		if (!menuLayout.isShown() && !playerInfoView.isShown()) {
			showChannelMenu();
		}
		// Schedules the ChannelSwitchTask after 1 ms instead of 1600 ms, so Enter confirms the
		// typed number at once.
		if (playerInfoView.isShown()) {
			if (inputHideTask != null) {
				inputHideTask.cancel();
			}
        inputHideTask = new ChannelSwitchTask(this, channelInput.toString());
        timer.schedule(inputHideTask, 1L);
		}
		scheduleMenuHide();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){

			case R.id.action_settings:
				Intent intent = new Intent(this, SettingActivity.class);
				// Uses the same request code 34567 as SettingClickListener, so both routes end in
				// the transport update in onActivityResult.
				startActivityForResult(intent, 34567);
				break;

			default:
				break;
		}

		return true;
	}

	@Override
	public void onPause() {
		// resumePlayback is set only if the stream was playing, so a stream the user paused stays
		// paused after onResume.
		if (player != null) {
			if (player.isPlaying()) {
            player.pause();
				resumePlayback = true;
			}
		}
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {

        // Runs on every resume. With no current plan, the overlay shows the no-plan text with the
        // username as the device id, and selections are blocked from then on.
        String sn = app.getCloudAuth().getUsername();
        if(app.getCurrentPlan() == null){
			String text = String.format("%s\n%s:%s",getString(R.string.text_no_sn_box), getString(R.string.text_device_id), sn);
            infoText.setText(text);
            infoText.setVisibility(View.VISIBLE);

			serialMissing = true;
        }

		// The key, click and focus listeners are set here, not in onCreate, because the fragments'
		// list views are created in their onActivityCreated.
		channelListFragment.getListView().setOnKeyListener(this);
		channelDetailFragment.getListView().setOnKeyListener(this);
		surfaceView.setOnClickListener(this);
		channelListFragment.getListView().setOnFocusChangeListener(new ListFocusAlphaListener(this));
		channelDetailFragment.getListView().setOnFocusChangeListener(new FocusAlphaListener(this));
		if (player != null) {
			if (resumePlayback) {
				player.start();
				resumePlayback = false;
			}
		}
		// The plan is read again here, so the extra info shows the description of the plan current
		// at this resume.
		if(app.getCurrentPlan() != null){
			extraInfoView.setText(app.getCurrentPlan().getDescription());
		}

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Assigned at the top of onCreate; initPlayer, the footer and onResume all depend on it.
	 */
	private IpTVApplication app;

	/**
	 * Timer for delayed UI tasks.
	 */
	private Timer timer = new Timer();

}
