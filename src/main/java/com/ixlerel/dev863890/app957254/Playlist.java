/*
 * Turns next and previous requests into moves of the current index along a play order that follows
 * the repeat and shuffle modes. PlaylistBuilder makes a Playlist from a screen's parallel resource
 * arrays; it fetches any podcast feed on the calling thread and puts the feed's episodes in its
 * place. PlaylistFileStore saves a Playlist as private JSON and reads it back. Both helpers hold a
 * volatile PlaylistFileState that another thread may set to CANCELLED. When that happens, the
 * builder stops adding tracks, and the store keeps CANCELLED instead of DONE or FAILED.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Shuffling makes a separate play order; the
 * item order (what the list rows show and what indexes address) never changes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Read by PlaylistAdapter for the current row only. Saved files do not keep it, so a loaded
     * playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Held as passed in, not copied; build() and fromJson pass in lists that nothing else holds.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps this field either -1 or a valid index.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order of item indexes. It is null until the first shuffle and is not saved
     * to file.
     */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track type of the arrays is a podcast feed, which the PlaylistManager expands. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        final String[] types = context.getResources().getStringArray(trackTypesArrayRes);
        final String[] files = context.getResources().getStringArray(trackFilesArrayRes);
        // Loops over the types; where files is shorter, at() passes null as the file.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], at(files, i)) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range, such as 5 in a three-track list, clears the current track instead
        // of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Passing -1 returns false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with isSameTrack rather than equals; when there are duplicates, the first
            // match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves currentIndex one step along the play order and returns whether there is a track to
     * play. It returns false only for an empty list, or when the last track ends on its own with
     * repeat OFF; in that case currentIndex stays on the last track.
     */
    public boolean next(AdvanceReason reason) {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        // Repeat ONE_TRACK holds the track only when it ended on its own; a manual skip still
        // moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        final int[] playOrder = playOrder();
        // With no current track, positionOf returns -1, so position 0 picks the first track in
        // play order.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= n) {
            // Wraps to the start on ALL_TRACKS or on any manual skip. For example, with three
            // tracks in order and current 2, an automatic advance with OFF returns false, while a
            // manual one goes to 0.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    public boolean previous() {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        final int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex) - 1;
        // Always wraps and ignores the repeat mode. From the first track, or from no current track
        // (-1 - 1 = -2), it goes to the last one.
        currentIndex = playOrder[position < 0 ? n - 1 : position];
        return true;
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Shuffles all indexes, then moves the current one to the front so it keeps playing. For
        // example, with four tracks and current 2, [3, 2, 0, 1] becomes [2, 3, 0, 1].
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // The Integer cast selects remove(Object), which deletes the value; remove(int) would
            // delete by position.
            indexes.remove((Integer) currentIndex);
            indexes.add(0, currentIndex);
        }
        // Only order changes here. shuffleMode is left alone, so the new order is used only while
        // the mode is SHUFFLE.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        // In SHUFFLE mode, playOrder may create or rebuild either playlist's stored order as a
        // side effect.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** The same playlist by identity (id), whatever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose length differs from the item count, is made anew.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is built afresh on each call and never stored.
        final int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Returns -1 when the index is absent, which includes -1 for no current track.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static String at(String[] values, int i) {
        // Missing trailing entries, or a null array, read as null.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a playlist from a screen's four track arrays, or (in a PlaylistManager) expands one:
     * a podcast feed entry is fetched and replaced by its episodes.
     */
    public static class PlaylistBuilder {
        /**
         * Copied one for one into the playlist by build().
         */
        public String folder;
        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks across every addTracks call until build().
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in addTracks and
         * addEpisodes.
         */
        private volatile PlaylistFileStore.PlaylistFileState state = PlaylistFileStore.PlaylistFileState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh builder moves to RUNNING. Once it is built, failed or cancelled, the
            // loop below adds nothing.
            if (state == PlaylistFileStore.PlaylistFileState.PENDING) {
                state = PlaylistFileStore.PlaylistFileState.RUNNING;
            }
            // The state is checked before each entry, so a failed feed or a cancel skips all
            // remaining entries.
            for (int i = 0; i < files.length && state == PlaylistFileStore.PlaylistFileState.RUNNING; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    // The feed is fetched over the network on the calling thread, which blocks
                    // until the feed has been read.
                    addEpisodes(files[i]);
                } else {
                    // Missing titles or descriptions are passed as null.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (state == PlaylistFileStore.PlaylistFileState.FAILED) {
                // A failed feed discards every track, including those added before it.
                return null;
            }
            // A cancelled builder still builds from the tracks collected so far, and it stays
            // CANCELLED.
            if (state != PlaylistFileStore.PlaylistFileState.CANCELLED) {
                state = PlaylistFileStore.PlaylistFileState.DONE;
            }
            // Copied, so the playlist's list is not the builder's list.
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileStore.PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileStore.PlaylistFileState.RUNNING;
        }

        public void cancel() {
            // Overrides any state, FAILED included, so build() then returns the partial playlist
            // rather than null.
            state = PlaylistFileStore.PlaylistFileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileStore.PlaylistFileState.CANCELLED;
        }

        /** Reads an RSS feed: each item's enclosure becomes a remote track. */
        private void addEpisodes(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                AudioItem episode = null;
                // isCancelled is checked before each parser event, so a cancel stops the read
                // between tags.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    final String tag = parser.getName();
                    // Each item opens a new episode, credited to the channel title read so far.
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        episode.artist = channelTitle;
                    } else if ("title".equals(tag)) {
                        // nextText reads the element's text and moves the parser to the end tag.
                        final String text = parser.nextText();
                        if (episode != null) {
                            episode.title = text;
                        } else if (channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if ("description".equals(tag) && episode != null) {
                        episode.description = parser.nextText();
                    } else if ("enclosure".equals(tag) && episode != null) {
                        // An episode is added only when its enclosure is read, so an item without
                        // an enclosure never enters the list.
                        episode.uri = parser.getAttributeValue(null, "url");
                        items.add(episode);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A network or parse error marks the builder failed. That stops addTracks and
                // makes build() return null.
                state = PlaylistFileStore.PlaylistFileState.FAILED;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /** The playlist as a JSON file in the app's files dir, with the time it was saved. */
    public static class PlaylistFileStore {

        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread may set CANCELLED, and both start() and finish()
         * keep it.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Wall-clock milliseconds from the last save, or the value read by load.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until load succeeds.
         */
        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /** Reads the file; a file that is not a saved playlist leaves the store failed. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled store reads nothing and stays cancelled.
            if (!start()) {
                return;
            }
            boolean done = false;
            // A missing file throws FileNotFoundException to the caller, yet finish still marks
            // the store failed.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding that save writes.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                done = true;
            } catch (JSONException | IllegalArgumentException e) {
                // Not a saved playlist: the store fails without an exception.
            } finally {
                finish(done);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            boolean done = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONObject json = toJson(playlist);
                // The timestamp is taken after the JSON is built and is stored inside it, so load
                // reads back the same value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                done = true;
            } catch (JSONException e) {
                // JSON errors reach the caller as an IOException, after finish has marked the
                // store failed.
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        /**
         * Synchronized with finish, so these two methods never interleave their check and write.
         */
        private synchronized boolean start() {
            if (state == PlaylistFileState.CANCELLED) {
                return false;
            }
            state = PlaylistFileState.RUNNING;
            return true;
        }

        private synchronized void finish(boolean done) {
            if (state != PlaylistFileState.CANCELLED) {
                // A cancel wins over the outcome: a cancelled store stays cancelled whether the
                // work finished or not.
                state = done ? PlaylistFileState.DONE : PlaylistFileState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json drops any key put with a null value, and text() reads a missing key as
            // null, so null fields survive the round trip.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("loadMode", playlist.loadMode.name());
            // The current index is saved but the shuffle order is not, so a loaded SHUFFLE
            // playlist reshuffles on first use.
            json.put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            final Playlist playlist = new Playlist(items);
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.folder = text(json, "folder");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.artwork = text(json, "artwork");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            // Because this goes through setCurrentIndex, a saved index beyond the items becomes
            // -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
