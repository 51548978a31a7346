/*
 * Handles download results for one item of an Audio269638 owner: a result is passed to
 * owner.showTrackInfo together with the item, and an error only keeps the returned html.
 */
package com.dranenix.voicesofmlbb;

final class Audio269638DownloadListener implements Downloader.DownloadListener {

    final Audio269638 owner;

    final AudioItem item;

    Audio269638DownloadListener(Audio269638 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the html in owner.lastHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastHtml = html;
        }
    }

}
