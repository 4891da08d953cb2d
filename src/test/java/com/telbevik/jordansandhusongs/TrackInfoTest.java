package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The rules of the track info tasks: the Shoutcast /7.html lookup and the tag reading. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoTest {
    private HttpServer server;
    private volatile String page = "";
    private volatile int httpStatus = 200;
    private volatile String requestedPath;
    private volatile String userAgent;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestedPath = exchange.getRequestURI().getPath();
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(httpStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void liveStreamStatusIsReadFromTheServersStatusPage() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        Recorder r = new Recorder();
        run(new RemoteInfoTask((RemoteInfoTask.RemoteInfoCallback) r), streamUrl());
        ShoutcastInfo info = r.info;
        assertEquals("/7.html", requestedPath);
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());

        // Offline, no song title, through the EventHandler the other screen passes.
        page = "<html><body>0,0,5,50,0,64,</body></html>";
        r = new Recorder();
        run(new RemoteInfoTask((InfoTask.EventHandler) r), streamUrl());
        assertEquals(0, r.info.status);
        assertEquals(64, r.info.bitrate);
        assertEquals("", r.info.getSongTitle());
    }

    @Test
    public void noStatusWhenThePageIsNotTheCsvOrTheServerFails() throws Exception {
        page = "<html><body>SHOUTcast Administrator, please log in</body></html>";
        assertNoInfo(streamUrl());
        page = "1,1,1,1,1,1,Song";
        httpStatus = 404;
        assertNoInfo(streamUrl());
        String unreachable = streamUrl();
        server.stop(0);
        assertNoInfo(unreachable);
    }

    @Test
    public void tagsOfAFileTrackOrAFailureWhenItHasNone() throws Exception {
        String path = "/sdcard/Music/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder r = new Recorder();
        run(new FileTrackInfoTask((TrackInfoCallback) r), "file://" + path);
        assertEquals("Tune|Band|Record|1999", r.tags);

        r = new Recorder();
        run(new FileTrackInfoTask((TrackInfoCallback) r), "/sdcard/Music/untagged.mp3");
        assertTrue(r.failed);
        assertNull(r.tags);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    private void assertNoInfo(String url) throws Exception {
        Recorder r = new Recorder();
        run(new RemoteInfoTask((RemoteInfoTask.RemoteInfoCallback) r), url);
        assertTrue(r.called);
        assertNull(r.info);
    }

    /** Runs the task, waits for its worker and runs its main-thread delivery. */
    @SafeVarargs
    private static <P> void run(InfoTask<P> task, P... params) throws Exception {
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what a task delivered, whichever callback shape it was given. */
    private static final class Recorder implements InfoTask.EventHandler, RemoteInfoTask.RemoteInfoCallback,
            TrackInfoCallback {
        boolean called;
        boolean failed;
        ShoutcastInfo info;
        String tags;

        @Override
        public void onInfoReady(ShoutcastInfo info) {
            called = true;
            this.info = info;
        }

        @Override
        public void onInfoReceived(ShoutcastInfo info) {
            onInfoReady(info);
        }

        @Override
        public void onTrackInfo(String title, String artist, String album, String year) {
            called = true;
            tags = title + "|" + artist + "|" + album + "|" + year;
        }

        @Override
        public void onTrackInfoFailed() {
            called = true;
            failed = true;
        }
    }
}
