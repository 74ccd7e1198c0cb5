/*
 * Turns the TrackInfo fetched for one AudioItem into the Audio174396 info dialog. The title and
 * description always come from the item, artist, album and year come from the result, and the
 * shoutcast field is blank on this path. The progress dialog and the refresh animation are dropped
 * first, and DIALOG_TRACK_INFO opens last.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Fills the track info fields for one item, then closes dialog 3 and shows dialog 2 with those
 * values.
 */
final class Audio174396_ItemTrackInfoListener implements TrackInfoListener {
    final Audio174396 activity;
    final AudioItem item;
    
    Audio174396_ItemTrackInfoListener(Audio174396 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio174396.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshAnimation();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty so values
        // from a previous item do not remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blank even when a result arrives, so shoutcast text from an earlier item never stays.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are assigned before the views and dialog refresh.
        this.activity.showingTrackInfo = true;
        // Zero, so the dialog opens at the top of its text.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio174396.DIALOG_TRACK_INFO);
    }
}
