package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Audioplayer_1614426048_bc8562f499ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1614426048_bc8562f499 this$0;
  final AudioItem val$item;

  Audioplayer_1614426048_bc8562f499ShowTrackInfoRunnable(Audioplayer_1614426048_bc8562f499 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);

    this$0.finishTrackInfoLoad();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = this.val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$item.description;
    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
