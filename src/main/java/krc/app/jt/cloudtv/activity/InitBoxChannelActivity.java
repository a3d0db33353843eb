/*
 * Shows a progress dialog and starts a thread running InitRunnable, which posts message 0 to
 * InitHandler on the main looper; the rest of the start-up is driven from that handler. onStop
 * interrupts the thread. Any result from a started activity finishes this one, and killOnDestroy
 * makes onDestroy end the process.
 */
package krc.app.jt.cloudtv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import gv.cloudtvbox.R;

import app.iptv.cloudtv.PlanSyncTask;

/**
 * Activity that runs the initial authorization.
 *
 */
@SuppressLint("NewApi")
public class InitBoxChannelActivity extends Activity {

	/**
	 * Shown in onCreate before the thread starts.
	 */
	ProgressDialog loadingDialog;
	ProgressDialog waitDialog;
	
	PlanSyncTask authenticator;

	private Thread initThread;

	private boolean initAborted = false;

	/**
	 * Package-visible so other classes in this package can request that the process be ended in
	 * onDestroy.
	 */
	boolean killOnDestroy = false;
	

	/**
	 * Bound to the main looper, so messages posted from the init thread are handled on the UI
	 * thread.
	 */
	final Handler handler = new InitHandler(this,Looper.getMainLooper());

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes whatever the request or result code is.
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_init_box_channel);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.text_init_auth));
		loadingDialog.show();

		/* initialize IPTV client */
		initThread = new Thread(new InitRunnable(this));
		// The thread is started after the dialog is shown, so the dialog is already up when
		// message 0 arrives.
		initThread.start();
	}


	@Override
	protected void onDestroy() {
		if (killOnDestroy) {
			Process.killProcess(Process.myPid());
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Interrupting a thread that has already ended has no effect.
		initThread.interrupt();
		super.onStop();
	}

}
