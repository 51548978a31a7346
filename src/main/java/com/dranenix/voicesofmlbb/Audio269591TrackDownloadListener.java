/*
 * Binds a download to one AudioItem on an Audio269591. Every result is forwarded to showTrackInfo
 * together with that item, while onError only ever writes lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269591TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269591 trackList;
    final AudioItem trackItem;

    Audio269591TrackDownloadListener(Audio269591 trackList, AudioItem trackItem) {
        this.trackList = trackList;
        this.trackItem = trackItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The result is not checked here, so whatever arrives reaches showTrackInfo unchanged.
        this.trackList.showTrackInfo(this.trackItem, downloadResult);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only error ids -3 and -1 record the message on the track list. Other errors are ignored
        // here.
        if (code==-3 || code==-1) {
            this.trackList.lastBadHtml = msg;
        }
    }
}
