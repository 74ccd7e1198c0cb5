package com.fennorex.mihrajanatalfaynwsb3;

final class AudioItemPlaylistListener implements MetadataFetchTask.PlaylistListener {
	final Audio174397 owner;
	final AudioItem item;
	
	AudioItemPlaylistListener(Audio174397 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		owner.showTrackInfo(item,trackMetadata);
	}

	/**
	 * Only errors -3 and -1 store the track title as the owner's error message. Other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String trackTitle, int error) {
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = trackTitle;
			break;
		}
	}
	
}
