package com.mivorio.dev686881.app880142;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a stream's server for its Shoutcast statistics: execute(streamUrl). A Shoutcast v1 server
 * serves them at /7.html on the stream's host and port, as
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE</body></html>}. The Callback gets them through onComplete; a server that
 * answers with anything else (the "bad html" the screens remember in lastBadHtml) gives
 * onComplete(ShoutcastInfo.empty()); no answer or an HTTP error gives onError.
 */
class StreamInfoTask<T extends ShoutcastInfo> extends TrackInfoTask<String, T> {
    private static final int TIMEOUT_MILLIS = 15000;
    // The statistics are a few dozen characters; a longer answer is some other page.
    private static final int MAX_CHARS = 16 * 1024;
    //----------------------------------------------------------------------------------------------
    StreamInfoTask(Callback<T> aCallback) {
        super(aCallback);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    @SuppressWarnings("unchecked")
    T getInfo(String aStreamUrl) throws IOException {
        URL url = new URL(new URL(aStreamUrl), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server sends the page only to a browser, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != status) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            StringBuilder html = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while (html.length() < MAX_CHARS && -1 != (count = reader.read(buffer))) {
                    html.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return (T) parse(html.toString());
        } finally {
            connection.disconnect();
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The statistics in a 7.html answer, or ShoutcastInfo.empty() when the answer isn't them: an
     * HTML page without a body of seven comma-separated values whose first six are numbers. The
     * song title, the last value, may itself hold commas.
     */
    static ShoutcastInfo parse(String aHtml) {
        ShoutcastInfo ret = ShoutcastInfo.empty();
        String lower = aHtml.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (-1 != start && -1 != end) {
            String[] values = aHtml.substring(start + "<body>".length(), end).split(",", 7);
            if (7 == values.length) {
                try {
                    ShoutcastInfo info = new ShoutcastInfo(values[6].trim());
                    info.currentListeners = Integer.parseInt(values[0].trim());
                    info.online = Integer.parseInt(values[1].trim());
                    info.peakListeners = Integer.parseInt(values[2].trim());
                    info.maxListeners = Integer.parseInt(values[3].trim());
                    info.uniqueListeners = Integer.parseInt(values[4].trim());
                    info.bitrate = Integer.parseInt(values[5].trim());
                    ret = info;
                } catch (NumberFormatException ex) {
                    // Seven values, but not numbers: some other page
                }
            }
        }
        return ret;
    }
}
