/*
 * Checks Playlist under Robolectric in four areas: building from parallel arrays of URLs, titles,
 * descriptions and track types; expanding a podcast feed served over local HTTP into its episodes;
 * moving through tracks under each repeat mode; and shuffling. Each test builds its own playlists.
 * The only state shared between tests is the feed server, and tearDown stops it after the test
 * that started it.
 */
package com.ixlerel.dev863890.app957254;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same array serves as URLs, titles and descriptions, so each built track's URL equals its
     * file name. Four entries give indices 0 to 3 for the wrap-around checks.
     */
    private static final String[] FILES = {"a.wav", "b.wav", "c.wav", "d.wav"};
    /**
     * Only the feed test sets this, so tearDown finds it null after every other test.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once and frees its port before the next test.
            server.stop(0);
        }
    }

    /**
     * Builds four asset tracks with the given id and an empty title. Separate calls give separate
     * playlists in the same sequential order.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "").addTracks(FILES, FILES, FILES, new String[]{"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // feed URL is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The first item has a title, a description and a typed enclosure. The second puts its
            // enclosure before its title and has no description, so both child orders are covered.
            byte[] rss = ("<rss><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><enclosure url=\"http://localhost/2.mp3\"/><title>Two</title></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, so the client reads exactly the
            // feed.
            exchange.sendResponseHeaders(200, rss.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(rss);
            }
        });
        server.start();
        String feed = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";

        // The stream entry stays one item, and the podcast entry is replaced by its two episodes,
        // giving 1 + 2 = 3 items.
        Playlist expanded = new Playlist.PlaylistBuilder("id", "title").addTracks(
                new String[]{"http://localhost/live", feed}, new String[]{"Live", "Feed"}, new String[]{"", ""},
                new String[]{"stream", "podcast"}).build();

        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals("One", expanded.getItem(1).title);
        assertEquals("First", expanded.getItem(1).description);
        // Each episode takes the channel title as its artist.
        assertEquals("Show", expanded.getItem(1).artist);
        assertTrue(expanded.getItem(1).isCacheable());
        assertEquals("Two", expanded.getItem(2).title);
        // getUrl gives the episode's enclosure URL, not the feed's.
        assertEquals("http://localhost/2.mp3", expanded.getUrl(2));
    }

    @Test
    public void anUnreadableFeedBuildsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // Port 1 has nothing listening, so the only track cannot be expanded, and build() returns
        // null rather than an empty playlist. The new String[1] arrays pass a null title and
        // description.
        assertNull(builder.addTracks(new String[]{"http://localhost:1/feed.xml"}, new String[1], new String[1],
                new String[]{"podcast"}).build());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("id");
        // Index 3 is the last of the four tracks, where the wrap-around rules apply.
        list.setCurrentIndex(3);
        // In the initial repeat mode, an automatic advance at the end returns false and leaves the
        // index alone. A manual advance wraps to 0.
        assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // From index 0, previous wraps back to the last index, 3.
        assertTrue(list.previous());
        assertEquals(3, list.getCurrentIndex());
        // Under ONE_TRACK, an automatic advance stays on the current track, but a manual next
        // still moves on, here wrapping from 3 to 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(3, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        // Under ALL_TRACKS, an automatic advance at the end wraps to 0 and returns true.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflingKeepsTheItemOrderAndPlaysEachTrackOnce() {
        Playlist list = playlist("id");
        Playlist same = playlist("id");
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        // Four automatic advances under ALL_TRACKS visit every track once and come back to the
        // starting track, 2.
        for (int i = 0; i < FILES.length; i++) {
            played.add(list.getCurrentIndex());
            list.next(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(4, played.size());
        assertEquals(2, list.getCurrentIndex());
        // Shuffling changes the play order, not the item positions: index 0 still holds a.wav.
        assertEquals("a.wav", list.getUrl(0));
        // The shuffled list still counts as the same playlist as an unshuffled one with the same
        // id and tracks, yet isSameAs tells them apart.
        assertTrue(list.isSamePlaylist(same));
        assertFalse(list.isSamePlaylist(null));
        assertFalse(list.isSameAs(same));
        // hasSameOrder ignores the id: two unshuffled playlists with different ids share one
        // order.
        assertTrue(same.hasSameOrder(playlist("other")));
        // The current track leads the shuffled order, so it differs from the sequential one.
        assertFalse(list.hasSameOrder(same));
    }
}
