package com.dranenix.voicesofmlbb;

final class ShowTrackInfoRunnable
implements Runnable {
	final Audio269593 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio269593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the track info with only the item's title and description.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio269593.access$4600(owner);

		Audio269593.access$4800(owner);

		owner.trackTitle = item.title;

		// Clears the fields a previously shown track may have set, so its artist, album or year do
		// not appear.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast  = "";		
		owner.trackDescription = item.description;

		Audio269593.access$4400(owner);
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
