/*
 * Opens the podcast preferences screen and checks the toolbar it installs, then finds the
 * preference fragment and its play-mode list. It picks the download-first entry the way the list
 * dialog would, then checks that PodcastPreferences.getDefaultPlayMode returns it and the summary
 * shows its label. The screen is then destroyed and rebuilt to show that the choice is read back
 * from storage rather than held by the first screen.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /**
     * The screen opens with its toolbar as action bar and its title; choosing the download-first
     * play mode is stored, read back by getDefaultPlayMode and shown as the summary.
     */
    @Test
    public void choosingDownloadPlayModeIsStoredAndSummarised() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // Runs the main looper's pending work, such as fragment transactions, so the preference
        // fragment exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertTrue(toolbar.isShown());
        assertEquals("Preferences", toolbar.getTitle().toString());
        // The public toolbar field must be the view from the layout, not a separate toolbar.
        assertSame(toolbar, activity.toolbar);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment
                .findPreference(PodcastPreferencesFragment.KEY_DEFAULT_PLAY_MODE);
        // Before any choice is made, the default play mode is STREAM and the summary shows its
        // label.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Stream", playMode.getSummary().toString());

        // What the list dialog does when an entry is picked.
        String download = PlayMode.DOWNLOAD.name();
        // The value must be one of the list's entry values, or the summary would have no label to
        // show after it is stored.
        assertTrue(playMode.findIndexOfValue(download) >= 0);
        // callChangeListener returns false when a listener rejects the value, and then, as in the
        // dialog, nothing is stored.
        if (playMode.callChangeListener(download)) {
            playMode.setValue(download);
        }

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download first", playMode.getSummary().toString());

        // A fresh screen shows the stored choice.
        controller.pause().stop().destroy();
        // A new activity and fragment. Only the stored preference value can make its summary read
        // "Download first".
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment2 = (PreferenceFragmentCompat) again
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        assertEquals("Download first", fragment2
                .findPreference(PodcastPreferencesFragment.KEY_DEFAULT_PLAY_MODE).getSummary().toString());
    }
}
