/*
 * Sends one item's download outcome back to Audio269609. Results go with the captured item to
 * showTrackInfo, and some errors store their text in lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269609TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269609 owner;
    final AudioItem item;

    Audio269609TrackDownloadListener(final Audio269609 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult trackData) {
        // The item reported is the one captured at construction.
        this.owner.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
