/*
 * Routes one MetadataFetchTask result for a single AudioItem back to its Audio174395 screen. A
 * success hands the item with its metadata to showTrackInfo, while a stats error only stores the
 * received text in the screen's lastBadHtml field and shows nothing.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Callback bound to one item. Loaded metadata goes straight to the activity; any other error code
 * leaves lastBadHtml as it was.
 */
final class Audio174395_MetadataListener implements MetadataFetchTask.PlaylistListener {
    final Audio174395 activity;
    final AudioItem item;
    
    Audio174395_MetadataListener(Audio174395 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the received text.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_STATS:
            case MetadataFetchTask.ERROR_NO_STATS:
                // A later stats error replaces the text kept from an earlier one.
                this.activity.lastBadHtml = html;
                break;
        }
    }
}
