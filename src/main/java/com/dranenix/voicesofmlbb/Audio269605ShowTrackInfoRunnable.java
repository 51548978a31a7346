package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * emptied.
 */
final class Audio269605ShowTrackInfoRunnable
  implements Runnable
{
  final Audio269605 this$0;
  final AudioItem val$a;

  Audio269605ShowTrackInfoRunnable(Audio269605 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.finishTrackInfoLoad();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
