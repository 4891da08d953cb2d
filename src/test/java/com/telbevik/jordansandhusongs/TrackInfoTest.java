package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** What the screen tests don't take of the track info tasks: an HTTP error page, a file:// track. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {

    @Test
    public void anHttpErrorPageGivesNoStatusAndAFileUriIsReadFromItsPath() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body looks like status fields, so a null result shows that the 404 status,
                // not the body, decides the outcome.
                byte[] body = "1,1,1,1,1,1,Song".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Starts non-null so that assertNull proves onInfoReady was called with null rather than
        // never called.
        final ShoutcastInfo[] status = {ShoutcastInfo.empty()};
        try {
            run(new RemoteInfoTask(new InfoTask.EventHandler() {
                @Override
                public void onInfoReady(ShoutcastInfo info) {
                    status[0] = info;
                }
            }), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        } finally {
            // Stops the server even if the task throws or times out.
            server.stop(0);
        }
        assertNull(status[0]);

        String path = "/sdcard/Music/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final StringBuilder tags = new StringBuilder();
        run(new FileTrackInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
                tags.append(title + "|" + artist + "|" + album + "|" + year);
            }

            @Override
            public void onTrackInfoFailed() {
                tags.append("failed");
            }
        }), "file://" + path);
        // Untagged artist and album arrive as null and are appended as "null".
        assertEquals("Tune|null|null|1999", tags.toString());
    }

    /** Runs the task, waits for its worker and runs its main-thread delivery. */
    @SafeVarargs
    private static <P> void run(InfoTask<P> task, P... params) throws Exception {
        task.execute(params);
        // Waits up to 20 seconds for the worker; a timeout fails the test.
        task.get(20, TimeUnit.SECONDS);
        // The result is queued on the main looper, which runs only when idled, so the callback
        // must run here before status or tags are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
