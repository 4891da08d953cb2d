/*
 * Tests Playlist and AudioItem rules directly, with no screen or service involved. The list is
 * built from Audio307704's resource arrays through PlaylistExpander and can be rebuilt at will.
 * The shuffle test compares rows and play order, the storage test sets a CANCELLED state before
 * any I/O, and the parcel test sends an item through a real Bundle and Parcel.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Playlist rules: shuffle, repeat, storage cancel and the parcel. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screenList() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.assetPath = "Audio307704/playlist_790707_702461_307704";
        return builder.addTracks(context, R.array.Audio307704_track_files, R.array.Audio307704_track_titles,
                R.array.Audio307704_track_descriptions, R.array.Audio307704_track_types).build();
    }

    @Test
    public void shuffleKeepsRowPositionsAndPlaysEachTrackOnce() {
        Playlist playlist = screenList();
        List<String> rows = new ArrayList<String>();
        // Records each row's URI before shuffling, to show that shuffle leaves row positions
        // untouched.
        for (int i = 0; i < playlist.size(); ++i) rows.add(playlist.getUriAt(i));
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        // Shuffle changed only the play order. Each row and the current index 2 stay where they
        // were.
        for (int i = 0; i < playlist.size(); ++i) assertEquals(rows.get(i), playlist.getUriAt(i));
        assertEquals(2, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<Integer>();
        int last = -1;
        // The first size minus 1 MANUAL next calls visit every other row exactly once and never
        // return to row 2, where the order starts. With four rows, three calls give three distinct
        // rows. last keeps the final one.
        for (int i = 1; i < playlist.size(); ++i) played.add(last = playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(playlist.size() - 1, played.size());
        assertFalse(played.contains(2));
        // Round the end of the order and back: MANUAL wraps, previous wraps from the first back to the last.
        assertEquals(2, playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(last, playlist.previous());

        Playlist other = screenList();
        other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // isSameAs holds for the shuffled list and an unshuffled one with the same tracks, so it
        // does not compare play order.
        assertTrue(playlist.isSameAs(other));
        assertTrue(playlist.isSameOrder(playlist));
        assertFalse(other.isSameOrder(playlist));   // sequential order still: 0 1 2 3 against 2 ...
    }

    /** Cancel wins: a CANCELLED state set from outside survives begin, read and write. */
    @Test
    public void cancelledStorageStaysCancelled() throws Exception {
        new Playlist.PlaylistStorage(screenList()).write(context, "list.json");

        // The loader has no playlist. Its state is set to CANCELLED before begin, and neither
        // begin nor read resets it, so read gives null.
        Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
        loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        loader.begin(context, "list.json");
        assertNull(loader.read(context));
        assertTrue(loader.isCancelled());

        Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(screenList());
        saver.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        // A cancelled write throws InterruptedIOException, stays cancelled, and creates no file.
        try {
            saver.write(context, "other.json");
            fail("a cancelled save must not report success");
        }
        catch (InterruptedIOException expected) {
            assertTrue(saver.isCancelled());
        }
        assertFalse(context.getFileStreamPath("other.json").exists());
    }

    @Test
    public void audioItemSurvivesParcelAndBundle() {
        AudioItem item = new AudioItem("Live Radio", "A stream", "http://localhost:8765/stream", ItemType.LIVE_STREAM);
        item.artist = "Band";
        item.album = "Album";
        item.year = "2001";
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        // Writing the bundle into a Parcel and reading it back from position 0 forces real
        // parceling instead of handing back the same object. AudioItem's class loader is needed to
        // recreate the item.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle copy = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();

        AudioItem back = (AudioItem) copy.getParcelable("GettingTrackInfo");
        assertTrue(back.matches(item));
        assertTrue(back.trackType.isLive());
        assertEquals("Live Radio|A stream|Band|Album|2001",
                back.title + "|" + back.description + "|" + back.artist + "|" + back.album + "|" + back.year);
        // An empty item does not match even another empty item, and areSame is false between a
        // real item and an empty one.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        assertFalse(AudioItem.areSame(item, AudioItem.empty()));
    }
}
