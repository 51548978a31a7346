/*
 * Forwards the outcome of one item's download to Audio269604. onResult hands the result and the
 * captured item to showTrackInfo, and onError may keep the text in lastStatusHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269604TrackDownloadListener implements Downloader.DownloadListener {

   private final Audio269604 audio;
   private final AudioItem item;

   Audio269604TrackDownloadListener(Audio269604 audio,  AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult( DownloadResult result) {
		audio.showTrackInfo(item, result);
   }

   @Override
   public final void onError( String html, int code) {
      // Only codes -3 and -1 keep the HTML; any other code leaves lastStatusHtml unchanged.
      if (code == -3 || code == -1) {
         audio.lastStatusHtml = html;
      }
   }

}
