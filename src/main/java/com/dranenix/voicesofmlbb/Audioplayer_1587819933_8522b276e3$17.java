package com.dranenix.voicesofmlbb;

final class Audioplayer_1587819933_8522b276e3$17 implements Runnable
{
    final Audioplayer_1587819933_8522b276e3 activity;
    final AudioItem item;
    
    Audioplayer_1587819933_8522b276e3$17(final Audioplayer_1587819933_8522b276e3 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLoad();
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.uri;
        this.activity.refreshTrackInfoViews();
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
