/*
 * One shared loopback HTTP server whose /stream handler counts open connections under the class
 * lock, and whose /7.html page reports those counts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the internet radio and web server that the shipped track lists name (not part of
 * the app): a small HTTP server on this machine's loopback address that serves
 * <ul>
 * <li>{@code /7.html}: a Shoutcast v1 status page (CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE) counted from the open {@code /stream}
 * connections,</li>
 * <li>{@code /stream}: a live stream that repeats the tone while the client listens,</li>
 * <li>any {@code *.mp3} path: the tone as a file,</li>
 * <li>{@code /list.m3u}: a list of two tone URLs on this server.</li>
 * </ul>
 * The tone is read from {@code stubs/standin/tone.mp3} (property {@code standin.dir}). The port is
 * 8765 unless property {@code standin.port} or the first argument says otherwise.
 */
public final class StandInServer {

    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 32;
    private static final String SONG_TITLE = "Web Tone, live";
    /** A stream ends after this many repeats of the tone (about three minutes). */
    private static final int STREAM_REPEATS = 90;

    private static HttpServer server;
    private static int listeners;
    private static int peakListeners;
    private static final Set<InetAddress> uniqueListeners = new HashSet<>();

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8765));
        System.out.println("Stand-in server on http://localhost:" + port + "/ (Ctrl-C stops it)");
    }

    /** Starts the server once; later calls return the port it already listens on. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            final byte[] tone = Files.readAllBytes(Paths.get(System.getProperty("standin.dir", "stubs/standin"), "tone.mp3"));
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            final int boundPort = server.getAddress().getPort();
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    try {
                        if (path.equals("/7.html")) {
                            send(exchange, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
                        } else if (path.equals("/list.m3u")) {
                            String base = "http://localhost:" + boundPort + "/list/";
                            send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,List Tone One\n" + base + "one.mp3\n"
                                    + "#EXTINF:2,List Tone Two\n" + base + "two.mp3\n").getBytes(StandardCharsets.UTF_8));
                        } else if (path.equals("/stream")) {
                            stream(exchange, tone);
                        } else if (path.endsWith(".mp3")) {
                            send(exchange, "audio/mpeg", tone);
                        } else {
                            exchange.sendResponseHeaders(404, -1);
                        }
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static synchronized String statusLine() {
        // STREAMSTATUS is always 1 and SONGTITLE is fixed here, while a Shoutcast v1 server
        // reports whether a source is connected and the title of the song now playing.
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static void stream(HttpExchange exchange, byte[] tone) throws IOException {
        synchronized (StandInServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < STREAM_REPEATS; i++) {
                out.write(tone);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // The client closed the stream.
        } finally {
            synchronized (StandInServer.class) {
                listeners--;
            }
        }
    }
}
