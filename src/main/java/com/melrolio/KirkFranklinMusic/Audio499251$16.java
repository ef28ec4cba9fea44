package com.melrolio.KirkFranklinMusic;

final class Audio499251$16 implements Downloader.DownloadListener {

    final Audio499251 audio;
    final AudioItem audioItem;

    Audio499251$16(Audio499251 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onSourceReady(String source, int responseCode) {
        // Only codes -3 and -1 store the page source in lastBadHtml. Any other code leaves the
        // previous value.
        if (responseCode == -3  ||  responseCode == -1) {
            audio.lastBadHtml = source;
        }
    }

}
