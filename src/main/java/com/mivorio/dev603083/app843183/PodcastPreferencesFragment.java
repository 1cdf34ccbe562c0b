package com.mivorio.dev603083.app843183;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that shows each list preference's current value and listens for changes only
 * while it is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePref;

    public final static String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.a_4.a(this.d_3, this.b());
            PreferenceManager preferenceManager = this.a_4;
            // When the inflated screen is already installed, screen is set to null so the step
            // below is skipped.
            if (screen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }
                preferenceManager.c = screen;
            } else {
                screen = null;
            }

            if (screen != null) {
                this.b = true;
                if (this.c) {
                    // The hasMessages check keeps at most one message of type 1 pending.
                    if (!this.e.hasMessages(1)) {
                        this.e.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }

        playModePref = (ListPreference)b().c(KEY_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no callbacks arrive while
        // the fragment is paused.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume because changes made while paused arrive with no listener
        // registered. KEY_DEFAULT_PLAY_MODE must exist in the screen.
        playModePref.a((CharSequence)playModePref.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only ListPreference keys are handled; changes to other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference)preference;
            // Refresh the displayed value of the changed list preference
            preference.a(listPref.f());
        }
    }
}
