/*
 * Drives the Audio307704 screen the way a user would, by tapping rows, buttons and menu items, and
 * then checks both the views and AudioService's state. Each helper that acts calls host.run()
 * before the test reads anything, and idle() moves the main looper's clock forward so delayed work
 * such as progress updates and blinking runs. The tests share one AppHost and one AudioService,
 * which setUp creates before the activity. A separate activity instance built later reads the same
 * service, so the final test can check which modes outlast the screen.
 */
package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The playback jobs as a person does them on the Audio307704 screen, with AudioService running. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    private AppHost host;
    private AudioService service;
    private Audio307704 screen;

    @Before
    public void setUp() throws Exception {
        // Every track lasts 2:05 and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(125000, 0);
            }
        });
        // The host and its service are obtained before the activity is built, and host.run() is
        // called after setup, so the screen starts with the service already present.
        host = new AppHost();
        service = host.audioService();
        screen = Robolectric.buildActivity(Audio307704.class).setup().get();
        host.run();
    }

    private View view(int id) throws Exception {
        return screen.findViewById(id);
    }

    private String text(int id) throws Exception {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Clicks a view by id, then lets the host process what the click started.
     */
    private void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    /**
     * Taps the row at this adapter position.
     */
    private void tapRow(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView only creates view holders after measure and layout. The 10000-pixel
        // height gives every row a holder, so findViewHolderForAdapterPosition does not return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    /**
     * Advances the main looper's clock by ms and runs every delayed task that falls due in that
     * time.
     */
    private void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call to shared() reads the
     * next share intent. Call it once per share.
     */
    private String shared() throws Exception {
        return shadowOf(screen.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tone_g.mp3", service.getCurrentItem().uri);
        assertEquals("Tone G", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void pauseMakesTheTimeBlinkAndPlayResumes() throws Exception {
        click(R.id.play);
        assertEquals("Tone E", service.getNowPlayingText());
        // After 3500 ms of playback the screen shows 0:03, so the seconds are cut off rather than
        // rounded up to 0:04.
        idle(3500);
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The time view's visibility is recorded at pause instead of assumed. One
        // BlinkTimer.INTERVAL_MS later it must have flipped, whichever state it started in.
        int shown = view(R.id.time_current).getVisibility();
        idle(BlinkTimer.INTERVAL_MS);
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Pausing kept the position, so playback resumes at 0:03 and the time view is visible
        // again.
        assertEquals("0:03", TimeFormatter.format(service.getPosition()));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void nextPreviousAndTheSeekBar() throws Exception {
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone G", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone E", service.getCurrentItem().title);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(125000, bar.getMax());
        // The listener is called directly with fromUser true, which acts as a drag to 65000 ms.
        // 65000 ms shows as 1:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        host.run();
        assertEquals(65000, service.getPosition());
        assertEquals("1:05", text(R.id.time_current));
        // After 2000 more ms of playback the position is 67000, so the bar follows playback and
        // the time shows 1:07.
        idle(2000);
        assertEquals(67000, bar.getProgress());
        assertEquals("1:07", text(R.id.time_current));
    }

    @Test
    public void shareFromTheToolbarAndFromARow() throws Exception {
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone G"), shared());
        // Item id 2 is the row's adapter position, as PlaylistManagerTest.menuGroups checks for
        // row menus. Group 4 is the row-menu entry that leads to the share text expected below.
        RoboMenuItem rowShare = new RoboMenuItem(2);
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare);
        assertEquals(screen.getString(R.string.listening_to, "Web Tone http://localhost:8765/song.mp3"), shared());
    }

    @Test
    public void stopAndGoToCurrentTrackMenuItems() throws Exception {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(screen.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * onPrepareOptionsMenu is called first so the check marks reflect the service's current modes
     * before the item is read.
     */
    private boolean checked(Audio307704 activity, int itemId) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isChecked();
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenusChangeAndKeepTheModes() throws Exception {
        tapRow(0);
        // Before any toggle, shuffle and repeat share the same color filter. That filter is taken
        // as the "off" look for the later comparisons.
        ColorFilter off = ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
        assertEquals(off, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(off, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertTrue(checked(screen, R.id.repeat_mode_single));

        // Choosing repeat-all in the menu changes the service mode and keeps the repeat
        // indicator's filter away from the off one.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertNotEquals(off, ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        // A second activity instance is built on the same host and service. Its menu shows
        // repeat-all and shuffle checked, so the modes outlast the first screen.
        Audio307704 reopened = Robolectric.buildActivity(Audio307704.class).setup().get();
        host.run();
        assertTrue(checked(reopened, R.id.repeat_mode_all));
        assertTrue(checked(reopened, R.id.shuffle_mode_on));
    }
}
