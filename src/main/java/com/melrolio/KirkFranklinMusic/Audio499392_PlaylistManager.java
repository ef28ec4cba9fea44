/*
 * Loads, expands and saves one playlist on the IntentService's single worker thread, and reports
 * each outcome as a local broadcast. Every step writes its PlaylistStatus to SharedPreferences, so
 * other components can read progress through the static getStatus, isLoading, isExpanding and
 * isSaving helpers without binding to the service. A successful load or expand stores the result
 * in the static currentPlaylist, which later EXPAND and SAVE requests read, so a LOAD has to
 * succeed before either of them can do anything useful. CANCEL is handled on the main thread in
 * onStartCommand, so it can reach work that is already running.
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

public class Audio499392_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcast names are built from PREFIX, while intent extras are built from
	 * EXTRA_PREFIX, so senders and receivers must use these exact strings.
	 */
	private static final String PREFIX				  = "com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.";
	private static final String EXTRA_PREFIX		  = "com.melrolio.KirkFranklinMusic.PlaylistManager.";

	private static final String ACTION_CANCEL		  = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND		  = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE			  = PREFIX + "action.SAVE";
	private static final String ACTION_LOAD			  = PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			 + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = PREFIX
			 + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = PREFIX
			 + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX
			 + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR		  = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME		  = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID	  = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS_ORDINAL  = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID	  = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREFS_NAME			   = "com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager";

	private static final String KEY_STATUS_ORDINAL	   = "STATUS";

	/**
	 * Static, so one playlist is shared by every instance and by the static accessors; it is
	 * replaced only after a load or expand succeeds.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	 loader;
	private volatile Playlist.PlaylistExpander	 expander;
	private volatile boolean	 cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError sends its name.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	public Audio499392_PlaylistManager()
	{
		super("Audio499392_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null unless the file loads without failure or cancellation and is young enough. For
	 * example, with maxAgeMillis 86400000 and a save 25 hours ago, age is 90000000, which is over
	 * the limit, so the status becomes STALE. A maxAgeMillis of 0 or less skips the age test, and
	 * a negative age (saved time later than now) also counts as STALE. If the loader was cancelled
	 * without failing, the status stays LOADING and the caller's cancellation check decides.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.savedTimeMillis;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						this.setStatus(PlaylistStatus.STALE);
						result = null;
					} else
					{
						result = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, and any IOException from the save all end in
	 * ERROR_SAVING plus an error broadcast; only success returns early with SAVED and a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the enum name and uses commit rather than apply, so the write finishes before the
	 * next step and a static getStatus call from another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS_ORDINAL, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS_ORDINAL, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the persisted name back into the enum; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS_ORDINAL))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS_ORDINAL,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = (getStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * EXPANDING also counts as saving, because an expand can finish with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio499392_PlaylistManager.ACTION_LOAD, null, context,
				Audio499392_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 makes loadPlaylist skip its age test, so the file is read however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// force load without consideration
														// of age
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL set the flags while
	 * an earlier request is still running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio499392_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so destroying the service does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				 && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio499392_PlaylistManager.ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so it wins over any playlist returned.
					if (cancelled || (loader != null && loader.isCancelled())
							 || (expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null)
					{
						// The status sent names the reason: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS_ORDINAL, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on this success path.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio499392_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist initialPlaylist = currentPlaylist;
				String initialPlaylistId = null;
				String expandedPlaylistId = null;
				// Expanding builds on the playlist from an earlier load; without one the request
				// ends in ERROR_EXPANDING.
				if (initialPlaylist != null)
				{
					initialPlaylistId = initialPlaylist.id;
					// Each id defaults to 0 when the extra is absent, and each id is passed to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename)
							 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									 false);
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					} else if (initialPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(initialPlaylist.id,
									initialPlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the artist, genre, album, artwork
								// and owner of the playlist it was built from.
								expander.artist = initialPlaylist.artist;
								expander.genre = initialPlaylist.genre;
								expander.album = initialPlaylist.album;
								expander.artwork = initialPlaylist.artwork;
								expander.ownerClassName = initialPlaylist.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					} else
					{
						if (playlist != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before the broadcast is
							// sent and before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(Audio499392_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedPlaylistId = playlist.id;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after EXPANDED is set, so the final status becomes
							// SAVED or ERROR_SAVING.
							if (savePlaylist)
								savePlaylist(playlist, filename);
						} else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, initialPlaylistId);
						}
					}
				} else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
				}
			} else if (Audio499392_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last successful load or expand left; if there is
				// none, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio499392_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Lets receivers build the same broadcast action names outside this class.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
}
