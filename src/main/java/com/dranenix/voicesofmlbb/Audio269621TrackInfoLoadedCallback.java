/*
 * Callback that completes a lookup for one item on Audio269621. Title and description come from
 * the item, artist, album and year come from the TrackInfo or are blank, and shoutcast is always
 * blank. Dialog 2 is shown only after the refresh and the flag.
 */
package com.dranenix.voicesofmlbb;

final class Audio269621TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio269621 audio;
	private final AudioItem item;

	Audio269621TrackInfoLoadedCallback(Audio269621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Clearing comes before the assignments below so they are not wiped. The refresh runs only
		// after all fields are set.
		audio.finishTrackInfoLoad();
		audio.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		// Prepared after the fields and flag, the reverse of the order in
		// Audio269621ShowTrackInfoRunnable.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
