/*
 * Passes a download result and its item to the owner's showTrackInfo, and keeps the stream URL of
 * errors with status -3 or -1.
 */
package com.dranenix.voicesofmlbb;

final class AudioDownloadListener implements Downloader.DownloadListener {
    final Audio532844 owner;
    final AudioItem item;

    AudioDownloadListener(Audio532844 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String streamUrl, int status) {
        // Other statuses leave lastFailedUrl untouched.
        if (status == -3 || status == -1) {
            owner.lastFailedUrl = streamUrl;
        }
    }
}
