/*
 * doInBackground calls fetch synchronously. fetch derives the status-page URL, reads the body
 * through readPage and hands the text to parse, and the outcome comes back through a
 * ResultListener. The listener used here keeps only a success, in a one-element array, and just
 * logs failures, so every error code ends as a null result.
 */
package com.telbevik.jordansandhusongs;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its Shoutcast (v1) server: the page /7.html on the
 * stream's scheme, host and port, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas). The parsed ShoutcastInfo goes to the EventHandler the
 * screen passed, on the main thread; null when the server cannot be reached or its page is not
 * that CSV.
 *
 * <p>A failed lookup is reported to a {@link ResultListener} with one of these codes:
 * {@link #ERROR_NOT_CSV} (-1, the page came but is not the CSV; html = the page),
 * {@link #ERROR_UNREACHABLE} (-2, no answer or a broken connection; html = null) and
 * {@link #ERROR_HTTP} (-3, an HTTP error status; html = the error body, or null).
 */
final class RemoteInfoTask extends InfoTask<String>
{
    /** Receives the outcome of one status lookup: the info, or the page and an error code. */
    interface ResultListener
    {
        void onResult(ShoutcastInfo info);

        void onError(String html, int errorCode);
    }

    static final int ERROR_NOT_CSV = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_HTTP = -3;

    private static final String TAG = "RemoteInfoTask";
    /** Shoutcast servers answer a plain client with the stream itself, a browser with the page. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    RemoteInfoTask(InfoTask.EventHandler eventHandler)
    {
        super(eventHandler, null);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls)
    {
        // A one-element array is used because the anonymous listener can only write through a
        // final local. It stays null unless onResult runs.
        final ShoutcastInfo[] result = new ShoutcastInfo[1];
        fetch(streamUrls[0], new ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info)
            {
                result[0] = info;
            }

            @Override
            public void onError(String html, int errorCode)
            {
                Log.w(TAG, "no Shoutcast status for " + streamUrls[0] + ", error " + errorCode);
            }
        });
        return result[0];
    }

    /** Fetches and parses the /7.html page of the stream's server; blocks. */
    private static void fetch(String streamUrl, ResultListener listener)
    {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Only scheme, host and port are kept, so any path or query on the stream URL is
            // dropped; a stream on port 8000 at path /live gives /7.html on the same host and
            // port. A URL without a port yields -1, which keeps the scheme's default port.
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // getResponseCode opens the connection, so a timeout or refused connection throws
            // IOException here and is reported as ERROR_UNREACHABLE.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 ends here as ERROR_HTTP, and the finally block still
                // disconnects after the early return. If reading the error body throws, the catch
                // reports ERROR_UNREACHABLE instead.
                InputStream errorStream = connection.getErrorStream();
                listener.onError(errorStream != null ? readPage(errorStream) : null, ERROR_HTTP);
                return;
            }
            String page = readPage(connection.getInputStream());
            ShoutcastInfo info = parse(page);
            if (info != null) {
                listener.onResult(info);
            }
            else {
                listener.onError(page, ERROR_NOT_CSV);
            }
        }
        catch (IOException e) {
            listener.onError(null, ERROR_UNREACHABLE);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads at most MAX_PAGE_BYTES of the page as UTF-8 and closes the stream. */
    private static String readPage(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so up to one buffer beyond MAX_PAGE_BYTES can
            // be kept: 65000 bytes stored plus a full 4096-byte read gives 69096.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /**
     * Parses the page's text, tags removed, as the seven Shoutcast values. Null unless the first
     * six are whole numbers. Example: "12,1,40,100,9,128,Artist - Song, Live" gives 12 current
     * listeners, online, peak 40, max 100, 9 unique, 128 kbit/s and "Artist - Song, Live".
     */
    private static ShoutcastInfo parse(String page)
    {
        // Tags are stripped first, so a page that wraps the CSV in HTML still parses. The limit of
        // 7 keeps every comma after the sixth inside the song title.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six fields, for example "12,1,40", cannot be the status line. Exactly six
        // fields is accepted with an empty title.
        if (values.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values.length > 6 ? values[6].trim() : "";
        return info;
    }
}
