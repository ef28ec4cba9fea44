package com.melrolio.KirkFranklinMusic;

/** Hears from a live stream lookup. Error -1: the request failed; -3: the answer held no stream status. */
public interface DownloadListener2 {

    void onDownloadComplete(DownloadResult result);

    void onDownloadFailed(String url, int error);

}
