/*
 * Holds a screen's tracks in fixed row order, plus a separate play order, a current index and the
 * repeat, shuffle and advance modes that previous() and next() follow. In SHUFFLE mode rowAt and
 * stepOf translate between a step in the drawn order and a row. addItem resets that order to the
 * identity, so a shuffle only lasts if it comes after the last item is added. PlaylistExpander
 * gathers tracks on a worker thread, fetching .m3u lists over HTTP, and build() turns them into a
 * Playlist. PlaylistStorage saves a Playlist as JSON and loads it back in two calls, begin then
 * read. Both helpers keep a stage that another thread may set to CANCELLED, and no later step
 * overwrites it.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its current index and play modes. The items keep their row
 * positions; shuffling only changes the play order that previous and next follow. Lists are made
 * by a PlaylistExpander (from the resource arrays, expanding .m3u entries) and kept between runs
 * by a PlaylistStorage (JSON in the app's private files).
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: at a track's end play goes on by the repeat and shuffle modes. */
    public enum AdvanceMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track came to its end.
     */
    public enum ChangeReason { MANUAL, AUTOMATIC }

    /**
     * The modes are public fields that previous() and next() read on each call; setting
     * shuffleMode to SHUFFLE directly takes effect through shuffleIfDue on the next move.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * The playback state of the current track, which the adapter reads to choose menu entries;
     * nothing in this class changes it.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    public String id;
    public String playlistName;
    public String ownerClassName;
    /** Asset folder that ASSET uris are relative to: asset path = folder + "/" + uri. */
    public String folder;
    public String fileBase;
    public String mimeType;
    public String sortOrder;

    /**
     * Rows in the order they were added; nothing here reorders or removes them, so a row position
     * keeps pointing at the same track.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The row of the current track, or -1 for none; setCurrentIndex, previous and next keep it
     * either -1 or a valid row.
     */
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode: order[k] is the row position played k-th. */
    private int[] order = new int[0];
    /**
     * True once shuffle() has drawn an order for the current items; addItem clears it, and until
     * it is set again rowAt and stepOf treat step and row as the same number even in SHUFFLE mode.
     */
    private boolean shuffled = false;
    private static final Random random = new Random();

    private Playlist()
    {
    }

    /**
     * Each add rebuilds order as the identity 0..n-1 and clears shuffled, dropping any earlier
     * shuffle; build() therefore shuffles only after the last track is in.
     */
    private void addItem(AudioItem item)
    {
        items.add(item);
        order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) order[i] = i;
        shuffled = false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int position)
    {
        return isValidIndex(position) && position == currentIndex;
    }

    /**
     * Row of the first item that matches item (same uri and type), or -1.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    /**
     * Row of the first item with this uri, whatever its type, or -1.
     */
    public int indexOfUri(String uri)
    {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); ++i)
        {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * The same list: the same instance, or the same non-null id (an expanded or reloaded copy of a
     * screen's list is the same list).
     */
    public boolean isSameAs(Playlist other)
    {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isEqualTo(Object o)
    {
        return o == this;
    }

    /**
     * Both lists play their rows in the same order.
     */
    public boolean isSameOrder(Playlist other)
    {
        // Compares the lists step by step through rowAt, so two equal-sized lists that are not
        // using a drawn shuffle order always match, and a shuffled list matches only another with
        // the same permutation.
        if (other == null || other.size() != size()) return false;
        for (int k = 0; k < size(); ++k)
        {
            if (rowAt(k) != other.rowAt(k)) return false;
        }
        return true;
    }

    /**
     * Draws a new random play order. The current track, if any, comes first in it, so the others
     * all play before it comes round again. Rows and the current index are unchanged.
     */
    public void shuffle()
    {
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; ++i) order[i] = i;
        // Fisher-Yates: working down from the last slot, each slot swaps with a uniformly chosen
        // slot at or below it, which gives every permutation the same chance.
        for (int i = count - 1; i > 0; --i)
        {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Set before the fix-up below so that stepOf searches the new order instead of returning
        // the row itself.
        shuffled = true;
        if (isValidIndex(currentIndex))
        {
            // Swaps the current row into step 0. With 3 rows, current row 2 and a drawn order [1,
            // 2, 0], stepOf gives 1, order[1] takes 1 from order[0], and order[0] becomes 2,
            // leaving [2, 1, 0].
            int k = stepOf(currentIndex);
            order[k] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the track before the current one in play order, wrapping from the first to the
     * last. Returns the new current index, or -1 for an empty list.
     */
    public int previous()
    {
        int count = items.size();
        // An empty list has no track to move to; -1 is returned without touching currentIndex.
        if (count == 0) return -1;
        // Draws any pending shuffle before the step is computed, so stepOf and rowAt work in the
        // same order.
        shuffleIfDue();
        // With no current track the move starts from the last step. Otherwise it goes one step
        // back, and step 0 wraps: in sequential order, current row 0 of 3 gives step -1 and then
        // 2.
        int step = isValidIndex(currentIndex) ? stepOf(currentIndex) - 1 : count - 1;
        if (step < 0) step = count - 1;
        currentIndex = rowAt(step);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. MANUAL wraps from the last to the first. AUTOMATIC
     * follows the modes: stays on the track with ONE_TRACK, wraps with ALL_TRACKS and stops (-1)
     * at the end with OFF. Returns the new current index, or -1 when play should stop; the current
     * index is then left as it was.
     */
    public int next(ChangeReason reason)
    {
        int count = items.size();
        if (count == 0) return -1;
        boolean automatic = reason == ChangeReason.AUTOMATIC;
        if (automatic)
        {
            // ONE_TRACK repeats only on automatic advance. A manual next still moves on, and with
            // no current track the call falls through to the first step.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return currentIndex;
        }
        shuffleIfDue();
        // With no current track, play starts at step 0, the first in play order.
        int step = isValidIndex(currentIndex) ? stepOf(currentIndex) + 1 : 0;
        // Past the last step with rows 0..2, current row 2 and OFF, an automatic advance gets step
        // 3 and returns -1, leaving currentIndex at 2; ALL_TRACKS or a manual request wraps to
        // step 0.
        if (step >= count)
        {
            if (automatic && repeatMode == RepeatMode.OFF) return -1;
            step = 0;
        }
        currentIndex = rowAt(step);
        return currentIndex;
    }

    /** A list put in SHUFFLE mode by its field alone gets its random order on first use. */
    private void shuffleIfDue()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
    }

    private boolean usesShuffleOrder()
    {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffled;
    }

    /**
     * A step maps through order only in SHUFFLE mode with a drawn order; otherwise step and row
     * are the same number.
     */
    private int rowAt(int step)
    {
        return usesShuffleOrder() ? order[step] : step;
    }

    /**
     * The inverse of rowAt, found by a linear search over order. Since order always holds every
     * row once, a valid row is always found.
     */
    private int stepOf(int row)
    {
        if (!usesShuffleOrder()) return row;
        for (int k = 0; k < order.length; ++k)
        {
            if (order[k] == row) return k;
        }
        return -1;
    }

    /**
     * True when the arrays hold a PLAYLIST entry with a path: such a list is built by the
     * playlist manager (load, else expand and save) rather than at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // The two arrays are paired by position up to the shorter one, and an entry with an empty
        // path does not count.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; ++i)
        {
            if (ItemType.PLAYLIST.name().equals(types[i]) && files[i] != null && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * The audio service reads its list on the main thread, so a list is handed to it only there.
     */
    public static void checkState()
    {
        // Looper.myLooper() is null on a thread without a looper, which also fails the comparison
        // and throws.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("A playlist is handed to the audio service on the main thread only");
    }


    /**
     * Builds a Playlist: at once from the resource arrays (addTracks), or in a playlist manager
     * from the arrays with each PLAYLIST entry fetched and replaced by its tracks (expand). An
     * expansion runs on the caller's worker thread and may be cancelled from another thread; a
     * cancelled or failed expansion builds no list.
     */
    public static class PlaylistExpander
    {
        /**
         * PENDING until expand starts, RUNNING while it works, then DONE or FAILED; cancel() can
         * replace any of these with CANCELLED, which then stays.
         */
        private enum Stage { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * An atomic updater over the volatile stage field, used by moveTo so that a stage change
         * cannot overwrite a CANCELLED written at the same moment by cancel().
         */
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, Stage> STAGE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, Stage.class, "stage");
        /**
         * Used for both the connect and the read timeout of each .m3u fetch, so a stalled server
         * fails the expansion instead of holding the worker without end.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String assetPath;
        public String ownerClassName;
        public String folder;
        public String fileBase;
        public String mimeType;
        public String sortOrder;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String playlistName;
        /**
         * Tracks gathered by addTracks and expand, in order; build() copies them into the
         * Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile Stage stage = Stage.PENDING;
        /**
         * The fetch in progress, published so that cancel() on another thread can disconnect it
         * and break a blocked read; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * For a screen: the list is owned by the screen's class.
         */
        public PlaylistExpander(Context context)
        {
            this(null, null);
            ownerClassName = context.getClass().getName();
        }

        /**
         * For a manager: the expanded list keeps the id and name of the list it expands.
         */
        public PlaylistExpander(String id, String playlistName)
        {
            this.id = id;
            this.playlistName = playlistName;
        }

        /**
         * Adds one track per entry of the four arrays, as they are.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Adds one track per entry of files, reading the other arrays at the same positions;
            // each type string must be an ItemType name, or valueOf throws
            // IllegalArgumentException.
            for (int i = 0; i < files.length; ++i)
            {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], ItemType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, each PLAYLIST entry replaced by the tracks of the .m3u list at its
         * path (URL items). Stops early once cancelled; a list that cannot be fetched fails the
         * expansion, and build() then returns null.
         */
        public PlaylistExpander expand(String[] paths, String[] titles, String[] descriptions, String[] types)
        {
            // moveTo fails only when cancel() came first, so a cancelled expander returns at once
            // without fetching.
            if (!moveTo(Stage.RUNNING)) return this;
            try
            {
                // Checked before each entry, so a cancel stops the loop between fetches; the
                // tracks added so far stay, but build() returns null.
                for (int i = 0; i < paths.length && !isCancelled(); ++i)
                {
                    ItemType type = ItemType.valueOf(types[i]);
                    if (type == ItemType.PLAYLIST)
                        fetchList(paths[i], descriptions[i]);
                    else
                        tracks.add(new AudioItem(titles[i], descriptions[i], paths[i], type));
                }
                // Fails when a cancel arrived during the loop, which leaves CANCELLED in place so
                // that build() returns null.
                moveTo(Stage.DONE);
            }
            catch (IOException e)
            {
                // A cancel closes the connection, which also lands here; CANCELLED stays.
                if (!isCancelled()) e.printStackTrace();
                // After a cancel this moveTo returns false and CANCELLED stays; otherwise FAILED
                // makes build() return null.
                moveTo(Stage.FAILED);
            }
            return this;
        }

        /**
         * Reads an .m3u list: one URL (absolute, or relative to the list) per line that is not a
         * comment, titled by the #EXTINF line before it or else by its file name.
         */
        private void fetchList(String listUrl, String description) throws IOException
        {
            // The list's own URL is the base for resolving relative entries below.
            URL base = new URL(listUrl);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            // Published before anything blocks, so that cancel() can disconnect this connection
            // from another thread.
            connection = http;
            try
            {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // A cancel that ran before the connection was published found nothing to
                // disconnect; this check catches it before the request goes out, and expand then
                // sees the cancel and stops.
                if (isCancelled()) return;
                int code = http.getResponseCode();
                // Any status but 200 is thrown as an IOException, which fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + listUrl);
                // Lines are decoded as UTF-8 whatever charset the server names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null)
                {
                    line = line.trim();
                    // An #EXTINF line titles the next entry with the text after its first comma,
                    // so '#EXTINF:215,Song' gives 'Song'; without a comma the pending title is
                    // cleared.
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Resolving against the list's URL leaves an absolute entry unchanged and
                        // gives a bare file name the list's directory. A malformed entry throws
                        // MalformedURLException, an IOException, which fails the expansion.
                        String uri = new URL(base, line).toString();
                        // Without a usable title the text after the last '/' is used, so an entry
                        // ending in '/a/b.mp3' is titled 'b.mp3'.
                        if (title == null || title.length() == 0)
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(title, description, uri, ItemType.URL));
                        // Cleared so that each #EXTINF applies to one entry only.
                        title = null;
                    }
                }
                reader.close();
            }
            catch (RuntimeException e)
            {
                // disconnect() from cancel() may break the connection's own state mid-read.
                if (!isCancelled()) throw e;
                // Rethrown as an IOException so that expand's handler runs, and that handler keeps
                // the CANCELLED stage.
                throw new InterruptedIOException("Expansion of " + listUrl + " was cancelled");
            }
            finally
            {
                // Cleared before disconnecting, so a later cancel() does not disconnect a
                // connection that has already finished.
                connection = null;
                http.disconnect();
            }
        }

        /**
         * The list as built so far, or null when an expansion failed or was cancelled. Without an
         * id the asset path is the id, and it is the folder when none is set.
         */
        public Playlist build()
        {
            // A PENDING stage also builds, which is how a list made by addTracks alone, without
            // expand, is produced.
            if (stage == Stage.FAILED || stage == Stage.CANCELLED) return null;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : assetPath;
            playlist.playlistName = playlistName;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder != null ? folder : assetPath;
            playlist.fileBase = fileBase;
            playlist.mimeType = mimeType;
            playlist.sortOrder = sortOrder;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // addItem resets the play order on every add, so the shuffle has to follow this loop.
            for (AudioItem track : tracks) playlist.addItem(track);
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        /**
         * Stops a running expansion from any thread, closing a fetch in progress.
         */
        public void cancel()
        {
            // Written before the disconnect. fetchList checks the stage after publishing its
            // connection, so either this call sees that connection or the fetch sees the cancel.
            stage = Stage.CANCELLED;
            HttpURLConnection http = connection;
            // Disconnecting makes a blocked connect or read in fetchList throw, and fetchList then
            // reports the failure as a cancel.
            if (http != null) http.disconnect();
        }

        public boolean isCancelled()
        {
            return stage == Stage.CANCELLED;
        }

        /** Made but not yet expanding. */
        public boolean isPending()
        {
            return stage == Stage.PENDING;
        }

        public boolean isRunning()
        {
            return stage == Stage.RUNNING;
        }

        /** Moves to next unless cancelled in the meantime; CANCELLED is never overwritten. */
        private boolean moveTo(Stage next)
        {
            while (true)
            {
                // Retries when another thread changed the stage between the read and the compare;
                // the loop ends on success or when it finds CANCELLED.
                Stage now = stage;
                if (now == Stage.CANCELLED) return false;
                if (STAGE.compareAndSet(this, now, next)) return true;
            }
        }
    }


    /**
     * Keeps a playlist as JSON in the app's private files. Loading is in two steps so the caller
     * can judge the age first: begin reads the file and its saved time (timestamp), read makes the
     * Playlist. A file that does not parse marks the storage FAILED. The state may be set to
     * CANCELLED from another thread at any time, and no later step overwrites it.
     */
    public static class PlaylistStorage
    {
        /**
         * IDLE until begin or write, RUNNING during I/O, STARTED after a successful begin, DONE
         * after read or write, and FAILED on bad JSON; CANCELLED is set from outside.
         */
        public enum StorageState { IDLE, RUNNING, STARTED, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistStorage, StorageState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, StorageState.class, "state");

        /**
         * Public so that another thread can set CANCELLED directly; every other change goes
         * through moveTo.
         */
        public volatile StorageState state = StorageState.IDLE;
        /** Time the list was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * The list to save, given to the one-argument constructor; write needs it.
         */
        private Playlist playlist;
        /**
         * The parsed file that begin keeps for read. It is null until begin succeeds, and read
         * returns null while it is.
         */
        private JSONObject json;

        public PlaylistStorage()
        {
        }

        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; throws FileNotFoundException when it does not exist.
         */
        public void begin(Context context, String fileName) throws IOException
        {
            // Returns at once, reading nothing, when the storage is already cancelled.
            if (!moveTo(StorageState.RUNNING)) return;
            InputStream in = context.openFileInput(fileName);
            String text;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read into memory in 8 KB chunks, and reading stops early if
                // the storage is cancelled.
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                text = bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
            // A cancel during the read leaves the text partial, so it is not parsed.
            if (isCancelled()) return;
            try
            {
                JSONObject parsed = new JSONObject(text);
                // Both timestamp and items must be present. A missing or wrong-typed one throws
                // JSONException and marks FAILED, so timestamp is worth judging only once begin
                // reaches STARTED.
                timestamp = parsed.getLong("timestamp");
                parsed.getJSONArray("items");
                json = parsed;
                moveTo(StorageState.STARTED);
            }
            catch (JSONException e)
            {
                moveTo(StorageState.FAILED);
            }
        }

        /**
         * Makes the Playlist from the file begun; null when cancelled.
         */
        public Playlist read(Context context) throws IOException
        {
            // read needs begin to have parsed the file first; a storage cancelled in the meantime
            // returns null.
            if (json == null || !moveTo(StorageState.RUNNING)) return null;
            try
            {
                Playlist result = new Playlist();
                // optString with a null fallback gives null for keys that write left out;
                // Android's JSONObject.put drops a key whose value is null.
                result.id = json.optString("id", null);
                result.playlistName = json.optString("playlistName", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.folder = json.optString("folder", null);
                result.fileBase = json.optString("fileBase", null);
                result.mimeType = json.optString("mimeType", null);
                result.sortOrder = json.optString("sortOrder", null);
                // Each mode name must match its enum; an unknown name throws
                // IllegalArgumentException, which is caught below as a bad entry.
                result.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray list = json.getJSONArray("items");
                // Stops adding items once cancelled; moveTo(DONE) below then fails, and null is
                // returned instead of a partial list.
                for (int i = 0; i < list.length() && !isCancelled(); ++i)
                {
                    JSONObject entry = list.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                            entry.optString("uri", null), ItemType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    // No shuffle is drawn here, even in SHUFFLE mode; shuffleIfDue draws it on the
                    // first move.
                    result.addItem(item);
                }
                return moveTo(StorageState.DONE) ? result : null;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                moveTo(StorageState.FAILED);
                // FAILED is set first so that a caller polling the state sees the failure, and the
                // JSON cause travels with the IOException.
                throw new IOException("Playlist file holds a bad entry", e);
            }
        }

        /**
         * Saves the playlist given to the constructor, with the time now as its timestamp. A
         * storage already cancelled writes nothing and throws InterruptedIOException.
         */
        public void write(Context context, String fileName) throws IOException
        {
            // moveTo fails only on CANCELLED, so a cancelled storage writes nothing.
            if (!moveTo(StorageState.RUNNING)) throw new InterruptedIOException("Saving " + fileName + " was cancelled");
            byte[] bytes;
            try
            {
                // The whole JSON text is built before the file is opened, so a JSON error leaves
                // any existing file as it was.
                long now = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", now);
                out.put("id", playlist.id);
                out.put("playlistName", playlist.playlistName);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("folder", playlist.folder);
                out.put("fileBase", playlist.fileBase);
                out.put("mimeType", playlist.mimeType);
                out.put("sortOrder", playlist.sortOrder);
                out.put("advanceMode", playlist.advanceMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray list = new JSONArray();
                for (int i = 0; i < playlist.size(); ++i)
                {
                    AudioItem item = playlist.getItem(i);
                    JSONObject entry = new JSONObject();
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("uri", item.uri);
                    entry.put("type", item.trackType.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    list.put(entry);
                }
                out.put("items", list);
                bytes = out.toString().getBytes("UTF-8");
                // The in-memory timestamp now matches the one written into the text.
                timestamp = now;
            }
            catch (JSONException e)
            {
                moveTo(StorageState.FAILED);
                throw new IOException("Playlist cannot be written as JSON", e);
            }
            // Opened only after serialising; in MODE_PRIVATE the file's old content is replaced.
            OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                stream.write(bytes);
            }
            finally
            {
                stream.close();
            }
            // DONE unless the storage was cancelled during the write; the file is written either
            // way.
            moveTo(StorageState.DONE);
        }

        /** Begun: the file is read and waits for read(). */
        public boolean isStarted()
        {
            return state == StorageState.STARTED;
        }

        /** Reading or writing a file. */
        public boolean isRunning()
        {
            return state == StorageState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == StorageState.FAILED;
        }

        /** Moves to next unless cancelled in the meantime; CANCELLED is never overwritten. */
        private boolean moveTo(StorageState next)
        {
            while (true)
            {
                StorageState now = state;
                if (now == StorageState.CANCELLED) return false;
                if (STATE.compareAndSet(this, now, next)) return true;
            }
        }
    }
}
