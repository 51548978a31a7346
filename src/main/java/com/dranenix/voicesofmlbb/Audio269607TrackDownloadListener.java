/*
 * Listener for one item's download in Audio269607. onResult forwards the result to showTrackInfo,
 * and onError may record the text in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269607TrackDownloadListener implements Downloader.DownloadListener {
  /**
   * Set once in the constructor, so the listener always reports for this owner and item.
   */
  final Audio269607          owner;
  final AudioItem            item;

  Audio269607TrackDownloadListener(Audio269607 la, AudioItem li) {
    this.owner = la;
    this.item = li;
  }

  @Override
  public final void onResult(final DownloadResult result) {
    // Reports for the item captured when this listener was created, not for a later selection.
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String url, final int code) {
    // Only these two error codes keep the text in lastBadHtml; other errors are ignored.
    if (code == -3 || code == -1) owner.lastBadHtml = url;
  }
}
