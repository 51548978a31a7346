package com.dranenix.voicesofmlbb;

final class TrackResultListener
implements Downloader.DownloadListener {
    TrackResultListener(Audio269559 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String string2, int n) {
        // Any other error code leaves lastBadHtml as an earlier -1 or -3 error left it.
        if (n == -1 || n == -3) {
            this.owner.lastBadHtml = string2;
        }
    }

    private final Audio269559 owner;
    private final AudioItem item;
}
