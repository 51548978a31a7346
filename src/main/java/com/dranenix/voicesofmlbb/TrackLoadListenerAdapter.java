/*
 * Routes download callbacks for one track to its owner. A result goes to showTrackInfo together
 * with the item, while an error only records the returned HTML, and only for error codes -3 and
 * -1; other codes are ignored.
 */
package com.dranenix.voicesofmlbb;

final class TrackLoadListenerAdapter implements Downloader.DownloadListener {

    private final AudioItem item;
    final Audio269619 owner;

    TrackLoadListenerAdapter(final Audio269619 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        if (errorCode == -3
                || errorCode
                == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
