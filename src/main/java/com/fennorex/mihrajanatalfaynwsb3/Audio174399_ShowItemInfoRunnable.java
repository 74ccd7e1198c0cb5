/*
 * Opens the Audio174399 info dialog for an item when no fetched data is used: dialog 3 and the
 * refresh progress go first, the title and description come from the item, and dialog 2 opens only
 * after every field is set.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Fallback that shows the item's title and description with the other fields blank.
 */
final class Audio174399_ShowItemInfoRunnable
		implements Runnable {
	final Audio174399 owner;
	final AudioItem item;

	Audio174399_ShowItemInfoRunnable(Audio174399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRefreshProgress();
		// Runs before the fields below are set, unlike the listener path.
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
