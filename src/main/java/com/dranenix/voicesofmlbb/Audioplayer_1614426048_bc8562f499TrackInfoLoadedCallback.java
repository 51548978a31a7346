/*
 * Callback for a finished track-info lookup on one AudioItem. It closes dialog 3, writes the
 * owner's shared trackInfo fields and then shows dialog 2. The two branches differ only in where
 * artist, album and year come from.
 */
package com.dranenix.voicesofmlbb;

/**
 * Fills the track info fields for one item and shows dialog 2. Title and description always come
 * from the item. Artist, album and year come from info, and are blank when info is null.
 */
final class Audioplayer_1614426048_bc8562f499TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1614426048_bc8562f499 owner;
  final AudioItem item;

  Audioplayer_1614426048_bc8562f499TrackInfoLoadedCallback(Audioplayer_1614426048_bc8562f499 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);

    owner.finishTrackInfoLoad();
    if (info != null)
    {
      owner.trackInfoTitle = this.item.title;
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
      // Shoutcast is blank on both branches, because TrackInfo supplies no value for it here.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
    }
    else
    {
      owner.trackInfoTitle = this.item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.item.description;
    }

    owner.refreshTrackInfoViews();
    // Set before prepareTrackInfoDialog and showDialog(2), so both run with it already true.
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    // All fields are set first so dialog 2 is built with the current values.
    owner.showDialog(2);
  }
}
