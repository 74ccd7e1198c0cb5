/*
 * Receives the result of a track-info lookup for Audio174395 and writes it into that activity's
 * trackInfo fields. It closes the progress dialog and spinner first and opens dialog 2 last. The
 * item passed at construction supplies the title and description whatever the lookup returns, so
 * only artist, album and year depend on the result.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Fills the track info fields for one item, then closes dialog 3 and shows dialog 2 with those
 * values.
 */
final class Audio174395_ItemTrackInfoListener implements TrackInfoListener {
    final Audio174395 activity;
    final AudioItem item;
    
    Audio174395_ItemTrackInfoListener(Audio174395 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideRefreshSpinner();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no values
        // from an earlier item remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Emptied for a file track, which has no server stats, so the stream section stays hidden.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is assigned before the views and dialog are refreshed.
        this.activity.showingTrackInfo = true;
        // A newly looked-up track opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
