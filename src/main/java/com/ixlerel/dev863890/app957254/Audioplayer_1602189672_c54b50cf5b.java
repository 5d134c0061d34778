/*
 * Configures one playlist screen by handing its resources to PlaylistPlayerActivity and routing
 * the base class's playlist hooks to its own PlaylistManager. The constructor supplies the title,
 * row layout, playlist file name, manager class, asset path and four track arrays. The overrides
 * let the base class build load intents, read the action prefix and store or fetch the current
 * playlist, all through static calls on the manager.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;

/**
 * The playlist of its four track arrays, loaded through its PlaylistManager; a tapped track plays
 * through AudioService.
 */
public class Audioplayer_1602189672_c54b50cf5b extends PlaylistPlayerActivity
{
    public Audioplayer_1602189672_c54b50cf5b()
    {
        super(R.string.Audioplayer_1602189672_c54b50cf5b_activity_title, R.layout.audio_list_row_audioplayer_1602189672_c54b50cf5b,
            "Audioplayer_1602189672_c54b50cf5b_playlist.json", Audioplayer_1602189672_c54b50cf5b_PlaylistManager.class, "Audioplayer_1602189672_c54b50cf5b/playlist_8",
            R.array.Audioplayer_1602189672_c54b50cf5b_track_files, R.array.Audioplayer_1602189672_c54b50cf5b_track_titles,
            R.array.Audioplayer_1602189672_c54b50cf5b_track_descriptions, R.array.Audioplayer_1602189672_c54b50cf5b_track_types);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1602189672_c54b50cf5b_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getActionPrefix();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        // The playlist is handed to a static call on the manager class, not kept in a field of
        // this activity.
        Audioplayer_1602189672_c54b50cf5b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1602189672_c54b50cf5b_PlaylistManager.getCurrentPlaylist();
    }
}
