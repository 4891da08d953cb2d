/*
 * Runs each playlist manager service against an HttpServer on a random local port, which serves
 * the same small M3U list at any path. /missing.m3u answers 404, and /slow.m3u holds its reply
 * until the test releases it. A job starts from an intent whose action and extras use the M and X
 * prefixes. Its result is read from the manager's static current playlist, from readStatus and
 * from the last broadcast the application recorded. ListManager swaps the manager's string arrays
 * for test data, so an EXPAND intent sees one asset track and one PLAYLIST entry pointing at the
 * local server.
 */
package com.telbevik.jordansandhusongs;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, run through their intents, with the
 * status in preferences and the broadcasts. Audio307701's manager fully; the other two share its
 * shape and each run one action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistManagerTest {
    /**
     * Prefix of Audio307701's manager actions and broadcasts. A full action is M + "action.LOAD"
     * or M + "broadcast.ERROR".
     */
    private static final String M = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.";
    /**
     * Prefix shared by all managers' extra keys, such as X + "FILENAME".
     */
    private static final String X = "com.telbevik.jordansandhusongs.PlaylistManager.extra.";
    private static final String FILE = "Audio307701_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * requested opens once the server has received a /slow.m3u request. release lets that
     * request's reply go out.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    /** Audio307701's manager with track arrays (ids 1 to 4) that name this test's list server. */
    public static class ListManager extends Audio307701_PlaylistManager {
        /**
         * Set by expandable() before each expansion. Index 0 holds files, 1 titles, 2 descriptions
         * and 3 track types.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The resource ids 1 to 4 sent by expand() map to arrays[0] to arrays[3]. Any
                    // other id is out of range and throws.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port. url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // Holds the reply for up to 10 seconds, so a test can act while the manager's
                // fetch is in flight.
                if (path.equals("/slow.m3u")) {
                    requested.countDown();
                    try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
                // The list has one absolute URL titled by its #EXTINF line, a blank line, and one
                // relative entry "second.mp3".
                byte[] body = "#EXTM3U\n#EXTINF:2,First tone\nhttp://127.0.0.1/first.mp3\n\nsecond.mp3\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(path.equals("/missing.m3u") ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio307701_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        // Frees a handler still blocked on /slow.m3u before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the intent's job on the manager's worker thread and delivers what it broadcast. */
    private void run(Class<? extends Service> manager, Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1. idle() then
        // runs the job, and destroy ends the service.
        ServiceController<? extends Service> service = Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        idle();
        service.destroy();
    }

    private void idle() {
        // Worker loopers run first so their posted results reach the main looper, which is idled
        // last to deliver them. Only loopers whose threads are still alive are idled.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String prefix, String action, String fileName) {
        Intent intent = new Intent(prefix + "action." + action);
        if (fileName != null) intent.putExtra(X + "FILENAME", fileName);
        return intent;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing was broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private Playlist screenList() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.assetPath = "Audio307701/playlist_790707_702461_307701";
        return builder.addTracks(app, R.array.Audio307704_track_files, R.array.Audio307704_track_titles,
                R.array.Audio307704_track_descriptions, R.array.Audio307704_track_types).build();
    }

    /** STALE by the saved time, NOT_FOUND, ERROR_LOADING for a bad entry, and a parse failure. */
    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // Saves a real list, then moves its timestamp back 25 hours.
        new Playlist.PlaylistStorage(screenList()).write(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path(FILE)), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(path(FILE), json.toString().getBytes("UTF-8"));
        // bad.json keeps the old timestamp but gets a first item of type VINYL, which must fail
        // loading. garbled.json is not JSON at all.
        json.getJSONArray("items").getJSONObject(0).put("type", "VINYL");
        Files.write(path("bad.json"), json.toString().getBytes("UTF-8"));
        Files.write(path("garbled.json"), "{ not json".getBytes("UTF-8"));

        String[][] cases = { { FILE, "STALE" }, { "none.json", "NOT_FOUND" }, { "bad.json", "ERROR_LOADING" },
                { "garbled.json", "ERROR_LOADING" } };
        for (String[] c : cases) {
            Intent load = intent(M, "LOAD", c[0]);
            // Only the STALE case passes a maximum age, 86400000 ms (24 hours). The file is 25
            // hours old, so it exceeds that age. The other cases pass 0.
            load.putExtra(X + "MAX_AGE_MILLISECS", c[1].equals("STALE") ? 86400000L : 0L);
            run(Audio307701_PlaylistManager.class, load);
            Intent sent = lastBroadcast();
            // The case's file name is the assertion message, so a failure names its case.
            assertEquals(c[0], M + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
            assertEquals(c[0], c[1], sent.getStringExtra(X + "STATUS"));
        }
        // No failed load set a current playlist.
        assertEquals(null, Audio307701_PlaylistManager.getCurrentPlaylist());
    }

    private Path path(String name) {
        return app.getFileStreamPath(name).toPath();
    }

    private Intent expand(boolean save) {
        Intent intent = intent(M, "EXPAND", FILE);
        // Resource ids 1 to 4, which ListManager.getResources maps onto ListManager.arrays.
        intent.putExtra(X + "FILES_RES_ID", 1);
        intent.putExtra(X + "TITLES_RES_ID", 2);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private Playlist expandable(String listPath) {
        // The second row is a PLAYLIST entry whose file is the local list URL. Expanding it
        // replaces that one row with the list's two tracks.
        ListManager.arrays = new String[][] { { "tone_a.mp3", url(listPath) }, { "Tone A", "Web List" },
                { "A tone.", "Tones over HTTP." }, { "ASSET", "PLAYLIST" } };
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.assetPath = "Audio307701/playlist_790707_702461_307701";
        // build() with no tracks added gives an empty list. It becomes the manager's current
        // playlist, and the test later compares results against this same instance.
        Playlist empty = builder.build();
        Audio307701_PlaylistManager.setCurrentPlaylist(empty);
        return empty;
    }

    @Test
    public void expandReplacesTheListEntryByItsTracks() {
        Playlist screen = expandable("/tones/list.m3u");
        run(ListManager.class, expand(false));
        // SAVE_AFTER_EXPANDING was false, so the status is EXPANDED and no file was written.
        assertEquals(PlaylistStatus.EXPANDED, Audio307701_PlaylistManager.readStatus(app));
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
        assertFalse(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio307701_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSameAs(screen));
        // One asset row plus the list's two tracks makes 3.
        assertEquals(3, expanded.size());
        assertEquals("First tone", expanded.getItem(1).title);
        assertEquals("http://127.0.0.1/first.mp3", expanded.getUriAt(1));
        assertEquals(ItemType.URL, expanded.getItem(2).trackType);
        // The relative entry resolves against the list's URL, so /tones/list.m3u gives
        // /tones/second.mp3, with type URL.
        assertEquals(url("/tones/second.mp3"), expanded.getUriAt(2));
    }

    @Test
    public void unreachableListFailsTheExpansion() {
        Playlist screen = expandable("/missing.m3u");
        run(ListManager.class, expand(true));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio307701_PlaylistManager.readStatus(app));
        assertEquals(M + "broadcast.ERROR", lastBroadcast().getAction());
        // A failed expansion leaves the very same instance current, not a copy.
        assertSame(screen, Audio307701_PlaylistManager.getCurrentPlaylist());
    }

    /** CANCEL, handled on the main thread, stops an expansion waiting on its list. */
    @Test
    public void cancelWinsOverARunningExpansion() throws Exception {
        Playlist screen = expandable("/slow.m3u");
        // The service is built by hand instead of through run(), so the test keeps control while
        // the worker waits on /slow.m3u.
        ServiceController<ListManager> service = Robolectric.buildService(ListManager.class, expand(true)).create().startCommand(0, 1);
        // Waits until the server holds the fetch, so CANCEL arrives during the expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        long start = System.currentTimeMillis();
        // CANCEL is sent straight to onStartCommand on the test's main thread with start id 2.
        service.get().onStartCommand(intent(M, "CANCEL", null), 0, 2);
        idle();
        // The server would hold the reply for up to 10 seconds. Finishing in under 5 seconds shows
        // the fetch was abandoned rather than completed.
        assertTrue("the fetch stops at once", System.currentTimeMillis() - start < 5000);
        release.countDown();
        service.destroy();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio307701_PlaylistManager.readStatus(app));
        assertEquals(M + "broadcast.ERROR", lastBroadcast().getAction());
        assertSame(screen, Audio307701_PlaylistManager.getCurrentPlaylist());
        // SAVE_AFTER_EXPANDING was true, but the cancelled expansion saved nothing.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /** A screen turned while its manager expands shows the manager's list, then the expanded one. */
    @Test
    public void screenTurnedWhileExpandingShowsTheManagersList() throws Exception {
        // expandable() fills ListManager.arrays. The current playlist is then replaced by held, so
        // the test can see which list the turned screen shows.
        expandable("/slow.m3u");
        Playlist held = screenList();
        Audio307701_PlaylistManager.setCurrentPlaylist(held);
        ServiceController<ListManager> service = Robolectric.buildService(ListManager.class, expand(false)).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        AppHost host = new AppHost();
        // recreate() turns the screen while the expansion is blocked. The new screen shows the
        // manager's held list, not an expanded one.
        ActivityController<Audio307701> screen = Robolectric.buildActivity(Audio307701.class).setup().recreate();
        assertEquals(held.size(), tracks(screen.get()));

        release.countDown();
        // Polls for up to 500 times 10 ms, or 5 seconds, for the worker to finish after the reply
        // is released. host.run() then lets the screen show the result.
        for (int i = 0; i < 500 && Audio307701_PlaylistManager.isExpanding(app); i++) Thread.sleep(10);
        host.run();
        service.destroy();
        // The expanded list has 3 rows.
        assertEquals(3, tracks(screen.get()));
    }

    @Test
    public void otherManagersLoadTheirListsToo() throws Exception {
        Playlist list = screenList();
        new Playlist.PlaylistStorage(list).write(app, "list.json");
        Audio307680_PlaylistManager.setCurrentPlaylist(null);
        Audio307704_PlaylistManager.setCurrentPlaylist(null);
        run(Audio307680_PlaylistManager.class, intent("com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.", "LOAD", "list.json"));
        run(Audio307704_PlaylistManager.class, intent("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.", "LOAD", "list.json"));
        assertEquals(PlaylistStatus.FRESH, Audio307680_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audio307704_PlaylistManager.readStatus(app));
        Playlist loaded = Audio307680_PlaylistManager.getCurrentPlaylist();
        // Checks that the loaded list matches the saved one item by item at index 3, and also in
        // its folder.
        assertTrue(loaded.isSameAs(list) && loaded.getItem(3).matches(list.getItem(3)) && list.folder.equals(loaded.folder));
        assertEquals(list.size(), Audio307704_PlaylistManager.getCurrentPlaylist().size());
    }
    /** From the expandable screen: start expands and saves when nothing is saved, stop saves,
     *  a new start loads the saved list, and the refresh item expands it again. */
    @Test
    public void expandableScreenLoadsExpandsAndSaves() throws Exception {
        StandInServer.start(8765);
        AppHost host = new AppHost();
        ActivityController<Audio307701> first = Robolectric.buildActivity(Audio307701.class).setup();
        host.run();
        int rows = tracks(first.get());
        // The screen's types array has one entry per row before expansion. Having more rows than
        // that count minus one means the PLAYLIST entry was replaced by at least one track.
        assertTrue(rows > app.getResources().getStringArray(R.array.Audio307701_track_types).length - 1);
        assertEquals(PlaylistStatus.SAVED, Audio307701_PlaylistManager.readStatus(app));
        // A row's menu: the screen's entries, then the cache and playback groups that fit the track.
        Set<Integer> url = menuGroups(first.get(), ItemType.URL), live = menuGroups(first.get(), ItemType.LIVE_STREAM);
        // Menu group ids expected for a URL row and for a live-stream row. Group 16 is offered to
        // neither, and groups 11 and 18 are not offered for a live stream.
        assertTrue(url.containsAll(Arrays.asList(6, 4, 11, 12, 13, 14, 15, 18, 19)) && !url.contains(16));
        assertTrue(live.contains(14) && !live.contains(11) && !live.contains(18));

        // Deleting the saved file first shows that the file found after stopping was written by
        // the stop itself.
        Files.delete(path(FILE));
        first.pause().stop();
        host.run();
        assertTrue(app.getFileStreamPath(FILE).exists());

        Audio307701 second = Robolectric.buildActivity(Audio307701.class).setup().get();
        host.run();
        // The second screen found the saved file, so it loaded the list instead of expanding it.
        assertTrue(sent(M + "broadcast.PLAYLIST_LOADED"));
        assertEquals(rows, tracks(second));
        // Clearing the recorded broadcasts lets the next check see only what the refresh item
        // sent.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(second).clickMenuItem(R.id.refresh);
        host.run();
        assertTrue(sent(M + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(rows, tracks(second));
    }

    /** The screen's rows; none is left a PLAYLIST entry. */
    private int tracks(Audio307701 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // No row may still be an unexpanded PLAYLIST entry.
        for (int i = 0; i < adapter.getItemCount(); ++i) assertFalse(adapter.getItem(i).trackType == ItemType.PLAYLIST);
        return adapter.getItemCount();
    }

    private Set<Integer> menuGroups(Audio307701 screen, ItemType type) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        int row = 0;
        while (((PlaylistAdapter) list.getAdapter()).getItem(row).trackType != type) row++;
        // ContextMenuBuilder is a hidden framework class. Reflection creates a real ContextMenu
        // for the row's view to fill.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        Set<Integer> groups = new HashSet<Integer>();
        for (int i = 0; i < menu.size(); ++i) {
            // Every entry's item id is the row's position. Only the group ids vary between
            // entries.
            assertEquals(row, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) return true;
        return false;
    }
}
