/*
 * A parcelable playlist track: how its url is reached, its url, title, description and optional
 * artist, album and year. Comparisons use type, url and title only, so two items that differ just
 * in description or tags count as the same track.
 */
package com.melrolio.KirkFranklinMusic;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** What a track's url names; the track-types arrays hold these names. */
    public enum Type {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its fields are public, so a change to the returned object is seen by every later caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(Type.REMOTE, "", "", "");

    public Type type;
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** A blank item that matches no real one. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The url is a path inside the app's assets, relative to the playlist's folder. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The url is on the network. */
    public boolean isRemote() {
        // Every type except ASSET counts as remote, including LIVE_STREAM and PLAYLIST.
        return !isAsset();
    }

    public boolean isShareableUrl() {
        return isRemote() && url != null && url.length() > 0;
    }

    public boolean isSameAs(AudioItem other) {
        // url and title are compared null-safely; description, artist, album and year are ignored.
        return other != null && type == other.type && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for two nulls or one reference; a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR, and type must be non-null since name()
        // is called on it.
        out.writeString(type.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so these four reads take the first four
            // strings written, in order.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

}
