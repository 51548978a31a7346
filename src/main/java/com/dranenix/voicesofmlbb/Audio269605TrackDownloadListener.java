package com.dranenix.voicesofmlbb;

final class Audio269605TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio269605 this$0;
  final AudioItem val$a;

  Audio269605TrackDownloadListener(Audio269605 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onResult(DownloadResult loadedItem)
  {
    this.this$0.showTrackInfo(this.val$a, loadedItem);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response text in lastHtml. Other codes leave the previous
    // value.
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastHtml = response;
    }
  }
}
