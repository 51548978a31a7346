package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields for one item and shows dialog 2. Title and description always come
 * from the item. Artist, album and year come from info, and are blank when info is null.
 */
final class Audioplayer_1614426048_bc8562f499TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1614426048_bc8562f499 this$0;
  final AudioItem val$item;

  Audioplayer_1614426048_bc8562f499TrackInfoLoadedCallback(Audioplayer_1614426048_bc8562f499 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);

    this$0.finishTrackInfoLoad();
    if (info != null)
    {
      this$0.trackInfoTitle = this.val$item.title;
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = this.val$item.description;
    }
    else
    {
      this$0.trackInfoTitle = this.val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = this.val$item.description;
    }

    this$0.refreshTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    // All fields are set first so dialog 2 is built with the current values.
    this$0.showDialog(2);
  }
}
