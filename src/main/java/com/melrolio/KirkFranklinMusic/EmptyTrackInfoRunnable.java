/*
 * Runnable that shows the owner's track info dialog using only the item's title and description,
 * blanking the artist, album, year and shoutcast fields.
 */
package com.melrolio.KirkFranklinMusic;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio499397 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio499397 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// The pending task and item are cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
