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

/** 
  * An {@link IntentService} subclass for handling asynchronous task requests in
  * a service on a separate handler thread.
  */
public class Audio307704_PlaylistManager extends IntentService {
    
    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * The current storage action
     */
    private volatile Playlist.PlaylistStorage storage = null;

    /**
     * The current expander action
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The current status of the current action.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag to indicate if the current action has been cancelled
     */
    private volatile boolean cancelled = false;

    /**
     * Default constructor, sets the worker thread name.
     */
    public Audio307704_PlaylistManager() {
        // This name is given to the worker thread.
        super("Audio307704_PlaylistManager");
    }

    /**
     * Returns the current playlist object.
     * @return {@link Audio307704_PlaylistManager#currentPlaylist}
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Loads a playlist from the playlist storage.
     * @param filename The name of the file containing the playlist. The filename should include the file extension
     * e.g. "filename.ext"
     * @param max_age the desired freshness of the playlist, as measured in milliseconds. Effectively, this is the 
     * maximum age of the playlist. Setting the max_age parameter to 0 or -ve will mean that the age of the playlist
     * won't be checked. This allows for the loading of "old" playlists.
     *
     * @return The new playlist populated with the data from the file, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist pl = null;
        storage = new Playlist.PlaylistStorage();
        if (storage == null) return null;
        try {
            // The time is taken before the read, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            storage.begin(this, filename);
            // A cancelled read returns null without setting a status, so the status set by the
            // caller stays in place. A failed read is ERROR_LOADING.
            if (! (storage.isCancelled() || storage.isFailed())) {
                long age = now - storage.timestamp;
                // A timestamp in the future gives a negative age and counts as stale. For example,
                // with max_age 86400000 (24 h), a playlist saved 25 h ago is STALE and one saved 1
                // h ago is FRESH. A max_age of 0 or less skips the check.
                if (max_age > 0 && (age < 0 || age > max_age)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    pl = storage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Static helper method to get the status of the service
     * @param source The source component
     * @return {@link PlaylistStatus} The current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper source) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name and mode must match the ones used in setStatus, or the status
        // written there is never read here.
        SharedPreferences sp = source.getSharedPreferences("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if(sp.contains("STATUS")) {
                // Whatever is stored under "STATUS" must be a PlaylistStatus name, because valueOf
                // throws on any other string. Only setStatus writes this key.
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Sets the global playlist object
     * @param p The new global playlist object.
     */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Saves a playlist to the playlist storage.
     * @param pl The playlist.
     * @param filename The filename of the playlist file, including the file extension.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null or empty playlist or filename is reported as ERROR_SAVING, and no file is
        // written.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well because the EXPAND path calls this method directly, without
        // the SAVING status that the SAVE action sets first.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistStorage(pl);
        if (storage == null) return;
        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent done = new Intent();
            done.setAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(done);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the currently running action.
     * @param newStatus {@link PlaylistStatus} The new status
     */
    private void setStatus(PlaylistStatus newStatus) { 
        // The status is also written to SharedPreferences so that other components can read it
        // through readStatus without a reference to this service. commit() writes synchronously,
        // so a reader that runs after this call sees the new value.
        status = newStatus; 
        SharedPreferences sp = getSharedPreferences("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts the currently running action in an error status. The identity of the playlist is either through its
     * filename or the id for the playlist.
     * @param filename The filename action parameter
     * @param playlistId The id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * Helper static method to see if the current playlist is being expanded.
     * @return {@code true} if the current playlist is being expanded, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper con) { return readStatus(con) == PlaylistStatus.EXPANDING; }

    /**
     * Helper static method to see if the current playlist is being loaded or if it is undergoing expansion.
     * 
     * @return {@code true} if the current playlist is either being loaded or being expanded, {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper con) {
        PlaylistStatus res = readStatus(con);
        return (res == PlaylistStatus.LOADING || res == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper static method to see if the current playlist is being saved or if it is undergoing expansion.
     * 
     * @return {@code true} if the current playlist is either being saved or being expanded, {@code false} otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper con) {
        PlaylistStatus res = readStatus(con);
        return (res == PlaylistStatus.SAVING || res == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is destroyed.
     * <p>
     * Will cancel any running actions.
     */
    @Override
    public void onDestroy() {
        // A running load is cancelled unless a save is in progress; a running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isStarted() || (storage.isRunning()))) {
            // The load is cancelled by setting the storage state directly. The worker sees this
            // through isCancelled() after read() returns.
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called to carry out the function of this service on the worker thread.
     * @param intent {@link Intent} The {@link Intent} that was used to start the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.LOAD".equals(action)) {
                /* Load a playlist */
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME");
                // The default is one day.
                long max_age = intent.getLongExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, max_age);
                // Cancellation is checked after the load and wins over its result, so a cancelled
                // load never replaces currentPlaylist.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
                        Intent done = new Intent();
                        done.setAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful load. A failed load
                        // leaves the previous playlist in place.
                        currentPlaylist = pl;
                        done.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(done);
                    }
                } else {
                    Intent done = new Intent();
                    done.setAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    done.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS", status.name());
                    done.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(done);
                }
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.EXPAND".equals(action)) {
                /* Expand a playlist */
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // The static field is copied into a local, so a concurrent setCurrentPlaylist
                // cannot change the source playlist partway through the expansion.
                Playlist cpl = currentPlaylist;
                if (cpl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    final String plid = cpl.id;
                    // Each missing id extra defaults to 0. Zero is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for it, and the caller
                    // must supply all four ids.
                    int filesarr = intent.getIntExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesarr = intent.getIntExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int infoarr = intent.getIntExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesarr = intent.getIntExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so save can be true with no
                    // filename. savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.telbevik.jordansandhusongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cpl.id);
                        pl = null;
                        return;
                    }
                    else if (cpl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is stored in a field so that onStartCommand and
                            // onDestroy can cancel it while expand() runs.
                            expander = new Playlist.PlaylistExpander(cpl.id, cpl.playlistName);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesarr);
                                String[] titles = r.getStringArray(titlesarr);
                                String[] descriptions = r.getStringArray(infoarr);
                                String[] types = r.getStringArray(typesarr);
                                expander.fileBase = cpl.fileBase;
                                expander.mimeType = cpl.mimeType;
                                expander.folder = cpl.folder;
                                expander.sortOrder = cpl.sortOrder;
                                pl = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    }
                    else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            Intent done = new Intent();
                            done.setAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before it is saved, so a
                            // failed save does not undo the expansion.
                            currentPlaylist = pl;
                            done.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(done);
                        }
                        if (save) {
                            savePlaylist(pl, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                }
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME"));
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.CANCEL".equals(action)) {
                /* This action is processed in onStartCommand. */
            } else {
                /* Ignore any unrecognized action */
            }
        }
    }

    /**
     * Called to signal the arrival of a new command.
     * <p>
     * Intents with the CANCEL action will be processed here.
     * @param intent {@link Intent} The {@link Intent} that was used to start the service
     * @param flags Additional data about this start request.
     * @param startId Id for this start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled here rather than in onHandleIntent because IntentService runs
                // queued intents one at a time on its worker thread, so a CANCEL placed in that
                // queue would only be seen after the load or expansion it should stop. This method
                // runs on the main thread, and the volatile fields let the worker see the change.
                cancelled = true;
                if (storage != null) storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf() without a start id stops the service even if other intents are still
                // queued, so onDestroy runs and pending work is dropped.
                stopSelf();
            }
       }
       // The super call still queues the CANCEL intent for the worker, where onHandleIntent
       // ignores it.
       return super.onStartCommand(intent, flags, startId); 
    }
    
}
