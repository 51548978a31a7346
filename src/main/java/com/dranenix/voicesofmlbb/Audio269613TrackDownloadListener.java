package com.dranenix.voicesofmlbb;

final class Audio269613TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Audio269613 owner;
  final AudioItem item;
  
  Audio269613TrackDownloadListener(Audio269613 paramAudio269613, AudioItem paramAudioItem)
  {
    this.owner = paramAudio269613;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this.owner.showTrackInfo(this.item, paramDownloadResult);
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
