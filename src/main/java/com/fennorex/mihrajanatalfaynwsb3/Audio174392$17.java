package com.fennorex.mihrajanatalfaynwsb3;

final class Audio174392$17 implements TrackInfoListener {
   final Audio174392 this$0;
   final AudioItem val$item;

   Audio174392$17(Audio174392 audio, AudioItem item) {
      this$0 = audio;
      val$item = item;
   }

   @Override
   public final void onTrackInfoReceived(TrackInfo info) {
      this$0.removeDialog(3);
      Audio174392.access$5000(this$0);
      this$0.trackInfoTitle = val$item.title;
      // A null info still yields a complete dialog. Title and description come from the item, and
      // the other fields are blanked.
      if(info != null) {
         this$0.trackInfoArtist = info.artist;
         this$0.trackInfoAlbum = info.album;
         this$0.trackInfoGenre = info.genre;
      } else {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoGenre = "";
      }

      // Year is always blank on this path, even when info is present.
      this$0.trackInfoYear = "";
      this$0.trackInfoDescription = val$item.description;
      Audio174392.access$4800(this$0);
      this$0.trackInfoLoaded = true;
      Audio174392.access$5200(this$0);
      this$0.showDialog(2);
   }
}
