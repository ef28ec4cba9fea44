/*
 * Holds the tracks of one playlist plus an index into them, and moves that index for next,
 * previous and shuffle under the repeat mode. PlaylistLoader writes a playlist to a private app
 * file as a saved-time line followed by JSON and reads it back, with a public state a caller can
 * set to CANCELLED to stop a read. PlaylistExpander collects four parallel string arrays, usually
 * from resources, and builds a Playlist from them, fetching each remote M3U or PLS list over HTTP
 * and adding its entries in place of that list.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a current index and the modes it is played in. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is the user pressing next; AUTOMATIC is a track playing to its end. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Asset folder that asset urls are relative to, or null. */
    public String folder;
    public String description;
    public String category;
    public String author;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    public String ownerClassName;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The parallel track arrays an expander builds from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Only this class and its nested classes add to this list; other code reads it through getItem
     * and the index methods.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Stays -1 until setCurrentIndex, advance, previous or fromJson sets a valid position.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Gives null rather than throwing for any out-of-range index, including the -1 of no
        // current track, so getCurrentItem and urlAt are null when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Out-of-range values are ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) currentIndex = index;
    }

    /** -1 means none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null url never match, even when the url asked for is null.
            if (items.get(i).url != null && items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Moves to the previous track; the first wraps to the last only when repeating all. */
    public void previous() {
        // At index 0, or with no current track (-1), the index stays put unless repeating all; an
        // empty list never changes.
        if (currentIndex > 0) currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) currentIndex = items.size() - 1;
    }

    /**
     * Moves to the next track. A track that ends repeats under ONE_TRACK; past the last track
     * the list wraps under ALL_TRACKS and otherwise ends, which returns false.
     */
    public boolean advance(AdvanceType advanceType) {
        if (items.isEmpty()) return false;
        // A track ending under ONE_TRACK keeps the index so the same track plays again; a MANUAL
        // advance still moves on, and with no current track (-1) it falls through to index 0.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return true;
        // With 3 tracks at index 2, index 3 would be out of range, so the index wraps to 0 under
        // ALL_TRACKS or stays at 2 and false is returned.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Reorders the tracks at random; the current track keeps its place as current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // Finds the current item again after reordering so the index follows it; with no current
        // track the index stays -1.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** The same logical playlist, by id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, even when they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Compares position by position with isSameAs, so the same tracks in another order, such as
     * after shuffle, do not match.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** True when the track arrays name a remote playlist, which must be downloaded and expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only as many entries as the shorter array holds are scanned; a type string that is not
        // an AudioItem.Type name makes valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /** Debug hook; nothing to report in release builds. */
    public static void logState() {
    }

    /** Loads a playlist from, and saves it to, a file in the app's files: a saved-time line, then JSON. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by a running read; finish keeps
         * CANCELLED from being overwritten.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long savedTimeMillis;
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the saved time only; throws FileNotFoundException when there is no file. */
        public void load(Context context, String filename) throws IOException {
            // Remembers the name for readPlaylist, so readPlaylist is called after load.
            this.filename = filename;
            // A loader cancelled before it starts opens no file and leaves savedTimeMillis
            // unchanged.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            BufferedReader reader = open(context);
            try {
                // String.valueOf turns the null of an empty file into the text 'null', which fails
                // to parse, so an empty or non-numeric first line ends in FAILED instead of a
                // NullPointerException.
                savedTimeMillis = Long.parseLong(String.valueOf(reader.readLine()).trim());
                finish(LoaderState.FINISHED);
            }
            catch (NumberFormatException e) {
                finish(LoaderState.FAILED);
            }
            finally {
                reader.close();
            }
        }

        /** The playlist in the body of the file load read, or null once cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            BufferedReader reader = open(context);
            try {
                // Skips the saved-time line that load parsed.
                reader.readLine();
                StringBuilder body = new StringBuilder();
                // Stops reading as soon as a cancel is seen; the check below then returns null
                // instead of parsing a partial body.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    body.append(line).append('\n');
                }
                return isCancelled() ? null : fromJson(new JSONObject(body.toString()));
            }
            catch (JSONException e) {
                // JSON errors leave as IOException, the one failure type callers of this method
                // handle.
                throw new IOException(e);
            }
            finally {
                reader.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // The time goes on the first line and the JSON, which toString puts on one line,
                // follows; load and readPlaylist rely on that layout.
                writer.write(System.currentTimeMillis() + "\n" + toJson(playlist));
                finish(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            finally {
                writer.close();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel that came in meanwhile stands. */
        private void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) state = end;
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        /**
         * Null fields are left out, since JSONObject.put with a null value removes the key, and
         * fromJson's optString with a null default reads them back as null; currentIndex is
         * written even when it is -1.
         */
        private static String toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("type", item.type.name()).put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("description", p.description).put("category", p.category).put("author", p.author)
                    .put("artist", p.artist).put("genre", p.genre).put("album", p.album).put("artwork", p.artwork)
                    .put("ownerClassName", p.ownerClassName).put("currentIndex", p.currentIndex)
                    .put("tracks", tracks).toString();
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.author = json.optString("author", null);
            p.artist = json.optString("artist", null);
            p.genre = json.optString("genre", null);
            p.album = json.optString("album", null);
            p.artwork = json.optString("artwork", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            // tracks is required: a file without it fails with JSONException, while the playlist's
            // other fields are optional.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // A type name that is not an AudioItem.Type makes valueOf throw
                // IllegalArgumentException.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(t.getString("type")), t.optString("url", null),
                        t.optString("title", null), t.optString("description", null));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // Restored through setCurrentIndex, so a saved index beyond the loaded tracks leaves
            // the index at -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

    }

    /**
     * Builds a playlist from the four parallel track arrays, downloading each remote M3U or PLS
     * playlist they name and adding its entries. It also builds the empty template that carries a
     * screen's key, modes and owner to its playlist manager.
     */
    public static class PlaylistExpander extends Playlist {

        /** Names the playlist: it becomes the id, and its directory part the asset folder. */
        public String key;
        /**
         * Volatile so cancel from another thread stops the build loop before the next track and
         * makes build return null.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        /**
         * Starts with no arrays; fromResources or addTracks supply them.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Appends the arrays to those already held. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // concat keeps the existing array when the new one is null, so a null argument adds
            // nothing to that column; the four arrays must stay the same length for build's index
            // i to line up.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        /** The playlist, or null when a download fails or the expander is cancelled. */
        public Playlist build() {
            started = true;
            running = true;
            try {
                Playlist p = new Playlist();
                // The key wins over the constructor's id; key 'music/gospel' gives id
                // 'music/gospel' and folder 'music', while a key with no slash gives a null
                // folder.
                p.id = key != null ? key : id;
                p.title = title;
                p.folder = p.id != null && p.id.contains("/") ? p.id.substring(0, p.id.lastIndexOf('/')) : null;
                p.description = description;
                p.category = category;
                p.author = author;
                p.artist = artist;
                p.genre = genre;
                p.album = album;
                p.artwork = artwork;
                p.ownerClassName = ownerClassName;
                p.expandMode = expandMode;
                p.repeatMode = repeatMode;
                p.shuffleMode = shuffleMode;
                // Tracks keep array order, each PLAYLIST entry is replaced in place by its
                // downloaded entries, and cancel is checked before every track.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        p.items.addAll(download(files[i], titles[i], descriptions[i]));
                    }
                    else {
                        p.items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                // A cancel that came after the last track still discards the result.
                return cancelled ? null : p;
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                // Cleared on every exit, so isRunning is false after success, failure or an
                // exception.
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only until build is first called; it stays false after build ends.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /** The entries of an M3U or PLS playlist, each a remote track; untitled ones take the playlist's title. */
        private static List<AudioItem> download(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<AudioItem> entries = new ArrayList<AudioItem>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                // Handles both formats line by line: in M3U an #EXTINF title applies to the next
                // location line, and in PLS a FileN line adds an entry.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.contains(",")) {
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    }
                    else if (line.matches("(?i)title\\d+=.*") && !entries.isEmpty()) {
                        entries.get(entries.size() - 1).title = line.substring(line.indexOf('=') + 1);
                    }
                    else if (line.matches("(?i)file\\d+=.*")) {
                        entries.add(entry(url, line.substring(line.indexOf('=') + 1), title, description));
                    }
                    else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        entries.add(entry(url, line, entryTitle != null ? entryTitle : title, description));
                        entryTitle = null;
                    }
                }
                reader.close();
            }
            finally {
                connection.disconnect();
            }
            return entries;
        }

        private static AudioItem entry(String playlistUrl, String location, String title, String description) throws IOException {
            // Resolves the location against the playlist url, so a relative entry such as song.mp3
            // takes the playlist's directory while an absolute url stays as given; a malformed
            // location throws MalformedURLException, which fails the build.
            return new AudioItem(AudioItem.Type.REMOTE, new URL(new URL(playlistUrl), location).toString(), title, description);
        }

        private static String[] concat(String[] first, String[] second) {
            // A null side returns the other array itself, not a copy, so with both null the result
            // is null.
            if (first == null) return second;
            if (second == null) return first;
            String[] all = new String[first.length + second.length];
            System.arraycopy(first, 0, all, 0, first.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }

    }

}
