/*
 * Runs when an item's track info is ready and writes the screen's shared track info fields in a
 * fixed order. The running task is cleared first and the pending item last, and then dialog 2 is
 * shown.
 */
package com.mivorio.dev603083.app843183;

/**
 * Fills the track info fields for one item from its asset or local file info, then shows dialog 2.
 * Not the screen's inner TrackInfoCallback, which is a MetadataTask listener.
 */
final class Podcast39972_TrackInfoCallback implements TrackInfoListener
{
    final Podcast39972 podcast;
    final AudioItem audioItem;

    Podcast39972_TrackInfoCallback(Podcast39972 podcast, AudioItem item)
    {
        this.podcast = podcast;
        audioItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // The ready track info replaces the dialog shown with id 3.
        podcast.removeDialog(3);
        // The task is finished, so the screen's reference to it is dropped.
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year are blanked, so no earlier track's values
        // remain.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, with or without track info.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.trackInfoScrollY = 0;
        // The flag is set before showDialog, so the dialog sees the fields filled in.
        podcast.showingTrackInfo = true;
        // Cleared only after every field is written, just before the dialog is shown.
        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
