/*
 * Opens Audio269613's track-info dialog for one item without TrackInfo data, after closing dialog
 * 3 and calling clearTrackInfoState.
 */
package com.dranenix.voicesofmlbb;

final class Audio269613ShowTrackInfoRunnable
  implements Runnable
{
  final Audio269613 owner;
  final AudioItem item;
  
  Audio269613ShowTrackInfoRunnable(Audio269613 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Shows the item's title and description with blank details. Unlike the callback path,
   * prepareTrackInfoState runs before the fields are set.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoState();
    this.owner.prepareTrackInfoState();
    // Title and description are the only values taken from the item.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Views are updated once all six fields hold this item's values, and showingTrackInfo is set
    // right before dialog 2 opens.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
