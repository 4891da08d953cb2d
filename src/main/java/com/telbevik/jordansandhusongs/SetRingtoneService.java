/*
 * onHandleIntent reads the extras, picks the shared folder for the type with getDirectory, and
 * calls storeSound. storeSound opens the source through openTrack, writes it with copy and returns
 * the media store uri, which is then made the default. Every path ends in exactly one broadcast:
 * the ERROR action is preset and replaced only after the default was set. IntentService handles
 * intents one at a time on its worker thread, so two requests never copy at once.
 */
package com.telbevik.jordansandhusongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. Each intent
 * names the track (AUDIO_ITEM), the asset folder its ASSET uri is relative to (AUDIO_FOLDER) and
 * the RingtoneManager type (RINGTONE_TYPE: 1 ringtone, 2 notification, 4 alarm). On a worker
 * thread the track is copied into the shared folder for that type, registered with the media
 * store as that kind of sound and set as the type's default. RINGTONE_SET is broadcast when it
 * is done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.telbevik.jordansandhusongs.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.telbevik.jordansandhusongs.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.telbevik.jordansandhusongs.SetRingtoneService.ERROR";

    /** Connect and read limits for URL tracks, in milliseconds. */
    private static final int NETWORK_TIMEOUT = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // This is -1 when the extra is missing. getDirectory then returns null, and the request
        // ends in the ERROR broadcast without touching storage.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String action = ACTION_ERROR;
        String directory = getDirectory(type);
        if (item != null && directory != null) {
            try {
                Uri soundUri = storeSound(item, folder, type, directory);
                if (soundUri != null) {
                    // Needs the WRITE_SETTINGS grant the screens ask for first.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    action = ACTION_RINGTONE_SET;
                }
            }
            catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        // The broadcast carries only the action and CATEGORY_DEFAULT, with no extras, so a
        // receiver cannot tell which track or type it was for.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Shared folder for a RingtoneManager type, or null for any other value.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track into the shared folder and adds it to the media store flagged as the given
     * kind of sound. From Android 10 the media store places the file itself (RELATIVE_PATH) and
     * the bytes go through its content uri; before that the file is written into the public
     * folder and registered by its path. Returns the media store uri, or null when the media store
     * refused the entry.
     */
    private Uri storeSound(AudioItem item, String folder, int type, String directory) throws IOException {
        // The file name is the uri's last path segment, or the title when there is none. If both
        // are null, lastIndexOf below throws and the request ends as ERROR.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0)
            fileName = item.title;
        String title = item.title;
        if (title == null || title.length() == 0)
            title = fileName;
        String mimeType = null;
        // The MIME type comes from the extension after the last dot, lower-cased: "Song.MP3" looks
        // up "mp3". A name with no dot leaves it unset.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // Without a known type the media store goes by the file name's extension.
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true, matching the type that getDirectory accepted.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        // The source is opened first, so a missing track fails before the media store is touched.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // IS_PENDING 1 hides the new row from other apps while the bytes are written. A
                // null uri means the media store refused the entry; null is returned, so the
                // caller broadcasts ERROR.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null)
                        throw new IOException("Cannot write " + uri);
                    copy(in, out);
                    // Cleared once the bytes are in, so other apps see a complete file.
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, done, null, null);
                }
                return uri;
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is tried only when the folder is missing. If the folder cannot be made,
                // the copy is never attempted.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create " + dir);
                File file = new File(dir, fileName);
                // FileOutputStream replaces any file of the same name in the folder, and copy
                // closes it.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                // Before Android 10 the media store locates the file by its DATA path, so the row
                // is inserted only after the copy has finished.
                values.put(MediaStore.MediaColumns.DATA, path);
                return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
        }
        finally {
            // The source is closed here and the destination inside copy, so each opened stream is
            // closed once on every path.
            in.close();
        }
    }

    /**
     * Opens the track's bytes: an ASSET under the playlist's asset folder, a URL track over the
     * network, and a FILE track by its path or its file/content uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = item.uri;
            // A folder is prefixed only when non-empty: folder "songs" and uri "a.mp3" open
            // "songs/a.mp3". A null or empty folder opens the uri as given.
            if (folder != null && folder.length() > 0)
                assetPath = folder + "/" + assetPath;
            return getAssets().open(assetPath);
        }
        if (item.isUrlTrack()) {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(NETWORK_TIMEOUT);
            connection.setReadTimeout(NETWORK_TIMEOUT);
            // getInputStream sends the request, and for HTTP connections an error status throws an
            // IOException there.
            return connection.getInputStream();
        }
        Uri uri = Uri.parse(item.uri);
        // A string with no scheme, such as an absolute path, is opened as a plain file. File and
        // content uris go through the content resolver.
        if (uri.getScheme() == null)
            return new FileInputStream(item.uri);
        // openInputStream can return null. That is turned into an IOException, so the caller sees
        // only one kind of failure.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot read " + item.uri);
        return in;
    }

    /**
     * Copies everything and closes the output; a failed write or close throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until end of stream. The input is left open for the caller to close.
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
        finally {
            out.close();
        }
    }
}
