/*
 * Builds the preference screen from R.xml.preferences and keeps list preference summaries showing
 * the chosen entry, listening for changes only between onResume and onPause.
 */
package com.mivorio.dev603083.app843183;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePref;

    public final static String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // onResume dereferences this, so the preferences resource must contain a ListPreference
        // with this key.
        playModePref = (ListPreference)getPreferenceScreen().findPreference(KEY_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume because the listener is off while paused and misses changes
        // made then.
        playModePref.setSummary(playModePref.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key not on this screen gives null, which fails the instanceof test and is ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference)preference;
            // Refresh the displayed value of the changed list preference
            preference.setSummary(listPref.getEntry());
        }
    }
}
