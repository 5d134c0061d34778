/*
 * Immutable holder for the seven values of a stream status page, built by StreamInfoFetcher.
 * none() returns one shared instance, and callers compare against it by identity to mean "no
 * info".
 */
package com.ixlerel.dev863890.app957254;

/**
 * A live stream's status as its server's Shoutcast-style status page gives it.
 */
final class ShoutcastInfo {
    /**
     * Only the identity of this instance matters: a real page with all zeros and an empty title is
     * still not none().
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream has no source (offline), otherwise online. */
    final int status;
    final int currentListeners;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** The values in the order of the status page. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // The constructor takes current listeners before status, the same order as the page, and
        // StreamInfoFetcher passes its groups in that order.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** Stands for "no stream info"; compared by identity. */
    static ShoutcastInfo none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
