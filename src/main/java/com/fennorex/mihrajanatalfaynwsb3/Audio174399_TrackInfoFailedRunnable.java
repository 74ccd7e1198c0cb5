/*
 * Ends a failed track-info fetch on Audio174399 by removing dialog 3 and showing a long toast.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.Toast;

final class Audio174399_TrackInfoFailedRunnable
		implements Runnable {
	final Audio174399 owner;

	Audio174399_TrackInfoFailedRunnable(Audio174399 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
