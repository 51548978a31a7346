package com.dranenix.voicesofmlbb;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269591 trackList;
    final AudioItem trackItem;

    TrackDownloadListener(Audio269591 trackList, AudioItem trackItem) {
        this.trackList = trackList;
        this.trackItem = trackItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        this.trackList.onTrackDownloaded(this.trackItem, downloadResult);
    }

    @Override
    public final void onDownloadError(String msg, int id) {
        // Only error ids -3 and -1 record the message on the track list. Other errors are ignored
        // here.
        if (id==-3 || id==-1) {
            this.trackList.downloadErrorMessage = msg;
        }
    }
}
