/*
 * Lists a playlist of audio tracks and drives playback through a bound AudioService. On create,
 * the playlist is either requested from Audio499251_PlaylistManager as a saved file, or built at
 * once from resource arrays. The local broadcast receiver takes the manager's results and the
 * service's state changes, syncs the playlist into the service and redraws the player bar.
 * progressUpdater repeats that redraw each second while playing. Choosing track info opens a
 * progress dialog whose preparation starts a lookup chosen by track kind. The nested helpers then
 * fill the shared trackInfo fields and show the info dialog.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third audio screen. Its playlist is loaded, expanded, saved and refreshed through
 * Audio499251_PlaylistManager, played through AudioService, and each track's info is looked up
 * through the nested track-info helpers.
 */
public class Audio499251 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds the info dialog
     * for INFO_DIALOG and a progress dialog for any other id.
     */
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Group of the track-info context item. The item's id carries the track position so
     * onContextItemSelected can find the track again.
     */
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Key prefix for extras sent to or received from AudioService, such as EXTRA + "TRACK_INDEX"
     * and EXTRA + "ERROR_MESSAGE".
     */
    private static final String EXTRA = "com.melrolio.KirkFranklinMusic.extra.";
    /**
     * Key prefix for the playlist manager's extras, such as the resource array ids and the maximum
     * age.
     */
    private static final String MANAGER_EXTRA = "com.melrolio.KirkFranklinMusic.PlaylistManager.extra.";
    /**
     * The same file name is passed to both load and save-after-expand, so a later load reads what
     * an expansion saved.
     */
    private static final String PLAYLIST_FILE = "Audio499251_playlist.json";
    private static final String PLAYLIST_KEY = "Audio499251/playlist_936267_456237_499251";
    /** A saved playlist older than a day is expanded again. */
    private static final long MAX_PLAYLIST_AGE = 24L * 60L * 60L * 1000L;

    /**
     * matchesTheme returns true for "material", so isParentReachable, which asks about exactly
     * that name, always enables Up.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Carries progressUpdater and the dialog runnables. onStop and each updatePlayer call remove
     * pending progress updates.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the service connects; every use first checks it or isActive.
     */
    private AudioService audioService;
    /**
     * Prevents a second bind in onStart and an unbind without a bind in onStop.
     */
    private boolean serviceBound;
    /**
     * Null until the manager answers or the resource build finishes; the receiver replaces it
     * whenever a loaded or expanded playlist arrives.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Null until the options menu exists. setRefreshing therefore keeps the flag in refreshing,
     * and onCreateOptionsMenu applies it again.
     */
    private MenuItem refreshItem;
    private boolean refreshing;

    // Track info dialog, filled by showTrackInfo and the track-info helpers
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true each time one of the info paths opens the info dialog, and false when its OK button
     * is pressed.
     */
    boolean showingTrackInfo;
    /** A live stream url whose lookup failed; it is not looked up again. */
    volatile String lastFailedUrl;
    /**
     * The track chosen in the context menu. onPrepareDialog reads it for the progress dialog, and
     * each info path clears it.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so onDestroy can cancel it; cleared when its result is shown.
     */
    private InfoTask infoTask;
    /**
     * Applied to the info view on every prepare; each info path resets it to 0 first.
     */
    private int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for INFO_DIALOG. onPrepareDialog relies on that having run before
     * the info dialog's first prepare.
     */
    private View trackInfoView;

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null, which is why the next line checks audioService
            // before syncing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Syncs only when both sides exist; if the playlist arrives later, the receiver does
            // the sync.
            if (audioService != null && playlist != null) syncServicePlaylist();
            // Also runs with no service, drawing the idle bar: play shown, no-track title, seek
            // bar at 0.
            updatePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the last audioService reference stays.
            serviceBound = false;
        }
    };

    /** The player's state and the playlist manager's results. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio499251_PlaylistManager.PLAYLIST_LOADED_BROADCAST.equals(action)
                    || Audio499251_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                // Loaded and expanded results are both read from the manager's static loaded
                // playlist, not from the intent.
                playlist = Audio499251_PlaylistManager.getLoadedPlaylist();
                if (audioService != null) syncServicePlaylist();
                setRefreshing(false);
                showList();
            }
            else if (Audio499251_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // No saved playlist young enough, so the track arrays are expanded; the spinner
                // keeps spinning.
                expandPlaylist();
            }
            else if (Audio499251_PlaylistManager.PLAYLIST_ERROR_BROADCAST.equals(action)) {
                // The spinner stops and the current playlist, if any, stays on screen.
                setRefreshing(false);
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the track title until the next updatePlayer.
                setText(R.id.track_title, intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
            else if (isActive()) {
                // The remaining actions (state, now-playing text, position) redraw the bar only
                // while the service plays this playlist.
                updatePlayer();
            }
        }
    };

    /**
     * updatePlayer posts this again one second later while playing. That loop ends when playback
     * stops, or when onStop or the next updatePlayer removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlayer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout and toolbar first, so the views and action bar looked
        // up below exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio499251_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        musicControls.setLayoutResource(R.layout.music_controls);
        // The inflated controls get no id of their own; their children are still found by their
        // ids through the activity.
        musicControls.setInflatedId(View.NO_ID);
        musicControls.inflate();
        // All six player controls are routed to onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updatePlayer's own setProgress also calls this with fromUser false, so only a
                // user drag seeks.
                if (fromUser && isActive()) audioService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Eight actions: four from the playlist manager and four from the player.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio499251_PlaylistManager.PLAYLIST_LOADED_BROADCAST,
                Audio499251_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST, Audio499251_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST,
                Audio499251_PlaylistManager.PLAYLIST_ERROR_BROADCAST, "com.melrolio.KirkFranklinMusic.broadcast.STATE_CHANGED",
                "com.melrolio.KirkFranklinMusic.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.melrolio.KirkFranklinMusic.broadcast.POSITION_CHANGED", "com.melrolio.KirkFranklinMusic.broadcast.ERROR"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered for the whole activity lifetime and unregistered in onDestroy.
        broadcastManager.registerReceiver(receiver, filter);

        if (Playlist.isExpandable(this, R.array.Audio499251_track_types, R.array.Audio499251_track_files)) {
            // A saved playlist younger than a day is loaded; otherwise the manager answers
            // PLAYLIST_NOT_LOADED and the playlist is expanded.
            setRefreshing(true);
            // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            startService(Audio499251_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE)
                    .putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE));
        }
        else {
            // The track list is built directly with the same expander settings, so the list is
            // shown at once without a manager round trip.
            playlist = expander().fromResources(this, R.array.Audio499251_track_files, R.array.Audio499251_track_titles,
                    R.array.Audio499251_track_descriptions, R.array.Audio499251_track_types).build();
            showList();
        }
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding starts in onStart and ends in onStop, so the service is held only while the
        // screen is visible.
        if (!serviceBound) {
            bindService(new Intent("com.melrolio.KirkFranklinMusic.audio.action.START", null, this, AudioService.class),
                    audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the one-second redraw loop while the screen is not visible.
        handler.removeCallbacks(progressUpdater);
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and any running track-info lookup cancelled before the
        // activity goes away.
        broadcastManager.unregisterReceiver(receiver);
        if (infoTask != null) infoTask.cancel(true);
        super.onDestroy();
    }

    private Playlist.PlaylistExpander expander() {
        // A fresh expander on each call, set to this screen's key, automatic expansion and this
        // class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    /** The manager builds the playlist from the track arrays, downloading its remote playlists, and saves it. */
    private void expandPlaylist() {
        // An expander-built playlist is stored as the manager's loaded playlist before the EXPAND
        // request starts.
        Audio499251_PlaylistManager.setLoadedPlaylist(expander().build());
        // Sends the four track resource arrays, the file name and the save flag.
        startService(new Intent(Audio499251_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio499251_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio499251_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio499251_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio499251_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio499251_track_types)
                .putExtra(Audio499251_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILE)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The spinner runs until an EXPANDED or ERROR broadcast arrives.
        setRefreshing(true);
    }

    /** Hands the playlist to the service, or takes over where the service plays the same playlist. */
    private void syncServicePlaylist() {
        // Three cases. If the service has no tracks, it gets this playlist. If it holds the same
        // playlist as a different copy, this copy takes its current index and play state and
        // replaces it. Otherwise the service is left alone. For example, if the service is on the
        // item at index 3 of an older copy, this copy's current index becomes indexOf that item.
        Playlist playing = audioService.getPlaylist();
        if (playing == null || playing.size() == 0) {
            audioService.setPlaylist(playlist);
        }
        else if (playlist.isSamePlaylist(playing) && !playlist.isIdentical(playing)) {
            playlist.setCurrentIndex(playlist.indexOf(audioService.getCurrentItem()));
            playlist.playbackState = audioService.getPlayState();
            audioService.setPlaylist(playlist);
        }
    }

    private boolean isActive() {
        // True only when both objects exist and the service's playlist counts as this same
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showList() {
        // The first call creates the adapter; later calls swap the playlist into it.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio499251));
        }
        else {
            adapter.setPlaylist(playlist);
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** The player bar: title, times and buttons follow the service while it plays this playlist. */
    private void updatePlayer() {
        // Removing first keeps at most one redraw queued.
        handler.removeCallbacks(progressUpdater);
        boolean active = isActive();
        boolean playing = active && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        String title = active ? audioService.getNowPlayingText() : null;
        setText(R.id.track_title, title != null && title.length() > 0 ? title : getString(R.string.no_track));
        // Both values are -1 when inactive. The seek bar clamps them to 0, while TimeFormatter
        // receives the raw values.
        int duration = active ? audioService.getDuration() : -1;
        int position = active ? audioService.getPosition() : -1;
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        setText(R.id.time_current, TimeFormatter.format(position));
        setText(R.id.time_total, TimeFormatter.format(duration));
        if (playlist != null) {
            // Full opacity marks an active mode: shuffle when SHUFFLE, repeat unless OFF, and
            // ONE_TRACK also swaps the repeat icon.
            findViewById(R.id.indicator_shuffle).setAlpha(playlist.shuffleMode == Playlist.PlaylistMode.SHUFFLE ? 1f : 0.4f);
            ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
            repeat.setAlpha(playlist.repeatMode == Playlist.RepeatMode.OFF ? 0.4f : 1f);
            repeat.setImageResource(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        }
        // Every row is rebound on every redraw, including each one-second tick while playing.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        // Reposts only while playing, which keeps the seek bar and times moving.
        if (playing) handler.postDelayed(progressUpdater, 1000);
    }

    private void sendToService(String action, int trackIndex) {
        // The service gets this playlist, a zero retry count and auto-start off before the command
        // arrives. The track index is -1 from the buttons and the row position from list clicks.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        startService(new Intent(action, null, this, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, a missing service or a missing playlist make the click do nothing.
        if (position >= 0 && audioService != null && playlist != null) {
            sendToService(audioService.getActionPlay(), position);
        }
    }

    @Override
    public void onClick(View view) {
        // The buttons do nothing until the service is bound and a playlist exists.
        if (audioService == null || playlist == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            sendToService(audioService.getActionPlay(), -1);
        }
        else if (id == R.id.pause) {
            sendToService(audioService.getActionPause(), -1);
        }
        else if (id == R.id.prev) {
            sendToService(audioService.getActionPrevious(), -1);
        }
        else if (id == R.id.next) {
            sendToService(audioService.getActionNext(), -1);
        }
        else if (id == R.id.indicator_shuffle) {
            playlist.shuffleMode = playlist.shuffleMode == Playlist.PlaylistMode.SHUFFLE
                    ? Playlist.PlaylistMode.SEQUENTIAL : Playlist.PlaylistMode.SHUFFLE;
            // Only switching into SHUFFLE reshuffles; switching back does not reorder.
            if (playlist.shuffleMode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
            updatePlayer();
        }
        else if (id == R.id.indicator_repeat) {
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF
            playlist.repeatMode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % Playlist.RepeatMode.values().length];
            updatePlayer();
        }
    }

    /** Only track info: this screen offers no download, cache or sound menus. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Groups 11 through 19 are removed before the single track-info entry is added.
        for (int group = 11; group <= 19; group++) menu.removeGroup(group);
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != TRACK_INFO_GROUP) return super.onContextItemSelected(item);
        // A bad position leaves pendingItem null, which the progress dialog's prepare turns into
        // an error toast.
        pendingItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // Showing the progress dialog runs onPrepareDialog, which is where the lookup starts.
        showDialog(PROGRESS_DIALOG);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Applies a refresh state that was set before the menu existed.
        setRefreshing(refreshing);
        // The base three-argument version appends the About item.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always expands again, regardless of the saved file's age.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setRefreshing(boolean refreshing) {
        // Stored so a menu created later shows the same state.
        this.refreshing = refreshing;
        if (refreshItem == null) return;
        if (refreshing) MenuItemCompat.expandActionView(refreshItem);
        else MenuItemCompat.collapseActionView(refreshItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it.
        if (id == INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        // Indeterminate, because the lookup gives no progress.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        return progress;
    }

    /** The info dialog shows each section that has a value; the progress dialog starts the lookup. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Restores trackInfoScrollY, which the info paths have just reset to 0.
            trackInfoView.scrollTo(0, trackInfoScrollY);
            return;
        }
        // Lookup choice: no item gives an error toast; a live stream gets a Shoutcast query; an
        // asset has its tags read from the asset file; anything else has its tags read remotely.
        AudioItem item = pendingItem;
        if (item == null) {
            // Posted so the progress dialog is removed after this prepare returns.
            handler.post(new TrackInfoErrorRunnable(this));
        }
        else if (item.type.isLiveStream()) {
            // A stream that already failed shows only its title and description, without a new
            // query.
            if (item.url.equals(lastFailedUrl)) {
                showTrackInfo(item, DownloadResult.empty());
                return;
            }
            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackDownloadListener(this, item));
            infoTask = task;
            task.execute(item.url);
        }
        else if (item.isAsset()) {
            try {
                AssetTagTask task = new AssetTagTask(new TrackInfoCallback(this, item));
                infoTask = task;
                // With folder "music" and url "a.mp3" the asset is "music/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                task.execute(getAssets().openFd(playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url));
            }
            catch (IOException e) {
                // If the asset cannot be opened, a posted fallback shows title and description
                // only.
                infoTask = null;
                handler.post(new EmptyTrackInfoRunnable(this, item));
            }
        }
        else {
            RemoteTagTask task = new RemoteTagTask(new TrackInfoCallback(this, item));
            infoTask = task;
            task.execute(item.url);
        }
    }

    private void showSection(int heading, int line, int text, String value) {
        // A null or empty value hides the heading, line and text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setVisibility(visibility);
        textView.setText(value);
    }

    /** Shows a live stream's status, or the title alone for DownloadResult.empty(). */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared on the calling thread; the dialog work below is posted to the handler.
        infoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG);
                String newline = System.getProperty("line.separator");
                // With a result other than DownloadResult.empty() and a song title, e.g. "Station
                // A" and "Song B", the title becomes "Station A", a blank line, then "Song B".
                trackInfoTitle = result != DownloadResult.empty() && result.getSongTitle().length() > 0
                        ? item.title + newline + newline + result.getSongTitle() : item.title;
                // A nonzero status shows online, zero shows offline. Listeners, peak, maximum and
                // bitrate follow, one per line.
                trackInfoShoutcast = result == DownloadResult.empty() ? "" : getString(result.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                        + getString(R.string.metadata_bitrate, result.bitrate);
                // Stream info has no tags, so the tag sections are blanked and hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(INFO_DIALOG);
            }
        });
    }

    /** The track-info helpers' steps: the lookup is over, nothing waits on it, and the new info opens at the top. */
    void clearInfoTask() {
        infoTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void setContentView() {
        // The layout must hold the toolbar, the music_controls stub, the recycler, the seek bar
        // and contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio499251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class tries these names in order for Up.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.matchesTheme(this, "material");
    }

    /**
     * Live-stream callback: success goes to showTrackInfo, which posts the dialog work.
     */
    static final class TrackDownloadListener implements DownloadListener2 {

        final Audio499251 audio;
        final AudioItem audioItem;

        TrackDownloadListener(Audio499251 audio, AudioItem audioItem) {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public final void onDownloadComplete(DownloadResult result) {
            audio.showTrackInfo(audioItem, result);
        }

        @Override
        public final void onDownloadFailed(String url, int responseCode) {
            // Only codes -3 and -1 store the url in lastFailedUrl. Any other code leaves the
            // previous value.
            if (responseCode == -3  ||  responseCode == -1) {
                audio.lastFailedUrl = url;
            }
        }

    }

    /**
     * Tag callback for the asset and remote lookups; it removes the progress dialog, fills the
     * fields and shows the info dialog directly.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Audio499251 audio;
        final AudioItem audioItem;

        TrackInfoCallback(Audio499251 audio, AudioItem audioItem) {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(PROGRESS_DIALOG);
            audio.clearInfoTask();
            audio.trackInfoTitle = audioItem.title;
            // A null trackInfo blanks artist, album and year so nothing from an earlier track remains.
            // The Shoutcast text is always cleared.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = audioItem.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.clearPendingItem();
            audio.showDialog(INFO_DIALOG);
        }

    }

    /**
     * Posted on the handler when the asset cannot be opened, so the dialog swap happens after
     * onPrepareDialog returns.
     */
    static final class EmptyTrackInfoRunnable implements Runnable {

        final Audio499251 audio;
        final AudioItem audioItem;

        EmptyTrackInfoRunnable(Audio499251 audio, AudioItem audioItem) {
            this.audio = audio;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Fallback with only title and description. Unlike the loaded path,
            // clearPendingItem runs before the fields are assigned.
            audio.removeDialog(PROGRESS_DIALOG);
            audio.clearInfoTask();
            audio.clearPendingItem();
            audio.trackInfoTitle = audioItem.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = audioItem.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(INFO_DIALOG);
        }

    }

    /**
     * Posted when the chosen track could not be found, so the progress dialog is removed after its
     * prepare returns.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio499251 audio;

        TrackInfoErrorRunnable(Audio499251 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(PROGRESS_DIALOG);
            // Audio499251 serves as the Context for the toast. The progress dialog is dismissed first.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }

}
