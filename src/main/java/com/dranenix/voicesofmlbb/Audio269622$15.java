package com.dranenix.voicesofmlbb;

final class Audio269622$15
  implements StreamInfoTask.DownloadListener
{
  final Audio269622 outer;
  final AudioItem item;

  Audio269622$15(Audio269622 paramAudio269622, AudioItem paramAudioItem)
  {
    this.outer = paramAudio269622;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadFinished(DownloadResult paramDownloadResult)
  {
    // Hands the download result, together with the item it belongs to, to the outer instance.
    Audio269622.access$2700(this.outer, this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
    if (paramInt == -3 || paramInt == -1)
    {
      this.outer.lastBadHtml = paramString;
    }
  }
}
