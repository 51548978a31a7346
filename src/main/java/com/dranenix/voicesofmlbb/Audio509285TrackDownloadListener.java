/*
 * Bound at construction to one Audio509285 and one AudioItem. onResult passes the result with that
 * item to showTrackInfo. onError sets needToParse to true only for codes -3 and -1, and only then
 * stores the error text in the owner's lastErrorHtml.
 */
package com.dranenix.voicesofmlbb;

/**
 * Passes download results for one track back to owner.
 */
final class Audio509285TrackDownloadListener implements Downloader.DownloadListener {
    final Audio509285                           owner;
    final AudioItem                               item;

    Audio509285TrackDownloadListener(final Audio509285 audio509285, final AudioItem trackData) {
        owner = audio509285;
        item = trackData;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String error, final int code) {
        // Only error ids -3 and -1 keep their text in owner.lastErrorHtml; all other ids are
        // dropped.
        final boolean needToParse = ( code == -3 ) || ( code == -1 );
        if (needToParse) {
            owner.lastErrorHtml = error;
        }
    }
}
