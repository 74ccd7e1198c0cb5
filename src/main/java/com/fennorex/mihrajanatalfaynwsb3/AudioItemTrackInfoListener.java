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
	public final void onTrackInfoReceived(TrackInfo trackMetadata) {
		owner.removeDialog(3);
		owner.trackTitle = item.title;
		if (trackMetadata != null) {
			owner.trackArtist = trackMetadata.artist;
			owner.trackAlbum = trackMetadata.album;
			owner.trackYear = trackMetadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

}
