/*
 * Routes one MetadataFetchTask result for a single AudioItem to its Audio174399 owner: metadata
 * goes to onTrackInfoLoaded together with the item, and a stats error's text goes to the owner's
 * lastErrorHtml.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Bound to one item, and forwards its metadata to the owner.
 */
final class Audio174399_MetadataListener
		implements MetadataFetchTask.PlaylistListener {
	final Audio174399 owner;
	final AudioItem item;

	Audio174399_MetadataListener(Audio174399 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.owner.onTrackInfoLoaded(this.item, trackMetadata);
	}

	@Override
	public final void onError(String errorText, int errorCode) {
		// Only these codes keep the error text. Others are ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_BAD_STATS:
			case MetadataFetchTask.ERROR_NO_STATS:
				// Replaces any text kept from an earlier error.
				this.owner.lastErrorHtml = errorText;
				break;
			default:
				break;
		}
	}
}
