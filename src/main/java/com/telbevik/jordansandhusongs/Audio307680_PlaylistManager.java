/*
 * Runs playlist jobs one at a time on the worker thread of an IntentService. LOAD reads a stored
 * playlist unless it is older than a maximum age. EXPAND builds a fuller playlist from the current
 * one plus four string-array resources and can then save it, and SAVE writes the current playlist
 * to a file. The loaded or expanded playlist is kept in a static field for the whole process. Each
 * step's status goes to shared preferences so other components can poll it through readStatus and
 * the is* helpers. Results and failures go out as broadcasts, and CANCEL acts in onStartCommand so
 * it can stop a job already running.
 */
package com.telbevik.jordansandhusongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307680_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by every instance in the process: set after a successful LOAD or EXPAND, and read by
     * EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status last passed to setStatus; broadcastError sends its name, so
     * each caller sets the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only when a CANCEL intent arrives in onStartCommand; checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the open was cancelled. A
     * cancelled open leaves the status unchanged; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null)
        {
            try
            {
                // The time is taken before begin so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.begin(this, fileName);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off; a timestamp later
                    // than now gives a negative age and counts as stale. Example: now 1000,
                    // timestamp 400 and max age 500 give an age of 600, so STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because it is a subclass; swapping the two would
                // report a missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after sees
     * the new value; the preference file name must match the one in readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                                    "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager",
                                    Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws if the stored string is not an
     * enum constant name, and setStatus only stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                                    "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager",
                                    Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, because an expansion may be followed by a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING 
                                || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING 
                                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio307680_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio307680_PlaylistManager() {
        super("Audio307680_PlaylistManager");
    }

    /**
     * A null playlist or a null or empty file name skips the write and falls through to
     * ERROR_SAVING, as does an IOException; only a successful write returns early, with SAVED and
     * a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        Intent playlistIntent;
        
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                playlistIntent = new Intent();
                playlistIntent.setAction(
                    "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra(
                    "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME",
                    fileName);
                sendBroadcast(playlistIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends one ERROR broadcast whose status extra is the current status, plus the file name and
     * playlist id when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent playlistIntent;

        playlistIntent = new Intent();
        playlistIntent.setAction(
            "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.broadcast.ERROR");
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(
            "com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS",
            status.name());
        if (fileName != null)
            playlistIntent.putExtra(
                "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME",
                fileName);
        if (playlistId != null)
            playlistIntent.putExtra(
                "com.telbevik.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        sendBroadcast(playlistIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so the write is not cut off; a running or
        // pending expansion is always cancelled.
        if (status != PlaylistStatus.SAVING 
                && loader != null && (loader.isStarted() || loader.isRunning()))
            loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    
        if (intent != null)
        {
            // Only one intent is handled at a time, so a later LOAD or SAVE waits for the job in
            // progress to finish.
            final String action = intent.getAction();
            if ("com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.action.LOAD"
                .equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                    "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME");
                // When the extra is absent, a stored playlist may be up to one day old.
                long maxAgeMillis = intent.getLongExtra(
                    "com.telbevik.jordansandhusongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes precedence: even a successfully read playlist is dropped,
                    // and CANCELLED_LOADING is reported instead.
                    if (cancelled
                        || (loader!= null && loader.isCancelled())
                        || (expander!= null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        Intent playlistIntent;
                    
                        if (playlist != null)
                        {
                            playlistIntent = new Intent();
                            playlistIntent.setAction(
                                "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(
                                "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME",
                                fileName);
                            sendBroadcast(playlistIntent);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(
                            "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS",
                            status.name());
                        playlistIntent.putExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME",
                            fileName);
                        sendBroadcast(playlistIntent);
                    }
                }
            }
            else if ("com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.action.EXPAND"
                    .equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist LOAD or an earlier EXPAND left in the
                // static field; with none, the result is ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // These extras are resource ids of string arrays; the four arrays are passed
                    // together to expand.
                    final int filePaths = intent.getIntExtra(
                        "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int trackTitles = intent.getIntExtra(
                        "com.telbevik.jordansandhusongs.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int trackDescriptions = intent.getIntExtra(
                        "com.telbevik.jordansandhusongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypes = intent.getIntExtra(
                        "com.telbevik.jordansandhusongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra(
                        "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME");

                    // Saving needs the flag set and a non-empty file name; a null file name passes
                    // this check, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(
                        "com.telbevik.jordansandhusongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.playlistName);
                            if (expander != null)
                            {
                                String[] paths = res.getStringArray(filePaths);
                                String[] titles = res.getStringArray(trackTitles);
                                String[] trackDescrs = res.getStringArray(trackDescriptions);
                                String[] types = res.getStringArray(trackTypes);
                                // The new playlist takes its file base, MIME type, folder and sort
                                // order from the current one.
                                expander.fileBase = playlist.fileBase;
                                expander.mimeType = playlist.mimeType;
                                expander.folder = playlist.folder;
                                expander.sortOrder = playlist.sortOrder;
                                expandedPlaylist = expander.expand(
                                    paths, titles, trackDescrs, types).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result, so a partly built playlist is
                    // never published.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(
                                "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, as after a load.
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(
                                "com.telbevik.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                            sendBroadcast(playlistIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so the status then
                        // moves on to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else                    
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else                    
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.action.SAVE"
                .equals(action))
            {
                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
                // they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.action.CANCEL"
                .equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it can reach a load or expansion
        // that is already running. stopSelf then leads to onDestroy, which also cancels them. The
        // CANCEL intent is still queued, and onHandleIntent ignores it.
        if (intent != null && "com.telbevik.jordansandhusongs.Audio307680.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader!= null)
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            if (expander!= null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }       
}
