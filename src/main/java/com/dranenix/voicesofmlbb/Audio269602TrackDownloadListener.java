/*
 * Routes the outcome of one item's download back to the Audio269602 owner. A result goes to
 * showTrackInfo with the captured item, and an error may store its text in the owner's
 * lastErrorPage.
 */
package com.dranenix.voicesofmlbb;

final class Audio269602TrackDownloadListener implements Downloader.DownloadListener {
    /**
     * Both fields are fixed at construction, so each listener serves one owner and one item.
     */
    final Audio269602 owner;
    final AudioItem item;

    Audio269602TrackDownloadListener(Audio269602 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // Passes the item this listener was created for along with the result.
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only status codes -3 and -1 store the page string. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastErrorPage = url;
        }
    }
}
