/*
 * Ends a failed track-info fetch on Audio174395: removing dialog 3 makes a later showDialog(3)
 * build that dialog anew, and the long toast then tells the user.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio174395_TrackInfoFailedRunnable implements Runnable {
    final Audio174395 activity;
    
    Audio174395_TrackInfoFailedRunnable(Audio174395 audioActivity) {
        this.activity = audioActivity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
