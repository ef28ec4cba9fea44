package com.melrolio.KirkFranklinMusic;

final class Audio499251$18 implements Runnable {

    final Audio499251 audio;
    final AudioItem audioItem;

    Audio499251$18(Audio499251 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with only title and description. Unlike the loaded path,
        // setTrackNameHasSlidedIn runs before the fields are assigned.
        audio.removeDialog(3);
        audio.addShoutcastInfoListener();
        audio.setTrackNameHasSlidedIn();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.addStreamPlayInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
