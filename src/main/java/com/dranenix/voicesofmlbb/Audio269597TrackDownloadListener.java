/*
 * Binds a download to one AudioItem on an Audio269597. Results go to showTrackInfo with that item,
 * and errors can only set lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269597TrackDownloadListener implements Downloader.DownloadListener {

    Audio269597TrackDownloadListener(Audio269597 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Each result is forwarded without any check here.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the HTML on the outer object; other codes are
        // dropped.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastErrorHtml = html;
        }
    }

    final Audio269597 outer;
    final AudioItem item;
}
