/*
 * In the background, resolves /7.html against the stream URL, requests it with a browser user
 * agent, strips the HTML tags and parses the remaining line as a DownloadResult. The outcome is
 * kept in url and errorCode and then delivered in onPostExecute. It arrives either as metadata or
 * as an error carrying an HTTP status or an ERROR_ code.
 */
package com.mivorio.dev711371.app835458;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/** Fetches the statistics page (/7.html) of a live stream's Shoutcast server and hands the result to its listener. */
public class DownloadCallbacks extends LoadTask<String, DownloadResult> {

    public interface DownloadListener {
        void onMetadata(DownloadResult result);

        /** code: the HTTP status, or one of the ERROR_ codes. */
        void onError(String url, int code);
    }

    /** The server answered without a statistics line (not a Shoutcast server). */
    public static final int ERROR_NO_STATISTICS = -1;
    /** The server could not be reached. */
    public static final int ERROR_NO_CONNECTION = -2;
    /** The stream URL is not a URL. */
    public static final int ERROR_BAD_URL = -3;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public DownloadCallbacks(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        // Kept so that onError can name the stream that failed.
        url = urls[0];
        try {
            // The absolute path replaces the stream's path but keeps its host and port, so
            // host:8000/stream becomes host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast serves the statistics, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = connection.getResponseCode();
                    return null;
                }
                String page;
                try (InputStream in = connection.getInputStream()) {
                    // The \A delimiter makes the whole body a single token; an empty body gives
                    // "".
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    page = scanner.hasNext() ? scanner.next() : "";
                }
                DownloadResult result = DownloadResult.parse(page.replaceAll("<[^>]*>", "").trim());
                // Read only when parse returned null; a non-null result goes to onMetadata, and
                // this code is then ignored.
                errorCode = ERROR_NO_STATISTICS;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
        } catch (IOException e) {
            // Covers failures while connecting, reading the status or reading the body.
            errorCode = ERROR_NO_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onMetadata(result);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
