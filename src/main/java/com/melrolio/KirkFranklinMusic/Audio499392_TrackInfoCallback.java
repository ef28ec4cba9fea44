/*
 * Tied to one AudioItem: sets the owner's artist, album and year from the received info, or to
 * empty strings when it is null, and takes the title and description from the item. It then clears
 * the info task and pending item and replaces dialog 3 with dialog 2.
 */
package com.melrolio.KirkFranklinMusic;

final class Audio499392_TrackInfoCallback implements TrackInfoListener {

	final Audio499392 owner;
	
	final AudioItem item;
	
	Audio499392_TrackInfoCallback(Audio499392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = ""; 
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
