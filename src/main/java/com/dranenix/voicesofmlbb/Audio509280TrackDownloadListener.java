/*
 * Connects one Audio509280 and one AudioItem to a Downloader. A result goes to showTrackInfo
 * together with the item. An error writes its text into lastBadHtml through two separate branches
 * that make the same assignment.
 */
package com.dranenix.voicesofmlbb;

/**
 * Event handler for the download of track information.
 */
final class Audio509280TrackDownloadListener implements Downloader.DownloadListener {


    final Audio509280 audio;
    final AudioItem item;


    Audio509280TrackDownloadListener(Audio509280 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    /**
     * Shows the downloaded track information.
     */
    @Override
    public final void onResult(DownloadResult downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    /**
     * Remembers the downloaded text when the download ends with code -3 or -1.
     *
     * @param httpResponseCode Result code of the download.
     */
    @Override
    public final void onError(String url, int httpResponseCode) {
        // Only codes -3 and -1 keep the returned text. All other failure codes are ignored.
        if (httpResponseCode == -3) {
            audio.lastBadHtml = url;
        } else if (httpResponseCode == -1) {
            // Same assignment as the -3 branch, so the two codes are handled identically.
            audio.lastBadHtml = url;
        }
    }
}
