/*
 * Drives the Audio307704 screen by opening the context menu of its web tone row and choosing
 * entries by group id, then checks the cache service's map, the files on disk and the cache
 * broadcasts. AppHost supplies the cache and audio services, and host.run() is called after each
 * step that starts work. The one test that needs a download still in progress runs the
 * FileDownloader by hand instead. The loopback server streams 1000-byte chunks without a content
 * length, and records the Accept header of the last request. Each test points the row's track at
 * that server before choosing an entry.
 */
package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The cache entries of a screen's row menu, chosen on the web tone row of Audio307704, whose
 * track is fetched from this test's loopback server, and the cache sync the screen runs when the
 * cache service has loaded its file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CacheScreenTest {
    /**
     * Adapter position of the web tone row; its menu entries carry the same value as their item
     * id.
     */
    private static final int WEB_ROW = 2;
    private static final String P = "com.telbevik.jordansandhusongs.";

    private HttpServer server;
    /**
     * Written on a server thread and read on the test thread, so it is volatile.
     */
    private volatile String acceptHeader;
    private AppHost host;
    private ActivityController<Audio307704> controller;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // "/slow.mp3" trickles until the client hangs up (at most about ten seconds)
            int chunks = exchange.getRequestURI().getPath().startsWith("/slow") ? 500 : 8;
            // Only the last request's header is kept.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 sends the body chunked, ending when the exchange closes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    // The pause is chunks / 25 ms: 8 / 25 rounds to 0, so "/song.mp3" sends 8000
                    // bytes at once; 500 / 25 = 20 ms, so "/slow.mp3" takes about 500 × 20 ms = 10
                    // s.
                    Thread.sleep(chunks / 25);
                }
            } catch (IOException | InterruptedException e) {
                // client went away
            } finally {
                // Closed in finally, so a client that hangs up still ends the exchange.
                exchange.close();
            }
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADING");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        host = new AppHost();
        // The cache service is taken from the host before the screen is set up.
        cache = host.cacheService();
        controller = Robolectric.buildActivity(Audio307704.class).setup();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private RecyclerView list() {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Measuring and laying out at 1080 × 10000 makes the list bind its rows, so row 2 has a
        // view holder to find.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    /** Points the web tone row at this test's server and returns its URI. */
    private String webTrack(String path) {
        AudioItem track = ((PlaylistAdapter) list().getAdapter()).getItem(WEB_ROW);
        // Changes the adapter's own AudioItem, so the menu and services see the new URI.
        track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return track.uri;
    }

    /** Opens the row's context menu as a long press does and chooses the entry of the group. */
    private void select(int group) {
        // Builds the menu the way a long press does, through the row view's createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        list().findViewHolderForAdapterPosition(WEB_ROW).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // An entry must match both the group and the row's position; other rows' entries are
            // skipped.
            if (item.getGroupId() == group && item.getItemId() == WEB_ROW) {
                // The screen must report that it handled the entry.
                assertTrue(controller.get().onContextItemSelected(item));
                return;
            }
        }
        fail("the row menu has no entry of group " + group);
    }

    private void awaitStatus(String uri, CacheItem.Status status) throws InterruptedException {
        // Same polling as waiting elsewhere: at most 1000 rounds of idle plus a 10 ms sleep, about
        // ten seconds.
        for (int i = 0; i < 1000 && cache.getStatus(uri) != status; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(status, cache.getStatus(uri));
    }

    @Test
    public void cacheAndPlayPlaysTheCachedFileAndCacheOnlyFindsIt() throws Exception {
        String uri = webTrack("/song.mp3");
        // The path the cached copy will get; the player below treats only that path as playable.
        final String cached = cache.generatePath(uri);
        // Only the cached file can be played: the URL itself fails.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return source.equals(DataSource.toDataSource(cached)) ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null;
            }
        });
        // Group 11 downloads the row and plays it once cached.
        select(11);
        host.run();
        assertTrue(cache.isCached(uri));
        // The download asks for any audio type.
        assertEquals("audio/*", acceptHeader);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADING", broadcasts.get(0).getAction());
        // 8 chunks of 1000 bytes.
        assertEquals(8000, new File(cache.getPath(uri)).length());
        // After the download finishes, no temporary file is left beside the cached file.
        assertFalse(new File(cache.getTempPath(uri)).exists());
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
        // The DOWNLOADED broadcast carries the play request.
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        AudioService player = host.audioService();
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // Playback comes from the cached file, not from the stream.
        assertFalse(player.isStreaming());

        // Group 12, with the file already cached, only reports ALREADY_IN_CACHE.
        select(12);
        host.run();
        Intent again = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", again.getAction());
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(again.getBooleanExtra(P + "extra.AUTOPLAY", true));
    }

    @Test
    public void cancelStopsTheRowsDownload() throws Exception {
        String uri = webTrack("/slow.mp3");
        select(11);
        // Started by hand instead of through host.run(), so the slow download is still in progress
        // when cancel is chosen.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the download has begun before cancelling it.
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        select(13);
        // The intent started by the cancel entry goes to the same running downloader, with start
        // id 2.
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        awaitStatus(uri, CacheItem.Status.CANCELLED);
        // A cancelled download keeps neither the final file nor the temporary one.
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheRowsCachedFile() throws Exception {
        String uri = webTrack("/song.mp3");
        // An empty file at the generated path, marked as downloaded, makes the row look cached
        // without any download.
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        // Group 19 deletes the file and returns the entry to READY.
        select(19);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void resetSetsTheRowsSavedPositionToZero() {
        String uri = webTrack("/song.mp3");
        // Reset works at once: no host.run() is needed before checking the position is 0.
        cache.setPosition(uri, 5000);
        select(18);
        assertEquals(0, cache.getItem(uri).position);
    }

    @Test
    public void aSavedCacheIsReconciledOnAColdStart() throws Exception {
        // Uses the row's real URI; nothing is fetched in this test.
        String uri = ((PlaylistAdapter) list().getAdapter()).getItem(WEB_ROW).uri;
        cache.setPath(uri, cache.generatePath(uri));
        cache.setDownloaded(uri, true);
        // Marked cached and PLAYING, though no file is written at that path.
        cache.setStatus(uri, CacheItem.Status.PLAYING);
        // The screen goes; Android then ends the unbound cache service, which saves its map.
        controller.pause().stop().destroy();
        // Called directly, so the map is saved before the new host loads it.
        cache.onDestroy();
        host.run();

        // A new host, cache service and screen act as a cold start that reads the saved map back.
        host = new AppHost();
        cache = host.cacheService();
        controller = Robolectric.buildActivity(Audio307704.class).setup();
        host.run();
        // The entry survives, but it is no longer counted as cached since its file never existed,
        // and PLAYING comes back as STOPPED.
        assertTrue(cache.contains(uri));
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(uri));
    }
}
