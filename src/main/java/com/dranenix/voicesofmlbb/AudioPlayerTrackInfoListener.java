package com.dranenix.voicesofmlbb;

final class AudioPlayerTrackInfoListener implements TrackInfoCallback {

	/**
	 * Instance of the Player Activity for which this class is a support class.
	 */
	final Audioplayer_1620050465_d07dbc4743 owner;

	/**
	 * Audio item submitted with request.
	 */
	final AudioItem item;

	/**
	 * Creates an instance associated with a given Player Activity and Audio Item.
	 * @param owner The instance of the Player Activity.
	 * @param item The Audio Item.
	 */
	AudioPlayerTrackInfoListener(Audioplayer_1620050465_d07dbc4743 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Sets the track info tags in the player activity and shows its track dialog.
	 * @param info A track info instance.  If this is null, then empty track tags are set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {

		// Dialog 3 is removed and the lookup finished before any tag is set.
		owner.removeDialog(3);
		owner.finishTrackInfoLoad();
		owner.trackInfoTitle = item.title;
		// A null info still yields a track: the title and description come from the item, and the
		// other tags become empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// showingTrackInfo is set after refreshTrackInfoViews and before prepareTrackInfoDialog, so
		// preparation sees ready tags.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
