/*
 * Sets up one playlist screen with a track-info dialog on top of TrackInfoPlayerActivity, keeping
 * the item's own title and url apart from the stream's song title. The constructor hands the base
 * class its resources, and the playlist overrides delegate to this screen's PlaylistManager. The
 * factories give the base class helpers bound to this activity and one item. Those helpers write
 * infoItemTitle, infoTitle, infoArtist, infoAlbum, infoShoutcast, infoItemUrl and infoDialogShown
 * directly, and getTrackInfoText reads them back to build the dialog text.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;
import android.widget.Toast;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService, and the row menu shows a track's info.
 */
public class Audioplayer_1610291336_493f4ea47f extends TrackInfoPlayerActivity
{
    /**
     * Set only by StreamInfoListener.onError for codes -3 and -1 and read through
     * getStreamWithoutStatus; nothing here resets it.
     */
    String streamWithoutStatus;
    /**
     * First line of the info text; every path that sets it uses the item's title, never the
     * stream's.
     */
    String infoItemTitle;
    /**
     * Location line of the info text; every path that sets it uses the item's uri.
     */
    String infoItemUrl;
    /**
     * Set true by the helpers just before the dialog opens; the base class reads and changes it
     * through isTrackInfoShown and setTrackInfoShown.
     */
    boolean infoDialogShown;

    public Audioplayer_1610291336_493f4ea47f()
    {
        // Passes the title string, row layout, playlist file name, manager class, asset path and
        // the files, titles, descriptions and types arrays to the base class in that order.
        super(R.string.Audioplayer_1610291336_493f4ea47f_activity_title, R.layout.audio_list_row_audioplayer_1610291336_493f4ea47f,
            "Audioplayer_1610291336_493f4ea47f_playlist.json", Audioplayer_1610291336_493f4ea47f_PlaylistManager.class, "Audioplayer_1610291336_493f4ea47f/playlist_9",
            R.array.Audioplayer_1610291336_493f4ea47f_track_files, R.array.Audioplayer_1610291336_493f4ea47f_track_titles,
            R.array.Audioplayer_1610291336_493f4ea47f_track_descriptions, R.array.Audioplayer_1610291336_493f4ea47f_track_types);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1610291336_493f4ea47f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1610291336_493f4ea47f_PlaylistManager.getActionPrefix();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        // The current playlist goes through a static call on the manager class, not an activity
        // field.
        Audioplayer_1610291336_493f4ea47f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1610291336_493f4ea47f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String getStreamWithoutStatus()
    {
        return streamWithoutStatus;
    }

    /**
     * The stream's song title is the info's title, under the item's own.
     */
    @Override
    void setTrackInfo(AudioItem item, String songTitle)
    {
        // The song title gets its own field rather than being joined to the item title. Example:
        // item "Radio" and song "Tune" give a first line "Radio" and a title line "Tune".
        // songTitle is stored as given, and artist, album and shoutcast keep their earlier values.
        infoItemTitle = item.title;
        infoTitle = songTitle;
        infoItemUrl = item.uri;
    }

    @Override
    boolean isTrackInfoShown()
    {
        return infoDialogShown;
    }

    @Override
    void setTrackInfoShown(boolean shown)
    {
        infoDialogShown = shown;
    }

    @Override
    CharSequence getTrackInfoText()
    {
        // Starts from infoItemTitle, or the no-title string when it is null or empty. It then
        // passes title, artist, album, shoutcast and location with their label ids to addInfo in
        // that order; this screen has no genre line.
        StringBuilder text = new StringBuilder(infoItemTitle != null && infoItemTitle.length() > 0 ? infoItemTitle : getString(R.string.track_has_no_title));
        addInfo(text, R.string.track_info_title, infoTitle);
        addInfo(text, R.string.track_info_artist, infoArtist);
        addInfo(text, R.string.track_info_album, infoAlbum);
        addInfo(text, R.string.track_info_shoutcast, infoShoutcast);
        addInfo(text, R.string.track_info_location, infoItemUrl);
        return text;
    }

    @Override
    StreamInfoFetcher.LookupListener createStreamListener(AudioItem item)
    {
        // Each factory builds a new helper bound to this activity and the given item, so a late
        // callback writes into this activity's fields for that item.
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
    static final class StreamInfoListener implements StreamInfoFetcher.LookupListener {

        /**
         * Keeps the activity and the item whose metadata is being fetched, so results are applied to
         * that item.
         */
        StreamInfoListener(Audioplayer_1610291336_493f4ea47f player, AudioItem item) {
            owner = player;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo metadata) {
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 (no status page) store the stream's url. All other codes are ignored.
            if (code == -3 || code == -1)
                owner.streamWithoutStatus = url;
        }

        final AudioItem item;
        final Audioplayer_1610291336_493f4ea47f owner;
    }

    static final class TrackInfoListener implements InfoCallback {

        TrackInfoListener(Audioplayer_1610291336_493f4ea47f player, AudioItem item) {
            owner = player;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.clearTrackInfoTask();
            owner.infoItemTitle = item.title;
            // A null result blanks the fields, so the dialog does not show values left from a previous
            // item.
            if (trackInfo != null) {
                // The fetched title goes to infoTitle, the title line, while infoItemTitle stays
                // the item's own.
                owner.infoTitle = trackInfo.title;
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
            } else {
                owner.infoTitle = "";
                owner.infoArtist = "";
                owner.infoAlbum = "";
            }
            // The stream's status is always cleared, because TrackInfo supplies none.
            owner.infoShoutcast = "";
            owner.infoItemUrl = item.uri;
            owner.resetTrackInfoScroll();
            owner.infoDialogShown = true;
            // Here the pending track is cleared after the fields; NoInfoRunnable clears it before
            // them.
            owner.clearPendingTrack();
            // The fields must be set before this call because the dialog is built from them.
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
        final Audioplayer_1610291336_493f4ea47f owner;
    }

    /**
     * Created per item by createNoInfoRunnable; with infoTitle blank, the dialog's only title
     * comes from the item.
     */
    static final class NoInfoRunnable implements Runnable {

        NoInfoRunnable(Audioplayer_1610291336_493f4ea47f player, AudioItem item) {
            owner = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // This does the same as the track-info callback when no info is available. Only the item
            // title and URL are filled in.
            owner.removeDialog(DIALOG_PROGRESS);
            owner.clearTrackInfoTask();
            // Both the task and the pending track are cleared before any field is written.
            owner.clearPendingTrack();
            owner.infoItemTitle = item.title;
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoShoutcast = "";
            owner.infoItemUrl = item.uri;
            owner.resetTrackInfoScroll();
            owner.infoDialogShown = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
        final Audioplayer_1610291336_493f4ea47f owner;
    }

    /**
     * Takes no item because it writes no info fields.
     */
    static final class FailureRunnable implements Runnable {

        FailureRunnable(Audioplayer_1610291336_493f4ea47f player) {
            owner = player;
        }

        @Override
        public final void run() {
            // Only closes dialog 3 and shows a message. The stored info fields are left as they were.
            owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * The activity used as the toast's context and the owner of the removed dialog.
         */
        final Audioplayer_1610291336_493f4ea47f owner;
    }
}
