/*
 * Connects one Downloader request to Audio269629 for the item fixed at construction. onResult
 * forwards the result and the item to showTrackInfo. onError stores the HTML in lastBadHtml only
 * for codes -3 and -1, and returns without effect for any other code, such as 0 or -2.
 */
package com.dranenix.voicesofmlbb;

final class Audio269629TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269629 owner;
    final AudioItem item;

    Audio269629TrackDownloadListener(Audio269629 audio269629, AudioItem audioitem) {
        this.owner = audio269629;
        this.item = audioitem;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3) {
            owner.lastBadHtml = html;
            return;
        }
        if (code == -1) {
            owner.lastBadHtml = html;
            return;
        } else {
            return;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }
}
