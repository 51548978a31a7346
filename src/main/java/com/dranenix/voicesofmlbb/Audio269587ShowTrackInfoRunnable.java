/*
 * Runnable for Audio269587's path without a lookup result: it removes dialog 3, clears pending
 * state and prepares the dialog, then fills the fields from the item, refreshes the view and sets
 * showingTrackInfo before showDialog(2).
 */
package com.dranenix.voicesofmlbb;

/**
 * Shows dialog 2 with only the item's title and description; every other field is blanked.
 */
final class Audio269587ShowTrackInfoRunnable implements Runnable
{

final Audio269587 activity;
final AudioItem item;

Audio269587ShowTrackInfoRunnable (Audio269587 audio269587, AudioItem audioItem)
{
	activity = audio269587;
	item = audioItem;
}

@Override
public final void run()
{
	activity.removeDialog(3);
	activity.clearPendingState();
	activity.prepareTrackInfoDialog();
	activity.trackInfoTitle = item.title;
	activity.trackInfoArtist = "";
	activity.trackInfoAlbum = "";
	activity.trackInfoYear = "";
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = item.description;
	activity.refreshTrackInfoView();
	activity.showingTrackInfo = true;
	activity.showDialog(2);
}
}
