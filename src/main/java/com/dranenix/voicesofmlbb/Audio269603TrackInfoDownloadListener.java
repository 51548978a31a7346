/*
 * Connects one download for a single item back to Audio269603. Results go to showTrackInfo with
 * the item fixed at construction, and the text of some errors lands in the owner's
 * lastFetchedHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Hands a finished download to the owner. An error is kept only for codes -3 and -1.
 */
final class Audio269603TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio269603 owner;
    final AudioItem item;

    Audio269603TrackInfoDownloadListener(Audio269603 activity, AudioItem track) {
        this.owner = activity;
        this.item = track;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item passed is the one captured at construction.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // The HTML is stored only for these two codes. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.owner.lastFetchedHtml = html;
        }
    }
}
