package com.fennorex.mihrajanatalfaynwsb3;

/**
 * Fallback that shows the track dialog with only the item's title and description; every other
 * field is blank.
 */
final class Audio174392$18 implements Runnable {
   final Audio174392 this$0;
   final AudioItem val$item;

   Audio174392$18(Audio174392 audio, AudioItem item) {
      this$0 = audio;
      val$item = item;
   }

   @Override
   public final void run() {
      this$0.removeDialog(3);
      Audio174392.access$5000(this$0);
      Audio174392.access$5200(this$0);
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoDescription = val$item.description;
      Audio174392.access$4800(this$0);
      this$0.trackInfoLoaded = true;
      this$0.showDialog(2);
   }
}
