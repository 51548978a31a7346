/*
 * Forwards a download's result to the owner's showTrackInfo for the item given at construction; on
 * error it keeps the returned page in owner.lastBadHtml, but only for status codes -3 and -1.
 */
package com.dranenix.voicesofmlbb;

final class DownloadCallback implements Downloader.DownloadListener {
    private final Audio269626 owner;
    private final AudioItem item;

    DownloadCallback(Audio269626 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String page, int statusCode) {
        if (statusCode == -3 ||
                statusCode == -1) {
            owner.lastBadHtml = page;
        }
    }
}
