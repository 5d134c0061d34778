/*
 * Unlike a Shoutcast server, which relays a source's stream for as long as it runs, this one sends
 * each connection one fixed two-second 440 Hz WAV tone, then closes it.
 */
package com.ixlerel.dev863890.app957254;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio (Shoutcast) server that the screens' live-stream tracks name,
 * and for the podcast feed that a `podcast` track names.
 * It listens on localhost and serves, at any path, a short audio stream (a tone as WAV, sent at
 * its own bitrate as a radio server does), at /7.html the Shoutcast status page,
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE",
 * counted from the listeners connected at the time, and at /podcast.xml an RSS feed of two
 * episodes whose enclosures are that tone on this server (/podcast/1.wav, /podcast/2.wav).
 * Run: java -cp target/classes com.ixlerel.dev863890.app957254.StreamServer 8001 8002 ... (ports)
 */
public final class StreamServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int FREQUENCY = 440;
    private static final String TITLE = FREQUENCY + " Hz tone";
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final byte[] audio = tone(2);
    /** The address of each listener connected now. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    /** Starts the server on localhost:port; port 0 takes a free one. */
    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/podcast.xml", this::feed);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves on each port given (the screens' stream and podcast tracks name 8001 to 8009). */
    public static void main(String[] ports) throws IOException {
        for (String port : ports)
            System.out.println("Stream on http://localhost:"
                    + new StreamServer(Integer.parseInt(port)).getPort() + "/");
    }

    private void status(HttpExchange exchange) throws IOException {
        String page;
        synchronized (listeners) {
            // STREAMSTATUS is always 1 here, where a Shoutcast server gives 0 while no source is
            // connected, and SONGTITLE is fixed; BITRATE works out to 16000 * 8 / 1000 = 128.
            page = "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS
                    + "," + new HashSet<>(listeners).size() + "," + BYTES_PER_SECOND * 8 / 1000
                    + "," + TITLE + "</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void feed(HttpExchange exchange) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\"><channel><title>Tone podcast</title>");
        for (int episode = 1; episode <= 2; episode++)
            rss.append("<item><title>Episode ").append(episode).append("</title><description>")
                    .append(TITLE).append(", part ").append(episode).append("</description><enclosure url=\"http://localhost:")
                    .append(getPort()).append("/podcast/").append(episode).append(".wav\" length=\"")
                    .append(audio.length).append("\" type=\"audio/x-wav\"/></item>");
        byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Only icy-name is sent: a client's Icy-MetaData request is ignored, so no in-stream
            // title metadata is interleaved as a Shoutcast server would.
            exchange.getResponseHeaders().set("icy-name", TITLE);
            exchange.sendResponseHeaders(200, audio.length);
            for (int sent = 0; sent < audio.length; sent += BYTES_PER_SECOND / 10) {
                out.write(audio, sent, Math.min(BYTES_PER_SECOND / 10, audio.length - sent));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }

    /** A sine tone of the given length as a 16-bit mono PCM WAV file. */
    private static byte[] tone(int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * FREQUENCY * i / SAMPLE_RATE)));
        return wav.array();
    }
}
