package com.fennorex.mihrajanatalfaynwsb3;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	final Audio174397 owner;
	final AudioItem item;
	
	AudioItemTrackInfoListener(Audio174397 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. A null info blanks the artist, album and
	 * year. Dialog 2 opens only after the views are updated.
	 */
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		owner.removeDialog(Audio174397.DIALOG_TRACK_INFO_PROGRESS);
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
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(Audio174397.DIALOG_TRACK_INFO);
	}

}
