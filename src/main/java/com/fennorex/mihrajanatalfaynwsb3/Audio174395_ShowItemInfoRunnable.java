/*
 * Shows the Audio174395 info dialog for an item without fetched metadata, filling the screen's
 * track-info fields from the item alone. The run removes dialog 3, hides the refresh spinner,
 * resets the scroll, sets every field and calls showDialog(2) last, after all the fields hold
 * their new values.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Shows dialog 2 with only the item's title and description; other fields are blanked. Here the
 * dialog is refreshed before the fields are set.
 */
final class Audio174395_ShowItemInfoRunnable implements Runnable {
    final Audio174395 activity;
    final AudioItem item;
    
    Audio174395_ShowItemInfoRunnable(Audio174395 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshSpinner();
        // Zero, so the dialog opens at the top of its text.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
