/*
 * Applies a finished TrackInfo lookup for one item to Audio269613, filling its six track-info
 * fields and opening dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269613TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio269613 owner;
  final AudioItem item;
  
  Audio269613TrackInfoLoadedCallback(Audio269613 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * State is cleared before the fields are filled, and prepareTrackInfoState runs after
   * showingTrackInfo is set. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoState();
    // The title always comes from the captured item, whatever the TrackInfo holds.
    this.owner.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked, so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always blanked here, even when track info is present.
    this.owner.trackInfoShoutcast = "";
    // Description, like title, is taken from the item, never from trackInfo.
    this.owner.trackInfoDescription = this.item.description;
    // Views are updated after every field is written, so they show this item.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoState();
    this.owner.showDialog(2);
  }
}
