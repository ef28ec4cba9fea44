/*
 * Base class for the screen tests. Before each test it gives every MediaPlayer a two-minute
 * duration and starts a LocalServer serving an M3U playlist, two MP3 bodies and a stream status
 * page. It also binds the app services and registers the shared cache file. The helpers open a
 * screen, lay out its list, and tap rows, views, menu items and context-menu items. Each tap is
 * followed by StartedServices.run(), so the services it starts have done their work before the
 * test reads views.
 */
package com.melrolio.KirkFranklinMusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives an audio screen as a user does, against the app's own services and a local server. */
abstract class AudioScreenDriver {

    /**
     * One entry, titled Joy, whose path is relative to the playlist's own URL.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Joy\n/audio/joy.mp3\n";
    /**
     * Served as the stream status page; the track info reads the song title and the listener
     * counts 12 and 9 from it.
     */
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Oh Happy Day</body></html>";

    LocalServer server;
    AndromoActivity screen;

    @Before
    public void startServices() throws Exception {
        // 120000 ms is two minutes, which the player bar shows as 2:00; preparation takes no time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        server = new LocalServer().serve("/audio/favourites.m3u", "audio/x-mpegurl", M3U)
                .serve("/audio/praise.mp3", "audio/mpeg", new byte[20000])
                .serve("/audio/hope.mp3", "audio/mpeg", new byte[20000])
                .serve("/7.html", "text/html", STATUS_PAGE);
        StartedServices.bindAppServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @After
    public void stopServer() {
        server.close();
    }

    <T extends AndromoActivity> T open(Class<T> type) throws Exception {
        // Runs the full setup through to resume. screen is updated so later helpers act on the
        // newest activity.
        T opened = Robolectric.buildActivity(type).setup().get();
        screen = opened;
        StartedServices.run();
        return opened;
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out on every call makes the list bind its rows. The 2000 px height
        // leaves room for each row, so findViewHolderForAdapterPosition finds a holder for every
        // position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    String row(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        StartedServices.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        StartedServices.run();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        StartedServices.run();
    }

    /** Builds a row's context menu as a long press does; its item of the group, or null. */
    MenuItem contextMenuItem(int position, int group) {
        // Items are matched by group and by an item id equal to the row position, so the same
        // group on another row is never picked.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == position) return menu.getItem(i);
        }
        return null;
    }

    /** Picks the item of the group from a row's context menu, and runs what it starts. */
    boolean contextItem(int position, int group) throws Exception {
        MenuItem item = contextMenuItem(position, group);
        if (item != null) {
            screen.onContextItemSelected(item);
            StartedServices.run();
        }
        return item != null;
    }

    /** Opens a row's track info and reads the title, artist and stream texts, then presses OK. */
    String trackInfo(int position, Callable<Boolean> showing) throws Exception {
        // Group 6 on the row opens the track info; the dialog appears only once showing turns
        // true, hence the wait.
        contextItem(position, 6);
        StartedServices.await(showing);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.artist_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK and idling closes the dialog before the next read.
        StartedServices.idle();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        return shown;
    }

}
