/*
 * Forwards one download's outcome to the owner. A result is passed to showTrackInfo with the item
 * captured at construction. An error with code -3 or -1 overwrites lastBadHtml, and any other code
 * returns early without changing the owner.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download callbacks for one item, passed on to the owner.
 */
final class Audio454022TrackDownloadListener implements Downloader.DownloadListener {
    final Audio454022 owner;
    final AudioItem item;

    Audio454022TrackDownloadListener(Audio454022 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only error codes -3 and -1 keep their text; every other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        this.owner.lastBadHtml = error;
    }
}
