/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and stores each phase in a private SharedPreferences key so other components can read it
 * through the static status checks. Loading reads a file through Playlist.PlaylistLoader, rejects
 * it when its saved time is too old, and hands the result to AudioService before broadcasting.
 * Expanding builds a new playlist from the static loadedPlaylist plus four string-array resources,
 * and can then save it. Cancel intents are caught in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks between steps. Every outcome goes out as a local broadcast
 * carrying the status name, the filename or the playlist id.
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
 * This class runs in an independent thread and manages the loading,
 * expanding and saving of playlists for AudioService
 */
public class Audio499251_PlaylistManager extends IntentService
{
	/**
	 * Status is persisted rather than kept only in the instance, so the static readers below can
	 * check it with just a Context.
	 */
	private static final String PREFS_NAME = "com.melrolio.KirkFranklinMusic.Audio499251.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private static final String ACTION_PREFIX = "com.melrolio.KirkFranklinMusic.Audio499251.PlaylistManager.";
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.melrolio.KirkFranklinMusic.PlaylistManager.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	protected static final String PLAYLIST_LOADED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_EXPANDED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String PLAYLIST_SAVED_BROADCAST =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_ERROR_BROADCAST =
		ACTION_PREFIX + "broadcast.ERROR";
	protected static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	protected static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default age limit when a load intent carries no
	 * MAX_AGE extra; a value of 0 turns the stale check off.
	 */
	private static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Static, so it outlives the service instance; EXPAND and SAVE both read it, and it is
	 * replaced on a successful load or expand and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Passes an age limit of 0, so a load started this way accepts a file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio499251_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	public Audio499251_PlaylistManager() {
		super("Audio499251_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a loader or expander that the worker is running now; the CANCEL intent is still queued
		// afterwards and does nothing in onHandleIntent.
		if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is running during SAVING is doing a save, so destroying the service does
		// not cancel it.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			long maxStaleMillis;
			String filename = null;
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is set first so that a failure at any later step overwrites it with a
				// specific status.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				maxStaleMillis = intent.getLongExtra(
					MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxStaleMillis);
					// A loaded playlist is reported only if none of the three cancel signals is
					// set; otherwise the result becomes CANCELLED_LOADING even when the read
					// succeeded.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoadSucceeded(filename, playlist);
						} else {
							// The broadcast carries whatever status loadPlaylist left, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastLoadFailed(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works from the static playlist as it is at this moment, and fails with
				// ERROR_EXPANDING if nothing has been loaded yet.
				Playlist originalPlaylist = loadedPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				// The caller must supply all four array ids, because a missing extra reads as 0
				// and getStringArray needs a real resource id.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(saveFilename)) &&
					(intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the original's id and title, and the metadata
							// copied below, so only the tracks come from the resources.
							expander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.category = originalPlaylist.category;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								playlist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked after building, and it wins even if a playlist was
				// produced.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which also becomes loadedPlaylist
					// through broadcastExpandSucceeded.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpandSucceeded(playlist);
					// The save runs on the same worker thread after the broadcast, so status goes
					// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// This saves the static playlist; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error, each with
	 * its own status; a cancel leaves LOADING for the caller to replace. The loader is kept in a
	 * field so that onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Age is the request start time minus the saved time. With the 86,400,000 ms
				// default, a file saved 90,000,000 ms earlier is stale, and a saved time in the
				// future gives a negative age, which is also stale.
				long elapsedTime = startTime - loader.savedTimeMillis;
				if ((maxStaleMillis > 0L) && ((elapsedTime < 0L) ||
					(elapsedTime > maxStaleMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent broadcasts the load.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist original, String filename) {
		if ((original == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This assignment replaces the field that onDestroy checks; while status is SAVING, that
		// check leaves this loader running.
		loader = new Playlist.PlaylistLoader(original);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaveSucceeded(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastLoadSucceeded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is updated before sendBroadcast, so receivers that call
			// getLoadedPlaylist see the new playlist.
			loadedPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastLoadFailed(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpandSucceeded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaveSucceeded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when the
	 * caller knows them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * These read the persisted value, so they reflect the last committed setStatus call even when
	 * asked from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return  (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
			// valueOf throws if the stored string is not a PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code replace the playlist that EXPAND and SAVE operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
