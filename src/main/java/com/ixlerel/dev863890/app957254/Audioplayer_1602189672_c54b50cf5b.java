package com.ixlerel.dev863890.app957254;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService.
 */
public class Audioplayer_1602189672_c54b50cf5b extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private Playlist playlist;

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602189672_c54b50cf5b_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The saved playlist is loaded; PLAYLIST_NOT_LOADED makes it anew from the track arrays.
        startService(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.createLoadIntent(this, "Audioplayer_1602189672_c54b50cf5b_playlist.json"));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(!serviceBound)
            bindService(new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Call up the PlaylistManager service to make the playlist from the track arrays and save it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audioplayer_1602189672_c54b50cf5b_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1602189672_c54b50cf5b/playlist_8";
        builder.id = getClass().getName();

        Audioplayer_1602189672_c54b50cf5b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602189672_c54b50cf5b_track_files);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602189672_c54b50cf5b_track_titles);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602189672_c54b50cf5b_track_descriptions);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602189672_c54b50cf5b_track_types);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602189672_c54b50cf5b_playlist.json");
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        if(playlist == null || audioService == null)
            return;

        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
        // This screen offers no row entries: not the adapter's play and cache entries either.
        menu.clear();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
            {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist.
                playlist = Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getCurrentPlaylist();
                recyclerView.setAdapter(new PlaylistAdapter(Audioplayer_1602189672_c54b50cf5b.this, Audioplayer_1602189672_c54b50cf5b.this, Audioplayer_1602189672_c54b50cf5b.this, playlist, R.layout.audio_list_row_audioplayer_1602189672_c54b50cf5b));
            }
        }
    }
}
