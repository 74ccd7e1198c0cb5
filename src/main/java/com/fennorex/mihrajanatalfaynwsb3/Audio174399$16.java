package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Bound to one item, and forwards its metadata to the owner.
 */
final class Audio174399$16
		implements MetadataFetchTask.PlaylistListener {
	final Audio174399 owner;
	final AudioItem item;

	Audio174399$16(Audio174399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.owner.onTrackInfoLoaded(this.item, trackMetadata);
	}

	@Override
	public final void onError(String errorText, int errorCode) {
		// Only codes -3 and -1 keep the error text. Others are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.owner.lastErrorHtml = errorText;
				break;
			default:
				break;
		}
	}
}
