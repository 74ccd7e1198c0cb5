package com.fennorex.mihrajanatalfaynwsb3;

import android.widget.Toast;

final class Audio174392$19 implements Runnable {
   final Audio174392 this$0;

   Audio174392$19(Audio174392 audio) {
      this$0 = audio;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      // Closes dialog 3 and shows a long toast (duration 1) in place of the track dialog.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
