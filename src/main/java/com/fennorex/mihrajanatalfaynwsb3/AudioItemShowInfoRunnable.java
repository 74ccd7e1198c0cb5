/*
 * Runs on the owner after a track info request ends without fetched details: closes the progress
 * dialog, fills the track fields from the item alone with the other fields blanked, resets
 * scrolling, and opens the track info dialog.
 */
package com.fennorex.mihrajanatalfaynwsb3;

final class AudioItemShowInfoRunnable implements Runnable {
	final Audio174397 owner;
	final AudioItem item;

	AudioItemShowInfoRunnable(Audio174397 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio174397.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoScrollY = 0;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio174397.DIALOG_TRACK_INFO);
	}

}
