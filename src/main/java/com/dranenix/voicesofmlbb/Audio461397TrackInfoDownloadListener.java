/*
 * Listener bound to one Audio461397 and one AudioItem. onResult passes the download result and
 * that item to the owner's showTrackInfo. onError writes only into the owner's lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio461397TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio461397 owner;
    final AudioItem item;

    Audio461397TrackInfoDownloadListener(Audio461397 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String badHttpResponse, int statusCode) {
        // Only status codes -3 and -1 keep the response body. All other codes are ignored here.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = badHttpResponse;
        }
    }
}
