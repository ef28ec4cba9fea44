/*
 * Download callback for one track: on success it passes the result to owner.showTrackInfo, and on
 * failure it records the URL only for error codes -3 and -1.
 */
package com.melrolio.KirkFranklinMusic;

final class TrackDownloadListener implements DownloadListener2
{
	final Audio499397 owner;
	final AudioItem item;

	TrackDownloadListener(Audio499397 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadFailed(String url, int error)
	{
		// Any other error code leaves lastFailedUrl unchanged.
		if (error == -3
				|| error == -1)
			owner.lastFailedUrl = url;
	}
}
