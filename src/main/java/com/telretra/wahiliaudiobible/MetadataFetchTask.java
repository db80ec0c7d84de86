/*
 * Fetches a stream server's status page on a background thread and turns it into a MetadataInfo.
 * doInBackground builds the page address from the stream URL, reads the body as UTF-8 and hands it
 * to parse. Every failure along the way, whether network error, non-OK status or bad fields, gives
 * the shared empty info, so callers detect failure by identity with MetadataInfo.empty().
 */
package com.telretra.wahiliaudiobible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, "7.html" at the root of the stream's server. Its body
 * is one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE, where the song title may itself hold commas.
 */
public class MetadataFetchTask extends PlaylistLoadTask<String> {
    private static final int TIMEOUT_MILLISECS = 15000;

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast answers the status page only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                // Any status but 200, redirects included, gives the empty info without reading the
                // body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return MetadataInfo.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                // Runs on every path out of the inner try, including the early return for a bad
                // status.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return MetadataInfo.empty();
        }
    }

    /**
     * Collects the whole body in memory before decoding, so a multi-byte UTF-8 character split
     * across reads is decoded correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Example: "<html><body>3,1,9,100,2,128,Song, Part 1</body></html>" gives 3 listeners, 2
     * unique, peak 9 of 100 at 128 kbps, online, playing "Song, Part 1". A page that does not hold
     * the seven fields gives the empty info.
     */
    static MetadataInfo parse(String html) {
        // Tags are stripped first, then the split is limited to seven parts so commas after the
        // sixth stay in the title. "3,1,9,100" gives four parts and so the empty info.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return MetadataInfo.empty();
        }
        MetadataInfo info = new MetadataInfo();
        try {
            // Each number is trimmed, so spaces around commas are accepted; one non-number field
            // gives the empty info rather than a partly filled one.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return MetadataInfo.empty();
        }
        // The title is taken only after all six numbers parsed, and an empty seventh field gives
        // an empty title.
        info.songTitle = fields[6].trim();
        return info;
    }

    /**
     * What a status page download reports: the page with its error code, or the info read from
     * it.
     */
    public interface DownloadListener {
        void onError(String content, int errorCode);

        void onLoaded(MetadataInfo metadata);
    }
}
