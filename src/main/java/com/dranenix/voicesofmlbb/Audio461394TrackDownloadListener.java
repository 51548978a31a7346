/*
 * Passes one download's outcome back to the owner. A result goes to showTrackInfo with the item
 * captured at construction, and an error with code -3 or -1 overwrites lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio461394TrackDownloadListener implements Downloader.DownloadListener {
    final Audio461394 owner;
    final AudioItem item;

    Audio461394TrackDownloadListener(Audio461394 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
      owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML. Every other error code is ignored here.
      if ((code == -3) || (code == -1))
        owner.lastBadHtml = html;
    }
  }
