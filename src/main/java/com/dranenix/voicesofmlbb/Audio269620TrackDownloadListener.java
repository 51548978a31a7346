/*
 * Download callback for one item on Audio269620. Results go with the captured item to
 * showTrackInfo, and errors may only update lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269620TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269620 owner;
    final AudioItem item;

    Audio269620TrackDownloadListener(Audio269620 audio, AudioItem audioitem) {
        this.owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL as the last failed one; other codes are ignored.
        if (code == -3 || code == -1) {
            // A later matching error replaces the stored value.
            owner.lastBadHtml = url;
        }
    }
}
