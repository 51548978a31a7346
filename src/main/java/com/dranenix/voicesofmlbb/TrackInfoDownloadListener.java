/*
 * Passes Downloader callbacks to an Audio269598 owner: a result goes to showTrackInfo for the
 * stored item, and an error with code -3 or -1 stores its message in lastErrorHtml, while other
 * codes are ignored.
 */
package com.dranenix.voicesofmlbb;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Audio269598 owner;
    final AudioItem audioItem;

    TrackInfoDownloadListener(Audio269598 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String error, int code) {
        if ((code == -3) || (code == -1)) {
            owner.lastErrorHtml = error;
        }
    }
}
