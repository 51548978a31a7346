/*
 * Download listener for one AudioItem on an Audio453867. A result goes straight to the owner's
 * showTrackInfo together with that item.
 */
package com.dranenix.voicesofmlbb;

final class Audio453867TrackDownloadListener implements Downloader.DownloadListener {
    final Audio453867 owner;
    final AudioItem item;

    Audio453867TrackDownloadListener(final Audio453867 owner, final AudioItem val) {
        super();
        this.owner = owner;
        this.item = val;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String message, final int type) {
        // Only types -3 and -1 keep the message, in lastBadHtml; every other error type is
        // dropped.
        switch (type) {
            case -3:
            case -1: {
                // There is one field for kept errors, so a second kept error overwrites the first.
                this.owner.lastBadHtml = message;
                break;
            }
        }
    }
}
