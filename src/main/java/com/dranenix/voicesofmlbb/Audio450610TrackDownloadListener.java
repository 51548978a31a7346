/*
 * Links a Downloader to an Audio450610 for one fixed AudioItem, so each listener serves a single
 * download.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener bound to one item. Results are forwarded to the owner.
 */
final class Audio450610TrackDownloadListener
implements Downloader.DownloadListener
{
   final AudioItem item;
   final Audio450610 owner;

   Audio450610TrackDownloadListener(Audio450610 audio, AudioItem audioItem)
   {
      owner = audio;
      item = audioItem;
   }

   @Override
   public final void onResult(DownloadResult result)
   {
      // The item captured at construction is passed along, so the owner knows which track the
      // result belongs to.
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String message, int errorCode)
   {
      // Only codes -3 and -1 keep the message. Other error codes are ignored.
      if (errorCode == -3 || errorCode == -1) {
         owner.lastBadHtml = message;
      }
   }
}
