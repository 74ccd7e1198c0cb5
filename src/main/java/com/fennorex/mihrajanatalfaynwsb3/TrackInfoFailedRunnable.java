/*
 * Runs on the owner when a track info request fails: closes its progress dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio174397 owner;
	
	TrackInfoFailedRunnable(Audio174397 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio174397.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();

	}

}
