/*
 * Exercises AudioService's end-of-track and retry rules. Each media source is made to report a
 * 2000 ms length and to prepare at once, and the main looper is run on virtual time, so a track
 * end or a retry delay happens only when idle() moves the clock. Commands go through a
 * ServiceController as start intents that carry a track index. A receiver collects the
 * TRACK_CHANGED and ERROR broadcasts, and sent() reads one extra from each broadcast of a given
 * action.
 */
package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The service's rules: advancing at a track's end and retrying a failing track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes of the broadcast actions and extras; sent() and command() join them with short
     * names.
     */
    private static final String B = "com.telbevik.jordansandhusongs.broadcast.";
    private static final String X = "com.telbevik.jordansandhusongs.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source lasts two seconds and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 2000 ms and preparation delay 0 for every source, so a track ends once
                // the clock passes 2000 ms.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        IntentFilter filter = new IntentFilter(B + "TRACK_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started; command() delivers each start intent through this controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** The 704 screen's list: two asset tones, a URL track and a live stream. */
    private Playlist playlist(Playlist.RepeatMode mode) {
        // Builds the screen's playlist from resource arrays under the asset path, then applies the
        // repeat mode the test asks for.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.assetPath = "Audio307704/playlist_790707_702461_307704";
        builder.addTracks(app, R.array.Audio307704_track_files, R.array.Audio307704_track_titles,
                R.array.Audio307704_track_descriptions, R.array.Audio307704_track_types);
        builder.repeatMode = mode;
        return builder.build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(X + "TRACK_INDEX", index);
        // Start id 1 on every call; idle(0) then runs the work posted for the current moment
        // without moving the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void idle(long ms) {
        // Moves the virtual clock by the given time and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((B + action).equals(intent.getAction())) values.add(String.valueOf(intent.getExtras().get(X + extra)));
        return values;
    }

    @Test
    public void atTheEndPlayGoesOnByTheRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // Index expected once track 3, the last of four, ends: -1 means playback stops (OFF), 3
        // replays it (ONE_TRACK), 0 wraps to the start (ALL_TRACKS).
        int[] indexAfterEnd = {-1, 3, 0};
        for (int i = 0; i < modes.length; i++) {
            Playlist list = playlist(modes[i]);
            service.setPlaylist(list);
            command(service.getPlayAction(), 3);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            // Only broadcasts sent after the track began are counted below.
            broadcasts.clear();
            // 2100 ms passes the 2000 ms length by 100 ms, so exactly one track end falls due.
            idle(2100);
            if (indexAfterEnd[i] == -1) {
                assertEquals(AudioService.PlaybackState.Stopped, service.getState());
                assertNull(service.getCurrentItem());
            } else {
                assertEquals(modes[i].name(), AudioService.PlaybackState.Playing, service.getState());
                assertEquals(list.getItem(indexAfterEnd[i]).title, service.getCurrentItem().title);
                // Moving on sends exactly one TRACK_CHANGED.
                assertEquals(modes[i].name(), 1, sent("TRACK_CHANGED", "TRACK_INDEX").size());
            }
            // The playlist's state follows the service's in every mode.
            assertEquals(list.state, service.getState());
            // Stops before the next mode so each round starts from Stopped; index -1 is sent but
            // not used by the test.
            command(service.getStopAction(), -1);
        }
    }

    @Test
    public void aFailingTrackIsRetriedUntilTheErrorLimit() {
        // Index 2 is the URL track, which now always fails with an IOException when played.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/song.mp3"), new IOException("down"));
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        command(service.getPlayAction(), 2);
        // The first failure counts once and sends one ERROR naming the track.
        assertEquals(1, service.errorCount);
        assertEquals("[" + app.getString(R.string.audio_error_playing, "Web Tone") + "]",
                sent("ERROR", "ERROR_MESSAGE").toString());
        // Each retry delay brings another attempt and another failure: 1 becomes 2, then the third
        // attempt reaches MAX_ERRORS and playback stops.
        idle(AudioService.RETRY_DELAY_MS);
        assertEquals(2, service.errorCount);
        idle(AudioService.RETRY_DELAY_MS);
        assertEquals(AudioService.MAX_ERRORS, service.errorCount);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Five more delays add no error broadcasts, so no retry follows once the limit is reached.
        idle(5 * AudioService.RETRY_DELAY_MS);
        assertEquals(AudioService.MAX_ERRORS, sent("ERROR", "ERROR_MESSAGE").size());

        // A screen clearing the flag cancels the waiting retry; a track that plays clears the count.
        service.errorCount = 0;
        command(service.getPlayAction(), 2);
        // Playing again fails once and waits for a retry; clearing the resume flag cancels that
        // retry, so the count stays at 1.
        service.setResumePending(false);
        idle(AudioService.RETRY_DELAY_MS);
        assertEquals(1, service.errorCount);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Track 0 is an asset that plays, and a successful play resets the count to 0.
        command(service.getPlayAction(), 0);
        assertEquals(0, service.errorCount);
    }
}
