/*
 * Per-item download listener for Audio620822: onResult passes the item fixed at construction with
 * the result to showTrackInfo, and onError handles only error types -3 and -1.
 */
package com.dranenix.voicesofmlbb;

// Callbacks for the track info download
final class Audio620822TrackDownloadListener implements Downloader.DownloadListener {
    /**
     * The activity that the results are shown in.
     */
    final Audio620822 outer;
    /**
     * The item the download was started for; it is passed to showTrackInfo instead of anything
     * read from the result.
     */
    final AudioItem item;

    Audio620822TrackDownloadListener( Audio620822 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
    // Shows the track info once the download result is available
    @Override
    public void onResult( DownloadResult result) {
        outer.showTrackInfo( item, result);
    }
    // Keeps the message for error types -3 and -1
	@Override
	public void onError( String message, int errorType) {
	    // Other error types are dropped, and lastBadHtml keeps its previous value.
	    if( (errorType == -3) || (errorType == -1)) outer.lastBadHtml = message;
	}
}
