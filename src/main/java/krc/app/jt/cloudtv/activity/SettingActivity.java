package krc.app.jt.cloudtv.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment. BoxChannelActivity starts it for a result and reads the settings when
 * it returns.
 */
public class SettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
