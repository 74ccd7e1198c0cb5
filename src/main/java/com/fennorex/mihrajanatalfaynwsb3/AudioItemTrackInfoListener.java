package com.fennorex.mihrajanatalfaynwsb3;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audio174397 owner;
	final AudioItem item;
	
	AudioItemTrackInfoListener(Audio174397 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. Null metadata blanks the artist, album and
	 * year. Dialog 2 opens only after the views are updated.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}

}
