package com.dranenix.voicesofmlbb;

/**
 * Shows the track info dialog without a lookup result, so artist, album and year are empty.
 */
final class Audio269578ShowTrackInfoRunnable implements Runnable
{

	final Audio269578 this$0;
	final AudioItem val$audioItem;

	Audio269578ShowTrackInfoRunnable(Audio269578 audio, AudioItem audioItem)
	{
		this.this$0 = audio;
		this.val$audioItem = audioItem;
	}

	/* Shows the track info dialog with only the item's own title and description. */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.finishTrackInfoLoad();
		// Called before the fields are filled, unlike in the lookup callback.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
