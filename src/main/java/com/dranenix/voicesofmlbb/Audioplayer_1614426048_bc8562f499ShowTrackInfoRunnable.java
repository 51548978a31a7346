/*
 * Runnable tied to one owner activity and one AudioItem. Its run() swaps dialog 3 for dialog 2
 * after rewriting the owner's shared trackInfo fields from the item alone.
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Audioplayer_1614426048_bc8562f499ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1614426048_bc8562f499 owner;
  final AudioItem item;

  Audioplayer_1614426048_bc8562f499ShowTrackInfoRunnable(Audioplayer_1614426048_bc8562f499 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // removeDialog dismisses dialog 3 and drops the Activity's cached instance, so a later
    // showDialog(3) builds it again.
    owner.removeDialog(3);

    owner.finishTrackInfoLoad();
    // Called before the fields below are written, so anything it reads from them still holds the
    // previous values.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
