/*
 * Receives the outcome of a stream lookup for one item and passes it to the owning player. A
 * result goes to showTrackInfo with the item this listener was created for. An error only records
 * the stream url for certain codes.
 */
package com.ixlerel.dev863890.app957254;

/**
 * Listener for the stream information lookup of a track.
 * 
 * @see com.ixlerel.dev863890.app957254.StreamInfoFetcher
 */
final class Audioplayer_1602191220_86b3fc008b_StreamInfoListener implements StreamInfoFetcher.LookupListener {
    final Audioplayer_1602191220_86b3fc008b owner;
    final AudioItem item;

    Audioplayer_1602191220_86b3fc008b_StreamInfoListener(Audioplayer_1602191220_86b3fc008b player, AudioItem item) {
        owner = player;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 (the stream has no status page) keep its url in
        // streamWithoutStatus; other failures change nothing.
        if (code == -3 || code == -1) {
            owner.streamWithoutStatus = url;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The item passed on is the one captured at construction, not one read from the player.
        owner.showTrackInfo(item, info);
    }
}
