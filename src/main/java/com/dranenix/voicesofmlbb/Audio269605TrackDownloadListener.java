/*
 * Carries one item's download outcome back to Audio269605. A result is passed with the captured
 * item to showTrackInfo, and some errors store the response text in lastHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269605TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio269605 owner;
  final AudioItem item;

  Audio269605TrackDownloadListener(Audio269605 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult loadedItem)
  {
    this.owner.showTrackInfo(this.item, loadedItem);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response text in lastHtml. Other codes leave the previous
    // value.
    if ((code == -3) || (code == -1))
    {
      this.owner.lastHtml = response;
    }
  }
}
