package com.ixlerel.dev863890.app957254;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService, and the row menu shows a track's info.
 */
public class Audioplayer_1602191350_485d7c723d extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private Playlist playlist;
    private final Handler handler = new Handler();

    /**
     * Dialog showing the track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while the track info is fetched.
     */
    private static final int DIALOG_PROGRESS = 3;

    private View trackInfoView;
    AudioItem pendingTrack;
    LoadTask trackInfoTask;
    String lookupErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;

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

        setToolbarTitle(R.string.Audioplayer_1602191350_485d7c723d_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The saved playlist is loaded; PLAYLIST_NOT_LOADED makes it anew from the track arrays.
        startService(Audioplayer_1602191350_485d7c723d_PlaylistManager.createLoadIntent(this, "Audioplayer_1602191350_485d7c723d_playlist.json"));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(!serviceBound)
            bindService(new Intent("com.ixlerel.dev863890.app957254.audio.action.START", null, this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(Audioplayer_1602191350_485d7c723d_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(Audioplayer_1602191350_485d7c723d_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(Audioplayer_1602191350_485d7c723d_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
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
        final Intent intent = new Intent(Audioplayer_1602191350_485d7c723d_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audioplayer_1602191350_485d7c723d_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1602191350_485d7c723d/playlist_4";
        builder.id = getClass().getName();

        Audioplayer_1602191350_485d7c723d_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602191350_485d7c723d_track_files);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602191350_485d7c723d_track_titles);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602191350_485d7c723d_track_descriptions);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602191350_485d7c723d_track_types);
        intent.putExtra("com.ixlerel.dev863890.app957254.PlaylistManager.extra.FILENAME", "Audioplayer_1602191350_485d7c723d_playlist.json");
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
    public void onDestroy()
    {
        // A running lookup is cancelled so it does not report to a destroyed activity.
        if(trackInfoTask != null)
            trackInfoTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position)
    {
        // Track info is this screen's only row entry: not the adapter's play and cache entries.
        menu.clear();
        if(playlist == null || !playlist.isValidIndex(position))
            return;

        menu.setHeaderTitle(playlist.getItem(position).title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        if(menuItem.getGroupId() != 6 || playlist == null || playlist.getItem(menuItem.getItemId()) == null)
            return super.onContextItemSelected(menuItem);

        pendingTrack = playlist.getItem(menuItem.getItemId());
        showDialog(DIALOG_PROGRESS);
        return true;
    }

    /**
     * Ends the lookup and shows the track info, with the stream's status unless info is
     * ShoutcastInfo.none().
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_PROGRESS);

                String separator = System.getProperty("line.separator");

                infoTitle = item.title;
                infoComment = "";
                if(info != ShoutcastInfo.none())
                {
                    if(info.getSongTitle().length() > 0)
                        infoTitle = item.title + separator + separator + info.getSongTitle();
                    infoComment = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, info.bitrate);
                }
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoUrl = item.uri;

                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    void clearPendingTrack()
    {
        pendingTrack = null;
    }

    /**
     * A fresh track info dialog opens at the top.
     */
    void resetTrackInfoScroll()
    {
        if(trackInfoView != null)
            trackInfoView.scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_text, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public final void onDismiss(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask();
                            clearPendingTrack();
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO && showingTrackInfo)
        {
            // Each field with a value is shown under its heading.
            StringBuilder text = new StringBuilder(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            addInfo(text, R.string.track_info_artist, infoArtist);
            addInfo(text, R.string.track_info_album, infoAlbum);
            addInfo(text, R.string.track_info_genre, infoGenre);
            addInfo(text, R.string.track_info_shoutcast, infoComment);
            addInfo(text, R.string.track_info_location, infoUrl);
            ((TextView)trackInfoView.findViewById(R.id.info_text)).setText(text);
        }
        else if(id == DIALOG_PROGRESS)
        {
            // Preparing the progress dialog starts the lookup; with no pending track it only
            // closes again.
            final AudioItem item = pendingTrack;
            if(item == null)
                handler.post(new Audioplayer_1602191350_485d7c723d$19(this));
            else if(item.type.isLiveStream())
            {
                // A stream whose status page was not found before is not asked again.
                if(!item.uri.equals(lookupErrorMessage))
                {
                    StreamInfoFetcher task = new StreamInfoFetcher(new Audioplayer_1602191350_485d7c723d$16(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
                else
                    showTrackInfo(item, ShoutcastInfo.none());
            }
            else if(item.isAsset())
            {
                try
                {
                    AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                    AssetInfoFetcher task = new AssetInfoFetcher(new Audioplayer_1602191350_485d7c723d$17(this, item));
                    trackInfoTask = task;
                    task.execute(new AssetFileDescriptor[]{afd});
                }
                catch(IOException e)
                {
                    // The dialog still opens with the item's own title and location.
                    handler.post(new Audioplayer_1602191350_485d7c723d$18(this, item));
                }
            }
            else
            {
                RemoteInfoFetcher task = new RemoteInfoFetcher(new Audioplayer_1602191350_485d7c723d$17(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            }
        }
    }

    private void addInfo(StringBuilder text, int heading, String value)
    {
        if(value != null && value.length() > 0)
            text.append("\n\n").append(getString(heading)).append(":\n").append(value);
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
                playlist = Audioplayer_1602191350_485d7c723d_PlaylistManager.getPlaylist();
                recyclerView.setAdapter(new PlaylistAdapter(Audioplayer_1602191350_485d7c723d.this, Audioplayer_1602191350_485d7c723d.this, Audioplayer_1602191350_485d7c723d.this, playlist, R.layout.audio_list_row_audioplayer_1602191350_485d7c723d));
            }
        }
    }
}
