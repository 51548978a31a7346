/*
 * Download callback tied to the AudioItem that started it. onResult hands the result and the item
 * to owner.showTrackInfo. onError records the URL in owner.lastBadHtml only for status -3 or -1
 * and ignores every other status.
 */
package com.dranenix.voicesofmlbb;

final class Audio461398DownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio461398 owner;

    Audio461398DownloadListener(Audio461398 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        if (status == -3 || status == -1) {
            owner.lastBadHtml = url;
        }
    }
}
