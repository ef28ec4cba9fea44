/*
 * Runs an audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, listens for local broadcasts from those services and from
 * Audio499392_PlaylistManager, and keeps the control bar (seek bar, times, title, play/pause
 * buttons, shuffle and repeat indicators) in step with them. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist is either
 * built directly from resource arrays or, when it is expandable, arrives through a load or expand
 * request to the manager service that ends in a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * Playback updates touch the UI only while isSamePlaylist says the service holds this screen's
 * playlist. Context-menu actions set tones (through write-settings and storage-permission steps),
 * share, download, or fetch track info through managed dialogs 3 (progress) and 2 (result).
 */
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

import com.melrolio.KirkFranklinMusic.AudioService.PlaybackState;
import com.melrolio.KirkFranklinMusic.Playlist.AdvanceType;
import com.melrolio.KirkFranklinMusic.Playlist.ExpandMode;
import com.melrolio.KirkFranklinMusic.Playlist.PlaylistMode;
import com.melrolio.KirkFranklinMusic.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control-bar buttons (onClick) and for the adapter's row
 * clicks and row context menus, so every user action on the screen arrives at a method in this
 * class.
 */
public class Audio499392 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.OnItemClickListener,
    AudioListAdapter.OnContextMenuListener
{
    //===================================================================//
    // Activity Construction
    //===================================================================//

    // Theme checking
    private static AndromoActivity.ThemeChecker themeChecker;

    /**
     * Up navigation is offered only when the current theme matches "material". The check goes
     * through the static themeChecker, which the static initializer has created before any
     * instance exists.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.matchesTheme(this, "material");
    }

    /**
     * A static initializer runs once when the class is loaded, before the first instance is built,
     * so themeChecker is never null when isParentReachable runs.
     */
    static
    {
        // These are needed up front to determine whether to enable the
        // Up/Back button or not.
        themeChecker = new AndromoActivity.ThemeChecker();
    }

    /**
     * Tells the base class this is a list screen rather than a detail screen.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static boolean enabled = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //===================================================================//
    // Activity Title (Toolbar title)
    //===================================================================//

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The title reported to analytics is the same string resource that onCreate puts in the
        // toolbar, so the two stay in step.
        return this.getString(R.string.Audio499392_activity_title);
    }

    //===================================================================//
    // Activity Type
    //===================================================================//

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    //===================================================================//
    // Events
    //===================================================================//

    private static String getEventName()
    {
        // Lowercasing the literal "Audio" gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //===================================================================//
    // Parent Activity
    //===================================================================//

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource, so the Up target is
        // set in resources rather than in code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    //===================================================================//
    // Class Variables
    //===================================================================//

    // Color variables
    private int toolbarColor;
    /**
     * -1 means the app name's string resource has not been resolved yet. onCreate sets it before
     * anything reads it.
     */
    int appNameResId = -1;
    /**
     * Both control tints start at the same value. applyThemeColor replaces them during onCreate
     * and again from onToolbarSwatchReady, and the shuffle and repeat indicators pick between them
     * by mode.
     */
    private int activeColor = 0xdfffffff;       // active color
    private int inactiveColor = 0xdfffffff;     // inactive color

    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state.
     * refreshPlaybackUi and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether the title should be replaced or blanked.
     */
    private String statusText;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
     * soon as bindService is issued. onStart checks both so it binds only once, and onStop unbinds
     * whenever either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * When true at connection time or in refreshPlaylistView, track 0 is started. onCreate sets it
     * to false.
     */
    private boolean startPlaybackPending;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, by onServiceConnected or refreshPlaylistView, and is reset to -1 either way.
     */
    private int autoPlayTrack = -1;                 // autoplay this track index when service is connected

    // Screen rotation
    private int screenRotation = -1;

    // Call Back Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStop unregisters
     * it and nulls the field, so the next onStart registers a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist the manager service must expand. It decides
     * between the load/expand path and the direct build in onCreate, and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the paused-time blink. The blink runnable toggles it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The running cache reconciliation task. onStop cancels it so its loop stops checking items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the cache service connects. onStop uses it to decide whether to unbind the cache
     * connection.
     */
    private boolean cacheBound;

    // Track and request pending (to retry after permission granted)
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and this track index survive the
     * round trips through the settings screen and the runtime permission prompt. -1 in either
     * field means nothing is pending, and both are cleared together.
     */
    private int pendingTrackIndex = -1;

    // Refresh
    private MenuItem refreshItem;
    /**
     * Records that an expansion began before the options menu existed. onCreateOptionsMenu then
     * calls updateRefreshItem once refreshItem has been found. The value is also saved across
     * recreation.
     */
    private boolean refreshItemPending;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action. When false,
     * it removes the item.
     */
    private boolean showShareAction = true;

    // Track info dialog
    private View trackInfoView;
    /**
     * The track-info fields below are filled by populateTrackInfo, written to and read back from
     * the instance state, and shown by onPrepareDialog for dialog 2. trackInfoScrollY is the
     * description scroll offset restored after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog starts the lookup from it. It is cleared when the lookup finishes, fails or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoTask infoTask;
    /**
     * Live-stream URL compared by isNotLastFailedUrl. A URL equal to it is shown with empty info
     * instead of being fetched again. Because the field is volatile, a write from one thread is
     * seen by reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is meant to be visible. onSaveInstanceState saves the scroll
     * position only when it is set, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist is handed over through the manager's static setter rather than in the intent,
     * and it is set before startService so the SAVE request and the published playlist go
     * together. The filename must match the one used by the LOAD and EXPAND requests.
     */
    void savePlaylist()
    {
        Intent intent = new Intent("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.action.SAVE", null, this, Audio499392_PlaylistManager.class);
        intent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", "Audio499392_playlist.json");
        Audio499392_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stopping the timer can leave the time view in its invisible phase, so the view is forced
     * back to VISIBLE.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // User Interface
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    // Playback services
    private AudioService audioService;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    private AudioCacheService cacheService;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache pendingConnection;
    /**
     * A Handler built with no Looper argument attaches to the thread that constructs the activity,
     * the main thread. Runnables posted to it from lookup callbacks therefore run where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();

    //===================================================================//
    // Activity Lifecycle
    //===================================================================//

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position and play state.
        savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Writes listIndex, playerState and currentTrack to this activity's private preferences. It
     * does nothing until onCreate has created layoutManager. refreshPlaylistView reads listIndex
     * back to restore the scroll position.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits fully on screen.
            // That happens both for an empty list and when a single tall row is only partly shown.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                // If the list was empty, use zero.
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        // The state is stored by its enum name, so a later reader must convert it
                        // back with PlaybackState.valueOf.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning, so the values are on disk
                    // before the activity can be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's status. EXPANDED starts a fresh expansion, and SAVED asks for a reload only if
        // the file is older than the limit.
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdBannerLoader.resume();
            PlaylistStatus status = Audio499392_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 1000*60*60*24 = 86,400,000 milliseconds, one day.
                loadPlaylistIfStale(1000*60*60*24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Every key written here is read back in onCreate under the same name, so renaming a key on
     * one side breaks restoration. The dialog's scroll offset is read from the live view only
     * while the dialog is showing; otherwise the stored trackInfoScrollY is left untouched.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            // Parcelling the pending item lets onCreate see that a lookup was running. It then
            // asks for a playlist age of 0 instead of 24 hours.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // The key name is used exactly as onCreate reads it back.
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        // The refresh flags travel with the instance so a recreated activity keeps the refresh
        // item and its pending state without recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshItemPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Managed dialogs: the activity creates each id once and caches it until removeDialog, while
     * onPrepareDialog runs on every showDialog. Id 2 shows the track info and id 3 shows progress
     * while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Track info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both dismiss routes clear showingTrackInfo, so a recreated activity
                            // does not show the dialog again and onPrepareDialog stops filling it.
                            Audio499392.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio499392.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
            {
                // Progress dialog while the track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the lookup and forgets the item.
                // removeDialog then discards the cached dialog, so the next showDialog(3) builds a
                // new one and onPrepareDialog starts a new lookup. This happens only while a task
                // is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio499392.this.infoTask != null)
                        {
                            Audio499392.this.infoTask.cancel(true);
                            Audio499392.this.infoTask = null;
                            Audio499392.this.pendingItem = null;
                            Audio499392.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it copies the stored track fields into the dialog. For id 3 it starts the lookup
     * task. Because this runs on every showDialog, including the redisplay after recreation, a
     * lookup interrupted by rotation is started again from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    if (this.trackTitle != null && this.trackTitle.length() > 0)
                    {
                        titleText.setText(this.trackTitle);
                    }
                    else
                    {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field has a heading, a rule line and a text view that are shown or
                // hidden together. Artist, album, year, shoutcast and description follow the same
                // pattern. populateTrackInfo sets artist, album and year to "", so those three
                // sections are hidden for info it produced.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                // trackShoutcast is non-empty only when a lookup returned something other than
                // DownloadResult.empty(), so the status section appears only for successful
                // lookups.
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio499392.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses the lookup by item kind: live streams use ShoutcastInfoTask, assets use
            // AssetTagTask on a file descriptor, and other items use RemoteTagTask on the URL.
            // Each task is stored in infoTask so cancel and onDestroy can stop it. Its listener
            // reports back through showTrackInfo.
            AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A null URL, or one equal to lastFailedUrl, skips the network and goes
                    // straight to showing empty info.
                    if (isNotLastFailedUrl(item.url))
                    {
                        // This task will call removeDialog and display info if successful.
                        this.pendingItem = item;
                        DownloadListener2 httpListener = new Audio499392_TrackDownloadListener(this, item);
                        ShoutcastInfoTask httpTask = new ShoutcastInfoTask(httpListener);
                        this.infoTask = httpTask;
                        httpTask.execute(new String[]{item.url});
                    }
                    else
                    {
                        // The URL failed last time; don't try again.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    this.pendingItem = item;
                    TrackInfoListener listener = new Audio499392_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        // This task will call removeDialog and display info if successful.
                        AssetTagTask fileTask = new AssetTagTask(listener);
                        this.infoTask = fileTask;

                        try
                        {
                            String path = item.url;

                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3" as given.
                            String assetFolder = this.playlist.folder;    // where the tracks are stored
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                path = assetFolder + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor. The catch below handles that case.
                            fileTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and the empty-info display is
                            // posted instead of run inline, so the dialog changes happen after
                            // onPrepareDialog has returned.
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Audio499392_EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // This task will call removeDialog and display info if successful.
                        RemoteTagTask streamTask = new RemoteTagTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no pending item, for example after the progress dialog was cancelled, an
                // error runnable is posted to the handler instead of starting a task.
                if (this.handler != null)
                {
                    this.handler.post(new Audio499392_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Runs on every start. It reads the player type, binds both services once per start cycle,
     * registers the three local receivers if they are not registered yet, and redraws the
     * controls. localBroadcastManager was created in onCreate, which always comes before onStart.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Service
        if (!this.serviceBound && !this.serviceBindRequested)
        {
            // The flag is set before bindService so that a second onStart before the connection
            // arrives does not bind again, and so that onStop can unbind a request that has not
            // yet connected.
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.melrolio.KirkFranklinMusic.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch, so it is requested exactly when the
            // audio service is. cacheBound is set only when it connects.
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (this.audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.melrolio.KirkFranklinMusic.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melrolio.KirkFranklinMusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melrolio.KirkFranklinMusic.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melrolio.KirkFranklinMusic.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melrolio.KirkFranklinMusic.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                // Registration goes through LocalBroadcastManager, so these receivers hear only
                // broadcasts sent through it inside this app's process.
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        // Register the ringtone receiver
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melrolio.KirkFranklinMusic.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register a receiver for playlist updates.
        if (this.playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Refresh the view/display
        this.refreshPlaybackUi();
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds the
     * same playlist by isSamePlaylist. Most playback UI updates and all AudioServiceReceiver
     * handling depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. If no seek bar is
     * found, nothing is updated.
     */
    private void refreshPlaybackUi()
    {
        // Get the control views in the player toolbar.
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressBar != null)
        {
            // When the service is missing or playing another playlist, the bar shows a stopped
            // state: disabled, 0:00 / 0:00, "no track", no blink. The rows are redrawn so no row
            // shows as current.
            if ((this.audioService == null) || !isPlayingCurrentPlaylist())
            {
                // If the audio service isn't bound or this is a different playlist, set up the UI for stopped.
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                // recyclerView is set in onCreate, which precedes every onStart, so it is non-null
                // on this path.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Otherwise determine the state and update the UI accordingly
                this.progressBar.setEnabled(true);

                if (this.audioService.isPrepared())
                {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // was cleared (by playTrack or onStop), nothing has been shown, or "no track"
                    // is showing. Any other text, such as an error message set by the ERROR
                    // broadcast, is left in place.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // Only update the progress bar if the media is loaded
                    int position = this.audioService.getPosition();
                    String timeText;
                    // A position of -1 from the service is treated as unknown and shown as 0:00
                    // with the bar at the start. The duration on the next lines follows the same
                    // rule.
                    if (position != -1)
                    {
                        this.progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);

                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying())
                    {
                        // Update the progress bar periodically while playing.
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    // The media isn't loaded yet.
                    this.progressBar.setProgress(0);
                }

                // Update the current time text while the user seeks.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (Audio499392.this.audioService != null))
                        {
                            if (Audio499392.this.isPlayingCurrentPlaylist())
                            {
                                Audio499392.this.audioService.seekTo(progress);
                            }

                            // Format and display the timestamp.
                            Audio499392.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // ignore
                    }
                });

                // Sync the buttons with playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Runs in this order: save an expandable playlist unless the manager is already saving, stop
     * the cache sync, unbind both services, unregister the receivers, drop cached views and
     * collapse the refresh item. The save comes first so it captures the current playlist while
     * the activity still holds it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expanded playlist if it is not already being saved.
        if (this.playlistExpandable && !Audio499392_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding is allowed for a bind that is still pending, so an unanswered request is also
        // released. Both flags are reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling these views forces the lookup helpers and refreshPlaybackUi to fetch them again
        // after the next start.
        this.titleView = null;
        this.progressBar = null;

        this.collapseRefreshAction();
    }

    /**
     * Cancelling the lookup and dropping pendingItem keeps a late result from trying to show a
     * dialog on a destroyed activity. The service reference is dropped so the activity no longer
     * holds it.
     */
    @Override
    protected void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Maps the permission request codes to sound types: 1 gives 1 (ringtone), 2 gives 2
     * (notification) and 3 gives 4 (alarm), the values setTrackAsSound and getSoundTypeName
     * expect. A denied or empty result does nothing. The pending pair is cleared for every request
     * code, including the ones passed to the parent class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Runs in this order: inflate the control bar, wire the buttons, set up the list, restore
     * saved state, read the launch intent, obtain the playlist (direct build or manager request),
     * load ads, record the screen rotation and tint the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of the actionbar
        this.setToolbarTitle(R.string.Audio499392_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID as the inflated id, the inflated root keeps the id given in its own
            // layout. If inflation yields nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Bind the player controls to this click listener.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton mPrevButton = (ImageButton) this.findViewById(R.id.prev);
        if (mPrevButton != null)
        {
            mPrevButton.setOnClickListener(this);
        }

        ImageButton mNextButton = (ImageButton) this.findViewById(R.id.next);
        if (mNextButton != null)
        {
            mNextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only when still unset, so a resource id that is already set is kept.
        if (this.appNameResId == -1)
        {
            this.appNameResId = ConfigReader.getAppNameResId(this);
        }

        // If the user is viewing track info and the activity is
        // re-created, re-display track info when the activity resumes.
        boolean gettingTrackInfo = false;
        // Restores the same keys that onSaveInstanceState writes. A restored status text is put
        // back into the title at once so it shows before the service reconnects.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keeping the last failed URL across recreation stops a rotated screen from retrying a
            // live-stream lookup that already failed.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            // The three refresh-related flags come back from the saved state, so
            // onCreateOptionsMenu rebuilds the same refresh state.
            this.refreshItemPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;

        // While the manager is still loading, no new request is sent, and the running one reports
        // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Expandability is recomputed only on a
        // fresh start, since restored state already holds it.
        if (Audio499392_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio499392_track_types,
                    R.array.Audio499392_track_files
                );
                this.refreshNeeded = this.playlistExpandable;
            }

            // If an expansion is running, the refresh item is expanded now, or marked pending when
            // the menu does not exist yet.
            if (Audio499392_PlaylistManager.isExpanding(this))
            {
                // Display a loading indicator on the refresh button.
                this.updateRefreshItem();
            }
        }
        else
        {
            this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio499392_track_types,
                R.array.Audio499392_track_files
            );
            // Expandable playlists are obtained from the manager. Normally the saved file is
            // accepted if it is under 24 hours old, but 0 is passed instead when the track-info
            // dialog is showing or a lookup was interrupted.
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;
                long age = 1000*60*60*24;       // 24 hours
                if (this.showingTrackInfo || gettingTrackInfo)
                {
                    age = 0;
                }
                this.loadPlaylistIfStale(age);
            }
            else
            {
                // Non-expandable playlists are built directly from the four resource arrays, using
                // the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is set in expandPlaylist, so both ways of building the playlist
                // produce one identity for isSamePlaylist comparisons.
                expander.key = "Audio499392/playlist_936267_456237_499392";
                expander = expander.fromResources(this,
                    R.array.Audio499392_track_files,
                    R.array.Audio499392_track_titles,
                    R.array.Audio499392_track_descriptions,
                    R.array.Audio499392_track_types
                );
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getSavedPlaylistMode();
                expander.repeatMode = this.getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }

        // While this activity is in front, the hardware volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display any screen specific ads
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, layout);

        // Remember the initial screen rotation.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.screenRotation = display.getRotation();
        }

        // Apply default custom color to UI elements.
        this.applyThemeColor(-1);
    }

    //===================================================================//
    // AudioListAdapter.OnItemClickListener Methods
    //===================================================================//

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
        {
            return;
        }
        this.playTrack(position);

        // Event name and title for analytics; the results are unused.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play the specified track.
     *
     * @param trackIndex The index of the track in the playlist.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if (item != null && this.audioService != null)
        {
            // Wherever this activity hands its playlist to the service, the service's retryCount
            // is reset to 0 and auto-start is switched off.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as stale and
            // show the new track's text.
            this.titleView = null;

            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Refresh the view/display
            this.refreshPlaybackUi();
        }
    }

    //===================================================================//
    // AudioListAdapter.OnContextMenuListener Methods
    //===================================================================//

    /**
     * Show contextual options for the specified item.
     *
     * @param menu The context menu.
     * @param rowId The position of the item in the active playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowId)
    {
        if (this.playlist != null && this.playlist.isValidIndex(rowId))
        {
            AudioItem item = this.playlist.getItem(rowId);
            if (item != null)
            {
                // Set the header title.
                menu.setHeaderTitle(item.title);

                // Display an option to display track info.
                menu.add(
                    6,                                          // groupId
                    rowId,                                      // position in list
                    Menu.NONE,                                  // order within group
                    R.string.audio_context_menu_track_info      // string resource id
                );
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService())
            {
                menu.add(1, rowId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, rowId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, rowId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, rowId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item is selected from the context menu.
     *
     * @param item The selected menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index that onCreateContextMenu stored in it.
        int position = item.getItemId(); // row id

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6:
                // Track info
                if (this.playlist != null)
                {
                    AudioItem mAudioItem = this.playlist.getItem(position);
                    if (mAudioItem != null)
                    {
                        mAudioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for id 3 reads it to start the lookup.
                        this.pendingItem = mAudioItem;
                        this.showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 pass their own number as the request code. Without write-settings
            // access, the user is first sent to the settings screen, and onActivityResult resumes
            // with the stored pair.
            case 1:
                // Ringtone
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                // Notification sound
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                // Alarm sound
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;

            // The share text is built from the item's metadata. An empty result is replaced by a
            // "listening to" line naming the app, and the text goes out as a plain-text
            // ACTION_SEND.
            case 4:
                // Share
                if (this.shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem mAudioItem = this.playlist.getItem(position);
                        if (mAudioItem != null)
                        {
                            String shareText = formatListeningText(mAudioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = this.getString(R.string.listening_to, ConfigReader.getAppName(this, this.appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Streams and caches a remote, non-live track. A PLAY PendingIntent for AudioService,
            // carrying the row index, playlist id, manager prefix, title and a nested load
            // PendingIntent, is handed to the cache service so it can start playback itself.
            case 11:
                // Stream and download the track.
                if (this.playlist != null)
                {
                    AudioItem mAudioItem = this.playlist.getItem(position);
                    if (mAudioItem != null && mAudioItem.isRemote() && !mAudioItem.type.isLiveStream())
                    {
                        // A fresh request code from RequestCodes.next() is used because
                        // PendingIntents that differ only in extras and share a request code are
                        // treated as the same one, so a stale intent could be reused.
                        int playRequest = RequestCodes.next();

                        Playlist fromPlaylist = this.playlist;
                        String title = mAudioItem.title;

                        // Create a play intent with the track title.
                        Intent playIntent = new Intent("com.melrolio.KirkFranklinMusic.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);
                        if (fromPlaylist != null)
                        {
                            playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYLIST_ID", fromPlaylist.id);
                        }
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYLIST_MANAGER_PREFIX", Audio499392_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio499392_PlaylistManager.createLoadIntent(this, "Audio499392_playlist.json");
                        playIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Pending intent passed to the download service to start playback.
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequest, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise the
                            // download goes out as a DOWNLOAD intent with AUTOPLAY set and the
                            // play PendingIntent attached.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(mAudioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", mAudioItem.url);
                                cacheIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }

                            // Event name and title for analytics; the results are unused.
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        int messageId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Downloads a remote, non-live track without autoplay, through the bound service if
            // connected or else through a DOWNLOAD intent.
            case 12:
                // Download the track.
                if (this.playlist != null)
                {
                    AudioItem mAudioItem = this.playlist.getItem(position);
                    if (mAudioItem != null && mAudioItem.isRemote() && !mAudioItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadFile(mAudioItem.url);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", mAudioItem.url);
                        cacheIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it, the group falls through to the
            // final return.
            case 13:
                // Cancel the download.
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem mAudioItem = this.playlist.getItem(position);
                    if (mAudioItem != null)
                    {
                        this.cacheService.cancelDownload(mAudioItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                this.playTrack(position);

                // Event name and title for analytics; the results are unused.
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing. In both cases retryCount is reset and auto-start is switched
            // off before the service action is sent.
            case 16:
                // Pause
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;

            // Rewind seeks the service to 0 when the row is the playing track, and resets the
            // stored progress in the cache service either way. The list is redrawn only if one of
            // these happened and an adapter exists.
            case 18:
                // Rewind to the start
                if (this.audioService != null && this.playlist != null)
                {
                    boolean mResult = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.urlAt(position), 0);
                        }
                        mResult = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setItemProgress(this.playlist.urlAt(position), 0);
                        mResult = true;
                    }

                    if (mResult)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when the service is not connected.
            case 19:
                // Delete the cached file.
                if (this.playlist != null)
                {
                    AudioItem mAudioItem = this.playlist.getItem(position);
                    if (mAudioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(mAudioItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", mAudioItem.url);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out without acting still report the item as handled.
        return true;
    }

    /**
     * Set the selected track as a ringtone, notification tone, or alarm tone.
     *
     * @param trackIndex The index of the track in the playlist.
     * @param type The sound type.
     */
    private void setTrackAsSound(final int trackIndex, int type)
    {
        String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState))
        {
            // Get the audio item
            AudioItem item = null;

            if (this.playlist != null)
            {
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeText = this.getSoundTypeName(type);

                        String messageText = this.getString(R.string.unable_to_set_live_stream, typeText);
                        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                    }
                    // Ringtones can only be set on devices with phone service.
                    else if (!hasPhoneService() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set the audio item.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeText = getSoundTypeName(type);

            String messageText = this.getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only types 1, 2 and 4, for example 4 gives the alarm_sound string. Any other value
     * throws IllegalArgumentException, so callers must pass the sound type (1, 2 or 4), not the
     * request code (1 to 3).
     */
    private String getSoundTypeName(int type)
    {
        // Get a name to display the sound being set.
        int typeId;
        switch (type)
        {
            case 1:
                typeId = R.string.ringtone;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 4:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(typeId);
    }

    /**
     * Show either the play button or the pause button.
     *
     * @param ignore Whether playback is running; the pause button is only
     * shown if this activity's playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean ignore)
    {
        // Exactly one of the two buttons is visible. For example, passing true while the service
        // plays another playlist still shows play, because the pause button is tied to this
        // playlist being the one playing.
        boolean playing = (ignore && this.isPlayingCurrentPlaylist());

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Load the saved playlist unless it is older than the given age.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent maxAgeIntent = new Intent("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.action.LOAD", null, this, Audio499392_PlaylistManager.class);
        maxAgeIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", "Audio499392_playlist.json");
        maxAgeIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(maxAgeIntent);
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this cache.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     *
     * @param title The track title.
     */
    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view is not found, so the text can still be saved
        // with the instance state and used in the no_track comparisons.
        this.statusText = title;
        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes the service returns a ServiceBinder. serviceRef.get() is read once
            // here, and the result is kept in audioService.
            Audio499392.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio499392.this.serviceBound = true;

            // Refresh the view/display
            Audio499392.this.refreshPlaybackUi();

            // blinkTimer.start() is what starts the paused-state blinking (see the Paused
            // broadcast), so a service found paused on this playlist resumes the blink.
            if (Audio499392.this.audioService != null && Audio499392.this.isPlayingCurrentPlaylist()
                && Audio499392.this.audioService.getPlayState() == PlaybackState.Paused)
            {
                if (Audio499392.this.blinkTimer != null)
                {
                    Audio499392.this.blinkTimer.start();
                }
            }

            if (Audio499392.this.playlist != null && Audio499392.this.audioService != null)
            {
                // When the service already holds this playlist, its instance is adopted so both
                // sides share one object and its state. When the service's playlist is null or
                // empty, it receives this screen's playlist. A different non-empty playlist is
                // left playing untouched.
                Playlist mAudioPlaylist = Audio499392.this.audioService.getPlaylist();
                if (mAudioPlaylist != null && mAudioPlaylist.size() != 0)
                {
                    if (Audio499392.this.playlist.isSamePlaylist(mAudioPlaylist))
                    {
                        // Use the audio service playlist with its synchronized state.
                        Audio499392.this.playlist = mAudioPlaylist;
                        Audio499392.this.audioService.retryCount = 0;
                        Audio499392.this.audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)Audio499392.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(mAudioPlaylist);
                        }
                    }
                }
                else
                {
                    // The audio service playlist is empty.
                    Audio499392.this.audioService.setPlaylist(Audio499392.this.playlist);
                    Audio499392.this.audioService.retryCount = 0;
                    Audio499392.this.audioService.setAutoStart(false);
                }

                // A track requested by the launching intent takes precedence over the pending
                // start of track 0. Both requests are cleared once one of them has run.
                if (Audio499392.this.autoPlayTrack >= 0)
                {
                    Audio499392.this.playTrack(Audio499392.this.autoPlayTrack);
                    Audio499392.this.autoPlayTrack = -1;
                    Audio499392.this.startPlaybackPending = false;
                }
                else if (Audio499392.this.startPlaybackPending)
                {
                    Audio499392.this.playTrack(0);
                    Audio499392.this.startPlaybackPending = false;
                }
            }

            // Show the playlist and repeat mode settings.
            Audio499392.this.updatePlaylistModeIndicator(getSavedPlaylistMode());
            Audio499392.this.updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio499392.this.serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio499392.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio499392.this.cacheBound = true;
            Audio499392.this.cacheService.switchFile("audio_cache.dat");
            Audio499392.this.cacheService.loadCache("Audio499392_cache.dat");

            Audio499392.this.cacheTask = new CacheSyncTask();
            Audio499392.this.cacheTask.activity = Audio499392.this;
            Audio499392.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The flag and pendingConnection are reset so onStop does not unbind a connection that
            // is gone.
            Audio499392.this.cacheBound = false;
            Audio499392.this.pendingConnection = null;
        }
    };

    /**
     * Class for ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melrolio.KirkFranklinMusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Class for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // Ignore messages from other playlists.
                return;
            }

            if ("com.melrolio.KirkFranklinMusic.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.STATE");
                intent.getIntExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, switches to the pause button, stops any blink
                    // and resets the position display to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            Audio499392.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio499392.this.updatePlayPauseButtons(true);
                        Audio499392.this.stopBlinking();

                        if (Audio499392.this.progressBar != null)
                        {
                            Audio499392.this.progressBar.setProgress(0);
                        }
                        Audio499392.this.setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is fetched again because onStop nulls it. The title is then
                        // blanked unless it already reads "no track".
                        if (Audio499392.this.progressBar == null)
                        {
                            Audio499392.this.progressBar = (SeekBar)Audio499392.this.findViewById(R.id.seekbar);
                        }
                        if (Audio499392.this.progressBar != null)
                        {
                            Audio499392.this.progressBar.setProgress(0);
                        }
                        Audio499392.this.setCurrentTimeText("0:00");

                        // Swap the pause button with the play button.
                        Audio499392.this.updatePlayPauseButtons(false);

                        // Ensure blinking has stopped.
                        Audio499392.this.stopBlinking();

                        if (Audio499392.this.statusText != null && !Audio499392.this.statusText.equals(Audio499392.this.getString(R.string.no_track)))
                        {
                            Audio499392.this.setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reads the new duration and position and starts the
                    // once-a-second progress updates.
                    case Playing:
                        // Get and display the updated title, position, and duration.
                        Audio499392.this.refreshPlaybackUi();

                        // Swap the play button with the pause button.
                        Audio499392.this.updatePlayPauseButtons(true);

                        // Stop the blinking if necessary.
                        Audio499392.this.stopBlinking();
                        break;

                    case Paused:
                        // Swap the pause button with the play button.
                        Audio499392.this.updatePlayPauseButtons(false);

                        // Start blinking the current time.
                        if (Audio499392.this.blinkTimer != null)
                        {
                            Audio499392.this.blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so the current row shows the new
                // state.
                RecyclerView.Adapter adapter = Audio499392.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.POSITION_CHANGED".equals(action))
            {
                // If the progress bar is displayed, move it.
                if (Audio499392.this.progressBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar and the label
                    // to the start.
                    int seekPosition = intent.getIntExtra("com.melrolio.KirkFranklinMusic.extra.SEEK_POSITION", 0);
                    Audio499392.this.progressBar.setProgress(seekPosition);
                    Audio499392.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Null or empty text becomes "no track". Otherwise, when the service is stopped
                // and the title shows something other than "no track", the text is replaced by "",
                // so a stopped player does not show a stale title.
                String nowPlayingText = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Audio499392.this.getString(R.string.no_track);
                }
                else
                {
                    if (Audio499392.this.audioService != null
                        && Audio499392.this.audioService.getPlayState() == PlaybackState.Stopped
                        && Audio499392.this.statusText != null
                        && !Audio499392.this.statusText.equals(Audio499392.this.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                Audio499392.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action is necessary.
            }
            else if ("com.melrolio.KirkFranklinMusic.broadcast.ERROR".equals(action))
            {
                // Error messages take the title slot. A broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Audio499392.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Class for PlaylistManager service broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isSame is decided against the old playlist, before it is replaced. It is true
                // when the bound service has no playlist or holds the same one, and false when no
                // service is bound.
                boolean isSame = false;
                if (Audio499392.this.audioService != null)
                {
                    Playlist mAudioPlaylist = Audio499392.this.audioService.getPlaylist();
                    if (mAudioPlaylist == null || mAudioPlaylist.isSamePlaylist(Audio499392.this.playlist))
                    {
                        isSame = true;
                    }
                }

                RepeatMode repeatMode = Audio499392.this.getSavedRepeatMode();
                PlaylistMode playlistMode = Audio499392.this.getSavedPlaylistMode();
                Playlist mAudioPlaylist = Audio499392_PlaylistManager.getCurrentPlaylist();
                if (mAudioPlaylist != null)
                {
                    Audio499392.this.playlist = mAudioPlaylist;
                    Audio499392.this.playlist.repeatMode = repeatMode;
                    Audio499392.this.playlist.shuffleMode = playlistMode;

                    // syncPlaylist carries the service's current track over into the newly loaded
                    // list before the list view redraws.
                    Audio499392.this.syncPlaylist(Audio499392.this.playlist);
                    Audio499392.this.refreshPlaylistView();
                    Audio499392.this.updatePlaylistModeIndicator(Audio499392.this.getSavedPlaylistMode());
                    Audio499392.this.updateRepeatIndicator(Audio499392.this.getSavedRepeatMode());

                    // Re-save the playlist because the current index has changed.
                    Audio499392.this.savePlaylist();

                    if (isSame)
                    {
                        Audio499392.this.audioService.setPlaylist(Audio499392.this.playlist);
                        Audio499392.this.audioService.retryCount = 0;
                    }

                    Audio499392.this.refreshPlaybackUi();
                    // As in onServiceConnected, a service already paused on this playlist has its
                    // time label start blinking again.
                    if (Audio499392.this.audioService != null && Audio499392.this.isPlayingCurrentPlaylist()
                        && Audio499392.this.audioService.getPlayState() == PlaybackState.Paused)
                    {
                        if (Audio499392.this.blinkTimer != null)
                        {
                            Audio499392.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSame = false;
                if (Audio499392.this.audioService != null)
                {
                    Playlist mAudioPlaylist = Audio499392.this.audioService.getPlaylist();
                    if (mAudioPlaylist == null || mAudioPlaylist.isSamePlaylist(Audio499392.this.playlist))
                    {
                        isSame = true;
                    }
                }

                RepeatMode repeatMode = Audio499392.this.getSavedRepeatMode();
                PlaylistMode playlistMode = Audio499392.this.getSavedPlaylistMode();
                Playlist mAudioPlaylist = Audio499392_PlaylistManager.getCurrentPlaylist();
                if (mAudioPlaylist != null)
                {
                    Audio499392.this.playlist = mAudioPlaylist;
                    Audio499392.this.playlist.repeatMode = repeatMode;
                    Audio499392.this.playlist.shuffleMode = playlistMode;

                    Audio499392.this.syncPlaylist(Audio499392.this.playlist);
                    Audio499392.this.refreshPlaylistView();
                    Audio499392.this.updatePlaylistModeIndicator(Audio499392.this.getSavedPlaylistMode());
                    Audio499392.this.updateRepeatIndicator(Audio499392.this.getSavedRepeatMode());

                    if (isSame)
                    {
                        Audio499392.this.audioService.setPlaylist(Audio499392.this.playlist);
                        Audio499392.this.audioService.retryCount = 0;
                    }
                }
                Audio499392.this.collapseRefreshAction();
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action is necessary.
            }
            else if ("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant, so the
                    // STATUS extra must be one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio499392.this.collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Give the audio service the new playlist, keeping the current track
     * if the service was playing the same playlist.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist mAudioPlaylist = this.audioService.getPlaylist();
            if (mAudioPlaylist != null)
            {
                Playlist.logState();
                if (!mAudioPlaylist.isIdentical(this.playlist))
                {
                    if (!mAudioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's own index is trusted only if its item matches the
                    // service's current item. Otherwise the new list is searched, first by item
                    // and then by URL. For example, a playing URL found at row 5 of the new list
                    // makes 5 the current index.
                    int index = mAudioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(mAudioPlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves that list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied so later saves and UI checks read the service's real
                // state from the shared playlist.
                newPlaylist.playbackState = this.audioService.getPlayState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private boolean cacheFileExists(String path)
    {
        // The cache service maps the stored file name to a path. False comes back for a null or
        // empty name or when the cache service is not bound.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * The adapter is created on the first call and given the new playlist on later calls. The list
     * then scrolls to the saved listIndex, and a requested autoplay runs if one is pending.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            // Rows use this screen's own layout resource.
            int rowLayoutId = R.layout.audio_list_row_audio499392;
            AudioListAdapter adapter = new AudioListAdapter(
                this,
                this,               // item click listener
                this,               // context menu listener
                this.playlist,      // playlist
                rowLayoutId
            );

            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Get the saved list position from the preferences
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is the value written by savePlaybackState, with 0 when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or is paused on a
                // different playlist. A pause on this same playlist is kept. The request is
                // consumed even when it does not start.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.startPlaybackPending)
                {
                    return;
                }

                boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                {
                    this.playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks the configuration-change path. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //===================================================================//
    // Track info
    //===================================================================//

    static private class TrackInfoLoadFailure implements Runnable
    {
        Audio499392 container;
        AudioItem item;
        public TrackInfoLoadFailure(Audio499392 container, AudioItem item)
        {
            this.container = container;
            this.item = item;
        }

        @Override
        public void run()
        {
            // No data to display.
            this.container.showTrackInfo(this.item, DownloadResult.empty());
        }
    }

    /**
     * Discards the cached progress dialog.
     */
    static private class TrackInfoReset implements Runnable
    {
        Audio499392 container;
        public TrackInfoReset(Audio499392 container)
        {
            this.container = container;
        }

        @Override
        public void run()
        {
            this.container.removeDialog(3);
        }
    }

    /**
     * The track-info helpers' steps: the lookup is over, nothing waits on it, and the new info
     * opens at the top.
     */
    void clearInfoTask()
    {
        this.infoTask = null;
    }

    void clearPendingItem()
    {
        this.pendingItem = null;
    }

    void resetTrackInfoScroll()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * May be reached from task callbacks, so the lookup state is cleared at once and the dialog
     * work is posted to the main-thread handler. Inside the runnable the order matters: the
     * progress dialog goes, the fields are filled, the scroll resets and showingTrackInfo is set
     * before showDialog(2), because onPrepareDialog checks that flag.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        this.infoTask = null;
        this.pendingItem = null;

        Runnable uiThreadUpdateTask = new Runnable()
        {
            @Override
            public void run()
            {
                Audio499392 audio = Audio499392.this;
                audio.removeDialog(3);
                audio.populateTrackInfo(item, result);
                audio.trackInfoScrollY = 0;
                audio.showingTrackInfo = true;
                audio.showDialog(2);
                audio.isNotLastFailedUrl(item.url);
            }
        };

        if (this.handler != null)
        {
            this.handler.post(uiThreadUpdateTask);
        }
    }

    /**
     * Forwards a lookup result to showTrackInfo together with the item it belongs to.
     */
    static private class TrackInfoLoadListener implements InfoTask.Listener
    {
        Audio499392 audio;
        AudioItem item;

        public TrackInfoLoadListener(Audio499392 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onResult(DownloadResult result)
        {
            this.audio.showTrackInfo(this.item, result);
        }
    }

    /**
     * Same forwarding as TrackInfoLoadListener, for the HTTP-based lookup.
     */
    static private class TrackInfoHttpListener implements InfoTask.Listener
    {
        Audio499392 audio;
        AudioItem item;

        public TrackInfoHttpListener(Audio499392 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onResult(DownloadResult result)
        {
            this.audio.showTrackInfo(this.item, result);
        }
    }

    private void populateTrackInfo(AudioItem item, DownloadResult result)
    {
        // The result is compared by reference with DownloadResult.empty(). In that case, or for
        // null, only the item title is shown and the status section stays hidden.
        if (result == null || result == DownloadResult.empty())
        {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");

            this.trackTitle = item.title;
            // A song title is added after an empty line. For example, station "Radio" with song
            // "Tune" becomes "Radio", a blank line, then "Tune".
            if (result.getSongTitle().length() > 0)
            {
                this.trackTitle += lineSeparator;
                this.trackTitle += lineSeparator + result.getSongTitle();
            }

            // Shoutcast status information.
            this.trackShoutcast = this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            this.trackShoutcast += lineSeparator + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            this.trackShoutcast += lineSeparator + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            this.trackShoutcast += lineSeparator + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            this.trackShoutcast += lineSeparator + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }

        // Artist, album and year are reset to "" on every call, so their dialog sections stay
        // hidden, while the description always comes from the item.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    private boolean isNotLastFailedUrl(String url)
    {
        // False for a null URL or one equal to lastFailedUrl. For example, with lastFailedUrl "u",
        // "u" gives false and "v" gives true.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Update the playlist mode on the user interface.
     *
     * @param mode The new playlist mode.
     */
    private void updatePlaylistModeIndicator(PlaylistMode mode)
    {
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat mode on the user interface.
     *
     * @param mode The new repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the playlist mode for the active playlist and a saved preference.
     *
     * @param mode The new playlist mode.
     * @param toastText An optional message about the new playlist mode.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist mAudioPlaylist = null;
        if (this.audioService != null)
        {
            mAudioPlaylist = this.audioService.getPlaylist();
        }

        if (mAudioPlaylist != null)
        {
            mAudioPlaylist.shuffleMode = mode;
            // Do not shuffle the service playlist again if it already has the same tracks.
            boolean mShuffle = true;
            if (this.playlist != null)
            {
                if (mAudioPlaylist.hasSameOrder(this.playlist))
                {
                    mShuffle = false;
                }
            }

            if (mShuffle && mode == PlaylistMode.SHUFFLE)
            {
                mAudioPlaylist.shuffle();
            }
        }

        this.updatePlaylistModeIndicator(mode);

        // Store playlist mode
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    /**
     * Set the repeat mode for the active playlist and a saved preference.
     *
     * @param mode The new repeat mode.
     * @param messageText An optional message about the new repeat mode.
     */
    private void setRepeatMode(RepeatMode mode, String messageText)
    {
        // The service, the local playlist, the indicator and the stored REPEAT_MODE preference are
        // all updated, so the next getSavedRepeatMode returns the same mode.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // Store repeat mode
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0)
        {
            this.showToast(messageText);
        }
    }

    /**
     * Get the user's playlist mode preference.
     *
     * If the preference is not available, return the mode from the active
     * playlist, or from the audio service.
     *
     * @return The user's playlist mode preference.
     */
    private PlaylistMode getSavedPlaylistMode()
    {
        PlaylistMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            // With a preferences object the result is never null: a missing entry reads as
            // SEQUENTIAL and an unrecognized stored name makes valueOf throw. The playlist and
            // service fallbacks below apply only when no preferences object is returned.
            mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }
            mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Get the user's repeat mode preference.
     *
     * If the preference is not available, return the mode from the active
     * playlist, or from the audio service.
     *
     * @return The user's repeat mode preference.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            // Same rule as the shuffle mode: a missing entry reads as OFF, an unknown name throws,
            // and the fallbacks apply only without a preferences object.
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Show a short toast, reusing a single Toast instance.
     */
    private void showToast(String messageText)
    {
        // A single Toast is created on first use and then only retexted and shown, so quick
        // repeated taps update one toast instead of queueing several. Null or empty text shows
        // nothing.
        if (messageText != null && messageText.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(messageText);
                this.toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The modes live in this named private file, separate from the activity-private
        // getPreferences file that holds the list position and playback state.
        return this.getSharedPreferences("com.melrolio.KirkFranklinMusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An empty shell playlist carrying the shared key and the saved modes is published through the
     * manager's static setter. The EXPAND intent then supplies the four resource array ids and the
     * filename, and asks the manager to save after expanding. The result returns as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.melrolio.KirkFranklinMusic.Audio499392.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio499392_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio499392/playlist_936267_456237_499392";
        expander.expandMode = ExpandMode.AUTOMATIC;

        expander.shuffleMode = this.getSavedPlaylistMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio499392_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499392_track_files);
        expandIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499392_track_titles);
        expandIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499392_track_descriptions);
        expandIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499392_track_types);
        expandIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.FILENAME", "Audio499392_playlist.json");

        // This could take a while so it is done by the service in the background.
        expandIntent.putExtra("com.melrolio.KirkFranklinMusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // Expands the refresh item now, or marks it pending until the menu exists.
        this.updateRefreshItem();
    }

    //===================================================================//
    // onClick Listener
    //===================================================================//

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int mId = view.getId();
            if (mId == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands this screen's playlist to the service, replacing whatever it
                    // held, and starts the current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    // Start the audio service.
                    Intent mPlayIntent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
                    mPlayIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    mPlayIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PLAYER_TYPE", 0);
                    startService(mPlayIntent);

                    // Event name and title for analytics; the results are unused.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (mId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent mIntent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
                    startService(mIntent);
                }
            }
            else if (mId == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent mIntent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    startService(mIntent);
                }
            }
            else if (mId == R.id.prev)
            {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they only move the local current row and redraw the list, so the next play
                // starts from there.
                if (this.isPlayingCurrentPlaylist())
                {
                    Intent mIntent = new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass());
                    startService(mIntent);
                }
                else
                {
                    // This playlist is not playing.
                    if (this.playlist != null)
                    {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (mId == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    Intent mIntent = new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass());
                    startService(mIntent);
                }
                else
                {
                    // This playlist is not playing.
                    if (this.playlist != null)
                    {
                        this.playlist.advance(AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (mId == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode and notify the user with a toast.
                PlaylistMode currentMode = getSavedPlaylistMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between two states.
                if (currentMode == PlaylistMode.SEQUENTIAL)
                {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (mId == R.id.indicator_repeat)
            {
                // Cycle the repeat mode and notify the user with a toast.
                RepeatMode currentMode = getSavedRepeatMode();
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (currentMode)
                {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // =================================================================//
    //  Helpers
    // =================================================================//

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Ask the user to grant "Modify system settings" and open the
     * appropriate settings screen.
     *
     * @param requestCode The pending request code.
     * @param trackIndex The index of the track in the playlist.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        // The pending pair is stored first so that onActivityResult can resume after the settings
        // screen. Cancel, the negative button and dismissal all clear it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the dialog.
                        Audio499392.this.pendingRequestCode = -1;
                        Audio499392.this.pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The 'OK' button was clicked.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens on this
                        // app's write-settings toggle. Request code 50 is the one onActivityResult
                        // handles.
                        intent.setData(Uri.parse("package:com.melrolio.KirkFranklinMusic"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        Audio499392.this.pendingRequestCode = -1;
                        Audio499392.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                Audio499392.this.pendingRequestCode = -1;
                Audio499392.this.pendingTrackIndex = -1;
            }
        };

        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            listener,
            cancelListener
        );
    }

    /**
     * Show a dialog asking the user whether or not they want to continue.
     *
     * @param message The message that will be displayed.
     * @param listener Handles button clicks.
     * @param cancelListener Handles dialog cancels.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Check if this is a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem()
    {
        boolean pending;
        if (this.refreshItem != null)
        {
            // With the menu item present, its action view is expanded at once and nothing stays
            // pending. Otherwise the flag waits for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        this.refreshItemPending = pending;
    }

    private void collapseRefreshAction()
    {
        if (this.refreshItem != null)
        {
            // Collapses the action view when the item exists, and always clears the pending flag
            // so a rebuilt menu does not expand it again.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshItemPending = false;
    }

    /**
     * requestCode is 1 to 3. Without the storage permission, the request goes out directly or
     * after a rationale dialog, and onRequestPermissionsResult finishes the job. With the
     * permission, codes 1, 2 and 3 become sound types 1, 2 and 4, and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Save File permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                                Audio499392.this.pendingRequestCode = -1;
                                Audio499392.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The 'OK' button was clicked.
                                ActivityCompat.requestPermissions(Audio499392.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio499392.this.pendingRequestCode);
                                break;
                            default:
                                Audio499392.this.pendingRequestCode = -1;
                                Audio499392.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio499392.this.pendingRequestCode = -1;
                        Audio499392.this.pendingTrackIndex = -1;
                    }
                };

                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    this.setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Create the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create a menu inflater.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide "SHARE" if not intended for this activity.
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded)
        {
            this.refreshItem = menu.findItem(R.id.refresh);

            // Show the pending refresh state.
            if (this.refreshItemPending)
            {
                this.updateRefreshItem();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Check the current shuffle and repeat modes in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved modes. For example, SHUFFLE checks
        // shuffle_mode_on and ONE_TRACK checks repeat_mode_single, while any other repeat mode
        // checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                PlaylistMode playlistMode = getSavedPlaylistMode();
                int id = playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle share, stop, refresh, shuffle, and repeat items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Handle item selection.
        boolean handled = false;

        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so refreshPlaylistView scrolls back to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                // Save the list position before refreshing.
                savePlaybackState();
                expandPlaylist();

                // Event name and title for analytics; the results are unused.
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items need a playlist. Without one they are passed on to the parent
            // class.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The service's now-playing text and shareable URL are preferred when media is
            // prepared. Otherwise the local current item is used, and as a last resort a line
            // naming the app.
            case R.id.share:
            {
                // Get the current track title. If unsuccessful,
                // use the station name.
                String mShareText = "";

                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String mTitle = this.audioService.getNowPlayingText();
                    if (mTitle != null && mTitle.length() > 0 && !mTitle.equals(this.getString(R.string.no_track)))
                    {
                        mShareText = this.getString(R.string.listening_to, mTitle);
                    }
                    AudioItem mAudioItem = this.audioService.getCurrentItem();
                    if (mAudioItem != null && mAudioItem.isShareableUrl())
                    {
                        if (mShareText.length() > 0)
                        {
                            mShareText += " ";
                        }
                        mShareText += mAudioItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    mShareText = formatListeningText(this.playlist.getCurrentItem());
                }

                if (mShareText.length() == 0)
                {
                    mShareText = this.getString(R.string.listening_to, ConfigReader.getAppName(this, appNameResId));
                }

                Intent mShareIntent = new Intent(Intent.ACTION_SEND);
                mShareIntent.setType("text/plain");
                mShareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
                this.startActivity(mShareIntent);

                handled = true;
                break;
            }

            // The shuffle items change the mode but leave handled false, so the parent class also
            // receives the selection.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent mIntent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
                    startService(mIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // If not handled here, pass it on to the parent class.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts exist, then adds a shareable URL.
     * For example, title "Song", artist "B" and year "C" give "Song (B, C)". With no title the
     * text is just the URL. The result is wrapped in the listening_to string.
     */
    private String formatListeningText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                title = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    {
                        if (!hasArtist)
                        {
                            // Year only
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                        else
                        {
                            // Artist, and maybe year
                            title += artist;
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // Include the URL.
                if (item.isShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
            }
            else
            {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0)
                {
                    title = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * Handle return values from the Settings screen.
     *
     * @param requestCode The request code from the original dialog.
     * @param resultCode The result code from the Settings screen.
     * @param data The intent from the Settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        // Continue the pending request.
                        this.setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the active tint comes from the toolbar theme's primary text colour; any other value
     * is used directly. The inactive tint is derived from the theme's secondary text colour
     * against it. Play, pause, previous, next, the title and both times get the active tint, and
     * the shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and activeColor keeps its
            // previous value.
            if (themeId != 0)
            {
                color = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }

        // Without a resolvable toolbar theme, the inactive tint stays equal to the active one.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), this.activeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView previous = (ImageView)this.findViewById(R.id.prev);
        if (previous != null)
        {
            previous.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int mutedColor)
    {
        // -1 means no primary swatch, so the control bar keeps its background. The muted colour
        // still goes to applyThemeColor, where -1 falls back to the theme.
        if (primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
            LinearLayout bar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (bar != null)
            {
                bar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(mutedColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the screen's ads into the same content layout that onCreate uses.
        super.onDelayedAdLoad();

        // Display any screen specific ads
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, layout);
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio499392.this.currentTimeView != null)
            {
                if (Audio499392.this.blinkVisible)
                {
                    Audio499392.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio499392.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio499392.this.blinkVisible = !Audio499392.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the bar and label to the service position, then posts itself again after one second
     * while playback continues. The chain ends once the service is not playing, and
     * refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio499392.this.audioService != null)
            {
                SeekBar audioProgressBar = Audio499392.this.progressBar;
                if (audioProgressBar != null)
                {
                    int positionNow = Audio499392.this.audioService.getPosition();
                    if (positionNow != -1)
                    {
                        audioProgressBar.setProgress(positionNow);
                        Audio499392.this.setCurrentTimeText(TimeFormatter.format(positionNow));
                    }
                    else
                    {
                        // A ProgressBar clamps values below its minimum, so -1 puts the bar at the
                        // start, matching the 0:00 label.
                        audioProgressBar.setProgress(positionNow);
                        Audio499392.this.setCurrentTimeText("0:00");
                    }

                    if (Audio499392.this.audioService.isPlaying())
                    {
                        // Update the progress bar again in a second.
                        audioProgressBar.postDelayed(Audio499392.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache states of the playlist tracks in line with the
     * cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio499392 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = ConnectivityChecker.isStorageReady();
                boolean downloadEnabled = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without a shared playlist, AudioItem.empty() is used as the item compared
                    // against in isSameAs.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A stored entry loses its saved flag when storage is not ready or
                                // its file is gone. A DOWNLOADED entry that is not stored becomes
                                // saved if its file exists, and is reset to NONE otherwise.
                                if (cacheItem.stored)
                                {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State status = cacheItem.state;
                                // Queued remote, non-live items are sent to download when
                                // downloads are allowed. Entries marked PLAYING or STREAMING that
                                // are not the service's current item are set to STOPPED.
                                if (downloadEnabled && status == CacheItem.State.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry unchanged.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.State newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    newStatus = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.State.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.cacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.stored)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemSaved(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw. A completed one redraws the list only if some
            // entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
