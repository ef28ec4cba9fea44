/*
 * Fetches the server's status page in the background, strips its HTML tags and parses seven
 * comma-separated fields into a DownloadResult. doInBackground records the URL and an error code
 * in fields that onPostExecute reads. On a null result, onPostExecute reports the failure with
 * that code before completing with the empty result.
 */
package com.melrolio.KirkFranklinMusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (/7.html: current listeners, status, peak, maximum,
 * unique listeners, bitrate and song title, comma separated). A failed lookup is reported, then
 * completes with DownloadResult.empty().
 */
public class ShoutcastInfoTask extends InfoTask<String, DownloadResult> {

    private final DownloadListener2 listener;
    private String url;
    /**
     * -1 while fetching the page, -3 once the page was read and parsing began.
     */
    private int error;

    public ShoutcastInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        error = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Lines are joined without separators, so the page becomes one string.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) page.append(line);
                reader.close();
            }
            finally {
                connection.disconnect();
            }
            error = -3;
            // Tags are removed first, and the limit of 7 keeps commas in the song title within the
            // last field, e.g. "3,1,9,50,2,128,A, B" gives the title "A, B".
            String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        }
        catch (IOException | RuntimeException e) {
            // Too few fields throw ArrayIndexOutOfBoundsException and a non-number throws
            // NumberFormatException; both are RuntimeExceptions and end here as null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onDownloadFailed(url, error);
            result = DownloadResult.empty();
        }
        listener.onDownloadComplete(result);
    }

}
