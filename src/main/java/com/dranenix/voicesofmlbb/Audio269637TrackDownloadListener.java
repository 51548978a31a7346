/*
 * The onError parameter named url is the text stored in Audio269637.lastHtml. Errors have no other
 * effect, and nothing is forwarded to showTrackInfo on error.
 */
package com.dranenix.voicesofmlbb;

/**
 * Forwards a finished download to audio along with the item this listener was created for.
 */
final class Audio269637TrackDownloadListener implements Downloader.DownloadListener {
    final Audio269637 audio;
    final AudioItem item;

    Audio269637TrackDownloadListener(Audio269637 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // No null check here, so whatever the Downloader passes reaches showTrackInfo.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes keep the received text.
        if (errorCode == -3 ||
                errorCode == -1) {
            audio.lastHtml = url;
        }
    }

}
