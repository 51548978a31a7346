/*
 * Forwards a download result to Audio269612 to show track info for the item, and for error codes
 * -3 or -1 stores the HTML in lastBadHtml; other error codes are ignored.
 */
package com.dranenix.voicesofmlbb;

final class Audio269612DownloadListener implements Downloader.DownloadListener {
    final Audio269612 audio;
    final AudioItem item;

    Audio269612DownloadListener(Audio269612 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = badHtml;
        }
    }
}
