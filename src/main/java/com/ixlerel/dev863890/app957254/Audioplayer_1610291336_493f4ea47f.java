package com.ixlerel.dev863890.app957254;

import android.content.Intent;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService, and the row menu shows a track's info.
 */
public class Audioplayer_1610291336_493f4ea47f extends TrackInfoPlayerActivity
{
    String lastStreamMessage;
    String infoItemTitle;
    String infoItemUrl;
    boolean infoDialogShown;

    public Audioplayer_1610291336_493f4ea47f()
    {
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
        return lastStreamMessage;
    }

    /**
     * The stream's song title is the info's title, under the item's own.
     */
    @Override
    void setTrackInfo(AudioItem item, String songTitle)
    {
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
        StringBuilder text = new StringBuilder(infoItemTitle != null && infoItemTitle.length() > 0 ? infoItemTitle : getString(R.string.track_has_no_title));
        addInfo(text, R.string.track_info_title, infoTitle);
        addInfo(text, R.string.track_info_artist, infoArtist);
        addInfo(text, R.string.track_info_album, infoAlbum);
        addInfo(text, R.string.track_info_shoutcast, infoComment);
        addInfo(text, R.string.track_info_location, infoItemUrl);
        return text;
    }

    @Override
    StreamInfoFetcher.LookupListener createStreamListener(AudioItem item)
    {
        return new Audioplayer_1610291336_493f4ea47f$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item)
    {
        return new Audioplayer_1610291336_493f4ea47f$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1610291336_493f4ea47f$18(this, item);
    }

    @Override
    Runnable createFailureRunnable()
    {
        return new Audioplayer_1610291336_493f4ea47f$19(this);
    }
}
