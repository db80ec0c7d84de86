/*
 * Opens HTTP GET connections and streams a response body into a file, reporting progress to a
 * listener that can stop the transfer. Callers open with openConnection, may check hasContentType
 * once the response is in, and then pass the connection to downloadToFile. downloadToFile reads
 * the body, closes both streams and disconnects the connection whatever happens. The listener
 * learns the announced length first, then running counts at chunk boundaries and a final count.
 */
package com.telretra.wahiliaudiobible;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP transfers for the downloader.
 */
public final class FileTransfer {
    /**
     * Reports a transfer's progress. onProgress is called after every chunk of getChunkSize()
     * bytes and once at the end; returning true stops the transfer.
     */
    public interface TransferListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    /**
     * Opens a GET connection with the given Accept header (none when null) and User-Agent (the
     * default when null). Redirects are followed.
     */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        // openConnection on a URL does not connect yet, so callers can still add headers before
        // the first read.
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops parameters before comparing, so "Audio/MPEG; charset=x" becomes "audio/mpeg" and
        // matches "audio/mpeg"; both sides are lower-cased.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : contentTypes) {
            if (contentType.equals(type.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. An error status throws IOException. When the listener
     * stops the transfer or it fails part-way, the partial file is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        try {
            // This fails with IOException before the output file is opened, so an error status
            // leaves any existing file untouched; the outer finally still disconnects.
            InputStream in = connection.getInputStream();
            // The length is passed as the connection reports it, which is -1 when the server sends
            // none.
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();
            long total = 0;
            long reported = 0;
            boolean stopped = false;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Counts bytes since the last report, not read calls. With a chunk size of
                    // 65536 and 100000 bytes in 8192-byte reads, the listener is told at 65536 and
                    // then at 100000 by the final report. A chunk size of 0 or less reports after
                    // every read.
                    if (total - reported >= chunkSize) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Sends the final count only when bytes arrived since the last report. A true
                // answer here also deletes the file, although it is complete.
                if (!stopped && reported != total)
                    stopped = listener.onProgress(total);
            } catch (IOException e) {
                // Marks the file for deletion in the finally block before the exception goes on to
                // the caller.
                stopped = true;
                throw e;
            } finally {
                // The output is closed before the delete below runs.
                out.close();
                in.close();
                if (stopped)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
