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
	 * Only ERROR_BAD_STATS and ERROR_NO_STATS store the page text as the owner's error message.
	 * Other codes are ignored.
	 */
	@Override
	public final void onError(String text, int error) {
		switch (error) {
		case MetadataFetchTask.ERROR_BAD_STATS:
		case MetadataFetchTask.ERROR_NO_STATS:
			owner.lastBadHtml = text;
			break;
		}
	}
	
}
