/*
 * Receives the outcome of one download for an Audio461396 activity. A result goes to showTrackInfo
 * together with the item captured at construction. An error only records its HTML in the
 * activity's lastBadHtml, and only for two statuses.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener tied to one activity and one requested item.
 */
final class Audio461396TrackDownloadListener implements Downloader.DownloadListener {
    final Audio461396   activity;
    final AudioItem       item;

    Audio461396TrackDownloadListener(final Audio461396 main, final AudioItem requestItem) {
        this.activity = main;
        this.item = requestItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only statuses -3 and -1 keep the HTML. Any other status leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
