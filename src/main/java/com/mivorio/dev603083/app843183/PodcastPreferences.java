/*
 * Shows the podcast settings screen: the activity hosts PodcastPreferencesFragment under a toolbar
 * with an up arrow, and the static getDefaultPlayMode lets other code read the play mode chosen
 * there.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no mode is stored; a stored value must be a PlayMode name, or valueOf
     * throws IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode value = PlayMode.STREAM;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            String name = sharedPref.getString(PodcastPreferencesFragment.KEY_DEFAULT_PLAY_MODE,
                    PlayMode.STREAM.name());
            value = PlayMode.valueOf(name);
        }
        return value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Replacing rather than adding leaves one fragment in the container even when onCreate
        // runs again after a recreate.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
                commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            // app icon in Action Bar clicked; close this screen
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader.release is given this activity each time the screen stops.
        AdLoader.release(this);
    }
}
