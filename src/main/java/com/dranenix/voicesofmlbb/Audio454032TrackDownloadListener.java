/*
 * Routes one download's outcome to the owner. A result goes to showTrackInfo with the item
 * captured at construction. An error only ever writes lastHtml, so a failed download never reaches
 * showTrackInfo.
 */
package com.dranenix.voicesofmlbb;

final class Audio454032TrackDownloadListener implements Downloader.DownloadListener {
    final Audio454032 owner;
    final AudioItem item;

    Audio454032TrackDownloadListener(Audio454032 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML on the activity as lastHtml. Any other
        // code is dropped without action.
        switch (error) {
            case -3:
            case -1:
                // Overwrites any earlier value.
                this.owner.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
