package com.dranenix.voicesofmlbb;

final class Audio269641TrackDownloadListener implements Downloader.DownloadListener {
   final Audio269641 this$0;
   final AudioItem val$element;

   Audio269641TrackDownloadListener(Audio269641 audio, AudioItem item) {
	   this.this$0 = audio;
      this.val$element = item;
   }

   @Override
   public final void onResult(DownloadResult downloadResult) {
      this.this$0.showTrackInfo(this.val$element, downloadResult);
   }

   @Override
   public final void onError(String html, int errorCode) {
	   // Only codes -3 and -1 keep the returned HTML; other codes leave lastErrorHtml unchanged.
	   if (errorCode == -3 || errorCode == -1) {
         this.this$0.lastErrorHtml = html;
      }

   }
}
