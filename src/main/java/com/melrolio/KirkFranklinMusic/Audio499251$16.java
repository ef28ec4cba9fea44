package com.melrolio.KirkFranklinMusic;

final class Audio499251$16 implements DownloadListener2 {

    final Audio499251 audio;
    final AudioItem audioItem;

    Audio499251$16(Audio499251 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        audio.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadFailed(String url, int responseCode) {
        // Only codes -3 and -1 store the url in lastBadHtml. Any other code leaves the
        // previous value.
        if (responseCode == -3  ||  responseCode == -1) {
            audio.lastBadHtml = url;
        }
    }

}
