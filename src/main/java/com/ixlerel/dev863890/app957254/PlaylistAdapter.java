/*
 * Binds a Playlist to RecyclerView rows. The row text and the row menu both come from two lookups
 * made at that moment. One is the playlist's playbackState, which applies only to its current
 * index. The other is the track uri's record in the AudioCacheService map kept for CACHE_FILE. The
 * adapter only reads the playlist, and rows show new play or cache state only after they are bound
 * again, as setPlaylist does for all of them.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title, with the current track in bold and its play
 * and cache state beneath. A tap hands the row to the screen's ItemClickListener. A long press opens
 * the row's context menu: the cache and play entries that fit the row come first, then the screen's
 * ContextMenuListener adds its own. Each entry's item id is the row and its group the action, which
 * the screen's onContextItemSelected carries out.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    /** The cache index the screens make current, which holds each track's cache state. */
    private static final String CACHE_FILE = "audio_cache.dat";

    // The row menu's groups, as the screens' onContextItemSelected handle them.
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem and getItemCount show no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any row's text and bold state may differ in the new playlist.
        notifyDataSetChanged();
    }

    /** The row's track, or null where the row has none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean titled = item.title != null && item.title.length() > 0;
        // A track with a null or empty title shows its uri instead.
        holder.title.setText(titled ? item.title : item.uri);
        // Bold marks the current index whatever its play state.
        holder.title.setTypeface(null, playlist.getCurrentIndex() == position ? Typeface.BOLD : Typeface.NORMAL);

        StringBuilder status = new StringBuilder();
        AudioService.PlaybackState state = getPlaybackState(position);
        // Preparing shows the same playing text as Playing.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            status.append(inflater.getContext().getString(R.string.row_status_playing));
        } else if (state == AudioService.PlaybackState.Paused) {
            status.append(inflater.getContext().getString(R.string.row_status_paused));
        }
        CacheItem cacheItem = getCacheItem(item);
        int cacheText = 0;
        // cached is checked first, so a kept copy shows as cached whatever its state field holds.
        if (cacheItem.cached) {
            cacheText = R.string.row_status_cached;
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            cacheText = R.string.row_status_queued;
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            cacheText = R.string.row_status_downloading;
        }
        if (cacheText != 0) {
            // The separator is added only after a play text. A paused, cached track reads as the
            // paused text, a comma and a space, then the cached text.
            status.append(status.length() > 0 ? ", " : "").append(inflater.getContext().getString(cacheText));
        }
        holder.status.setText(status);
    }

    /** The playlist's state for its current track; any other row is stopped. */
    private AudioService.PlaybackState getPlaybackState(int position) {
        // A null playbackState counts as stopped, like every row that is not current.
        if (playlist.getCurrentIndex() != position || playlist.playbackState == null) {
            return AudioService.PlaybackState.Stopped;
        }
        return playlist.playbackState;
    }

    private CacheItem getCacheItem(AudioItem item) {
        // The map is looked up on every bind and every menu, so rows show whatever the service
        // holds at that moment.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // With no map loaded, the empty record (not cached, NONE) gives no cache text. It also
        // lets the menu offer downloads for cacheable tracks.
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /** Adds the play and cache entries that fit the row. */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // An invalid position, such as RecyclerView.NO_POSITION (-1), adds no row entries, yet the
        // screen's listener still runs afterwards.
        if (item == null) {
            return;
        }

        // Playing offers pause, stop and rewind, and Paused swaps pause for resume. Preparing
        // offers only stop, and any other state offers play.
        switch (getPlaybackState(position)) {
            case Playing:
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                break;
            case Paused:
                menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                break;
            case Preparing:
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                break;
            default:
                menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                break;
        }

        CacheItem cacheItem = getCacheItem(item);
        // The cache entries follow the same precedence as the row text. Cached gives delete, and
        // queued or downloading gives cancel. Only otherwise, for a cacheable track that is not a
        // live stream, are the two download entries added.
        if (cacheItem.cached) {
            menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Each row's holder is its own click and context-menu listener, so both read the row's current
     * adapter position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it matches the row even after the list has
            // changed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Row entries are added before the screen's own, so they appear first in the menu.
            addRowEntries(menu, position);
            menuListener.buildContextMenu(menu, position);
        }
    }
}
