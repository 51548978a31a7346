/*
 * Opens Audio269605's track-info dialog without any TrackInfo, for the item fixed at construction.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * emptied.
 */
final class Audio269605ShowTrackInfoRunnable
  implements Runnable
{
  final Audio269605 owner;
  final AudioItem item;

  Audio269605ShowTrackInfoRunnable(Audio269605 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.finishTrackInfoLoad();
    // Here prepareTrackInfoDialog runs before the fields are written, while the TrackInfo callback
    // calls it after showingTrackInfo is set.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Views are refreshed only once all six fields hold this item's values.
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
