package com.mivorio.dev430593.app578365;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html beside the stream URL, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Thirty seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /** The page could not be fetched. */
    private static final int ERROR_FETCH = -1;
    /** The page is not a status page. */
    private static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Told on the UI thread of the stream's status; a page that cannot be read is reported to
     * onError with the stream URL, then onStreamInfo gets StreamInfo.empty().
     */
    public interface DownloadListener {
        void onStreamInfo(StreamInfo info);

        /**
         * @param url The stream URL given to execute.
         * @param code -1 when the page could not be fetched, -3 when it is not a status page.
         */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Read only when doInBackground returned null; set before that return.
     */
    private int error;

    public RemoteTrackInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            // A null result sends onPostExecute to onError, so the code must be set before
            // returning.
            error = ERROR_FETCH;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            error = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // SHOUTcast servers send the stream itself, not the page, to agents other than browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so decoding never fails whatever encoding
            // the server used for the title.
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's seven values, or null when the page does not hold them.
     */
    private static StreamInfo parse(String page) {
        // Tags are stripped before splitting. The limit of 7 keeps commas of the title in
        // values[6]: "12,1,40,100,30,128,Artist, Song" gives the title "Artist, Song".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            // Any non-numeric field among the first six rejects the whole page.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values[6];
        return info;
    }
}
