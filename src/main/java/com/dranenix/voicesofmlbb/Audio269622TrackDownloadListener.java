/*
 * Download callback bound to one Audio269622 and one item. Success goes to showTrackInfo, and
 * failure can only change lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269622TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio269622 outer;
  final AudioItem item;

  Audio269622TrackDownloadListener(Audio269622 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // Hands the download result, together with the item it belongs to, to the outer instance.
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
    if (code == -3 || code == -1)
    {
      // Each matching error overwrites the text stored before.
      this.outer.lastBadHtml = url;
    }
  }
}
