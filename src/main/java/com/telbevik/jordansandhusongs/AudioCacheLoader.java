/*
 * Runs on the IntentService worker thread and works in four steps. It reads every byte of the
 * named file, unmarshals the bytes into a Parcel, rebuilds the map through AudioCacheMap.CREATOR,
 * and reports the outcome by broadcast. It is the reverse of AudioCacheSaver, so the two file
 * formats must change together.
 */
package com.telbevik.jordansandhusongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the file FILENAME in the app's files folder and
 * broadcasts LOADED with FILENAME and the map as AUDIO_CACHE. A file that does not exist yet
 * loads as an empty map, so a first start has a map to fill. A file that cannot be read is
 * answered with ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent, and then nothing is broadcast at all.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.FILENAME");
        AudioCacheMap map = null;
        // A missing or empty FILENAME leaves map null, so the answer is ERROR.
        if (fileName != null && fileName.length() > 0) {
            File file = new File(getFilesDir(), fileName);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                Parcel parcel = Parcel.obtain();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    FileInputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // Reads in 8 KB chunks until read returns -1, because a single read may
                        // return fewer bytes than the file holds.
                        while ((count = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                    byte[] data = bytes.toByteArray();
                    parcel.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end of the data, so it is reset
                    // to 0 before CREATOR reads the entry count.
                    parcel.setDataPosition(0);
                    map = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } catch (IOException | RuntimeException e) {
                    // a damaged file (unknown status name, cut short) is not loaded
                    map = null;
                } finally {
                    parcel.recycle();
                }
            }
        }

        Intent result = new Intent(map != null
                ? "com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.LOADED"
                : "com.telbevik.jordansandhusongs.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on both LOADED and ERROR, so a receiver can tell which file a reply
        // is for.
        result.putExtra("com.telbevik.jordansandhusongs.extra.FILENAME", fileName);
        if (map != null) {
            result.putExtra("com.telbevik.jordansandhusongs.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(result);
    }
}
