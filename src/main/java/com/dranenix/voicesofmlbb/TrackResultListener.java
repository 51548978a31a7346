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
    public final void onError(String url, int code) {
        // Any other error code leaves lastBadHtml as an earlier -1 or -3 error left it.
        if (code == -1 || code == -3) {
            this.owner.lastBadHtml = url;
        }
    }

    private final Audio269559 owner;
    private final AudioItem item;
}
