package com.melrolio.KirkFranklinMusic;

final class Audio499251$17 implements TrackInfoListener {

    final Audio499251 audio;
    final AudioItem audioItem;

    Audio499251$17(Audio499251 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.addShoutcastInfoListener();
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
        audio.addStreamPlayInfo();
        audio.showingTrackInfo = true;
        audio.setTrackNameHasSlidedIn();
        audio.showDialog(2);
    }

}
