/*
 * Forwards one item's download outcome to Audio269613. Results go with the captured item to
 * showTrackInfo, and some errors keep their text in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269613TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio269613 owner;
  final AudioItem item;
  
  Audio269613TrackDownloadListener(Audio269613 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    // Reports for the item fixed at construction.
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the message text in lastBadHtml. Every other error code is
    // dropped.
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadHtml = url;
    }
  }
}
