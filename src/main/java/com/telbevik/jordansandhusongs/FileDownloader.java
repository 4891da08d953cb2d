/*
 * Requests come in as intents and run one at a time on the IntentService worker thread.
 * onStartCommand flags cancels immediately in a shared set, and the read loop polls that set after
 * every read. Each download sends a status broadcast at start and one final broadcast, named by
 * appending the status to a common prefix. The body is written to a temporary file and renamed to
 * the target only after the read loop finishes without a cancel.
 */
package com.telbevik.jordansandhusongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads the file at FROM_URI over HTTP to TO_PATH, one request at a time. The file is
 * written to TO_PATH plus ".tmp" (AudioCacheMap.getTempPath names the same file) and renamed
 * to TO_PATH only when complete, so a cached path never holds a partial file.
 * <p/>
 * Broadcasts DOWNLOADING when the request starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with FROM_URI and TO_PATH; DOWNLOADED also carries AUTOPLAY.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.telbevik.jordansandhusongs.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.telbevik.jordansandhusongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.telbevik.jordansandhusongs.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.telbevik.jordansandhusongs.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE";
    /**
     * Broadcast actions are this prefix plus a status word, for example the prefix followed by
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.telbevik.jordansandhusongs.FileDownloader.broadcast.";

    /**
     * URIs whose download is to stop. Written on the main thread by onStartCommand, read by the
     * download loop on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread. onHandleIntent runs queued intents one at a
     * time, so a cancel handled there would only arrive after the download it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // super still queues the CANCEL intent; onHandleIntent then forgets the request, so it
        // cannot stop a later download of the same URI.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reached only after every download queued before this cancel has finished, so
            // clearing the URI now keeps it from affecting a later request for the same URI.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

        // A null TO_PATH makes this constructor throw, so every download request needs that extra.
        File target = new File(toPath);
        // Without OVERWRITE an existing file is kept and reported as downloaded: only complete
        // downloads are ever renamed to a target path.
        if (!intent.getBooleanExtra("com.telbevik.jordansandhusongs.extra.OVERWRITE", false)
                && target.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }

        // Sent only once the request is actually handled, after any earlier queued downloads.
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);

        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Fifteen seconds to connect and thirty seconds for each blocking read; a timeout
            // surfaces as an IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 2xx codes count as success; a 304 or 404, for example, is reported as ERROR and
            // nothing is written.
            if (code < 200 || code >= 300) {
                broadcast("ERROR", fromUri, toPath, autoplay,
                        getString(R.string.cache_download_http_error, code, fromUri));
                return;
            }

            // The media type is compared without its parameters ("text/html; charset=utf-8").
            String contentType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing content type
            // becomes the empty string, which matches no entry unless an entry is empty after
            // trimming.
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.telbevik.jordansandhusongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (type != null && type.trim().equalsIgnoreCase(mimeType)) {
                        broadcast("ERROR", fromUri, toPath, autoplay,
                                getString(R.string.cache_download_unacceptable_type, mimeType, fromUri));
                        return;
                    }
                }
            }

            // The mkdirs result is ignored; if the folder cannot be made, opening the stream below
            // throws and the download ends in ERROR.
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            boolean complete = true;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // A cancel is noticed only after a read returns, so a stalled read delays
                        // it until data arrives or the read times out; the chunk just read is not
                        // written.
                        if (cancelled.contains(fromUri)) {
                            complete = false;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed before the input, and both are closed on every path,
                    // including an exception thrown mid-copy.
                    out.close();
                }
            } finally {
                in.close();
            }

            // A cancelled download removes its partial file and leaves any existing target
            // untouched.
            if (!complete) {
                temp.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
                return;
            }
            // An existing target is deleted first, so the rename never meets an existing file; if
            // either step fails, the temporary file is removed and ERROR is sent.
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                temp.delete();
                broadcast("ERROR", fromUri, toPath, autoplay,
                        getString(R.string.cache_download_not_saved, toPath));
                return;
            }
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        } catch (IOException e) {
            // Deleting the temporary file here also covers failures that happen before it was
            // created, where the delete simply does nothing.
            temp.delete();
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing while the error message is built.
            broadcast("ERROR", fromUri, toPath, autoplay,
                    getString(R.string.cache_download_failed, fromUri, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early returns after an error status or a
                // rejected type.
                connection.disconnect();
            }
        }
    }

    private void broadcast(String what, String fromUri, String toPath, boolean autoplay,
                           String errorMessage) {
        Intent intent = new Intent(BROADCAST + what);
        // Every status broadcast carries the same three extras; the error message is added only to
        // ERROR.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
