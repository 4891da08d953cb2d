/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, handling one intent at a
 * time and reporting each outcome by broadcast. onHandleIntent dispatches by action: LOAD reads a
 * file through Playlist.PlaylistStorage and rejects it when too old, EXPAND rebuilds the current
 * playlist from four string-array resources through Playlist.PlaylistExpander and may then save
 * it, and SAVE writes the current playlist. The result of a LOAD or EXPAND is kept in a static
 * field that other code reads through getCurrentPlaylist. Every status change goes through
 * updateStatus, which also persists it in shared preferences so the static readStatus helpers can
 * report progress from any context. CANCEL is acted on in onStartCommand, which sets cancel flags
 * on the running storage or expander and stops the service.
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

public class Audio307701_PlaylistManager extends IntentService
{

    /**
     * Holds the most recent status as an enum name under PREF_STATUS; updateStatus writes it and
     * readStatus reads it back.
     */
    static final String PLAYLIST_MANAGER_PREFS = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand and
     * ignored when it later reaches onHandleIntent.
     */
    static final String ACTION_LOAD = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.CANCEL";

    /**
     * All of these are sent with CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED
     * carries EXTRA_PLAYLIST_ID, NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME, and ERROR
     * carries EXTRA_STATUS plus whichever of the file name and playlist id is known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.ERROR";

    /**
     * The four *_RES_ID extras are string-array resource ids read by EXPAND, and EXTRA_FILENAME
     * names the file to load or to save to.
     */
    static final String EXTRA_FILENAME = "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.telbevik.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.telbevik.jordansandhusongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.telbevik.jordansandhusongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telbevik.jordansandhusongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.telbevik.jordansandhusongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telbevik.jordansandhusongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Playlist being or has been loaded
    private static Playlist currentPlaylist = null;

    // Allow cancelling of service

    private volatile boolean cancelled = false;

    // Manage the current operation
    private volatile Playlist.PlaylistStorage playlistStore;
    /**
     * Volatile so that writes made on the worker thread are visible to onStartCommand and
     * onDestroy on the main thread, which use these objects to cancel work. Each LOAD or SAVE
     * replaces playlistStore, and each EXPAND replaces playlistExpander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Status of service's work
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * IntentService requires a no-argument constructor, and the name passed to super names its
     * worker thread.
     */
    public Audio307701_PlaylistManager()
    {
        super("Audio307701_PlaylistManager");
    }


