/*
 * Keeps one cache record per URI: path, status, playback position and downloaded flag. Records are
 * created only through the setters, via entry(). The readers return defaults for an unknown URI
 * (CacheItem.empty(), Status.NONE, "") without adding it. Status setters compare and store under
 * the lock, then notify the listener outside it. The map also derives each URI's cache file from a
 * SHA-1 of the URI. It flattens itself into a Parcel for the saver and loader services.
 */
package com.telbevik.jordansandhusongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a map from item URI to its CacheItem. Setters create a missing entry, and
 * every change of an entry's status is passed to the listener. The map is Parcelable, so it
 * travels to and from the services that save and load it; the listener does not travel.
 * <p/>
 * Methods are synchronized because CacheSyncTask changes entries from a background thread while
 * the cache service's receivers change them on the main thread.
 */
public class AudioCacheMap implements CacheConnection, Parcelable {
    /**
     * Stands for "no map loaded". AudioCacheService replaces it by a new map before using it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps entries in the order they were first set, which is the order they are
     * written to a Parcel and read back.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Never written to the Parcel, so a map made by createFromParcel has no listener until
     * setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every caller holds the lock. For example, setPosition("u", 5) on an empty map leaves one
     * entry with position 5 and every other field at CacheItem's defaults.
     */
    private CacheItem entry(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // An unknown URI gets CacheItem.empty() and is not added, so reading never grows the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The map is made with no Context (new AudioCacheMap() and from a Parcel), so its folder must
     * be named without one. This is the app's own cache folder on the shared external storage,
     * the folder Context.getExternalCacheDir() names for this package: large audio files belong
     * there rather than in internal storage, the app needs no storage permission to write it
     * (API 19 and later), and it goes away with the app. CachePrefs enables the cache only while
     * that storage is mounted.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telbevik.jordansandhusongs/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setPosition(String fileName, int position) {
        entry(fileName).position = position;
    }

    @Override
    public void setPositionAndStatus(String fileName, int position, CacheItem.Status status) {
        CacheListener notify;
        synchronized (this) {
            CacheItem item = entry(fileName);
            item.position = position;
            // The listener is captured under the lock. Setting the same status twice notifies only
            // the first time.
            notify = item.status != status ? listener : null;
            item.status = status;
        }
        if (notify != null) {
            notify.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setStatus(String fileName, CacheItem.Status status) {
        CacheListener notify;
        synchronized (this) {
            CacheItem item = entry(fileName);
            notify = item.status != status ? listener : null;
            item.status = status;
        }
        // The listener is called outside the lock: it broadcasts and calls back into screens.
        if (notify != null) {
            notify.onStatusChanged(fileName, status);
        }
    }

    @Override
    public synchronized void setPath(String fileName, String path) {
        entry(fileName).path = path;
    }

    @Override
    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        entry(fileName).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fileName) {
        // Also true for an entry holding nothing but a position, such as one created by
        // setPosition.
        return items.containsKey(fileName);
    }

    @Override
    public synchronized boolean isCached(String fileName) {
        CacheItem item = items.get(fileName);
        // Checks only the downloaded flag; status and path are not consulted.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized String getPath(String fileName) {
        CacheItem item = items.get(fileName);
        // Returns an empty string rather than null when no path is recorded, and getTempPath tests
        // for that.
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The recorded path (else a generated one) plus ".tmp". FileDownloader writes to its TO_PATH
     * plus the same suffix, so this names the partial file of a running download.
     */
    @Override
    public String getTempPath(String fileName) {
        String path = getPath(fileName);
        return (path.length() > 0 ? path : generatePath(fileName)) + ".tmp";
    }

    /**
     * The file name is the SHA-1 of the URI, so one URI always maps to one file, plus the
     * extension of the URI's last path segment (".mp3"), which players use to tell the format.
     */
    @Override
    public String generatePath(String fileName) {
        // A null URI is hashed as the empty string, so every null URI maps to the same file name.
        String name = fileName != null ? fileName : "";
        StringBuilder result = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(name.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so
                // SHA-1's 20 bytes give 40 characters.
                result.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1; the URI's hash code is the fallback
            result.append(Integer.toHexString(name.hashCode()));
        }

        String segment = Uri.parse(name).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            String extension = dot >= 0 ? segment.substring(dot + 1) : "";
            // For example, ".../song.MP3" adds ".mp3". ".../play.php?id=1" has the last segment
            // "play.php" and adds ".php". ".../track" and "a.b-c" add nothing.
            if (extension.length() > 0 && extension.length() <= 5
                    && extension.matches("[A-Za-z0-9]+")) {
                result.append('.').append(extension.toLowerCase());
            }
        }
        return new File(getCacheDirPath(), result.toString()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Entries are written as: count, then URI, path, status name, position and downloaded flag
     * for each entry.
     */
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            // A null status is written as NONE, so createFromParcel always reads a name that
            // valueOf accepts.
            out.writeString(item.status != null ? item.status.name() : CacheItem.Status.NONE.name());
            out.writeInt(item.position);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String fileName = in.readString();
                item.path = in.readString();
                // valueOf throws for a name that no Status has, and AudioCacheLoader treats that
                // as a damaged file.
                item.status = CacheItem.Status.valueOf(in.readString());
                item.position = in.readInt();
                item.downloaded = in.readInt() != 0;
                // Entries go straight into items, bypassing entry() and the listener, so loading a
                // map fires no status changes.
                map.items.put(fileName, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
