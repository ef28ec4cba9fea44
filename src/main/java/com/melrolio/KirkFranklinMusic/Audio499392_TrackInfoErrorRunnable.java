/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.melrolio.KirkFranklinMusic;

import android.widget.Toast;

final class Audio499392_TrackInfoErrorRunnable implements Runnable {

	final Audio499392 owner;
	
	Audio499392_TrackInfoErrorRunnable(Audio499392 owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