    /**
     * Static, so the playlist outlives any single service instance. It changes only on a
     * successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /*
        Loads a playlist from the file fileName, setting the status to FRESH on success or to
        STALE, NOT_FOUND or ERROR_LOADING when the playlist cannot be used.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs)
    {
        Playlist playlist = null;

        // A new storage object is made for each load. It is held in the field so that
        // onStartCommand or onDestroy can mark it CANCELLED while begin() runs.
        playlistStore = new Playlist.PlaylistStorage();

        if (playlistStore != null)
        {
            try
            {

                // The time is taken before begin() so the file's age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();

                // This throws FileNotFoundException if file does not exist.

                playlistStore.begin(this, fileName);

                // A cancelled read returns without changing status, so it stays LOADING as set by
                // the caller. A failed read is ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed())
                {
                    // Returning null lets onHandleIntent tell the cases apart: it checks
                    // isCancelled() first and reports CANCELLED_LOADING, and otherwise sends
                    // NOT_LOADED with ERROR_LOADING.
                    if (playlistStore.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // If maxAgeInMilliSecs <= 0 then allow file to be any age

                long fileAge = now - playlistStore.timestamp;

                // Example: with the default one-day limit of 86,400,000 ms, a file stamped
                // 90,000,000 ms before now is STALE and is not read. A timestamp in the future
                // gives a negative age and is also STALE.
                if (maxAgeInMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeInMilliSecs))
                {
                    updateStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // FRESH is set only after read() returns, so an IOException thrown from read()
                    // ends in ERROR_LOADING instead.
                    playlist = playlistStore.read(this);

                    updateStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioError)
            {
                ioError.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is non-null only on the FRESH path.
        return playlist;
    }


    /**
     * Reads the persisted status instead of a field, so it works from any context even when no
     * service instance is alive. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status2report = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (p != null && p.contains(PREF_STATUS))
        {

            // The default value is never used, because contains() was checked first.
            status2report = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status2report;
    }


    /**
     * Lets other code replace or clear the shared playlist without starting the service.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an ERROR broadcast.
     * Otherwise the method sets SAVING, writes the file, and then broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {

        if (playlist == null || fileName == null || "".equals(fileName))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Held in the field while the status is SAVING, which onDestroy checks so that it leaves a
        // running write alone.
        playlistStore = new Playlist.PlaylistStorage(playlist);
        if (playlistStore == null)
        {
            return;
        }

        try
        {
            playlistStore.write(this, fileName);

            // SAVED is committed before the broadcast is sent, so a receiver that calls readStatus
            // already sees it.
            updateStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

            sendBroadcast(broadcastIntent);
        }
        catch (IOException ioError)
        {
            ioError.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        }
    }


    /**
     * Updates the in-memory field and stores the enum name with a synchronous commit(), so
     * readStatus returns the new value as soon as this method returns.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences p = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (p != null)
        {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
            {
                e.putString(PREF_STATUS, newStatus.name());
                e.commit();
            }
        }
    }


    /**
     * EXTRA_STATUS is taken from the status field, so callers record the failure status with
     * updateStatus before calling this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }


    /**
     * Like the two helpers below, this reads the persisted status rather than an instance's field,
     * so callers outside the service can poll it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * Marks a load that has started or is running as CANCELLED, but leaves it running while the
     * status is SAVING. It then cancels a pending or running expansion before the service is torn
     * down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any current load unless saving, and any current expansion
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isStarted() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Will be one of the actions below, or may be a CANCEL action
            String action = intent.getAction();

            // LOADING is set first, so isLoadingOrExpanding returns true for the whole read.
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A caller may pass zero or a negative value to accept a file of any age.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
                Playlist playlist = null;

                // A missing or empty name fails at once with ERROR_LOADING, without touching
                // storage.
                if (fileName == null || "".equals(fileName))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else
                {
                    // Cancellation is checked before the result, so a playlist that finished
                    // reading just before CANCEL is dropped and currentPlaylist keeps its earlier
                    // value.
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                }

                // Check for cancellation
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Broadcast cancellation
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The file name is included so receivers can match the cancellation to their
                    // own load request.
                    broadcastError(fileName, null);
                }
                else if (playlist != null)
                {
                    // ..... and signal playlist loaded successfully
                    if (playlist != null)
                    {
                        // Playlist loaded - broadcast that fact
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // If another playlist has already been loaded discard it, and replace it
                        // with the new playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        // No status change is made here; the persisted status stays FRESH as set
                        // by loadPlaylist.
                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The playlist has not been loaded; the status tells why

                    Intent broadcastIntent = new Intent();

                    // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    this.sendBroadcast(broadcastIntent);
                }

            } // else LOAD
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set first, so isExpanding and the other helpers report progress
                // while the arrays are being merged.
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static playlist. Without an earlier LOAD or
                // setCurrentPlaylist it fails with ERROR_EXPANDING and an ERROR broadcast that has
                // neither a file name nor an id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    final String playlistId = oldPlaylist.id;

                    // Each id defaults to 0, which is not a valid resource id, so callers must
                    // supply all four for getStringArray to succeed.
                    final int playlistFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName2save2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and also a file name that is not
                    // empty; an empty name turns saving off whatever the flag says.
                    final boolean saveAfterExpanding = !"".equals(fileName2save2) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist playlist = null;

                    // Use expander for this
                    if (cancelled)
                    {
                        // A CANCEL that arrived before expansion began stops here and leaves
                        // currentPlaylist unchanged.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is given the old playlist's id and name, and below its
                            // file base, MIME type, folder and sort order; only the track data
                            // comes from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.playlistName);
                            if (playlistExpander != null)
                            {
                                String[] filenames = resources.getStringArray(playlistFilesRes);
                                String[] titles = resources.getStringArray(playlistTitlesRes);
                                String[] descriptions = resources.getStringArray(playlistDescriptionsRes);

                                String[] tracksTypes = resources.getStringArray(playlistTrackTypesRes);

                                playlistExpander.fileBase = oldPlaylist.fileBase;
                                playlistExpander.mimeType = oldPlaylist.mimeType;
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.sortOrder = oldPlaylist.sortOrder;

                                // The built playlist is null-checked below, and a cancelled
                                // expansion is recognised through isCancelled() rather than
                                // through the return value.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, tracksTypes).build();
                            }
                        }
                    }
                    // Check for cancellation
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Broadcast cancellation
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The old playlist's id is reported so receivers can tell which playlist's
                        // expansion was cancelled.
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // We have a new expanded playlist
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            // Playlist expanded - broadcast that fact
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before any save, so
                            // later SAVE actions write the expanded version.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // The status goes from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, so after a save-after-expand the persisted status reflects
                        // the save, not the expansion.
                        if (saveAfterExpanding)
                        {
                            // Save the expanded playlist as requested
                            savePlaylist(playlist, fileName2save2);
                        }
                    }
                    else
                    {
                        // Reached when resources were unavailable or the expander produced no
                        // playlist; currentPlaylist keeps the unexpanded version.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            } // else EXPAND
            else if (ACTION_SAVE.equals(action))
            {

                // SAVING is set here even though savePlaylist sets it again, so the status changes
                // before the arguments are checked; invalid arguments then turn it into
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                String fileName2save = intent.getStringExtra(EXTRA_FILENAME);

                // Writes whatever currentPlaylist holds at this moment; if it is null the result
                // is ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, fileName2save);

            } // else SAVE
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            } // else CANCEL

        } // intent
    } // onHandleIntent


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach work already
     * running in onHandleIntent. The CANCEL intent is still queued afterwards and does nothing
     * there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag is never cleared on this instance, so any LOAD or EXPAND that this
                // instance handles afterwards reports cancellation.
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent and returns IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }


}
