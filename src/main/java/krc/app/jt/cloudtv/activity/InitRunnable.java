/*
 * Runs on the init thread and only sends an empty message 0 to the activity's handler, so the real
 * work happens on the main thread.
 */
package krc.app.jt.cloudtv.activity;

class InitRunnable implements Runnable {

	final InitBoxChannelActivity activity;

	InitRunnable(InitBoxChannelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(0);
	}

}
