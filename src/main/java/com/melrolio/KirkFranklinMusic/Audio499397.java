package com.melrolio.KirkFranklinMusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and also the list adapter's
 * item-click and context-menu listener, so the adapter reports a row position back to onItemClick
 * and onCreateContextMenu. Most decisions compare the local playlist with the service's playlist
 * through isSamePlaylist, to tell whether the controls reflect this list or one that another
 * screen started.
 */
@SuppressWarnings({ "UnusedParameters", "AccessStaticViaInstance" })
public class Audio499397
        extends com.melrolio.KirkFranklinMusic.AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {

    /* -------------------- Constants -------------------- */

    private static final String STATUS_TEXT = "StatusText";

    // Name of the shared-preferences file that holds the shuffle and repeat modes; it is separate
    // from the activity's own getPreferences file, which holds the list position and player state
    // written by saveListPosition.
    private static final String APP_PREFS_NAME = "com.melrolio.KirkFranklinMusic.AudioActivity";

    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. loadPlaylist passes it as the maximum age of
    // the saved playlist file on a fresh start and when onRestart finds the status SAVED; onCreate
    // passes 0 instead when a track info dialog was showing or being fetched.
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    // Keys in the activity's getPreferences file, all written together by saveListPosition; in
    // this class only LIST_INDEX is read back, by refreshList, to restore the scroll position.
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    // Keys in the APP_PREFS_NAME file holding enum constant names; setShuffleMode and
    // setRepeatMode write them and getShuffleMode and getRepeatMode parse them with valueOf, so a
    // stored name must match a constant exactly.
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Request code of the system write-settings screen, matched in onActivityResult; it differs
    // from 1 to 3, which are used as runtime permission request codes.
    private static final int PERM_WRITE_SETTINGS = 50;

    // Request codes for setting a track as a system sound
    private static final int REQUEST_SET_RINGTONE = 1;
    // Each value is stored in permissionRequestCode while a permission is pending and is also the
    // request code passed to requestPermissions; onRequestPermissionsResult and
    // setAsSoundWithPermission map 1, 2 and 3 back to the RingtoneManager ringtone, notification
    // and alarm types.
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Ids of the two managed dialogs: showing PROGRESS_DIALOG makes onPrepareDialog start the info
    // lookup for pendingItem, and INFO_DIALOG displays the result that showTrackInfo stored in the
    // trackInfo fields.
    private static final int INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /* -------------------- Static fields -------------------- */

    private static AndromoActivity.ThemeChecker navigationChecker = new AndromoActivity.ThemeChecker();

    private static boolean sharedFlag = true;

    /* -------------------- Data fields -------------------- */

    int appNameResId = -1;

    // These two hold a sound request across the permission dialogs and the write-settings screen;
    // -1 means nothing is pending. The cancel paths, the granted path of setAsSoundWithPermission
    // and onRequestPermissionsResult set both back to -1.
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    // Set only when onToolbarSwatchReady receives a real color; used as the background of the
    // music controls bar.
    private int toolbarColor;

    // Read again from PodcastPreferences on each onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // Mirrors the text last given to setTrackTitle and is saved under STATUS_TEXT; several checks
    // compare it with the no_track string to tell a real title from the placeholder.
    private String statusText;

    private LocalBroadcastManager broadcastManager;

    // One Toast is created lazily by showToast and reused, its text replaced on each call.
    private Toast toast = null;

    // ARGB colors, white with alpha 0xDF; they stay in effect until applyColorTheme derives tints
    // from the toolbar theme or from the swatch text color.
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    // AudioService
    private AudioService audioService;
    // serviceBound is true from onServiceConnected until onStop unbinds or the service
    // disconnects; bindRequested stays true while a bind is in flight so onStart and playTrack do
    // not bind a second time, and onStop clears both.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Set in cacheConnection; when the service is not bound, the context-menu cache actions fall
    // back to starting AudioCacheService with an intent.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Each receiver is created and registered in onStart and unregistered and set to null in
    // onStop; a null field means it is not registered.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // All five start true; each of the first four gates a context-menu entry both where the menu
    // is built and where the selection is handled, and shareMenuEnabled decides whether the
    // options-menu share item is kept.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Flips on every blinker tick, so the elapsed-time text alternates between shown and hidden
    // while playback is paused; stopBlinking leaves it shown.
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // player UI
    private final Handler handler = new Handler();
    // Refreshes the seek bar and elapsed time once, then reposts itself after 1000 ms only while
    // the service reports playing, so the chain ends by itself after a pause or stop and
    // updatePlayerUi starts it again.
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            int elapsed;
            // The service reference is cleared in onDestroy, so a tick still queued after that
            // does nothing.
            if (audioService == null) return;

            if (seekBar != null) {
                elapsed = audioService.getPosition();
                // getPosition returns -1 when no position is available; the time text then reads
                // 0:00.
                if (elapsed != -1) {
                    seekBar.setProgress(elapsed);
                    setCurrentTimeText(TimeFormatter.format(elapsed));
                }
                else {
                    seekBar.setProgress(elapsed);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Seek bar and enclosing controls
    private TextView trackTitleView;
    // seekBar is set to null in onStop and looked up again by updatePlayerUi, so code that runs
    // between onStop and the next onStart sees null.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info dialog
    private View trackInfoView;
    // The trackInfo fields hold the contents of the info dialog, so onPrepareDialog can fill it
    // and onSaveInstanceState and onCreate can carry it across activity recreation.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // True from showTrackInfo until the info dialog is confirmed or cancelled; a restored true
    // makes onCreate accept a saved playlist file of any age.
    boolean showingTrackInfo;
    // Track whose info is being fetched: set before PROGRESS_DIALOG is shown, read by
    // onPrepareDialog and saved as a Parcelable, so a recreated activity still knows a lookup was
    // in progress.
    AudioItem pendingItem;
    // The running info lookup; cancelling the progress dialog and onDestroy cancel it, and
    // showTrackInfo clears it when a result arrives.
    InfoTask infoTask;
    // Compared with a live stream's URL by isNewUrl; an equal URL skips the server query and the
    // dialog shows the title only. Saved and restored under the key "LastBad7Html".
    volatile String lastFailedUrl;

    // Playlist data
    private Playlist playlist;
    // Decided from the track resources in onCreate: true means the playlist comes from the
    // playlist manager through load and expand and is saved again in onStop and reloaded in
    // onRestart, false means it is built directly from resources.
    private boolean playlistExpandable;
    // When true, track 0 starts once both the playlist and the service are known; onCreate sets it
    // to false and each consumer clears it after use.
    private boolean playFirstOnConnect;

    // UI elements
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCache cacheRef;
    // Track index from the starting intent's "AutoPlayTrack" extra, -1 for none; consumed once by
    // whichever of onServiceConnected and refreshList first finds both a playlist and a service.
    private int autoPlayTrack = -1;
    // needRefreshAction decides whether the refresh menu item is kept; progressRunning records a
    // refresh animation requested before the menu existed, so onCreateOptionsMenu can start it
    // once the item is there.
    private boolean needRefreshAction;
    private boolean progressRunning;
    // Null until the options menu is created and whenever refresh has been removed from it.
    private MenuItem refreshItem;

    // Cache maintenance
    private CacheSyncTask cacheTask;

    // State management
    private boolean retainingInstance;

    // Display rotation monitoring
    private int displayRotation = -1;

    // Runs on each bind: takes the AudioService from the binder's serviceRef, updates the controls
    // and then reconciles the service's playlist with this screen's one.
    private final ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            final AudioService service = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioService = service;
            serviceBound = true;

            // Runs before the playlist reconciliation, so the controls first show whatever the
            // service is doing now.
            updatePlayerUi();

            // A service paused on this playlist resumes the blinking time display that a fresh
            // screen would otherwise lack.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getPlayState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service has no playlist or an empty one, this screen's list is handed over
            // without starting playback; if it holds the same playlist, this screen adopts the
            // service's instance so the rows show the service's current index and state; a
            // different playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio499397.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if (Audio499397.this.playlist.isSamePlaylist(playlist)) {
                    // The field is replaced, so the local name playlist and this.playlist now
                    // refer to the same object.
                    Audio499397.this.playlist = playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A pending autoplay index wins over playFirstOnConnect, and both are cleared once
                // a track has been started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Indicators are taken from the preferences, not from the service, so they match the
            // options menu checks.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Once the cache service is bound it switches to "audio_cache.dat" and loads
    // "Audio499397_cache.dat", in that order, before the sync task runs; owner is set before
    // execute because doInBackground reads the playlist and both services through it.
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            final AudioCacheService service = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheService = service;
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio499397_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio499397.this;
            cacheTask.execute();
        }

        // The cache service is gone, so any cache reference taken from it is dropped too.
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };


    /* -------------------- Private methods -------------------- */

    private void applyColorTheme(int color) {
        // -1 means no color was supplied: the primary text color of the toolbar theme becomes the
        // active tint. If the theme attribute resolves to 0, activeTint keeps its previous value.
        if (color == -1) {
            // Use current toolbar theme color
            int toolbarParent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarParent != 0) {
                color = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarParent));
                activeTint = color;
            }
        }
        else {
            // Use new color
            activeTint = color;
        }

        // The inactive tint is the theme's secondary text color derived from the active tint,
        // falling back to the active tint when no toolbar theme resolves; only the shuffle and
        // repeat indicators receive it here.
        inactiveTint = activeTint;
        int toolbarParent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarParent != 0) {
            inactiveTint = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarParent), activeTint);
        }

        // Apply the tint to interactive elements
        ImageView viewIcon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps only the icon's shape from the drawable and paints it in the tint color.
        if (viewIcon != null)
            viewIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        viewIcon = (ImageView) findViewById(R.id.pause);
        if (viewIcon != null)
            viewIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        viewIcon = (ImageView) findViewById(R.id.prev);
        if (viewIcon != null)
            viewIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        viewIcon = (ImageView) findViewById(R.id.next);
        if (viewIcon != null)
            viewIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        viewIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (viewIcon != null)
            viewIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        viewIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewIcon != null)
            viewIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    // Does nothing when the layout has no shuffle indicator. SEQUENTIAL gets the shuffle icon in
    // the inactive tint, SHUFFLE keeps the current icon in the active tint, and any other mode
    // falls back to the inactive look.
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        int color;

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        switch (mode) {
            case SEQUENTIAL :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;

            case SHUFFLE :
                color = activeTint;
                break;

            default :
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
    // tint and ALL_TRACKS the repeat icon; the shared setColorFilter after the switch gives all
    // three their final tint.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) return;

        switch (mode) {
            case OFF :
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;

            case ONE_TRACK :
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;

            case ALL_TRACKS :
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeTint;
                break;

            default :
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // True only when the service reference is set, this screen has a playlist and the service
    // holds the same playlist; it decides whether the controls and broadcasts refer to this list.
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // From API 23 writing system settings needs the user's grant on the system settings screen,
    // which Settings.System.canWrite reports; earlier versions always allow it.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
    // false, which hides and refuses the ringtone action.
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Null or empty messages are ignored, so callers can pass a null message to change a mode
    // silently.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Both buttons go to the same listener, so callers switch on which to tell OK from Cancel;
    // back or an outside touch goes to the cancel listener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Marks position as current in the local playlist first, so the list selection moves even when
    // no service is bound; playback starts only when the adapter has an item there and the service
    // reference is set.
    private void playTrack(int position) {
        AudioListAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        adapter = (AudioListAdapter) recyclerView.getAdapter();

        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // The service gets this playlist with a zeroed retry count, then a play intent whose
        // TRACK_INDEX names the row; the same intent is used for binding when no binding exists
        // yet.
        if (item != null && audioService != null) {
            // Start playing now
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes updatePlayerUi's title check true, so the title
            // is replaced with the service's now-playing text, and setTrackTitle looks the view up
            // again.
            trackTitleView = null;
            // When unbound, the UI refresh waits for onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    // The intent carries only the file name; the playlist itself is handed over through
    // setCurrentPlaylist just before the service is started. The outcome arrives as PLAYLIST_SAVED
    // or ERROR.
    private void savePlaylist() {
        Intent intent = new Intent("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.SAVE", null,
                this, Audio499397_PlaylistManager.class);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME",
                "Audio499397_playlist.json");
        Audio499397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver,
    // which expands the playlist from the resources in the second case.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.LOAD", null,
                this, Audio499397_PlaylistManager.class);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME",
                "Audio499397_playlist.json");
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // The expand intent is built on the application context, and the playlist slot receives an
    // empty expander result carrying the key, current modes and owner class, before the resource
    // arrays are sent.
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio499397_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio499397/playlist_936267_456237_499397";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio499397_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource ids name parallel arrays of files, titles, descriptions and track
        // types, which the manager reads to build the list.
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio499397_track_files);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio499397_track_titles);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio499397_track_descriptions);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio499397_track_types);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME",
                "Audio499397_playlist.json");
        // Asks the manager to write the file after expanding, which is why the PLAYLIST_EXPANDED
        // branch of the receiver does not save.
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped by the receiver on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    // Creates the adapter once and afterwards only swaps the playlist into it, restores the scroll
    // position saved by saveListPosition, then handles a pending autoplay.
    private void refreshList() {
        boolean sameItemActive;

        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;

        final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

        // A null adapter means the first call; later calls reuse the adapter so its rows are
        // rebound rather than recreated.
        if (recyclerAdapter == null) {
            // Create list adapter and set the playlist into it
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio499397);
            recyclerView.setAdapter(adapter);
        }
        else {
            // Set the playlist into the existing list adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerAdapter;
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the saved position in the list
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The stored row index defaults to 0 when nothing has been saved.
        if (prefs != null) {
            final int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        // Start a pending autoplay when the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            // A pending track starts only when the service is stopped, or paused on a different
            // playlist; for example, when the service is paused on this same list the request is
            // dropped and autoPlayTrack still becomes -1, so the user's paused track is not
            // replaced.
            if (autoPlayTrack >= 0) {
                sameItemActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameItemActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstOnConnect) {
                // Same rule for playFirstOnConnect, which then starts track 0.
                sameItemActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameItemActive)) {
                    playTrack(0);
                }
            }
            else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    // Saves the first fully visible row, plus the playlist's playback state name and current index
    // when a playlist exists.
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
            if (pos == -1) pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // With the refresh item present the action view is expanded now; otherwise progressRunning is
    // set so onCreateOptionsMenu starts the animation once the item exists.
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    // Also clears the deferred request, so a menu created later does not start the animation.
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressRunning = false;
    }

    // Looks the seek bar up on every call because onStop drops it; nothing changes when the layout
    // lacks a seek bar.
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this playlist drives the controls; otherwise the else branch
            // resets them to the empty state.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is set or the
                    // placeholder is showing, so a title set by a broadcast survives later
                    // refreshes.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Restarts the once-a-second progress chain while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call; only user drags seek, only while
                // this list is active, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                // Also refreshes the rows so none of them keeps showing a playing or paused state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the item status display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Exactly one of play and pause is visible: pause only when show is true and the service holds
    // this playlist. For example show true while another screen's playlist plays still shows play.
    private void updatePlayPauseButtons(final boolean show) {
        // Show the pause button instead of the play button while this playlist is playing
        final boolean hidePlay = show && isCurrentPlaylistActive();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // statusText changes even when the view cannot be found, so the text is still saved with the
    // instance state.
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(statusText);
    }

    // The view is looked up once and kept; the blinker and stopBlinking use the same field.
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    // Only acts once the time view has been looked up, and always leaves it visible.
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // The track-info helpers' steps: the lookup is over, nothing waits on it, and the new info
    // opens at the top.
    void clearInfoTask() {
        infoTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Null is never new. A URL equal to lastFailedUrl is not fetched again.
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    // Clears the running lookup at once, so cancelling the progress dialog or saving the state no
    // longer sees a lookup in progress; the UI work is posted to the handler created with the
    // activity.
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        infoTask = null;
        pendingItem = null;

        // The progress dialog is removed before INFO_DIALOG is shown, so the two never appear
        // together.
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast;
                    // No result, or the shared empty result, shows the track title alone with no
                    // server section.
                    if (info == null || info == DownloadResult.empty()) {
                        // No stream metadata
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        // Stream server returned metadata
                        final String newline = System.getProperty("line.separator");
                        // A non-empty song title is appended after two line separators; for
                        // example title "Radio One" and song "Tune" give "Radio One", an empty
                        // line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? (item.title + newline + newline + info.getSongTitle()) : item.title;

                        // A nonzero status picks the online text; the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcast = getString((info.status != 0)
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections for every result shown through this method.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // dialog only when it is true.
                    showDialog(INFO_DIALOG);
                    isNewUrl(item.url);
                }
            });
        }
    }

    // Stores the request, explains it in a dialog and on OK opens the write-settings screen for
    // this package; onActivityResult picks the stored values up again when the user returns.
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
             new DialogInterface.OnClickListener() {
                // Any button other than OK drops the pending request, as does cancelling the
                // dialog.
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            Intent actionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            actionIntent.setData(Uri.parse("package:com.melrolio.KirkFranklinMusic"));
                            startActivityForResult(actionIntent, PERM_WRITE_SETTINGS);
                            break;

                        default :
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
        });
    }

    // Second gate after write-settings: storage permission. Already granted, the sound is set at
    // once and the pending request cleared; otherwise the request stays pending until
    // onRequestPermissionsResult.
    private void setAsSoundWithPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        // WRITE_EXTERNAL_STORAGE is requested because startSetRingtone only proceeds when external
        // storage is mounted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and OK
            // then asks for the permission using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio499397.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default :
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            else {
                // No rationale needed, so the system request goes out directly and its result is
                // dispatched by requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // Permission has already been granted
        switch (requestCode) {
            // Request codes 1 to 3 map to the RingtoneManager types; any other code sets nothing.
            case REQUEST_SET_RINGTONE :
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION :
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM :
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clearing here means a later permission result cannot repeat the same action.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Checks run in order: external storage mounted, a playlist present, a valid index, not a live
    // stream, and a phone for the ringtone type; each failure shows its own long toast.
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no file to copy, so it can never become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on devices without phone service.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; its result arrives as RINGTONE_SET or ERROR at SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Builds the share text. Non-empty artist, album and year are added in brackets, comma
    // separated, skipping empty ones; for example title "Song", artist "Band" and album "Live"
    // give "Song (Band, Live)".
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three present the title is used bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String extraInfo = title + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum) extraInfo += ", ";
                        if (hasAlbum) extraInfo += album;

                        if (hasYear) extraInfo += ", ";
                        if (hasYear) extraInfo += year;
                    }
                    else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear) extraInfo += ", ";
                        if (hasYear) extraInfo += year;
                    }
                    else if (hasYear) {
                        extraInfo += year;
                    }
                    title = extraInfo + ")";
                }

                // A shareable URL follows the title after one space.
                if (item.isShareableUrl()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    nowPlaying = title;
                }
            }
            else {
                // Without a title the URL alone is used, or an empty text when the URL is empty
                // too.
                String url = item.url;
                if (url != null && url.length() > 0)
                    nowPlaying = item.url;
            }
        }
        // The text, possibly empty, is always wrapped in the listening_to string.
        return getString(R.string.listening_to, nowPlaying);
    }

    // The named file rather than getPreferences, so the modes do not depend on which activity
    // reads them.
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A stored name is parsed with valueOf, which throws on a name that is not a RepeatMode
        // constant; with no stored value the default OFF is used.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null)
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        // The playlist and then the service are consulted only when no mode came from the
        // preferences.
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            else {
                if (audioService != null)
                    return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    // Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode shuffle = null;
        if (prefs != null)
            shuffle = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else {
                if (audioService != null)
                    return audioService.getShuffleMode();
            }
            return Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffle;
    }

    // Applies the mode to the service, the local playlist, the indicator and the preferences, in
    // that order, then shows the message if one was given.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service copy is updated only while a service reference is set; the preference keeps
        // the mode for later binds.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Switching to SHUFFLE reshuffles the local playlist at once; switching to SEQUENTIAL only
    // changes the mode field.
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
        }

        // The service's own playlist is reshuffled only when hasSameOrder reports that its order
        // differs from the local list, or when there is no local list.
        Playlist playlistCopy = audioService != null ? audioService.getPlaylist() : null;
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !playlistCopy.hasSameOrder(playlist) : true)) {
                playlistCopy.shuffle();
            }
        }
        // The indicator and the preferences are updated even when neither playlist exists.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Both callers assign the new playlist to the field before calling, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different playlist in the service is left alone, and the method returns
                    // without handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // Match the service track at its old position first, then anywhere in the list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item equals the current item.
                    // For example, if the index is 3 but item 3 differs from the playing track,
                    // the playing track is searched in the new list, first as an item and then by
                    // URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem listTrack = audioService.getCurrentItem();
                        if (listTrack != null) {
                            // A track found in neither way leaves index -1, and the new list keeps
                            // its own current index.
                            index = newPlaylist.indexOf(listTrack);
                            if (index == -1) index = newPlaylist.indexOfUrl(listTrack.url);
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Sync the playlist with the player state
                newPlaylist.playbackState = audioService.getPlayState();
            }
            // The new list replaces the service's list even when it was identical, with the retry
            // count reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Returns "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Converts the three RingtoneManager types into display names for the toasts.
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                nameId = R.string.alarm_sound;
                break;
            // Any other type throws; the callers in this class pass only the ringtone,
            // notification and alarm types.
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /* -------------------- Audio -------------------- */

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the shared theme checker matches the "material"
        // theme.
        return navigationChecker.matchesTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio499397_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // Ignores every broadcast while the service plays another playlist, so this screen's controls
    // only follow its own list.
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check is repeated per broadcast, because the service's playlist may change
            // between broadcasts.
            if (!isCurrentPlaylistActive()) return;

            if ("com.melrolio.KirkFranklinMusic.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.STATE");
                intent.getIntExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be an exact constant name; a missing or unknown
                // value makes it throw.
                switch (AudioService.PlaybackState.valueOf(playState)) {
                    case Preparing :
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before resetting.
                    case Stopped :
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop while the placeholder is kept, matching
                        // the NOW_PLAYING_TEXT_CHANGED rule below.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing :
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default :
                        break;
                }

                // Update the item status display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change refreshes the rows so their status icons follow the player.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melrolio.KirkFranklinMusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the placeholder; a real text that arrives after the
                // service has stopped, while a real title is still showing, is replaced by an
                // empty title.
                String status = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState s = audioService.getPlayState();
                    if (s == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        status = "";
                }
                setTrackTitle(status);
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melrolio.KirkFranklinMusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives the playlist manager's results and makes the returned playlist current for both the
    // list and, when allowed, the service.
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeat;
            Playlist.PlaylistMode shuffle;
            // Computed before the field is replaced, so it compares the service's list with the
            // previous local playlist: true when the service has no list or that same list.
            boolean startPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            String action = intent.getAction();
            if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Same playlist from existing file
                repeat = getRepeatMode();
                // The saved modes from the preferences override whatever the loaded file
                // contained.
                shuffle = getShuffleMode();
                // The loaded playlist arrives through the manager's current-playlist slot, not in
                // the intent.
                Playlist newPlaylist = Audio499397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes are set before syncServicePlaylist, so the service receives them with
                    // the list.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Set the loaded playlist into the audio service
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Create or update the saved playlist file
                    savePlaylist();

                    // The list is handed over again after the save, keeping the service on this
                    // playlist when it had none or the same one before.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlayState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same playlist from scratch
                repeat = getRepeatMode();
                // Same steps as PLAYLIST_LOADED except for the save, which the expand request
                // itself asked for.
                shuffle = getShuffleMode();
                Playlist newPlaylist = Audio499397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Set the expanded playlist into the audio service
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the loaded branch, the player controls are not refreshed here.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no playlist came back, so the animation never keeps running after
                // an expand.
                stopRefreshAnimation();
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // ending the refresh animation.
                String status = intent.getStringExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING :
                            break;

                        case ERROR_SAVING :
                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of all playlist items in line with the files on storage
     * and with the state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it on the background thread.
         */
        Audio499397 owner;

        /**
         * Returns whether any cache entry changed, which decides the list refresh in
         * onPostExecute; the work is skipped entirely without a playlist or a cache service.
         */
        protected final Object doInBackground(Object[] params) {
            if (owner.playlist != null && owner.cacheService != null) {
                boolean updateList = false;

                // When storage is not ready, every stored file counts as missing, so stored items
                // are marked unsaved and downloaded ones reset to NONE.
                final boolean cacheMedia = ConnectivityChecker.isStorageReady();
                final boolean downloadMedia = ConnectivityChecker.isDownloadAllowed();
                // With a bound player the loop also reconciles playing states; the else branch
                // below only checks files.
                if (owner.audioService != null) {
                    boolean playlistIsActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With another playlist active the empty item stands in for the playing track,
                    // and playlistIsActive is false, so no row is treated as current.
                    AudioItem nowPlaying = playlistIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;

                    int count = owner.playlist.size();
                    // The loop stops early when the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        isCurrent = item.isSameAs(nowPlaying);

                        // Items the cache service does not know are skipped by the file checks,
                        // but can still get a playing state below.
                        if (owner.cacheService.isCached(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                            if (cacheItem.stored) {
                                // Stored item whose file may be gone
                                boolean fileExists = cacheMedia && owner.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                // A stored item whose file is gone is marked unsaved; for example
                                // a file deleted outside the app clears its stored flag on the
                                // next sync.
                                if (!fileExists) {
                                    owner.cacheService.setItemSaved(url, false);
                                    updateList = true;
                                }
                            } else {
                                // A finished download becomes stored when its file exists,
                                // otherwise returns to NONE so it can be fetched again.
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Item has been downloaded
                                    boolean fileExists = cacheMedia && owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        owner.cacheService.setItemSaved(url, true);
                                    else
                                        owner.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                    updateList = true;
                                }
                            }

                            CacheItem.State state = cacheItem.state;
                            // Queued items are downloaded only when downloading is allowed, and
                            // only remote non-live tracks.
                            if (downloadMedia && (state == CacheItem.State.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.url);
                                }
                            } else if ((state == CacheItem.State.PLAYING)
                                    || (state == CacheItem.State.STREAMING)) {
                                // The player is no longer on this item
                                if (!playlistIsActive || !isCurrent) {
                                    // A row still marked playing or streaming that the player is
                                    // no longer on is set to STOPPED.
                                    owner.cacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                    updateList = true;
                                }
                            }
                        }

                        // Update the cache state for this item if it is in fact currently active
                        if (playlistIsActive && isCurrent) {
                            // The current track of the active list takes the service's live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // otherwise.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.State.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.State.PLAYING);
                                }
                                updateList = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.State.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the stored and downloaded file checks run.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;

                        if (owner.cacheService.isCached(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                            if (cacheItem.stored) {
                                // Stored item whose file may be gone
                                boolean fileExists = cacheMedia && owner.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    owner.cacheService.setItemSaved(url, false);
                                    updateList = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Item has been downloaded
                                    boolean fileExists = cacheMedia && owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        owner.cacheService.setItemSaved(url, true);
                                    else
                                        owner.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                return new Boolean(updateList);
            }
            return new Boolean(false);
        }

        protected final void onCancelled() {
        }

        /**
         * The list is refreshed only when an entry changed and the task was not cancelled, on the
         * main thread.
         */
        protected final void onPostExecute(Object result) {
            boolean updateView = ((Boolean) result).booleanValue();

            if (!isCancelled() && updateView && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /* -------------------- TrackList implementation -------------------- */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the row position; onContextItemSelected decodes
        // both. Invalid positions get no entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6, track info, is offered only for a real item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service, matching the check in startSetRingtone.
        if (ringtoneEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 is left to the parent class.
        int index = item.getItemId();
        boolean shouldPlay;
        if (index == -1) return super.onContextItemSelected(item);

        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download, queue or
        // cancel, 14 to 17 play, pause and stop, 18 rewinds and 19 deletes the cached file.
        int submenu = item.getGroupId();
        switch (submenu) {
            case 1 :
                if (!ringtoneEnabled) return true;
                // Write-settings permission comes first; the storage permission is checked
                // afterwards inside setAsSoundWithPermission.
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                return true;
            case 2 :
                if (!notificationEnabled) return true;
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                return true;
            case 3 :
                if (!alarmEnabled) return true;
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_SET_ALARM, index);
                }
                else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                return true;
            case 4 : {
                // Share Track
                if (!shareEnabled) return true;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Share text from getNowPlayingText, replaced by an app-name text when it
                        // is empty.
                        String extraInfo = getNowPlayingText(track);
                        if (extraInfo.length() == 0)
                            extraInfo = getString(R.string.listening_to, ConfigReader.getAppName(this, appNameResId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, extraInfo);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            case 6 :
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog
                        // starts the lookup from it.
                        pendingItem = track;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            // Download and play: a play intent for this row is wrapped in a PendingIntent that the
            // cache service fires when the download finishes.
            case 11 :
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate, so an earlier
                        // pending play or load intent is not replaced.
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String itemTitle = track.title;
                        Intent playIntent = new Intent("com.melrolio.KirkFranklinMusic.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null)
                            playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYLIST_ID", playlistCopy.id);
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio499397_PlaylistManager.getPackagePrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TITLE", itemTitle);

                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, together with the playlist id and the manager prefix.
                        Intent playlistLoadIntent = Audio499397_PlaylistManager.createLoadIntent(this,
                                "Audio499397_playlist.json");
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the DOWNLOAD
                            // intent starts the service with autoplay and the same pending intent.
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", track.url);
                                serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            // Leaves the switch, so the shared return true after it handles this
                            // case.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12 :
                // Download without playing
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Download only; the started-service fallback passes AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(track.url);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", track.url);
                            serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13 :
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                        return true;
                    }
                }
                return true;
            // Play entries reuse the same path as tapping the row.
            case 14 :
            case 15 :
                // Start playback from context menu
                playTrack(index);
                break;
            case 16 : {
                // Pause playback from context menu
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is current in the list the service
                    // is playing; other rows are ignored.
                    shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (shouldPlay) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getActionPause(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            }
            case 17 : {
                // Stop playback from context menu
                if (audioService != null && playlist != null) {
                    shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (shouldPlay) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getActionStop(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            }
            case 18 : {
                // Rewind the track and reset its saved position
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // The playing row seeks to 0 and has its saved progress cleared; another row
                    // only has its progress cleared, which needs the cache service.
                    shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (shouldPlay) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(index), 0);
                        }
                        reset = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(index), 0);
                            reset = true;
                        }
                    }

                    // The rows are refreshed only when something was actually reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // A bound cache service deletes directly, otherwise a DELETE intent starts it.
            case 19 :
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.url);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", track.url);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            default :
                return super.onContextItemSelected(item);
        }

        // Reached only from cases that break out of the switch, download-and-play and the play
        // entries.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }


    /* -------------------- AudioActivity overrides -------------------- */

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls bar keeps its current background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(toolbarColor);
        }
        // textColor -1 lets applyColorTheme derive the tints from the toolbar theme instead.
        applyColorTheme(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the layout, controls and list, restores saved dialog and refresh state, then
        // loads or builds the playlist unless the playlist manager is already busy with it.
        super.onCreate(savedInstanceState);
        // Created before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio499397_activity_title);

        // The controls are inflated from their stub before any button is looked up, since the
        // buttons live in that layout.
        final ViewStub musicControls = ((ViewStub) findViewById(R.id.music_controls));
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) musicControls.setVisibility(View.GONE);
        }

        // Get the media buttons and set their click handlers
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set up the list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is required; the calls here assume the layout contains it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is looked up once, for the share fallbacks.
        if (appNameResId == -1) appNameResId = ConfigReader.getAppNameResId(this);

        boolean wasShowingTrackInfo = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info lookup still in progress counts as a showing dialog, so the playlist load
            // below accepts a file of any age.
            if (pendingItem != null) wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title immediately, before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is already loading or expanding, for example after a rotation, this
        // screen waits for its broadcast instead of starting another request.
        if (!Audio499397_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio499397_track_types,
                    R.array.Audio499397_track_files);
            // An expandable list is loaded from the saved file and refreshed from the resources
            // when none is usable.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist file; a restored activity accepts a file of any age
                long fileAgeMillisThatWillTriggerNewDownload =
                        !showingTrackInfo && !wasShowingTrackInfo ? MAX_PLAYLIST_AGE : 0;
                // For example a fresh start passes 86,400,000 ms and a screen restored with the
                // info dialog passes 0.
                loadPlaylist(fileAgeMillisThatWillTriggerNewDownload);
            }
            else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key as in expandPlaylist, so both ways of building the list give the
                // same playlist identity.
                expander.key = "Audio499397/playlist_936267_456237_499397";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio499397_track_files,
                        R.array.Audio499397_track_titles,
                        R.array.Audio499397_track_descriptions,
                        R.array.Audio499397_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Modes come from the preferences so the built list matches the indicators.
                playlist = resourceExpander.build();

                // The service may not be bound yet; refreshList then only fills the list, and
                // onServiceConnected handles autoplay.
                refreshList();
            }
        }
        else {
            // A saved state already restored playlistExpandable and needRefreshAction; only a
            // fresh start computes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio499397_track_types, R.array.Audio499397_track_files);
            }
            // An expansion in progress shows the refresh animation again.
            if (Audio499397_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Initial tint from the theme; onToolbarSwatchReady may replace it later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs; onPrepareDialog fills them each time they are shown.
        Dialog dialog = null;

        switch (id) {
            case INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the showing state, so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the cached progress dialog; with
                        // no running lookup the dialog simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share and refresh are adjusted after inflating, because both are optional.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled the share item always sits on the action bar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a deferred animation starts now that
        // the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The parent receives the inflater and menu to finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeat;
        Playlist.PlaylistMode shuffle;
        // valid marks an item handled here; unhandled items are passed to the parent, whose true
        // result is returned.
        boolean valid = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track :
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                valid = true;
                break;

            case R.id.refresh :
                // The scroll position is saved before the list is replaced by the refreshed one.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                valid = true;
                break;

            // The shuffle entries leave valid false, so these items are also offered to the
            // parent.
            case R.id.shuffle_mode_off:
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;

            case R.id.shuffle_mode_on :
                shuffle = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;

            // Repeat changes need a playlist; without one the item goes to the parent.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    valid = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    valid = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    valid = true;
                }
                break;

            case R.id.share:
                String playerText = "";
                // A prepared service provides the text: its now-playing line, plus the track's URL
                // when shareable.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder title is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        playerText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareableUrl()) {
                        if (playerText.length() > 0) playerText += " ";
                        playerText += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Item is selected
                    playerText = getNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing is playing, share the app instead
                if (playerText.length() == 0)
                    playerText = getString(R.string.listening_to, ConfigReader.getAppName(this, appNameResId));

                // Plain-text share through the system chooser of ACTION_SEND receivers.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playerText);
                startActivity(intent);
                valid = true;
                break;

            case R.id.stop:
                // Stop goes to whichever playlist the service plays, not only this one.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                valid = true;
                break;

            default :
                break;
        }

        // Only items not handled here reach the parent.
        if (!valid) {
            if (super.onOptionsItemSelected(item)) return true;
        }
        return valid;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // Checks the submenu entries that match the stored modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                id = shuffle == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Unknown repeat modes check the off entry.
                switch (repeat) {
                    case OFF :
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                    default :
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View view;

        // Fills the info dialog from the stored fields, or starts the lookup for the progress
        // dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG :
                // Skipped when the dialog is no longer marked showing or its view was not created
                // here.
                if (!showingTrackInfo || trackInfoView == null) break;

                // An empty or missing title shows the track_has_no_title text.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown only when its text is
                // non-empty, and hidden together otherwise; album, year, server and description
                // below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is restored only when the description section is shown.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll happens after the view has been laid out with its
                        // new text.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                return;

            case PROGRESS_DIALOG : {
                // Picks the lookup by track kind: live streams query the stream server, asset
                // tracks read tags from the packaged file and all others read remote tags.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose URL equals lastFailedUrl shows the title alone at once
                    // instead of querying.
                    if (item.type.isLiveStream()) {
                        // Live streams get their metadata from the stream server
                        if (isNewUrl(item.url)) {
                            pendingItem = item;
                            // The listener carries the item, so the result can be shown for the
                            // right track.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackDownloadListener(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.url});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    pendingItem = item;
                    // Reads the tags of the track file and shows them
                    TrackInfoListener tagListener = new TrackInfoCallback(this, item);
                    // Asset tracks are opened from the app's assets as a file descriptor.
                    if (item.isAsset()) {
                        AssetTagTask assetTask = new AssetTagTask(tagListener);
                        infoTask = assetTask;
                        try {
                            String url = item.url;
                            // A dialog restored after rotation is prepared before the list is
                            // reloaded, so the manager's copy of the playlist names the folder.
                            Playlist source = playlist != null ? playlist : Audio499397_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            // Joins folder and file name; for example folder "audio" and URL
                            // "a.mp3" give "audio/a.mp3", and a null or empty folder leaves
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // On an open failure the lookup is cleared and the dialog switches to
                            // empty info for this item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Remote tag lookup for non-asset, non-live tracks.
                    RemoteTagTask remoteTask = new RemoteTagTask(tagListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] {item.url});
                    return;
                }
                // No pending item reaches here, for example a progress dialog restored without
                // one; an error is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                return;
            }

            default :
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again when the delayed ad load arrives.
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog and refresh state; onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        // Stored only while a lookup is pending, so onCreate's null check can tell.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View view;
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate's default 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A running refresh animation is recorded so the recreated menu starts it again.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the player and mode controls.
        if (view == null) return;

        int id = view.getId();
        RecyclerView.Adapter adapter;
        // Play hands this screen's playlist to the service first, so play always switches the
        // service to this list, starting at the current index or at 0 without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this list; otherwise they
            // just move the local selection and refresh the rows.
            if (isCurrentPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getActionPrevious(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getActionNext(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.PlaylistMode shuffle = getShuffleMode();
            if (shuffle == Playlist.PlaylistMode.SEQUENTIAL) {
                shuffle = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF :
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS :
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    return;
                default :
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Stops an info lookup still running and drops the pending item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // A queued progress tick or receiver call after this finds no service and does nothing.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when nothing is bound or pending; both services are bound together,
        // and the cache bind starts CacheSyncTask once it connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.melrolio.KirkFranklinMusic.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the binding ends in onStop.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop guarantees before
        // the next onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.KirkFranklinMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.KirkFranklinMusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.KirkFranklinMusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.KirkFranklinMusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.KirkFranklinMusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.KirkFranklinMusic.Audio499397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this shows the empty, disabled state; onServiceConnected
        // updates it again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired: the playlist save, the cache task, both bindings and all
        // receivers.
        super.onStop();

        // Saves only expandable lists, and not while the manager is already saving or expanding.
        if (playlistExpandable && !Audio499397_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is cleared only after an unbind, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped views are looked up again on the next updatePlayerUi.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressRunning, so a recreated menu does not resume the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart: status EXPANDED expands again, status SAVED
        // reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdBannerLoader.resume();

            PlaylistStatus status = Audio499397_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted permission sets the sound for the stored row; a refusal does nothing; unknown
        // request codes go to the parent.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if the grant now holds, the stored request
        // continues through the storage check, otherwise it is dropped.
        switch (requestCode) {
            case PERM_WRITE_SETTINGS :
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1)
                        setAsSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
