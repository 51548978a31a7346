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
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message text in lastBadHtml. Every other error code is
    // dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.owner.lastBadHtml = paramString;
    }
  }
}
