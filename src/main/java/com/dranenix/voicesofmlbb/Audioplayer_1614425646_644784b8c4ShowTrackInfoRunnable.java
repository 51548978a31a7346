/*
 * Opens dialog 2 for one item with no metadata: it removes dialog 3, ends the load, prepares the
 * dialog, then writes the item's title and uri, blanks the other four fields and refreshes the
 * views.
 */
package com.dranenix.voicesofmlbb;

final class Audioplayer_1614425646_644784b8c4ShowTrackInfoRunnable
	implements Runnable
{

	final AudioItem item;
	final Audioplayer_1614425646_644784b8c4 owner;

	Audioplayer_1614425646_644784b8c4ShowTrackInfoRunnable(Audioplayer_1614425646_644784b8c4 audioplayer_1614425646_644784b8c4, AudioItem audioitem)
	{
		this.owner = audioplayer_1614425646_644784b8c4;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.uri;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
