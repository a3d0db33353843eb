/*
 * Stores its preferences in the "config" file instead of the default file. BoxChannelActivity
 * reads TRANSPORT from "config" when the settings screen returns.
 */
package krc.app.jt.cloudtv.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import gv.cloudtvbox.R;

/**
 * The UI component to show/change settings.
 *
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, because the preferences are bound to their
        // storage file when they are added.
        getPreferenceManager().setSharedPreferencesName("config");
        addPreferencesFromResource(R.xml.settings);
    }
}
