/*
 * Choosing the row menu's track info entry stores that row's item in pendingTrack and shows the
 * progress dialog. Preparing that dialog picks a lookup by item kind: StreamInfoFetcher for live
 * streams, AssetInfoFetcher for assets, RemoteInfoFetcher otherwise. The lookup is kept in
 * trackInfoTask, and the screen's listeners end it, streams through showTrackInfo, which swaps the
 * progress dialog for the info dialog on the main thread. Cancelling the progress dialog or
 * destroying the activity cancels the task. The shown flag and the info text are saved, so the
 * open info dialog keeps its text across a recreate.
 */
package com.ixlerel.dev863890.app957254;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A PlaylistPlayerActivity whose row menu shows a track's info: the progress dialog 3 runs the
 * lookup through the screen's helpers, dialog 2 shows the fields they fill. A screen gives its
 * helpers and the info fields they name their own way.
 */
public abstract class TrackInfoPlayerActivity extends PlaylistPlayerActivity
{
    /**
     * Created together with the activity on the main thread, so posted runnables run there after
     * the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Dialog showing the track info.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while the track info is fetched.
     */
    static final int DIALOG_PROGRESS = 3;

    /**
     * Set each time dialog 2 is created and reused by onPrepareDialog and resetTrackInfoScroll;
     * null until then.
     */
    private View trackInfoView;
    /** The text of the info shown before a recreate, until its dialog closes. */
    private CharSequence shownText;
    /**
     * Set from the menu and read when dialog 3 is prepared; cleared once the lookup ends or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, or null; a cancel of dialog 3 only acts while this is set.
     */
    LoadTask trackInfoTask;
    /**
     * Filled by the screen's helpers; showTrackInfo sets infoShoutcast and blanks infoArtist and
     * infoAlbum before calling setTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoShoutcast;

    TrackInfoPlayerActivity(int titleId, int rowLayoutId, String playlistFile, Class<?> manager, String folder, int filesId, int titlesId, int descriptionsId, int typesId)
    {
        super(titleId, rowLayoutId, playlistFile, manager, folder, filesId, titlesId, descriptionsId, typesId);
    }

    /** The stream found to have no status page (kept by the lookup listener): not asked again. */
    abstract String getStreamWithoutStatus();

    /** Fills the screen's own fields for the item and its stream's song title ("" for none). */
    abstract void setTrackInfo(AudioItem item, String songTitle);

    /**
     * Whether dialog 2 is open; onPrepareDialog only fills its text while this is true.
     */
    abstract boolean isTrackInfoShown();

    abstract void setTrackInfoShown(boolean shown);

    /** Dialog 2's text: the fields with a value, each under its heading (see addInfo). */
    abstract CharSequence getTrackInfoText();

    /** The screen's StreamInfoListener: a stream's lookup ends in showTrackInfo. */
    abstract StreamInfoFetcher.LookupListener createStreamListener(AudioItem item);

    /** The screen's TrackInfoListener: a track's tags fill the fields and show dialog 2. */
    abstract InfoCallback createInfoCallback(AudioItem item);

    /** The screen's NoInfoRunnable: dialog 2 with the item's own title and location. */
    abstract Runnable createNoInfoRunnable(AudioItem item);

