/*
 * Fills the owner's track info fields from a TrackInfo result and shows dialog 2; title and
 * description always come from the item, and shoutcast is always blank.
 */
package com.melrolio.KirkFranklinMusic;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio499397 owner;
	final AudioItem item;

	TrackInfoCallback(Audio499397 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.trackInfoTitle = item.title;
		// A null info blanks the artist, album and year instead of failing.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
