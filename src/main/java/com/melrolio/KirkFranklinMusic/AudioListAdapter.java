/*
 * Feeds a RecyclerView with the tracks of one playlist and builds each row's text and long-press
 * menu from two sources. The playlist says which index is current and its playback state. The
 * shared cache map in AudioCacheService gives each url's download state. While attached to a
 * RecyclerView it listens for local cache broadcasts and redraws every row on each one. Clicks and
 * context menus pass the adapter position to the screen's listeners, and the menu gets the
 * adapter's own groups before the screen's.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track: its title, bold on the current track, then its play state and its
 * cache state. A row's context menu holds the cache and playback groups 11 to 19 that its state
 * allows (item id = row position), then the screen's own groups.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Redraws all rows; a null playlist shows an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for a position the playlist does not hold. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Assumes a non-null playlist; RecyclerView binds only positions below getItemCount, which
        // is 0 without one.
        boolean current = playlist.isCurrentIndex(position);
        CacheItem cacheItem = cacheItem(item);
        // Indexed by enum ordinal, so audio_play_states needs one string per PlaybackState in the
        // order Preparing, Playing, Paused, Stopped.
        String playState = current ? context.getResources().getStringArray(R.array.audio_play_states)[playlist.playbackState.ordinal()] : "";
        // A stored file overrides the state word; otherwise audio_cache_states is indexed by
        // CacheItem.State ordinal and needs one entry per state in declaration order.
        String cacheState = cacheItem.stored ? context.getString(R.string.audio_cache_stored)
                : context.getResources().getStringArray(R.array.audio_cache_states)[cacheItem.state.ordinal()];
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The separator appears only when both parts are non-empty; a row that is not current has
        // an empty play state and shows only its cache state.
        holder.status.setText(playState.length() > 0 && cacheState.length() > 0 ? playState + " · " + cacheState : playState + cacheState);
    }

    /** Rows follow the cache: every status change and cache load AudioCacheService broadcasts redraws them. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the two cache actions are heard, so playback broadcasts do not redraw rows here.
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILENAME);
        // Before the shared cache is registered every row shows the empty item's state; getItem
        // returns a copy, so changing it does not reach the map.
        return cache != null ? cache.getItem(item.url) : CacheItem.empty();
    }

    /** Adds the groups 11 to 19 that the row's cache and play state allow. */
    private void addCacheAndPlayGroups(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        CacheItem cacheItem = cacheItem(item);
        // QUEUED and DOWNLOADING both count as in progress, which offers cancel instead of
        // download.
        boolean downloading = cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING;
        boolean current = playlist.isCurrentIndex(position);
        // Rows other than the current one count as Stopped, so their only playback action is Play.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Download options need a network track that is not a live stream, not already stored and
        // not in progress; e.g. an asset or a stored track gets neither 11 nor 12.
        if (item.isRemote() && !item.type.isLiveStream() && !cacheItem.stored && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        // Paused gives resume (15), Preparing and Stopped give play (14), and Playing gives
        // neither but gets pause (16) below.
        if (state == AudioService.PlaybackState.Paused) menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else if (state != AudioService.PlaybackState.Playing) menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (state == AudioService.PlaybackState.Playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
        // Stop and rewind exist only while playing or paused, not while preparing.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cacheItem.stored) menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during a layout update; the
            // listener receives it unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // When the position holds no item the adapter adds nothing, but the screen's listener
            // is still called.
            addCacheAndPlayGroups(menu, position);
            menuListener.onCreateContextMenu(menu, position);
        }

    }

}
