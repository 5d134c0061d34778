/*
 * Sets up one playlist screen with a track-info dialog on top of TrackInfoPlayerActivity. The
 * constructor hands the base class its resources, and the playlist overrides delegate to this
 * screen's PlaylistManager. The factory methods give the base class listeners and runnables bound
 * to this activity and one item. Those nested helpers write the info fields and showingTrackInfo
 * straight into the activity, and getTrackInfoText later reads the same fields to build the dialog
 * text, so each helper fills every field before it opens the dialog.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService, and the row menu shows a track's info.
 */
public class Audioplayer_1602191350_485d7c723d extends TrackInfoPlayerActivity
{
    /**
     * Written only by StreamInfoListener.onError for codes -3 and -1 and read by the base class
     * through getStreamWithoutStatus; it keeps the last such url and nothing here clears it.
     */
    String streamWithoutStatus;
    /**
     * Genre line of the info text: taken from TrackInfo.genre after a fetch, otherwise an empty
     * string.
     */
    String infoGenre;
    /**
     * Location line of the info text; every path that sets it uses the item's uri.
     */
    String infoUrl;
    /**
     * Set true by each helper just before the dialog opens; the base class reads and changes it
     * through isTrackInfoShown and setTrackInfoShown.
     */
    boolean showingTrackInfo;

    public Audioplayer_1602191350_485d7c723d()
    {
        // Passes the title string, row layout, playlist file name, manager class, asset path and
        // the files, titles, descriptions and types arrays to the base class in that order.
        super(R.string.Audioplayer_1602191350_485d7c723d_activity_title, R.layout.audio_list_row_audioplayer_1602191350_485d7c723d,
            "Audioplayer_1602191350_485d7c723d_playlist.json", Audioplayer_1602191350_485d7c723d_PlaylistManager.class, "Audioplayer_1602191350_485d7c723d/playlist_4",
            R.array.Audioplayer_1602191350_485d7c723d_track_files, R.array.Audioplayer_1602191350_485d7c723d_track_titles,
            R.array.Audioplayer_1602191350_485d7c723d_track_descriptions, R.array.Audioplayer_1602191350_485d7c723d_track_types);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1602191350_485d7c723d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1602191350_485d7c723d_PlaylistManager.getActionPrefix();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        // The current playlist goes through a static call on the manager class, not an activity
        // field.
        Audioplayer_1602191350_485d7c723d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1602191350_485d7c723d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String getStreamWithoutStatus()
    {
        return streamWithoutStatus;
    }

    /**
     * The stream's song title follows the item's title.
     */
    @Override
    void setTrackInfo(AudioItem item, String songTitle)
    {
        // The separator is used twice, leaving one blank line between the item title and the song
        // title.
        String separator = System.getProperty("line.separator");

        infoTitle = item.title;
        // songTitle must not be null, since length() is called on it. Example: title "Radio" and
        // song "Tune" give "Radio", a blank line, then "Tune"; an empty song leaves just "Radio".
        if(songTitle.length() > 0)
            infoTitle = item.title + separator + separator + songTitle;
        // Genre is blanked and the url refreshed, while artist, album and shoutcast keep their
        // earlier values.
        infoGenre = "";
        infoUrl = item.uri;
    }

    @Override
    boolean isTrackInfoShown()
    {
        return showingTrackInfo;
    }

    @Override
    void setTrackInfoShown(boolean shown)
    {
        showingTrackInfo = shown;
    }

    @Override
    CharSequence getTrackInfoText()
    {
        // Starts from infoTitle, or the no-title string when it is null or empty. It then passes
        // each field with its label id to addInfo in a fixed order: artist, album, genre,
        // shoutcast, location.
        StringBuilder text = new StringBuilder(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        addInfo(text, R.string.track_info_artist, infoArtist);
        addInfo(text, R.string.track_info_album, infoAlbum);
        addInfo(text, R.string.track_info_genre, infoGenre);
        addInfo(text, R.string.track_info_shoutcast, infoShoutcast);
        addInfo(text, R.string.track_info_location, infoUrl);
        return text;
    }

    @Override
    StreamInfoFetcher.LookupListener createStreamListener(AudioItem item)
    {
        // Each factory builds a new helper bound to this activity and the given item, so a late
        // callback writes into this activity's fields for the item it was made for.
        return new StreamInfoListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item)
    {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item)
    {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable createFailureRunnable()
    {
        return new FailureRunnable(this);
    }

    /**
     * Forwards a lookup result, together with the captured item, to the base class's
     * showTrackInfo.
     */
    static final class StreamInfoListener implements StreamInfoFetcher.LookupListener
    {
        final Audioplayer_1602191350_485d7c723d owner;
        final AudioItem item;

        StreamInfoListener(Audioplayer_1602191350_485d7c723d player, AudioItem item)
        {
            owner = player;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            owner.showTrackInfo(item, info);
        }

        /**
         * Only codes -3 and -1 (no status page) record the stream's url. Other codes are ignored.
         */
        @Override
        public final void onError(String url, int code)
        {
            if(code == -3 || code == -1)
            {
                owner.streamWithoutStatus = url;
            }
        }
    }

    /**
     * Created per item by createInfoCallback; writes straight into the owner's package fields.
     */
    static final class TrackInfoListener implements InfoCallback
    {
        final Audioplayer_1602191350_485d7c723d owner;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1602191350_485d7c723d player, AudioItem item)
        {
            owner = player;
            this.item = item;
        }

        /**
         * Every info field is assigned before showDialog(DIALOG_TRACK_INFO), so the dialog never
         * shows the previous track's values.
         */
        @Override
        public final void onInfoLoaded(TrackInfo trackInfo)
        {
            // The progress dialog is removed and the task cleared before any info field changes.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.clearTrackInfoTask();
            owner.infoTitle = item.title;
            // A null trackInfo clears artist, album and genre to empty strings.
            if (trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            }
            else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // On both branches shoutcast is blanked and the url taken from the item.
            owner.infoShoutcast = "";
            owner.infoUrl = item.uri;
            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            // The pending track is cleared only after the fields are filled, whereas
            // NoInfoRunnable clears it first.
            owner.clearPendingTrack();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fills the info fields from the item alone and opens the same dialog as TrackInfoListener.
     */
    static final class NoInfoRunnable
        implements Runnable
    {
        final Audioplayer_1602191350_485d7c723d owner;
        final AudioItem item;

        NoInfoRunnable(Audioplayer_1602191350_485d7c723d player, AudioItem item)
        {
            owner = player;
            this.item = item;
        }

        /**
         * Same as the track-info callback but without track info. All fields except title and url are
         * cleared before showDialog(DIALOG_TRACK_INFO).
         */
        @Override
        public final void run()
        {
            owner.removeDialog(DIALOG_PROGRESS);
            owner.clearTrackInfoTask();
            owner.clearPendingTrack();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoShoutcast = "";
            owner.infoUrl = item.uri;
            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Leaves every info field and showingTrackInfo as they were; it only removes the progress
     * dialog and shows a long toast with the activity as context.
     */
    static final class FailureRunnable
        implements Runnable
    {
        final Audioplayer_1602191350_485d7c723d owner;

        FailureRunnable(Audioplayer_1602191350_485d7c723d player)
        {
            owner = player;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
