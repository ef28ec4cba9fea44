/*
 * Each request is handled in turn on the IntentService's worker thread. It reads the item, asset
 * folder and sound type from extras, picks the public folder for that type, writes the audio
 * through open and copy, registers it with MediaStore and makes it the default, then broadcasts
 * the outcome locally. Before API 29 the file is written first and its path inserted. From 29 on,
 * the MediaStore row is inserted first and its output stream is filled.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage through MediaStore and makes it the default
 * ringtone, notification or alarm sound, by RINGTONE_TYPE. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and reply actions are this prefix plus a name, so senders and receivers must use
     * the same full strings.
     */
    private static final String PREFIX = "com.melrolio.KirkFranklinMusic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a MediaStore uri was obtained and set as default; any exception,
        // including a null item, leaves it so.
        String result = "ERROR";
        try {
            // Any type other than alarm or notification, including the TYPE_RINGTONE default, goes
            // to the ringtones folder.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The name is the text after the last slash, e.g. "audio/hope.mp3" gives "hope.mp3";
            // with no slash lastIndexOf gives -1, so the whole URL is used.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // guessContentTypeFromName goes by the extension and gives null for one it does not
            // know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore places the file and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) copy(open(item, folder), getContentResolver().openOutputStream(uri));
            }
            else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // The result of mkdirs is not checked, so a folder that cannot be made shows up as
                // an IOException when the stream opens.
                file.getParentFile().mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the MediaStore volume from the written file's
                // absolute path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // On both paths a null uri means the insert failed, and the current default is left as
            // it was.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply goes out after every request, whatever the outcome, and only to receivers in
        // this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** An asset relative to the folder, else the cached copy, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the URL itself as the asset path; otherwise it is
            // folder/url, e.g. "Audio499392/welcome.wav".
            return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        }
        String stored = AudioCacheMap.storedPath(item.url);
        // A cached copy is read from its stored path before the URL is downloaded.
        return stored != null ? new FileInputStream(stored) : new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) out.write(buffer, 0, n);
        }
        finally {
            // Both streams are closed here even when copying fails, so callers hand ownership of
            // both to copy.
            out.close();
            in.close();
        }
    }

}
