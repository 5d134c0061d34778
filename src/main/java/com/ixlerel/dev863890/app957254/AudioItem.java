/*
 * Parcelable track description passed between screens and the player service. Its type picks the
 * playback path: isAsset means the app's assets, isCacheable marks remote files the download cache
 * may hold, and hasShareableUri leaves assets out. Two items count as the same track when their
 * non-null uris are equal.
 */
package com.ixlerel.dev863890.app957254;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or (before expanding)
 * a podcast feed.
 */
public class AudioItem implements Parcelable {

    /** How a track is played; parsed from the screens' track-type strings. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "remote", "stream" or "podcast"; anything else goes by the file's form. */
        static TrackType parse(String type, String file) {
            try {
                // Example: " Stream " trims and upper-cases to STREAM. Locale.US keeps the
                // upper-casing independent of the device's language.
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return file != null && file.contains("://") ? REMOTE : ASSET;
            }
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Items built with the no-argument constructor default to ASSET.
     */
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or one object, count as the same. Otherwise both need the same non-null uri,
        // so two distinct items with null uris differ.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // Only REMOTE files go through the download cache; streams and podcasts do not.
        return type == TrackType.REMOTE;
    }

    public boolean hasShareableUri() {
        // Assets are read from inside the app package, so only other types with a uri can be
        // shared.
        return type != TrackType.ASSET && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type is always written by name, so valueOf gets one of the constants back.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
