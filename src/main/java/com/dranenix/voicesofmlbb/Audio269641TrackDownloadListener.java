/*
 * Relays one Downloader outcome to Audio269641 for the item held in element. A result goes with
 * that item to showTrackInfo, while an error has no effect beyond possibly updating lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269641TrackDownloadListener implements Downloader.DownloadListener {
   final Audio269641 owner;
   final AudioItem element;

   Audio269641TrackDownloadListener(Audio269641 audio, AudioItem item) {
	   this.owner = audio;
      this.element = item;
   }

   @Override
   public final void onResult(DownloadResult downloadResult) {
      this.owner.showTrackInfo(this.element, downloadResult);
   }

   @Override
   public final void onError(String html, int errorCode) {
	   // Only codes -3 and -1 keep the returned HTML; other codes leave lastErrorHtml unchanged.
	   if (errorCode == -3 || errorCode == -1) {
         this.owner.lastErrorHtml = html;
      }

   }
}
