/*
 * Exercises AudioCacheService by sending it command intents and calling its methods directly.
 * Robolectric only records the services it starts, so each test takes the FileDownloader,
 * AudioCacheSaver or AudioCacheLoader intent off that record and runs it by hand. The order in
 * every test is: issue a command, take the started intent with nextStarted, run it with run, then
 * poll with await until the status or broadcast appears. A loopback server answers "/page" paths
 * with HTML and every other path with a block of audio bytes. A receiver keeps the suffix of each
 * SAVED, LOADED or ERROR broadcast and the last ERROR intent, and the await conditions read them.
 */
package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache service's commands, run through its intents and methods, with the downloader,
 * saver and loader it starts run as services and a loopback HTTP server standing in for the web.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the cache service uses; command() and the
     * receiver build full names from it.
     */
    private static final String P = "com.telbevik.jordansandhusongs.";
    /**
     * 20000 zero bytes sent as the body of every non-"/page" request, so a finished download has
     * that length.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    /**
     * Filled by the receiver and read by await's conditions; copy-on-write, so contains() never
     * meets a list being changed.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Stays null until an ERROR broadcast arrives; each test gets a new instance, so nothing
     * carries over.
     */
    private Intent error;
    private Application app;
    private AudioCacheService acs;

    @Before
    public void setUp() throws IOException {
        // Set before the service is created below, so it sees mounted external storage from the
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool thread serves each exchange, so a slow reply does not hold up the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path starting with "/page" gets HTML, so "/page.mp3" has an audio-like name but
            // a text/html body.
            if (path.startsWith("/page")) {
                reply(exchange, "text/html; charset=utf-8", "<html>login</html>".getBytes("UTF-8"));
                return;
            }
            reply(exchange, "audio/mpeg", AUDIO);
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Every category on a broadcast must appear in the filter, so the default category is
        // added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, e.g. "SAVED", which the tests compare
                // against.
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
                if (intent.getAction().endsWith("ERROR")) error = intent;
            }
        }, filter);
        // The service is created but never started; tests drive it through onStartCommand and its
        // public methods.
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is known here, so the reply is sent with a fixed Content-Length instead of
        // chunked.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent for AudioCacheService with one string extra under the prefix, e.g.
     * extra "FILENAME" becomes P + "extra.FILENAME".
     */
    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    /** The next service the code under test started, checked to be of the given class. */
    private Intent nextStarted(Class<? extends Service> cls) {
        // Robolectric removes the intent it returns, so each call takes the next one; a second
        // call returns null when nothing else was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <S extends Service> ServiceController<S> run(Class<S> cls, Intent intent) {
        // Creates a fresh instance of the service and delivers the intent with flags 0 and start
        // id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a looper idle plus a 10 ms sleep, about ten seconds, so work on
        // other threads can post its result.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a result posted during the final sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void awaitStatus(final String uri, final CacheItem.Status status) throws InterruptedException {
        await(() -> acs.getStatus(uri) == status);
    }

    private String download(String uri) throws InterruptedException {
        // The DOWNLOAD command only queues the item; the downloader it starts has not run yet.
        acs.onStartCommand(command("DOWNLOAD", "FROM_URI", uri), 0, 1);
        assertEquals(CacheItem.Status.QUEUED, acs.getStatus(uri));
        run(FileDownloader.class, nextStarted(FileDownloader.class));
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);
        // Returns the cached file's path so a test can compare it later.
        return acs.getPath(uri);
    }

    @Test
    public void htmlResponseIsRefusedAsAnError() throws Exception {
        String uri = url("/page.mp3");
        // Goes through the method instead of an intent; it starts the downloader just as the
        // command does.
        acs.download(uri, false, false);
        run(FileDownloader.class, nextStarted(FileDownloader.class));
        awaitStatus(uri, CacheItem.Status.ERROR);
        // The ERROR broadcast is waited for separately, as it may be delivered after the status
        // changes.
        await(() -> error != null);
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        // A refused download leaves neither the final file nor the temporary file behind.
        assertFalse(acs.isCached(uri));
        assertFalse(new File(acs.getPath(uri)).exists());
        assertFalse(new File(acs.getTempPath(uri)).exists());
    }

    @Test
    public void savedMapLoadsBackIntoANewService() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);
        acs.setPositionAndStatus(uri, 4321, CacheItem.Status.PAUSED);
        // Start id 2, because the DOWNLOAD command in download() used 1.
        acs.onStartCommand(command("SAVE_CACHE", "FILENAME", "round.dat"), 0, 2);
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        await(() -> broadcasts.contains("SAVED"));

        // A second service starts with an empty map and reads the same app's files, so only what
        // was saved can come back.
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(command("LOAD_CACHE", "FILENAME", "round.dat"), 0, 1);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        await(() -> broadcasts.contains("LOADED"));

        CacheItem item = fresh.getItem(uri);
        assertEquals(path, item.path);
        assertEquals(4321, item.position);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
    }

    @Test
    public void switchingFilesSavesTheLoadedMapBeforeLoadingTheNext() throws Exception {
        // Nothing was loaded before, so choosing a file starts only a loader.
        acs.setCurrentFile("first.dat");
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        await(() -> broadcasts.contains("LOADED"));
        // no file existed yet: the loaded map is empty but usable
        acs.setPosition("http://example/one.mp3", 77);

        // Switching while a file is loaded must save the old file first; the next assert shows no
        // loader is queued alongside the saver.
        acs.setCurrentFile("second.dat");
        Intent save = nextStarted(AudioCacheSaver.class);
        assertEquals("first.dat", save.getStringExtra(P + "extra.FILENAME"));
        assertNull(shadowOf(app).getNextStartedService());
        run(AudioCacheSaver.class, save);
        await(() -> broadcasts.contains("SAVED"));

        // The loader for the new file is started only after the SAVED broadcast.
        Intent load = nextStarted(AudioCacheLoader.class);
        assertEquals("second.dat", load.getStringExtra(P + "extra.FILENAME"));
        // The saved map is a file under the app's files directory, named as given.
        assertTrue(new File(app.getFilesDir(), "first.dat").exists());
    }
}
