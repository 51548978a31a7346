/*
 * Download listener for an Audio509283, bound to one AudioItem at construction. onResult calls the
 * activity's showTrackInfo with that item and the result. onError writes only to lastBadHtml and
 * shows nothing to the user.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes a download's outcome back to the activity together with the item it belongs to.
 */
final class Audio509283TrackDownloadListener implements Downloader.DownloadListener {
  final Audio509283 activity;
  final AudioItem item;

  Audio509283TrackDownloadListener(Audio509283 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
    activity.showTrackInfo(item, result);
  }

  /**
   * Remembers the error message for the error codes -3 and -1.
   */
  @Override
  public final void onError(String error, int errorCode) {
    // Other codes leave lastBadHtml untouched, so it holds the message from the most recent -3 or
    // -1 error.
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = error;
    }
  }

}
