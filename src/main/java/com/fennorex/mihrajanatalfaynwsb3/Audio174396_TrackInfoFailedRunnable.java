/*
 * Ends a failed track-info fetch on Audio174396: removing DIALOG_GETTING_TRACK_INFO makes a later
 * showDialog of that id build it anew, and the long toast then tells the user.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast saying the track info is unavailable.
 */
final class Audio174396_TrackInfoFailedRunnable implements Runnable {
    final Audio174396 activity;
    
    Audio174396_TrackInfoFailedRunnable(Audio174396 audioActivity) {
        this.activity = audioActivity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio174396.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
