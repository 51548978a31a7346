package com.dranenix.voicesofmlbb;

final class Audio269621$17 implements Runnable {

	private final Audio269621 audio;
	private final AudioItem item;

	Audio269621$17(Audio269621 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio269621.clearTrackInfo(audio);
		// Here the dialog is prepared before the fields are filled. Only title and description
		// come from the item.
		Audio269621.prepareTrackInfoDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio269621.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
