/*
 * Routes one download's outcome to the owner. onResult passes the result to showTrackInfo with the
 * item captured at construction. onError never calls showTrackInfo and leaves the dialogs alone.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards the result for an item and remembers the string reported with error codes -3 and -1.
 */
final class Audio461392TrackDownloadListener implements Downloader.DownloadListener {

    Audio461392TrackDownloadListener(Audio461392 param, AudioItem item) {
        this.owner = param;
        this.item = item;
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the string in lastBadHtml; other error codes are dropped
        // here.
        if (error == -3 || error == -1) {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    final Audio461392 owner;
    final AudioItem item;
}
