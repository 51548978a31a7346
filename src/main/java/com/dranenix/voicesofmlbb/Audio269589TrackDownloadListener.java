/*
 * Ties a download started for one AudioItem back to the owner. A result goes to showTrackInfo with
 * that item, while an error can at most record its URL in lastFailedUrl.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener bound to one item. When the download completes, it passes the result back
 * together with that item.
 */
final class Audio269589TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269589 audio;
    final AudioItem item;

    Audio269589TrackDownloadListener(Audio269589 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reasons -3 and -1 record the URL. Any other reason leaves lastFailedUrl unchanged.
        if (reason == -3 || reason == -1) {
            this.audio.lastFailedUrl = url;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // Every result is forwarded as is, together with the item this listener was built for.
        this.audio.showTrackInfo(this.item, downloadResult);
    }
}
