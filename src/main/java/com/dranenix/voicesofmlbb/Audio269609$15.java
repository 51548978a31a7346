package com.dranenix.voicesofmlbb;

final class Audio269609$15 implements TrackDownloader.DownloadListener {
    final Audio269609 owner;
    final AudioItem item;

    Audio269609$15(final Audio269609 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final DownloadResult trackData) {
        Audio269609.access$2700(this.owner, this.item, trackData);
    }

    @Override
    public final void onLoadError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
