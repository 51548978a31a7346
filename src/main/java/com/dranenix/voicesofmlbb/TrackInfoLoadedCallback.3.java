package com.dranenix.voicesofmlbb;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Audio269593 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio269593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.dranenix.voicesofmlbb.TrackInfoCallback#onTrackInfo(com.dranenix.voicesofmlbb.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio269593.access$4600(owner);

		owner.trackTitle = item.title;

		// Without info, artist, album and year become empty strings. Shoutcast is always empty on
		// this path.
		String na = "";

		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = na;
			owner.trackAlbum = na;
			owner.trackYear = na;
		}

		owner.trackShoutcast = na;
		owner.trackDescription = item.description;
		
		Audio269593.access$4400(owner);
		
		owner.showingTrackInfo = true;
		Audio269593.access$4800(owner);
		
		owner.showDialog(2);
	}
}
