package com.mivorio.dev430593.app578365;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpUtils {

    /**
     * Told of a running transfer: its size first, then the bytes received after each buffer.
     */
    public interface TransferListener {
        /**
         * @return true to stop the transfer.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection, sending the Accept and User-Agent headers when given. Returns null
     * when the URL is not an HTTP one.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A file: or jar: URL, for example, opens a different connection type.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // A response with no Content-Type is never matched.
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        // For example "Text/HTML; charset=UTF-8" becomes "text/html", so the collection must hold
        // lowercase types without parameters.
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.ROOT);
        return mimeTypes.contains(type);
    }

    /**
     * Writes the response body to the target file. An error status throws; a transfer the listener
     * stops, or one that fails, leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File target, TransferListener listener) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // getContentLengthLong gives -1 when the length is unknown, and the listener receives
            // that value as is.
            listener.setTotalBytes(connection.getContentLengthLong());
            // The listener's buffer size must be greater than zero.
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            // Opened only after getInputStream succeeds, so an error status, which throws there,
            // creates no file.
            OutputStream out = new FileOutputStream(target);
            try {
                long bytes = 0;
                for (boolean end = false; !end; ) {
                    int filled = 0;
                    // Fills the whole buffer before writing, so onProgress runs once per full
                    // buffer and once for the last one. Math.max keeps the -1 from the end of the
                    // stream out of the count.
                    for (int n = 0; filled < buffer.length && n >= 0; filled += Math.max(n, 0)) {
                        n = in.read(buffer, filled, buffer.length - filled);
                        end = n < 0;
                    }
                    out.write(buffer, 0, filled);
                    bytes += filled;
                    if (listener.onProgress(bytes)) {
                        // Returning here leaves complete false, so the finally deletes the partial
                        // file; the caller gets no exception.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            // Runs whether the transfer finished, was stopped or threw.
            connection.disconnect();
        }
    }
}
