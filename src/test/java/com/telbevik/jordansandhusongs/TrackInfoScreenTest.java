/*
 * Robolectric tests open the two audio screens, pick "track info" from a row's context menu and
 * read the text rows of the dialog that follows. A loopback HttpServer answers the status page
 * with whatever the page field holds and counts each request. ShadowMediaMetadataRetriever holds
 * the tags that the screens read for asset and URL tracks. The 701 screen gets its playlist only
 * through deliverList701, so open701 builds the list and hands it over, while the 704 screen fills
 * its own list. Every step that starts background work is followed by host.run() before the dialog
 * is read.
 */
package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The row menu's "track info" on both audio screens, for asset, URL and live stream tracks. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackInfoScreenTest {
    private static final String FOLDER_701 = "Audio307701/playlist_790707_702461_307701";
    private static final String FOLDER_704 = "Audio307704/playlist_790707_702461_307704";
    /**
     * The fields in the order the screens read them are 12 listeners, status 1, peak 40, max 100,
     * 9 unique and bitrate 128, then the song title. liveStreamShowsItsShoutcastStatus shows that
     * the comma inside "Band - Song, Live" stays part of the title.
     */
    private static final String ONLINE = "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>";
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while a test swaps the body between
     * requests.
     */
    private volatile String page = ONLINE;
    /**
     * Counts /7.html requests, which arrive on server threads; one test checks that it stays at 1
     * to prove a stream that gave no info is not asked again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Kept so that deliverList701 can hand the same list to a recreated screen, and so that tests
     * can retarget its items.
     */
    private Playlist list701;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so URLs are built from
        // server.getAddress().getPort() once the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the live items name /stream on this host, and statusRequests
        // shows that the status page is what the screens request.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statusRequests.incrementAndGet();
                // The body is read from page on each request, so a change made mid-test applies to
                // the next lookup.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // One host serves the whole test; each helper calls host.run() after a step that starts a
        // lookup or a list delivery.
        host = new AppHost();
        // Every openFd makes a new descriptor: key the metadata stand-in by the asset's offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Two openFd calls on tone_a.mp3 give different descriptors but the same start
                // offset, so tag() and the screen's own lookup both land on the key "asset@" plus
                // that offset.
                return "asset@" + offset;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Drops the descriptor transform set in setUp so that it does not carry into other tests.
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio307701 screen = open701().get();
        // Tags are added only after the screen exists, because tag() opens the asset through the
        // screen's AssetManager.
        tag(screen, FOLDER_701 + "/tone_a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        tag(screen, FOLDER_701 + "/tone_a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        tag(screen, FOLDER_701 + "/tone_a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        trackInfo(screen, 0);

        assertEquals("Tagged A", shown(R.id.title_text));
        assertEquals("Band", shown(R.id.artist_text));
        // No album tag was added, so the album row is hidden and shown() gives "".
        assertEquals("", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        // The description comes from the playlist's description array, not from the tags.
        assertEquals("A two-second tone in A.", shown(R.id.description_text));
    }

    @Test
    public void missingAssetOrUntaggedUrlTrackShowsTheTitleOnly() throws Exception {
        Audio307701 screen = open701().get();
        // A missing asset makes the tag lookup fail. On 701 the dialog still opens with the
        // playlist's title and description, while 704 answers the same case with a toast.
        list701.getItem(1).uri = "missing.mp3";
        trackInfo(screen, 1);
        assertEquals("Tone C", shown(R.id.title_text));
        assertEquals("", shown(R.id.artist_text));
        assertEquals("A two-second tone in C.", shown(R.id.description_text));

        // Item 2 is a URL track with no tags registered, so only its playlist title shows.
        trackInfo(screen, 2);
        assertEquals("Web Tone", shown(R.id.title_text));
        assertEquals("", shown(R.id.year_text));
    }

    @Test
    public void tracksOn704ShowTheirTagsAndATrackWithoutTagsEndsInAToast() throws Exception {
        Audio307704 screen = open704();
        tag(screen, FOLDER_704 + "/tone_e.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        tag(screen, FOLDER_704 + "/tone_e.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        trackInfo(screen, 0);
        assertEquals("Tone E", shown(R.id.title_text));
        assertEquals("Band", shown(R.id.artist_text));
        assertEquals("Record", shown(R.id.album_text));
        assertEquals("", shown(R.id.year_text));
        assertEquals("A two-second tone in E.", shown(R.id.description_text));

        // URL tracks are keyed by their URI string, while assets are keyed through tag().
        ShadowMediaMetadataRetriever.addMetadata(item704(screen, 2).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(screen, 2);
        assertEquals("Web Tone", shown(R.id.title_text));
        assertEquals("1999", shown(R.id.year_text));

        // Cleared so that the toast read below can only come from this choice.
        ShadowToast.reset();
        // Item 1 on 704 has no tags, which ends in the toast and leaves showingTrackInfo false
        // instead of opening a dialog.
        trackInfo(screen, 1);
        assertFalse(screen.showingTrackInfo);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        item704(screen, 1).uri = "missing.mp3";
        trackInfo(screen, 1);
        assertFalse(screen.showingTrackInfo);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsShoutcastStatus() throws Exception {
        Audio307701 screen = open701().get();
        trackInfo(screen, 3);
        // The expected text is joined with the platform line separator, the same way the screen
        // builds it.
        String nl = System.getProperty("line.separator");
        // The title row holds the station title, a blank line, then SONGTITLE from the status
        // page.
        assertEquals("Live Radio" + nl + nl + "Band - Song, Live", shown(R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void streamThatGaveNoInfoIsNotAskedAgainAndTheDialogSurvivesRecreation() throws Exception {
        // A page without the number fields gives no status, so only the title shows and the
        // Shoutcast row is hidden.
        page = "<html><body>SHOUTcast D.N.A.S. Status</body></html>";
        ActivityController<Audio307701> controller = open701();
        trackInfo(controller.get(), 3);
        assertEquals(1, statusRequests.get());
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));

        // Kept to prove that recreation dismisses this dialog and shows a fresh one rather than
        // keeping it.
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        host.run();
        assertFalse(before.isShowing());
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals("A live stream with a Shoutcast status page.", shown(R.id.description_text));

        // With a valid page restored, a second request would now succeed, so the count staying at
        // 1 shows that the empty result was remembered across recreation.
        page = ONLINE;
        // The recreated screen has no list until it is delivered again.
        deliverList701(controller.get());
        trackInfo(controller.get(), 3);
        assertEquals(1, statusRequests.get());
        assertEquals("Live Radio", shown(R.id.title_text));
    }

    @Test
    public void assetLookupGoesOnWhenTheScreenIsTurnedBeforeItsListIsBack() throws Exception {
        ActivityController<Audio307701> controller = open701();
        tag(controller.get(), FOLDER_701 + "/tone_a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged A");
        // host.run() is not called here, so the lookup is still pending when the screen is
        // recreated.
        chooseTrackInfo(controller.get(), 0);
        // Turned while "Getting track info" shows: the list comes back later from its manager.
        controller.recreate();
        // Runs the pending lookup after recreation; the new screen must still show the tags it
        // found.
        host.run();
        assertEquals("Tagged A", shown(R.id.title_text));
        assertEquals("A two-second tone in A.", shown(R.id.description_text));
    }

    @Test
    public void liveStreamOn704ShowsItsStatusOrTheTitleWhenTheServerIsDown() throws Exception {
        Audio307704 screen = open704();
        // 704 fills its own list, so its live item is pointed at this server by editing the
        // adapter's item.
        item704(screen, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        trackInfo(screen, 3);
        assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online"));

        // With the server stopped, the status request fails and the dialog falls back to the title
        // with the Shoutcast row hidden.
        server.stop(0);
        trackInfo(screen, 3);
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));
    }

    private Audio307704 open704() throws Exception {
        // setup() runs the create, start and resume steps, and host.run() then lets work started
        // during setup finish before any row is read.
        Audio307704 screen = Robolectric.buildActivity(Audio307704.class).setup().get();
        host.run();
        return screen;
    }

    /** Opens 701 and hands it its list the way its playlist manager does once loaded. */
    private ActivityController<Audio307701> open701() throws Exception {
        ActivityController<Audio307701> controller = Robolectric.buildActivity(Audio307701.class).setup();
        host.run();
        // Builds the list the way the screen's playlist manager would: assetPath prefixes each
        // file name, and the four arrays give files, titles, descriptions and types row by row.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(controller.get());
        builder.assetPath = FOLDER_701;
        list701 = builder.addTracks(controller.get(), R.array.Audio307701_track_files, R.array.Audio307701_track_titles,
                R.array.Audio307701_track_descriptions, R.array.Audio307701_track_types).build();
        // Item 3 is the live stream; its URI is set here because the port is known only after the
        // server binds.
        list701.getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        deliverList701(controller.get());
        return controller;
    }

    private void deliverList701(Activity screen) throws Exception {
        // The list is set before the broadcast, so the screen finds it when its PLAYLIST_LOADED
        // receiver runs.
        Audio307701_PlaylistManager.setCurrentPlaylist(list701);
        screen.sendBroadcast(new Intent("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
    }

    private static AudioItem item704(Audio307704 screen, int position) {
        return ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(position);
    }

    /** Picks "track info" from the row's context menu and waits for the lookup to end. */
    private void trackInfo(Activity screen, int position) throws Exception {
        chooseTrackInfo(screen, position);
        host.run();
    }

    private static void chooseTrackInfo(Activity screen, int position) {
        // Cancels the dialog left from an earlier choice before the next row is picked.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().cancel();
        }
        // The screen fills a fresh menu for this row, as it would on a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).populateContextMenu(menu, position);
        MenuItem entry = null;
        // The entry is matched by its shown title; if none matches, null goes to
        // onContextItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                entry = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(entry);
    }

    /** Gives the bundled asset a tag for the platform's metadata reader. */
    private static void tag(Activity screen, String asset, int key, String value) throws IOException {
        AssetFileDescriptor fd = screen.getAssets().openFd(asset);
        // Built from the same descriptor, offset and length, so its key goes through the transform
        // set in setUp.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    /** The text of a row of the track info dialog on screen; "" when the row is hidden. */
    private static String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Empty rows and hidden rows both read as "", so an assertion of "" covers either case.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
