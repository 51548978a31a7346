/*
 * Track-info callback that fills the owner's track-info fields from the item and the looked-up
 * TrackInfo, refreshes the views, and shows dialog 2 after removing dialog 3.
 */
package com.dranenix.voicesofmlbb;

final class ShowTrackInfoCallback implements TrackInfoCallback
{
	final Audio269592 owner;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio269592 param, AudioItem param2)
	{
		owner = param;
		item = param2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			// With no TrackInfo, empty strings replace the artist, album and year fields that
			// clearTrackInfoState just reset.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
