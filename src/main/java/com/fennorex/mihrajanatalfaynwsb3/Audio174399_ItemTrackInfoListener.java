/*
 * Applies the TrackInfo fetched for one AudioItem to the Audio174399 owner's info fields and opens
 * its info dialog. It removes dialog 3 and hides the refresh progress, takes the title and
 * description from the item and artist, album and year from the result, and opens dialog 2 only
 * after every field is set.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2.
 */
final class Audio174399_ItemTrackInfoListener
		implements TrackInfoListener {
	final Audio174399 owner;
	final AudioItem item;

	Audio174399_ItemTrackInfoListener(Audio174399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.hideRefreshProgress();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo clears artist, album and year to empty strings instead of leaving
		// earlier values.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Blank on this path, whatever the result holds.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		// The fields must be set before showDialog(2).
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
