package com.dranenix.voicesofmlbb;

/**
 * Download listener bound to one item. When the download completes, it passes the result back
 * together with that item.
 */
final class Audio269589$15 implements Downloader.DownloadListener {
    final Audio269589 audio;
    final AudioItem item;

    Audio269589$15(Audio269589 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadStatus(String url, int reason) {
        // Only reasons -3 and -1 record the URL. Any other reason leaves lastFailedUrl unchanged.
        if (reason == -3 || reason == -1) {
            this.audio.lastFailedUrl = url;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        Audio269589.access$2700(this.audio, this.item, downloadResult);
    }
}
