package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.Toast;

final class Audio174399$19
		implements Runnable {
	final Audio174399 owner;

	Audio174399$19(Audio174399 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				1).show();
	}
}
