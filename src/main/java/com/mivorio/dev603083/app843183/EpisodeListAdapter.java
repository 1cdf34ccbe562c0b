/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the AudioItem at the row's index, formats
 * its date and duration, asks the optional CacheStatusProvider for the uri's state and marks the
 * playlist's current index. Fields with no text collapse. Swapping the playlist or the provider
 * redraws every row, and the click and context-menu listeners get the adapter index, which callers
 * look up with getItem.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Date;

/**
 * The rows of a list screen: one per episode of the playlist, with its title, date, duration and
 * download state, and a mark on the current track. A tap goes to the EpisodeClickListener and a
 * long press opens a context menu filled by the ContextMenuListener, both with the row's index.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * This layout is inflated for each row and must hold the episode_title, episode_date,
     * episode_duration, episode_status and episode_current views that the holder looks up.
     */
    private final int rowLayoutId;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;
    private CacheStatusProvider cacheStatusProvider;

    public EpisodeListAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist,
            CacheStatusProvider cacheStatusProvider, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStatusProvider = cacheStatusProvider;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes the whole list, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    /** The provider of the download states shown; null shows none. */
    public void setCacheStatusProvider(CacheStatusProvider cacheStatusProvider) {
        this.cacheStatusProvider = cacheStatusProvider;
        notifyDataSetChanged();
    }

    /** The episode at the index, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // The count drives binding, so onBindViewHolder only runs with a non-null playlist and an
        // index below playlist.size().
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent with attachToRoot false, so the row gets layout params from the
        // RecyclerView, which adds the view itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false);
        return new EpisodeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        // A date DateParser can read is shown as an abbreviated local date, text it cannot read is
        // shown as it stands, and a null or empty date hides the field.
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            Date parsed = DateParser.parse(item.date);
            date = parsed != null
                    ? DateUtils.formatDateTime(context, parsed.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                    : item.date;
        }
        showText(holder.date, date);
        showText(holder.duration,
                item.durationSeconds > 0 ? TimeFormatter.formatSeconds(item.durationSeconds) : "");

        // Without a provider the state is null, and like NONE it leaves the status field empty and
        // hidden.
        CacheItem.CacheState state = cacheStatusProvider != null
                ? cacheStatusProvider.getStatus(item.uri) : null;
        showText(holder.status,
                state != null && state != CacheItem.CacheState.NONE ? state.getLabel(context) : "");

        // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether or not the
        // row is current.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        // GONE takes empty fields out of the layout. Because views are reused, a field that gets
        // text again is made visible here.
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class, so taps and menu requests reach the adapter's listeners. Both are called
     * without a null check, so the adapter must be given both.
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final View current;

        EpisodeViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.episode_title);
            date = (TextView) row.findViewById(R.id.episode_date);
            duration = (TextView) row.findViewById(R.id.episode_duration);
            status = (TextView) row.findViewById(R.id.episode_status);
            current = row.findViewById(R.id.episode_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's index in the adapter now, not the one it was
            // bound with, so moves since binding are counted.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
