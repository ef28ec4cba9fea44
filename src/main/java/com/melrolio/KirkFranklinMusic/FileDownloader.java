/*
 * Runs HTTP downloads one at a time on IntentService's worker thread, writing each into a .part
 * file beside TO_PATH and renaming it once complete. Cancels skip the queue: onStartCommand runs
 * on the main thread and records the url in the shared cancelled set, which the worker checks
 * before connecting and after every buffer read. Each outcome goes out as a local broadcast whose
 * action ends in the result name and which carries the request's extras.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Each broadcast (DOWNLOADING, PROGRESS, then one of
 * DOWNLOADED, CANCELLED or ERROR) carries the request's extras, AUDIO_CACHE_FILENAME among them.
 * An answer of a MIME type in UNACCEPTABLE_MIME_TYPES is refused as an error.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.melrolio.KirkFranklinMusic.extra.";
    private static final String ACTION_CANCEL = "com.melrolio.KirkFranklinMusic.FileDownloader.action.CANCEL";
    /**
     * Limits PROGRESS broadcasts to about one per 250 ms, plus one when the byte count reaches the
     * declared total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Urls whose download is to stop; CANCEL is taken on the main thread, while a download runs. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, before queueing, because the worker may be busy with the very download
        // being cancelled; the CANCEL intent itself is then queued and ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to the .part file, so TO_PATH is written only by the final rename.
        File part = new File(target.getPath() + ".part");
        // A cancel that arrived while this request waited in the queue ends it before any
        // connection is made; remove also clears the flag, so a later request for the same url
        // runs.
        if (cancelled.remove(url)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The content type is compared without its parameters: 'text/html; charset=UTF-8' is
            // checked as 'text/html'.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || (type != null && refused != null && refused.contains(type.split(";")[0].trim()))) {
                send("ERROR", request);
                return;
            }
            // This is -1 when the server sends no length; done never equals it then, so only the
            // time condition sends PROGRESS.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked once per buffer, so a cancel takes effect when the current read
                    // returns; the partial file is removed before CANCELLED is sent.
                    if (cancelled.remove(url)) {
                        out.close();
                        part.delete();
                        send("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = System.currentTimeMillis();
                        send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // A failed rename becomes an IOException, so the catch below deletes the part file and
            // sends ERROR.
            if (!part.renameTo(target)) throw new IOException("Cannot move the download to " + target);
            send("DOWNLOADED", request);
        }
        catch (IOException e) {
            e.printStackTrace();
            part.delete();
            send("ERROR", request);
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void send(String result, Intent request) {
        Intent broadcast = new Intent("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
