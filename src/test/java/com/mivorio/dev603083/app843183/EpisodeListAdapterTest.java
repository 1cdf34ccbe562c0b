/*
 * Builds an EpisodeListAdapter over a two-item playlist inside a real RecyclerView under
 * Robolectric, lays it out at a fixed size so both rows get bound, and checks the row titles, the
 * cache-status label, and that a click and a long click hand the row's position to the two
 * listener lambdas. The lambdas write into the clicked and menuFor fields. Both fields start at
 * -1, so a listener that never fires fails the assertions.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListAdapterTest {

    private int clicked = -1;
    private int menuFor = -1;

    @Test
    public void showsOneRowPerEpisodeAndPassesTheRowIndexToTheListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist("list", "List");
        playlist.addItem(new AudioItem("http://example.invalid/1.mp3", "First", null, AudioItem.TrackType.REMOTE));
        playlist.addItem(new AudioItem("http://example.invalid/2.mp3", "Second", null, AudioItem.TrackType.REMOTE));
        // Only the second URI reports DOWNLOADED. The first gets NONE, and the test expects NONE
        // to hide that row's status view rather than show empty text.
        CacheStatusProvider cache = new CacheStatusProvider() {
            @Override
            public int getProgress(String uri) {
                return 0;
            }

            @Override
            public CacheItem.CacheState getStatus(String uri) {
                return uri.endsWith("2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            }
        };
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new EpisodeListAdapter(activity, position -> clicked = position,
                (menu, position) -> menuFor = position, playlist, cache, R.layout.podcast_list_row_podcast34391));
        activity.setContentView(recycler);
        // Without an explicit measure and layout the RecyclerView creates no children, so
        // getChildCount would be 0. The 480 by 800 box must fit both rows for the count of 2 to
        // hold.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("First", text(recycler.getChildAt(0), R.id.episode_title));
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.episode_status).getVisibility());
        assertEquals("Second", text(second, R.id.episode_title));
        assertEquals(activity.getString(R.string.cache_state_downloaded), text(second, R.id.episode_status));

        // performClick and performLongClick run the row's listeners on this thread, so the fields
        // are already set when the assertions run. The value 1 is the second row's adapter
        // position.
        second.performClick();
        assertEquals(1, clicked);
        second.performLongClick();
        assertEquals(1, menuFor);
    }

    /**
     * The cast is unchecked, so the id must name a TextView in the row layout. An id missing from
     * the row gives null from findViewById and a NullPointerException on getText.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
