/*
 * Each test starts from list(), a fresh three-item playlist, so no index or mode carries over
 * between checks. The assertions pin down how next and previous behave at both ends of the list,
 * and what the lookups return for items and URIs that are absent.
 */
package com.mivorio.dev603083.app843183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Moving through a list under each repeat mode, and finding items in it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist list(Playlist.RepeatMode repeatMode) {
        // Each URI also serves as its item's title.
        Playlist playlist = new Playlist("Podcast1/list", "Podcast1");
        for (String uri : new String[] {"a.wav", "http://h/b.mp3", "http://h/c.mp3"})
            playlist.addItem(new AudioItem(uri, uri, null, AudioItem.TrackType.REMOTE));
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        // OFF and ONE_TRACK are checked together. Both must refuse to move past either end,
        // leaving the index where it was, and still move normally inside the list.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            Playlist playlist = list(mode);
            playlist.setCurrentIndex(2);
            assertFalse(mode.name(), playlist.next(Playlist.AdvanceMode.MANUAL));
            assertEquals(2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            assertFalse(playlist.previous());
            assertEquals(0, playlist.getCurrentIndex());
            assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
            assertEquals(1, playlist.getCurrentIndex());
        }
        // ALL_TRACKS wraps in both directions: next from 2 goes to 0, previous from 0 goes back to
        // 2, and another previous goes to 1.
        Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void indexLookupsByItemAndByUri() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        AudioItem second = playlist.getItem(1);
        assertEquals(1, playlist.indexOfItem(second));
        // A new item with the same URI is not found, so indexOfItem does not match on the URI
        // alone, while indexOfUri matches on the string.
        assertEquals(-1, playlist.indexOfItem(new AudioItem("http://h/b.mp3", null, null, AudioItem.TrackType.REMOTE)));
        assertEquals(2, playlist.indexOfUri("http://h/c.mp3"));
        assertEquals(-1, playlist.indexOfUri("http://h/x.mp3"));
        // getItem past the last index returns null instead of throwing.
        assertEquals(null, playlist.getItem(3));
        assertFalse(playlist.isCurrentIndex(-1));
    }
}
