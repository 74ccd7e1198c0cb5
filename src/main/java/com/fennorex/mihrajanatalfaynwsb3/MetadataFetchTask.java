/*
 * Reads a stream server's stats page and turns it into a TrackMetadata. load runs the fetch, finds
 * the page body, splits it into fields and parses them; any failure goes through fail, which keeps
 * the text and code and returns null. onPostExecute then passes the outcome to the listener:
 * onError first on a failure, then onMetadataLoaded in every case.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the stats of a live stream's server: the SHOUTcast-style stats page "/7.html" on the
 * stream's host and port. Its body is one line of seven comma-separated fields: current listeners,
 * stream status (1 = on air), peak listeners, max listeners, unique listeners, bitrate and the
 * title playing now, e.g. "12,1,40,100,9,128,Band - Song".
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** The page has no stats line (no body text). */
    static final int ERROR_NO_STATS = -1;
    /** The server couldn't be reached or answered with an HTTP error. */
    static final int ERROR_CONNECTION = -2;
    /** The stats line hasn't seven fields, or a count isn't a number. */
    static final int ERROR_BAD_STATS = -3;

    /** Longest page read; a server that sends its stream instead of the page is cut off there. */
    private static final int MAX_PAGE_CHARS = 16 * 1024;
    /**
     * Applies to the connect and to each read on its own, so a slow server can take longer in
     * total.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Takes the text from the first body tag up to the first closing tag or, for a page cut off
     * before it, to the end of the input; DOTALL lets the body span lines. A page with no body tag
     * doesn't match and counts as having no stats.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Receives the outcome of a fetch, on the main thread.
     */
    public interface PlaylistListener {
        /**
         * Called once per fetch, last.
         * @param metadata the stats, or null when the fetch failed (after onError)
         */
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * Called when the fetch failed, before onMetadataLoaded(null).
         * @param text the fetched page for a bad page (-1, -3), else the error message
         * @param code ERROR_NO_STATS (-1), ERROR_CONNECTION (-2) or ERROR_BAD_STATS (-3)
         */
        default void onError(String text, int code) {
        }
    }

    private final PlaylistListener listener;
    // Set on the worker thread when the fetch fails; AsyncTask makes them seen in onPostExecute
    private String errorText;
    private int errorCode;

    public MetadataFetchTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(String uri) {
        String page;
        try {
            URL stream = new URL(uri);
            // Keeps only the protocol, host and port of the stream's uri: a uri on port 8000 with
            // path /live asks for /7.html on port 8000. With no port in the uri the port is -1,
            // the protocol's default.
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null".
            return fail(String.valueOf(e.getMessage()), ERROR_CONNECTION);
        }

        Matcher body = BODY.matcher(page);
        String line = body.find() ? body.group(1).trim() : "";
        if (line.isEmpty()) {
            return fail(page, ERROR_NO_STATS);
        }
        // The limit of 7 leaves any commas of the title in the last field: "12,1,40,100,9,128,A,
        // B" gives the title "A, B".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return fail(page, ERROR_BAD_STATS);
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(page, ERROR_BAD_STATS);
        }
        // The title is HTML text, e.g. "Rock &amp; Roll"
        metadata.streamTitle = Html.fromHtml(fields[6]).toString().trim();
        return metadata;
    }

    private TrackMetadata fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the stats page only to browsers, and the stream to others
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 answer becomes an IOException, which load reports as ERROR_CONNECTION.
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read of up to 1024 chars, so the page can reach
            // 16383 + 1024 = 17407 chars.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorText, errorCode);
        }
        listener.onMetadataLoaded(metadata);
    }
}
