/*
 * Runs an Android service that keeps a map of cached audio items and hands the slow work to other
 * components. FileDownloader fetches audio, a FileDeleter task removes files, and AudioCacheSaver
 * and AudioCacheLoader write and read the whole map. Requests arrive as direct calls on a bound
 * instance or as action intents to onStartCommand. Results come back as broadcasts caught by three
 * inner receivers registered in onCreate, which update item state or swap in a newly loaded map,
 * then re-broadcast the outcome under AudioCache actions. Switching cache files is ordered: the
 * loaded map is saved first, and the pending file is loaded only after the save reports back.
 */
package com.telbevik.jordansandhusongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that delegates to an audio cache map and starts the services that
 * download cached audio files and load or save the cache.
 * <p/>
 * The loaded cache is saved to a file when this service is destroyed.
 */
public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Backing map that the CacheConnection methods delegate to. It is replaced wholesale by the
     * map a LOADED broadcast carries and set to null in onDestroy, so the delegating methods below
     * check for null and fall back to an empty, false or NONE value.
     */
    private CacheConnection cache = new AudioCacheMap();
    /**
     * Outside listener. It is not set on the map itself; the forwarding listener installed in
     * onCreate and after each load calls it, after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    private boolean loading;
    /**
     * Name of the cache file whose contents are in the map. It stays empty until the first LOADED
     * broadcast is accepted, and only that receiver changes it. setCurrentFile and onDestroy read
     * it to decide what to save.
     */
    private String loadedFileName = "";
    /**
     * Name of the save in flight, or empty when none. startSave skips a new request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Plays the same role as savingFileName, but for loads. It is null until onCreate sets it to
     * empty.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the running save finishes; empty means nothing is waiting.
     */
    private String pendingFileName = "";

    public AudioCacheService() {

    }

    /**
     * Deletes the file associated with a cachable item.
     *
     * @param fileName URI string of the item
     */
    public final boolean deleteCachedFile(String fileName) {
        // Returns false when there is no map, no name, caching is off or the item isn't cached.
        // Returns true when deletion was started or the item was reset directly, before any
        // asynchronous result is known.
        if (cache == null || fileName == null || fileName.length() == 0) {

            return false;
        }

        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }

        // nothing to delete unless the item is cached
        if (!cache.isCached(fileName)) {
            return false;
        }

        // A cached item with no stored path has no file to remove, so it counts as deleted without
        // any change to its state.
        final String path = cache.getPath(fileName);
        if (path == null || path.length() == 0) {
            return true;
        }

        if (new File(path).exists()) {
            // Deletion runs asynchronously. Only on success is the item marked not downloaded and
            // READY and a DELETED broadcast sent. A failure leaves the item's state as it was and
            // sends ERROR with the path in the message.
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                    if (success) {
                        cache.setDownloaded(fileName, false);
                        cache.setStatus(fileName,
                                CacheItem.Status.READY);
                        broadcastDeleted(fileName, path);
                    } else {
                        broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // The file is already gone, so the item is reset directly and no DELETED broadcast is
            // sent.
            cache.setDownloaded(fileName, false);
            cache.setStatus(fileName, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * Sends STATUS_CHANGE with the status as its enum name and the item under the FILE key.
     * Receivers must read FILE here, not FROM_URI as in the download broadcasts.
     */
    final void broadcastStatus(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.telbevik.jordansandhusongs.extra.STATUS",
                status.name());
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Per-item error broadcast that carries both the message and the item name, unlike the
     * no-argument broadcastError further down.
     */
    private void broadcastError(String fileName, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE",
                errorMsg);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the item's file already exists or a download was queued. Returns false for
     * a missing map or name, or when caching is disabled. The overwrite flag only decides whether
     * an existing file may be reused; the downloader itself is always told not to overwrite.
     */
    public final boolean download(String fileName, boolean overwrite, boolean autoplay) {
        if (cache == null || fileName == null || fileName.length() == 0) {

            return false;
        }

        // if there's a file associated with cached item, broadcast a
        // notification and return
        if (!overwrite
            && cache.isCached(fileName)) {

            // If the stored path points at an existing file, the item is marked READY and
            // ALREADY_IN_CACHE is sent with the autoplay flag. Listeners can then play it just as
            // they would after a fresh download.
            String existingPath = cache.getPath(fileName);

            File existingFile = new File(existingPath);
            if (existingFile.exists()) {
                cache.setStatus(fileName,
                        CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction(
                        "com.telbevik.jordansandhusongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", fileName);
                intent.putExtra("com.telbevik.jordansandhusongs.extra.TO_PATH", existingPath);
                intent.putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);

                return true;
            }
        }

        // Reached only when no reusable file exists. From here on a disabled cache refuses the
        // download, while the reuse branch above answers even when caching is off.
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }

        // QUEUED lasts until the downloader's DOWNLOADING broadcast arrives, and cancelDownload
        // does nothing while an item is in this state.
        cache.setStatus(fileName, CacheItem.Status.QUEUED);

        // The directory is created before the downloader needs it. mkdirs just returns false when
        // the directory already exists.
        File cacheDir = new File(cache.getCacheDirPath());
        cacheDir.mkdirs();

        // A fresh path is generated and stored on every download, replacing any earlier one. The
        // downloader is then given the stored value, read back from the map.
        String path = cache.generatePath(fileName);
        cache.setPath(fileName, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", fileName);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.TO_PATH", cache.getPath(fileName));
        intent.putExtra("com.telbevik.jordansandhusongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.telbevik.jordansandhusongs.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        startService(intent);

        return true;
    }

    public final void cancelDownload(String fileName) {
        if (cache == null || fileName == null || fileName.length() == 0) {
            return;
        }

        // Only an item whose status is DOWNLOADING gets a CANCEL intent to the downloader; queued,
        // finished or unknown items are left alone. The outcome arrives later as the downloader's
        // CANCELLED broadcast.
        CacheItem.Status status = cache.getStatus(fileName);
        // can't cancel if downloading hasn't started
        if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.telbevik.jordansandhusongs.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", fileName);
            startService(intent);
        }
    }

    /**
     * Once onDestroy has dropped the map, this returns CacheItem.empty() rather than null. The
     * other getters likewise return empty strings, false or Status.NONE.
     */
    @Override
    public final CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String fileName, int position) {
        if (cache != null) {
            cache.setPosition(fileName, position);
        }
    }

    @Override
    public final void setPositionAndStatus(String fileName, int position, CacheItem.Status status) {
        if (cache != null) {
            cache.setPositionAndStatus(fileName, position, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setPath(String fileName, String path) {
        if (cache != null) {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final boolean contains(String fileName) {
        return cache != null && cache.contains(fileName);
    }

    @Override
    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    @Override
    public final CacheItem.Status getStatus(String fileName) {
        return cache != null ? cache.getStatus(fileName) : CacheItem.Status.NONE;
    }

    @Override
    public final String getPath(String fileName) {
        return cache != null ? cache.getPath(fileName) : "";
    }

    @Override
    public final String getTempPath(String fileName) {
        return cache != null ? cache.getTempPath(fileName) : "";
    }

    @Override
    public final String generatePath(String fileName) {
        return cache != null ? cache.generatePath(fileName) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map as an extra. Nothing happens for an empty name, a
     * missing map, or a repeat of the save already under way. A save of a different name
     * overwrites savingFileName, so from then on only the newer save's result is accepted.
     */
    private void startSave(final String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() == 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        // ignore if already saving the same file
        if (cacheFileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", cacheFileName);
        saving = true;
        savingFileName = cacheFileName;
        startService(intent);
    }

    /**
     * Starts AudioCacheLoader for the named file; the map is replaced only when the matching
     * LOADED broadcast arrives. A repeat request for the file already loading is ignored. A
     * request for another file takes over loadingFileName, so results for the older file are then
     * dropped.
     */
    final void loadCache(final String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() == 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        // ignore if already loading the same file
        if (cacheFileName.equals(loadingFileName)) {
            return;
        }

        // Unlike a save, only the file name is sent; the loaded map comes back inside the LOADED
        // broadcast.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", cacheFileName);
        loading = true;
        loadingFileName = cacheFileName;
        startService(intent);

        // clear the pending file name if it is the one now being loaded
        if (cacheFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Switches to the given cache file, saving the loaded one first.
     */
    public final void setCurrentFile(String currentFileName) {
        // Example: with a.dat loaded, setCurrentFile("b.dat") sets pending to b.dat and saves
        // a.dat. When the saver reports a.dat as SAVED, CANCELLED or ERROR, b.dat is loaded and
        // pending is cleared, and its LOADED broadcast makes b.dat the loaded file. Calling with
        // a.dat again before then only clears pending, so the switch is dropped.
        if (currentFileName.length() <= 0) {
            return;
        }

        // load the given cache file if none is loaded yet
        if ((loadedFileName == null || loadedFileName.length() == 0)) {
            // asynchronously load the cache
            loadCache(currentFileName);
        } else if (!currentFileName.equals(loadedFileName)) {
            // save the loaded cache, the pending file is loaded once saving ends
            pendingFileName = currentFileName;
            startSave(loadedFileName);
        } else {
            // already loaded, nothing is pending
            pendingFileName = "";
        }
    }

    /**
     * DOWNLOADED, DOWNLOADING and DELETED identify the item by FROM_URI and the file by TO_PATH.
     * DOWNLOADED also carries the autoplay flag that was given to download.
     */
    private void broadcastDownloaded(String fromUri, String toPath,
                                     boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.TO_PATH", toPath);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * CANCELLED names a cache file under FILENAME. It reports a stopped save or load, not a
     * cancelled audio download.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message. It is used for failed saves and
     * loads, and for download errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.telbevik.jordansandhusongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telbevik.jordansandhusongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The map is rebuilt if it is null or the EMPTY instance, so the code after this point
        // works on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Turns each status change the map reports into a STATUS_CHANGE broadcast, then informs
        // the outside listener. The loader receiver installs the same listener on each newly
        // loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.Status status) {
                broadcastStatus(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // create downloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null. onDestroy
            // unregisters the receivers and clears the fields.
            IntentFilter filter = new IntentFilter(
                    "com.telbevik.jordansandhusongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.telbevik.jordansandhusongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.telbevik.jordansandhusongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telbevik.jordansandhusongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, filter);
            }
        }

        // create AudioCacheSaver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, filter);
                // Save and load tracking start empty, so the first request for any name goes
                // through.
                saving = false;
                savingFileName = "";
            }
        }

        // create AudioCacheLoader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so only this
     * app's broadcasts reach it. Older releases lack that flag and use the plain call.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees that
        // save's result. Clearing savingFileName first keeps startSave from skipping it as a
        // repeat. The save must start before the map is set to null, because startSave returns
        // early without a map. When no file was ever loaded, nothing is saved.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the loaded cache
        startSave(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to a default cache file name when FILENAME is missing or
     * empty. DOWNLOAD and DELETE read the item from FROM_URI, and their boolean results are
     * discarded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.telbevik.jordansandhusongs.AudioCache.action.START")) {

        } else if (action.equals("com.telbevik.jordansandhusongs.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent
                    .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.telbevik.jordansandhusongs_cache.dat";
            }
            startSave(cacheFileName);
        } else if (action.equals("com.telbevik.jordansandhusongs.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent
                    .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.telbevik.jordansandhusongs_cache.dat";
            }
            loadCache(cacheFileName);
        } else if (action.equals("com.telbevik.jordansandhusongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.telbevik.jordansandhusongs.AudioCache.action.DOWNLOAD")) {
            String fileName = intent
                    .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI");
            boolean overwrite = intent
                    .getBooleanExtra("com.telbevik.jordansandhusongs.extra.OVERWRITE", false);
            boolean autoplay = intent
                    .getBooleanExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", false);
            download(fileName, overwrite, autoplay);
        } else if (action.equals("com.telbevik.jordansandhusongs.AudioCache.action.DELETE")) {
            String fileName = intent
                    .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // With START_NOT_STICKY, the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Applies the downloader's broadcasts to the map. Each branch ignores a missing name and items
     * absent from the current map, which can happen when a load has replaced the map since the
     * download began.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telbevik.jordansandhusongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // see if the file is in the cache
                if (!cache.contains(fileName)) {
                    return;
                }

                String path = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.TO_PATH");

                // Moving the item out of QUEUED is what lets cancelDownload act on it.
                cache.setStatus(fileName,
                        CacheItem.Status.DOWNLOADING);
                broadcastDownloading(fileName, path);
            }

            if ("com.telbevik.jordansandhusongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // see if the file is in the cache
                if (!cache.contains(fileName)) {
                    return;
                }

                String path = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.TO_PATH");

                // The autoplay flag set in download comes back on this broadcast and is passed on
                // unchanged.
                cache.setDownloaded(fileName, true);
                cache.setStatus(fileName,
                        CacheItem.Status.DOWNLOADED);

                boolean autoplay = intent.getBooleanExtra(
                        "com.telbevik.jordansandhusongs.extra.AUTOPLAY", false);

                broadcastDownloaded(fileName, path, autoplay);
            } else if ("com.telbevik.jordansandhusongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // see if the file is in the cache
                if (!cache.contains(fileName)) {
                    return;
                }

                // Cancellation only sets the CANCELLED status; no AudioCache broadcast is sent
                // from this branch.
                cache.setStatus(fileName,
                        CacheItem.Status.CANCELLED);
            } else if ("com.telbevik.jordansandhusongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // see if the file is in the cache
                if (!cache.contains(fileName)) {
                    return;
                }

                cache.setStatus(fileName,
                        CacheItem.Status.ERROR);

                String errorMessage = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE");
                // A non-empty downloader message is forwarded with the item's name. Otherwise the
                // generic error with an empty FILE extra is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(
                            "com.telbevik.jordansandhusongs.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.telbevik.jordansandhusongs.extra.FILE", fileName);
                    sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Handles all three save outcomes the same way. A result for a name other than savingFileName
     * is ignored. Otherwise the outcome is re-broadcast, save tracking is cleared and any pending
     * file from setCurrentFile is loaded, so a failed or cancelled save still lets the switch go
     * ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
                if (cacheFileName == null) {
                    return;
                }

                // ignore if it wasn't the one that I saved
                if (!cacheFileName.equals(savingFileName)) {
                    return;
                }

                broadcastSaved(cacheFileName);

                saving = false;
                savingFileName = "";

                // loadCache already clears pendingFileName for this name, so the reset after it
                // only matters when loadCache returned early.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
                if (cacheFileName == null) {
                    return;
                }

                // ignore if it wasn't the one that I saved
                if (!cacheFileName.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(cacheFileName);

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
                if (cacheFileName == null) {
                    return;
                }

                // ignore if it wasn't the one that I saved
                if (!cacheFileName.equals(savingFileName)) {
                    return;
                }

                broadcastError();

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader outcomes only for the file named in loadingFileName. A LOADED result replaces
     * the whole map and makes that file the loaded one. CANCELLED and ERROR leave the previous map
     * and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
                if (cacheFileName == null) {
                    return;
                }

                // ignore if it wasn't the one that I loaded
                if (!cacheFileName.equals(loadingFileName)) {
                    return;
                }

                loadedFileName = cacheFileName;
                // The map from the broadcast replaces the current one outright, so changes made to
                // the old map while the load ran are lost unless they were saved. The forwarding
                // listener is then set again on the new map.
                cache = intent.getParcelableExtra("com.telbevik.jordansandhusongs.extra.AUDIO_CACHE");
                if (cacheFileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }

                cache.setListener(new CacheListener() {
                    @Override
                    public final void onStatusChanged(String fileName, CacheItem.Status status) {
                        broadcastStatus(fileName, status);
                        if (listener != null) {
                            listener.onStatusChanged(fileName, status);
                        }
                    }
                });

                broadcastLoaded(cacheFileName);

                loading = false;
                loadingFileName = "";
            } else if ("com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
                if (cacheFileName == null) {
                    return;
                }

                // ignore if it wasn't the one that I was loading
                if (!cacheFileName.equals(loadingFileName)) {
                    return;
                }

                broadcastCancelled(cacheFileName);

                loading = false;
                loadingFileName = "";
            } else if ("com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent
                        .getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
                if (cacheFileName == null) {
                    return;
                }

                // ignore if it wasn't the one that I was loading
                if (!cacheFileName.equals(loadingFileName)) {
                    return;
                }

                broadcastError();

                loading = false;
                loadingFileName = "";
            }

        }
    }
}
