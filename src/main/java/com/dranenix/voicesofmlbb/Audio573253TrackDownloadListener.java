/*
 * Links one download to Audio573253: a result is handed to showTrackInfo along with the item fixed
 * at construction, and an error may leave its message in lastBadHtml without showing anything.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes download results for the captured item on to the outer class's showTrackInfo.
 */
final class Audio573253TrackDownloadListener implements Downloader.DownloadListener {
   final Audio573253 owner;
   final AudioItem item;

   Audio573253TrackDownloadListener(Audio573253 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int responseCode) {
      // Only response codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
      if(responseCode == -3 || responseCode == -1) {
         // Replaces any earlier stored message.
         this.owner.lastBadHtml = message;
      }

   }
}
