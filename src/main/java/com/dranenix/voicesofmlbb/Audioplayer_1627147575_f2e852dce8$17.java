package com.dranenix.voicesofmlbb;

final class Audioplayer_1627147575_f2e852dce8$17 implements Runnable {
    final AudioItem item;

	final Audioplayer_1627147575_f2e852dce8 activity;

	Audioplayer_1627147575_f2e852dce8$17(Audioplayer_1627147575_f2e852dce8 audioActivity, AudioItem param) {
		this.activity = audioActivity;
		item = param;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Audioplayer_1627147575_f2e852dce8.access$4600(activity);
        // Unlike the track-info callback, this runs before the info fields are filled.
        Audioplayer_1627147575_f2e852dce8.access$4800(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1627147575_f2e852dce8.access$4400(activity);
        activity.infoReady = true;
        activity.showDialog(2);
	}
}
