/*
 * Tied to one AudioItem: a finished download is passed to owner.showTrackInfo with that item, and
 * a failure records the URL on the owner only for error codes -3 or -1.
 */
package com.melrolio.KirkFranklinMusic;

final class Audio499392_TrackDownloadListener implements DownloadListener2 {

	final Audio499392 owner;
	
	final AudioItem item;
	
	Audio499392_TrackDownloadListener(Audio499392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onDownloadFailed(String url, int error) {
		if (error == -3 || error == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
