/*
 * Holds one owner and the item the download was started for; a result is passed with that item to
 * showTrackInfo, and errors are filtered as described below.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes a download result on to the owner's track-info display.
 */
final class Audio269564TrackDownloadListener implements Downloader.DownloadListener {
  final Audio269564 owner;
  final AudioItem item;

  @Override
  public final void onResult(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message. Any other failure code leaves lastBadHtml as it was.
    if (code == -3 || code == -1)
      owner.lastBadHtml = message;
  }

  Audio269564TrackDownloadListener(Audio269564 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }
}