    /** The screen's FailureRunnable: closes dialog 3 with the failure toast. */
    abstract Runnable createFailureRunnable();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The info shown before a recreate is shown again: its text is kept, as the fields behind
        // it are the screen's own.
        if(savedInstanceState != null)
        {
            // Restoring the flag lets onPrepareDialog of the restored dialog 2 show shownText.
            setTrackInfoShown(savedInstanceState.getBoolean("ShowingTrackInfo"));
            shownText = savedInstanceState.getCharSequence("TrackInfoText");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", isTrackInfoShown());
        // shownText is preferred, so repeated recreates keep the first saved text rather than
        // rebuilding it from the fields.
        if(isTrackInfoShown())
            outState.putCharSequence("TrackInfoText", shownText != null ? shownText : getTrackInfoText());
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
        // A position the playlist does not hold gets an empty menu.
        if(playlist == null || !playlist.isValidIndex(position))
            return;

        menu.setHeaderTitle(playlist.getItem(position).title);
        // Group 6 marks the entry and the item id carries the row position; onContextItemSelected
        // reads both back.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Any other entry, or a position no longer in the playlist, goes to the superclass.
        if(menuItem.getGroupId() != 6 || playlist == null || playlist.getItem(menuItem.getItemId()) == null)
            return super.onContextItemSelected(menuItem);

        pendingTrack = playlist.getItem(menuItem.getItemId());
        // Showing dialog 3 starts the lookup, since onPrepareDialog launches it.
        showDialog(DIALOG_PROGRESS);
        return true;
    }

    /**
     * Ends the lookup and shows the track info, with the stream's status unless info is
     * ShoutcastInfo.none().
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared before posting, so a cancel of dialog 3 in between finds no task and leaves this
        // result to show.
        trackInfoTask = null;
        pendingTrack = null;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_PROGRESS);

                String separator = System.getProperty("line.separator");

                infoShoutcast = "";
                // Identity check against the shared none() instance.
                if(info != ShoutcastInfo.none())
                {
                    infoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Blanked so a previous track's values do not stay wherever setTrackInfo leaves
                // them unset.
                infoArtist = "";
                infoAlbum = "";
                setTrackInfo(item, info != ShoutcastInfo.none() ? info.getSongTitle() : "");

                resetTrackInfoScroll();
                // The flag is set before showDialog, because onPrepareDialog fills the text only
                // when the flag is true.
                setTrackInfoShown(true);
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
                        // Dismissing clears the flag and the restored text, so the next opening
                        // shows the new lookup's fields.
                        setTrackInfoShown(false);
                        shownText = null;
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
                        // Only a running lookup is cancelled; once showTrackInfo has cleared the
                        // task, a cancel does nothing here.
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

        // shownText, restored after a recreate, is shown instead of the fields until the dialog is
        // dismissed.
        if(id == DIALOG_TRACK_INFO && isTrackInfoShown())
            ((TextView)trackInfoView.findViewById(R.id.info_text)).setText(shownText != null ? shownText : getTrackInfoText());
        else if(id == DIALOG_PROGRESS)
        {
            // Preparing the progress dialog starts the lookup; with no pending track it only
            // closes again.
            final AudioItem item = pendingTrack;
            // With no pending track, the failure runnable closes the dialog again at once.
            if(item == null)
                handler.post(createFailureRunnable());
            else if(item.type.isLiveStream())
            {
                // A stream whose status page was not found before is not asked again.
                if(!item.uri.equals(getStreamWithoutStatus()))
                {
                    StreamInfoFetcher task = new StreamInfoFetcher(createStreamListener(item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                    showTrackInfo(item, ShoutcastInfo.none());
            }
            else if(item.isAsset())
            {
                try
                {
                    // Asset paths are relative to the playlist's folder; the open descriptor goes
                    // to the task.
                    AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                    AssetInfoFetcher task = new AssetInfoFetcher(createInfoCallback(item));
                    trackInfoTask = task;
                    task.execute(afd);
                }
                catch(IOException e)
                {
                    // The dialog still opens with the item's own title and location.
                    handler.post(createNoInfoRunnable(item));
                }
            }
            else
            {
                // Any item that is neither a live stream nor an asset is read as a URL by the
                // retriever.
                RemoteInfoFetcher task = new RemoteInfoFetcher(createInfoCallback(item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Appends nothing for a null or empty value; otherwise appends a blank line, then the heading
     * and a colon, then the value on the next line, e.g. heading text Artist and value X give
     * "\n\nArtist:\nX".
     */
    void addInfo(StringBuilder text, int heading, String value)
    {
        if(value != null && value.length() > 0)
            text.append("\n\n").append(getString(heading)).append(":\n").append(value);
    }
}
