package com.dranenix.voicesofmlbb;

final class Audioplayer_1587820520_105b255639$16 implements TrackInfoCallback {
    final Audioplayer_1587820520_105b255639 player;
    final AudioItem item;
    
    Audioplayer_1587820520_105b255639$16(Audioplayer_1587820520_105b255639 audioplayer_1587820520_105b, AudioItem audioitem) {
        player = audioplayer_1587820520_105b;
        item = audioitem;
    }
    
    /**
     * Shows dialog 2 after removing dialog 3, filling the info fields from the item and the
     * result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.finishTrackInfoLoad();
        player.infoTitle = item.title;
        if (trackinfo != null) {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoFileName = item.uri;
        player.refreshTrackInfoViews();
        player.trackInfoReady = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
