package com.dranenix.voicesofmlbb;

final class Audio269638ShowInfoTask implements Runnable {

    final Audio269638 owner;

    final AudioItem item;

    Audio269638ShowInfoTask(Audio269638 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio269638.access$4600(owner);
        Audio269638.access$4800(owner);
        owner.trackTitle = item.title;
        // Only the title and description are known here; the other fields are blanked so no
        // earlier values show.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio269638.access$4400(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

}
