package com.ixlerel.dev863890.app957254;

import android.content.Intent;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService, and the row menu shows a track's info.
 */
public class Audioplayer_1602191350_485d7c723d extends TrackInfoPlayerActivity
{
    String lookupErrorMessage;
    String infoGenre;
    String infoUrl;
    boolean showingTrackInfo;

    public Audioplayer_1602191350_485d7c723d()
    {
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
        return lookupErrorMessage;
    }

    /**
     * The stream's song title follows the item's title.
     */
    @Override
    void setTrackInfo(AudioItem item, String songTitle)
    {
        String separator = System.getProperty("line.separator");

        infoTitle = item.title;
        if(songTitle.length() > 0)
            infoTitle = item.title + separator + separator + songTitle;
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
        StringBuilder text = new StringBuilder(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        addInfo(text, R.string.track_info_artist, infoArtist);
        addInfo(text, R.string.track_info_album, infoAlbum);
        addInfo(text, R.string.track_info_genre, infoGenre);
        addInfo(text, R.string.track_info_shoutcast, infoComment);
        addInfo(text, R.string.track_info_location, infoUrl);
        return text;
    }

    @Override
    StreamInfoFetcher.LookupListener createStreamListener(AudioItem item)
    {
        return new Audioplayer_1602191350_485d7c723d$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item)
    {
        return new Audioplayer_1602191350_485d7c723d$17(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1602191350_485d7c723d$18(this, item);
    }

    @Override
    Runnable createFailureRunnable()
    {
        return new Audioplayer_1602191350_485d7c723d$19(this);
    }
}
