/*
 * Shows one playlist as a list and plays a tapped row through the bound AudioService. onCreate
 * starts the screen's playlist manager with a load intent, and the manager answers with a local
 * broadcast. PlaylistManagerReceiver handles that answer: if no playlist was loaded, it asks the
 * manager to build one from the resource arrays; once a playlist is loaded or expanded, it hands
 * the manager's playlist to a PlaylistAdapter. onStart binds the service and registers the
 * receiver, and onStop undoes both, so the service and the broadcasts are only live while the
 * screen is started.
 */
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
 * Base of the screens that list the playlist of their four track arrays, loaded through their
 * PlaylistManager; a tapped track plays through AudioService. A screen gives its resources and
 * its manager's static calls.
 */
public abstract class PlaylistPlayerActivity extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource ids sent to the manager in the EXPAND intent; titleId and rowLayoutId serve the
     * screen itself, for the toolbar and the adapter rows.
     */
    private final int titleId, rowLayoutId, filesId, titlesId, descriptionsId, typesId;
    /**
     * playlistFile is the name the manager loads from and saves to; folder goes into the playlist
     * built before expanding.
     */
    private final String playlistFile, folder;
    /**
     * Component class that the EXPAND intent is addressed to.
     */
    private final Class<?> manager;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private RecyclerView recyclerView;
    /**
     * Null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives; package-private so
     * subclasses can read it for their row menus.
     */
    Playlist playlist;

    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Relies on AudioService's binder being a ServiceBinder; the service is taken from its
            // weak reference.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService keeps its last value; only the flag drops, so the next onStart binds
            // again.
            serviceBound = false;
        }
    };

    /**
     * Each concrete screen passes its own resources, file, manager class and folder; the fields
     * are final and never change afterwards.
     */
    PlaylistPlayerActivity(int titleId, int rowLayoutId, String playlistFile, Class<?> manager, String folder, int filesId, int titlesId, int descriptionsId, int typesId)
    {
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.playlistFile = playlistFile;
        this.manager = manager;
        this.folder = folder;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    /** The manager's createLoadIntent(this, filename). */
    abstract Intent createLoadIntent(String filename);

    /** The manager's getActionPrefix(). */
    abstract String getActionPrefix();

    /** The manager's setter of the playlist it expands. */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The manager's playlist, as loaded or expanded. */
    abstract Playlist getManagerPlaylist();

    @Override
    protected boolean isParentReachable()
    {
        return new AndromoActivity.ParentActivityChecker().isReachable(this, "material");
    }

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

        setToolbarTitle(titleId);

        // The list starts empty; only the receiver sets its adapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The saved playlist is loaded; PLAYLIST_NOT_LOADED makes it anew from the track arrays.
        startService(createLoadIntent(playlistFile));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The flag keeps a second bind from being made while one is held; onStop clears it after
        // unbinding.
        if(!serviceBound)
            bindService(new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);

        if(playlistReceiver == null)
        {
            // Only this manager's three answers get through, since every action carries the
            // manager's own prefix, e.g. prefix + "broadcast.PLAYLIST_LOADED".
            IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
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
            // Broadcasts sent while the screen is stopped are not received; resetting to null lets
            // the next onStart register a new receiver.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Call up the PlaylistManager service to make the playlist from the track arrays and save it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, getApplicationContext(), manager);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = folder;
        // The concrete screen's class name becomes the playlist id, so each screen's playlist can
        // be told apart.
        builder.id = getClass().getName();

        // The manager must hold the empty playlist before its service is started with the intent
        // below.
        setManagerPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", playlistFile);
        // The playlist is saved under playlistFile, so a later load finds it instead of expanding
        // again.
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // A tap before the playlist arrives or before the service connects does nothing.
        if(playlist == null || audioService == null)
            return;

        // The index is set on the playlist before the playlist goes to the service, and the
        // TRACK_INDEX extra names the same position.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        // A newly chosen track starts with a fresh retry count.
        audioService.retryCount = 0;

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.ixlerel.dev863890.app957254.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int position)
    {
        // No row entries unless the screen offers its own: not the adapter's play and cache entries.
        menu.clear();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // NOT_LOADED leads to expandPlaylist, whose EXPANDED answer comes back here and fills
            // the list; the suffix test works whatever the prefix.
            if(intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
                expandPlaylist();
            else
            {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist.
                playlist = getManagerPlaylist();
                // The activity serves as context, click listener and context menu listener, so
                // taps reach onItemClick and menus reach buildContextMenu.
                recyclerView.setAdapter(new PlaylistAdapter(PlaylistPlayerActivity.this, PlaylistPlayerActivity.this, PlaylistPlayerActivity.this, playlist, rowLayoutId));
            }
        }
    }
}
