/*
 * Runnable on Audio269622 that ends the load and resets the dialog before writing the item's title
 * and description into the shared trackInfo fields. It then refreshes, raises showingTrackInfo and
 * shows dialog 2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269622ShowTrackInfoRunnable
  implements Runnable
{
  final Audio269622 outer;
  final AudioItem item;

  Audio269622ShowTrackInfoRunnable(Audio269622 owner, AudioItem item)
  {
    this.outer = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback with no track info. It shows dialog 2 with only the item's title and description,
    // and every other field empty.
    this.outer.removeDialog(3);
    this.outer.finishTrackInfoLoad();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    // Blanked so the previous track's values in the owner's fields are not shown.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
