/*
 * Shows the Audio174396 info dialog for an item without fetched metadata, taking only the title
 * and description from the item. The run drops DIALOG_GETTING_TRACK_INFO and the refresh
 * animation, resets the scroll, sets every field and opens DIALOG_TRACK_INFO last, after all the
 * fields hold their new values.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are emptied. The
 * dialog refresh here comes before the fields are set.
 */
final class Audio174396_ShowItemInfoRunnable implements Runnable {
    final Audio174396 activity;
    final AudioItem item;
    
    Audio174396_ShowItemInfoRunnable(Audio174396 audioActivity, AudioItem audioItem) {
        this.activity = audioActivity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio174396.DIALOG_GETTING_TRACK_INFO);
        this.activity.stopRefreshAnimation();
        // Zero, so the dialog opens at the top of its text.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio174396.DIALOG_TRACK_INFO);
    }
}
