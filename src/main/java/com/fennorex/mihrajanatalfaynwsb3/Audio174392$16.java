package com.fennorex.mihrajanatalfaynwsb3;

final class Audio174392$16 implements MetadataFetchTask.PlaylistListener {
   final Audio174392 this$0;
   final AudioItem val$item;

   Audio174392$16(Audio174392 audio, AudioItem item) {
      this$0 = audio;
      val$item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      Audio174392.access$3000(this$0, val$item, metadata);
   }

   @Override
   public final void onError(String message, int status) {
      // Only statuses -3 and -1 are stored in metadataError; any other failure leaves it
      // unchanged.
      switch(status) {
         case -3:
         case -1:
            this$0.metadataError = message;
            break;
         default:
            break;
      }
   }
}
