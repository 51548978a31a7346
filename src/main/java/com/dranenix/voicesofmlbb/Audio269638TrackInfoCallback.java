package com.dranenix.voicesofmlbb;

final class Audio269638TrackInfoCallback implements TrackInfoCallback {

    final Audio269638 owner;

    final AudioItem item;

    Audio269638TrackInfoCallback(Audio269638 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio269638.access$4600(owner);
        owner.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year, so the dialog shows no values left from
        // an earlier track.
        if (trackInfo!=null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // All fields are filled before showDialog(2), so the dialog reads the current track's
        // values.
        Audio269638.access$4400(owner);
        owner.trackInfoShowing = true;
        Audio269638.access$4800(owner);
        owner.showDialog(2);
    }

}
