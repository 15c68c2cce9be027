/*
 * Adapter that shows the tracks of the playlist it holds and reads each row's state from the
 * screens' cache map every time the row is bound. Row holders forward taps and context-menu
 * requests to the two listeners given to the constructor. setPlaylist swaps the playlist and
 * redraws every row.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * Lists the tracks of a Playlist, one row each in the station's row layout, which holds the
 * TextViews R.id.row_title, R.id.row_description and R.id.row_state. The current track's row is
 * activated. The state shows the track's record in the screens' audio cache (downloaded, playing,
 * ...) where it has one, else for the current track the playlist's playback state. A tap on a row goes to the ItemClickListener and a long press opens the context
 * menu that the ContextMenuListener fills, both with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        /**
         * @param position the row's position, RecyclerView.NO_POSITION (-1) if it has none
         */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /**
         * @param position the row's position, RecyclerView.NO_POSITION (-1) if it has none
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * An inner class rather than a static one, so it can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            stateView = row.findViewById(R.id.row_state);
            // Listeners are set once for each holder. The position is read when the event happens,
            // so a holder reused for another row reports the right position.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View row) {
            // Between a data change and the next layout, getAdapterPosition returns NO_POSITION,
            // so the listener must be prepared for -1.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist, or none for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the adapter cannot tell which rows changed.
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, null out of range or without a playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Looked up on each bind. Until a cache map is registered under this name, every row shows
        // only the player state.
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(AudioService.CACHE_FILENAME);
        CacheItem.CacheState cacheState = cacheMap != null ? cacheMap.getState(item.uri) : CacheItem.CacheState.NONE;
        String state = "";
        // A cache state takes priority: a current track that is DOWNLOADED shows "downloaded", not
        // "playing".
        if (cacheState != CacheItem.CacheState.NONE) {
            state = cacheState.name();
        } else if (current) {
            state = playlist.playerState.name();
        }
        // Locale.US keeps the lowercasing the same on every device; under a Turkish locale, "I"
        // would lowercase to a dotless i.
        holder.stateView.setText(state.toLowerCase(Locale.US));
    }
}
