/*
 * Fetches a URL in two steps that must run in order. First, openConnection sends the request and
 * rejects any status outside 200–299. Then download reads the body of that same connection into a
 * file. isUnacceptableContentType can check the response between the two steps. download always
 * closes both streams and disconnects, so the connection cannot be used again after it.
 */
package com.ixlerel.dev863890.app957254;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP GET of a URL into a file, for FileDownloader.
 */
public class HttpDownloadHelper {

    public interface ProgressCallback {
        /** Bytes read between two onProgress calls. */
        int getBufferSize();

        /** Length of the response body, 0 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Called after each buffer is written; true stops the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Opens the connection and reads the response status. A response other than 2xx is thrown as
     * an IOException carrying the status, so the caller reports it as an error.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A scheme other than HTTP, such as file:, yields another URLConnection type and is
        // refused here.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) connection;
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) c.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so the timeouts and headers above must be set before
        // it.
        int code = c.getResponseCode();
        if (code < 200 || code > 299) {
            String message = "HTTP " + code + " " + c.getResponseMessage();
            // Disconnected here because the caller gets an exception rather than a connection it
            // could close.
            c.disconnect();
            throw new IOException(message);
        }
        return c;
    }

    /**
     * True when the response's media type (without parameters) is one of mimeTypes.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection c, Collection<String> mimeTypes) {
        String type = c.getContentType();
        // A response with no Content-Type matches nothing, so it is never treated as unacceptable.
        if (type == null) return false;
        int semicolon = type.indexOf(';');
        // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg", ignoring
        // case.
        if (semicolon >= 0) type = type.substring(0, semicolon);
        type = type.trim();
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file, one buffer of callback.getBufferSize() bytes at a time.
     * A download that is stopped by the callback or fails leaves no file behind.
     */
    public static void download(HttpURLConnection c, File to, ProgressCallback callback) throws IOException {
        // getContentLength returns -1 when the length is unknown, and that is passed on as 0.
        callback.setTotalBytes(Math.max(c.getContentLength(), 0));
        byte[] buffer = new byte[callback.getBufferSize()];
        boolean complete = false;
        InputStream in = c.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(to);
            long written = 0;
            int filled = 0;
            int n;
            // Each buffer is filled before it is written, so onProgress fires once per full
            // buffer. With an 8192-byte buffer, reads of 3000, 3000 and 2192 bytes make one write.
            // At end of stream, a partly filled buffer is written one last time.
            do {
                n = in.read(buffer, filled, buffer.length - filled);
                if (n > 0) filled += n;
                if (filled == buffer.length || (n < 0 && filled > 0)) {
                    out.write(buffer, 0, filled);
                    written += filled;
                    filled = 0;
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file.
                    if (callback.onProgress(written)) return;
                }
            } while (n >= 0);
            complete = true;
        } finally {
            in.close();
            if (out != null) out.close();
            c.disconnect();
            if (!complete) to.delete();
        }
    }
}
