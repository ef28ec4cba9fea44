/*
 * Fills the owner's track fields for an item with no fetched info, using the item's title and
 * description and blanking the others, then clears the pending state and swaps dialog 3 for dialog
 * 2.
 */
package com.melrolio.KirkFranklinMusic;

final class Audio499392_EmptyTrackInfoRunnable implements Runnable {

	final Audio499392 owner;
	
	final AudioItem item;
	
	Audio499392_EmptyTrackInfoRunnable(Audio499392 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public void run() {
		owner.removeDialog(3);
		owner.clearInfoTask();
		owner.clearPendingItem();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = ""; 
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
