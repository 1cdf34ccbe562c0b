/*
 * When run on the podcast screen, removes dialog 3 and shows the long unable-to-get-track-info
 * toast; no track info field is touched.
 */
package com.mivorio.dev603083.app843183;

import android.widget.Toast;

final class Podcast39972_TrackInfoErrorTask implements Runnable
{
    final Podcast39972 podcast;

    Podcast39972_TrackInfoErrorTask(Podcast39972 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
