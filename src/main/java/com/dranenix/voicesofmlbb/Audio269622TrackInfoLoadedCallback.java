/*
 * Callback that completes a lookup for one item on Audio269622. It removes dialog 3, ends the
 * load, and fills the trackInfo fields from the item and the TrackInfo. It then refreshes the
 * views, raises the flag, and only then prepares and shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269622TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio269622 outer;
  final AudioItem item;

  Audio269622TrackInfoLoadedCallback(Audio269622 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Removes dialog 3 first, then fills the track info fields before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.finishTrackInfoLoad();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result leaves the fields as empty strings instead of null. Title and description
      // always come from the item.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Blank on every call, with or without metadata.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    // Must be set before showDialog(2) is called.
    this.outer.showingTrackInfo = true;
    // Runs after the fields are set, unlike in Audio269622ShowTrackInfoRunnable.
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
