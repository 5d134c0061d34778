/*
 * Builds the status URL from a stream URL by keeping protocol, host and port and replacing the
 * path with /7.html. It fetches that page with a browser user agent, strips HTML tags and matches
 * the seven comma-separated fields. Success gives a ShoutcastInfo; each failure sets errorCode and
 * returns null, which onPostExecute turns into onError followed by onResult with
 * ShoutcastInfo.none(). url and errorCode are set in doInBackground and read back in
 * onPostExecute.
 */
package com.ixlerel.dev863890.app957254;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's Shoutcast-style status page, /7.html on the
 * stream's host and port, whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
final class StreamInfoFetcher extends LoadTask<String, ShoutcastInfo> {

    interface LookupListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param url the stream whose status could not be read
         * @param code -1: the server's page is not a stream status page; -3: the server answered
         *             with an HTTP error (it has no status page); -2: the page could not be read
         *             (no connection, time-out), which may pass
         */
        void onError(String url, int code);
    }

    /**
     * At most nine digits per number keeps Integer.parseInt from overflowing; DOTALL lets the last
     * group, the song title, span line breaks, and it may contain commas.
     */
    private static final Pattern STATUS =
            Pattern.compile("(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)",
                    Pattern.DOTALL);
    /** A status page is a line; a longer page is some other page, or the stream itself. */
    private static final int MAX_PAGE = 8192;

    private final LookupListener listener;
    private String url;
    private int errorCode;

    StreamInfoFetcher(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and reading; a time-out is an IOException and ends
            // as -2.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any response code other than 200 counts as -3.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                try (Reader in = new InputStreamReader(connection.getInputStream(),
                        StandardCharsets.UTF_8)) {
                    char[] buffer = new char[1024];
                    // Reading stops once MAX_PAGE characters are reached, so a stream answering on
                    // this path is not read forever; the last chunk may push the length past the
                    // limit.
                    for (int n; page.length() < MAX_PAGE && (n = in.read(buffer)) != -1; )
                        page.append(buffer, 0, n);
                }
                // Removing tags lets a page wrapped in HTML still match, e.g.
                // "<body>3,1,10,100,5,128,Song</body>" becomes "3,1,10,100,5,128,Song".
                Matcher status = STATUS.matcher(page.toString().replaceAll("<[^>]*>", "").trim());
                // A page that reached the limit is rejected even if its start would match.
                if (page.length() >= MAX_PAGE || !status.matches()) {
                    errorCode = -1;
                    return null;
                }
                // Traced with "3,1,10,100,5,128,Song": 3 current listeners, status 1 (online),
                // peak 10, max 100, unique 5, 128 kbit/s, song title "Song".
                return new ShoutcastInfo(Integer.parseInt(status.group(1)),
                        Integer.parseInt(status.group(2)), Integer.parseInt(status.group(3)),
                        Integer.parseInt(status.group(4)), Integer.parseInt(status.group(5)),
                        Integer.parseInt(status.group(6)), status.group(7));
            } finally {
                // The connection is dropped on every way out of the inner try, including the early
                // returns.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL also lands here, because MalformedURLException is an IOException.
            errorCode = -2;
            return null;
        }
    }

    /**
     * A failed lookup is reported as an error and then as ShoutcastInfo.none(), so the track's
     * own info is shown still.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.none();
        }
        listener.onResult(info);
    }
}
