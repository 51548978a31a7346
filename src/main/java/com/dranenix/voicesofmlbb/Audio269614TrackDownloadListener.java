/*
 * Download callback tied to one owner and one item. A result goes with the captured item to
 * owner.showTrackInfo, and an error only assigns the owner's lastBadHtml field.
 */
package com.dranenix.voicesofmlbb;

/**
 * Only codes -3 and -1 keep the error message, in lastBadHtml. Resolved tracks go to the outer
 * activity.
 */
final class Audio269614TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem audioItem;
    final Audio269614 owner;

    Audio269614TrackDownloadListener(Audio269614 audio269614, AudioItem audioitem)
    {
        this.owner = audio269614;
        this.audioItem = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        owner.showTrackInfo(audioItem, downloadresult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Other error codes are ignored here.
        if (errorCode == -3 || errorCode == -1)
        {
            // Overwrites any earlier text, so a -1 error followed by a -3 error leaves only the
            // second message.
            owner.lastBadHtml = errorMessage;
        }
    }
}
