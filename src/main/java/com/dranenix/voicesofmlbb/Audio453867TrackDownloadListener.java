package com.dranenix.voicesofmlbb;

final class Audio453867TrackDownloadListener implements Downloader.DownloadListener {
    final Audio453867 f$0;
    final AudioItem f$1;

    Audio453867TrackDownloadListener(final Audio453867 owner, final AudioItem val) {
        super();
        this.f$0 = owner;
        this.f$1 = val;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        this.f$0.showTrackInfo(this.f$1, result);
    }

    @Override
    public final void onError(final String message, final int type) {
        // Only types -3 and -1 keep the message, in lastBadHtml; every other error type is
        // dropped.
        switch (type) {
            case -3:
            case -1: {
                this.f$0.lastBadHtml = message;
                break;
            }
        }
    }
}
