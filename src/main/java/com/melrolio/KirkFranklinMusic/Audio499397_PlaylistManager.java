/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports each outcome as a local broadcast. It records progress both in a volatile field and in a
 * private SharedPreferences file, so other components can poll it through the static getStatus
 * helpers. LOAD reads a file with a Playlist.PlaylistLoader and stores the result as the static
 * current playlist. EXPAND appends string-array resources to that playlist with a
 * Playlist.PlaylistExpander and may then save it, and SAVE writes the current playlist. A CANCEL
 * intent is caught in onStartCommand on the main thread, which is why the loader, expander and
 * flag fields are volatile.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audio499397_PlaylistManager extends IntentService {

    /**
     * Holds the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * every broadcast here can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances; it is replaced only after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio499397_PlaylistManager() {
        super("Audio499397_PlaylistManager");
    }

    public static String getPackagePrefix() {
        // The action names this service handles and broadcasts begin with this prefix.
        return "com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.";
    }

    /**
     * Builds an intent that asks this service to load the given playlist file.
     *
     * @param context  the context used to address the service
     * @param filename the playlist file to load
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This action routes the intent to the LOAD branch of onHandleIntent.
        Intent intent = new Intent("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.LOAD", null, context, Audio499397_PlaylistManager.class);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, which only applies when
        // maxAgeMillis > 0; without this extra onHandleIntent defaults to 86400000 ms (24 × 60 ×
        // 60 × 1000, one day).
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @return the playlist, or null when it is missing, too old or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading so that a CANCEL handled on the main thread can mark
        // this loader cancelled while it runs.
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The timestamp is taken before loading, so time spent reading the file does not
                // count toward the file's age.
                long startTimeStampForFile = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // ensure that the file isn't too old
                    long ageMillis = startTimeStampForFile - loader.savedTimeMillis;
                    // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms before the
                    // start, the age exceeds the limit and the result is STALE. A negative age,
                    // meaning a save time later than now, is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }

                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before this method returns; the PLAYLIST_LOADED
                    // broadcast follows later in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    // A loader that was cancelled but did not fail sets no status here. LOADING
                    // stays in place until onHandleIntent replaces it with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Both exception paths return a null playlist, which onHandleIntent reports as
                // PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reading from shared preferences lets callers outside the service see the status; it is
        // UNKNOWN until setStatus first writes the key.
        SharedPreferences sharedPrefs = activity.getSharedPreferences("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // Only setStatus writes this key, always with name(), so valueOf gets back a constant
            // name.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced by a saving loader; onDestroy checks for SAVING status so that
            // it leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                // The early return on success means the error tail below runs only for invalid
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        // Like the two checks below, this reads the persisted status and does not need a running
        // service instance.
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a receiver reacting to a later broadcast reads a status
        // that matches it through getStatus.
        SharedPreferences sharedPrefs = getSharedPreferences("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always added; FILENAME and PLAYLIST_ID are added only when non-null, so
        // receivers must handle their absence.
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in the queue, because onHandleIntent processes
        // intents one after another and would reach a queued CANCEL only after the current work
        // had finished.
        if (intent != null && "com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // this flag allows the intent service to stop what it is doing after it finishes its current step
            this.cancelled = true;

            // cancel the actual playlist processing
            if (loader != null) {
                // Changing the loader's state lets loadPlaylist see isCancelled() and skip reading
                // the playlist.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on here; its branch in onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is being used to save is left alone. Only a loading loader that is pending
        // or running gets marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is still pending or running is cancelled as the service is
        // destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so even a request with no
                // filename passes through it before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME");
                // This falls back to one day when the intent carries no max age.
                final long maxAgeMillis = intent.getLongExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // send broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is the one loadPlaylist left behind, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        // send broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;

                        broadcast.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename leads here.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist already loaded; without one it ends in
                // ERROR_EXPANDING with an error broadcast that has no filename or id.
                Playlist loadedPlaylist = getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    Playlist playlist = null;

                    // Each of the four ids defaults to 0, which is not a valid resource id, so
                    // callers must supply all four arrays.
                    int filesResId = intent.getIntExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveFileAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // now append the new data
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's items, and
                                // addTracks adds the resource arrays after them.
                                expander.files = loadedPlaylist.files;
                                expander.titles = loadedPlaylist.titles;
                                expander.descriptions = loadedPlaylist.descriptions;
                                expander.trackTypes = loadedPlaylist.trackTypes;
                                expander.ownerClassName = loadedPlaylist.ownerClassName;

                                // The new playlist is built by the expander, which was given the
                                // current playlist's id and title.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during building takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before the broadcast is
                        // sent.
                        AudioService.onPlaylistExpanded(playlist);

                        // send broadcast
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the broadcast, and its SAVING and then SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (saveFileAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
