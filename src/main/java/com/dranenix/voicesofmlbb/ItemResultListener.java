/*
 * Handles download outcomes for one item: a result goes with the item to the owner's
 * showTrackInfo, and an error stores its url in lastErrorHtml only for codes -1 and -3, leaving
 * any earlier value otherwise.
 */
package com.dranenix.voicesofmlbb;

final class ItemResultListener
implements Downloader.DownloadListener {
    ItemResultListener(Audio269557 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -1 || code == -3) {
            this.owner.lastErrorHtml = url;
        }
    }

    private final Audio269557 owner;
    private final AudioItem item;
}
