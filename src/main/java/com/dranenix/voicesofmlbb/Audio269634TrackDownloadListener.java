/*
 * Carries one Downloader outcome back to Audio269634 for the track set at construction. onResult
 * forwards both to showTrackInfo. The user sees nothing from this listener on any error.
 */
package com.dranenix.voicesofmlbb;

final class Audio269634TrackDownloadListener
    implements Downloader.DownloadListener
{
    final Audio269634 activity;
    final AudioItem track;
    
    
    
    Audio269634TrackDownloadListener(Audio269634 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    
    
    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.track, downloadResult);
    }
    
    /**
     * Only status codes -3 and -1 keep the returned HTML on the activity. All other errors are
     * ignored here.
     */
    @Override
    public final void onError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
    
}
