/*
 * Counterpart of AudioCacheLoader, running on the IntentService worker thread. It takes the map
 * from the intent and flattens it into a Parcel. It writes the marshalled bytes to FILENAME.tmp
 * and renames that file over FILENAME. It reports SAVED only when every step succeeded.
 */
package com.telbevik.jordansandhusongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files folder and broadcasts SAVED,
 * or ERROR when it could not, each with FILENAME.
 * <p/>
 * The file holds the map's own Parcel bytes (see AudioCacheMap.writeToParcel: only ints and
 * strings), which AudioCacheLoader reads back through AudioCacheMap.CREATOR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent, and then nothing is broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.telbevik.jordansandhusongs.extra.AUDIO_CACHE");
        boolean saved = false;
        // With no name or no map, saved stays false: ERROR is broadcast and no file is touched.
        if (fileName != null && fileName.length() > 0 && map != null) {
            Parcel parcel = Parcel.obtain();
            // The map is written to a temporary file first and then renamed, so a failed save
            // leaves the last good file in place.
            File temp = new File(getFilesDir(), fileName + ".tmp");
            try {
                map.writeToParcel(parcel, 0);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    // marshall returns the bytes of everything writeToParcel wrote, and
                    // AudioCacheLoader passes exactly these bytes to unmarshall.
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // renameTo reports failure by returning false rather than throwing, so a failed
                // rename also counts as a failed save and the temporary file is deleted.
                saved = temp.renameTo(new File(getFilesDir(), fileName));
            } catch (IOException e) {
                saved = false;
            } finally {
                parcel.recycle();
                if (!saved) {
                    temp.delete();
                }
            }
        }

        Intent result = new Intent(saved
                ? "com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.SAVED"
                : "com.telbevik.jordansandhusongs.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
