/*
 * Listener tied to one Audio269561 and one item: a finished download goes to owner.showTrackInfo
 * with that item, and error text is kept only under the rule given below.
 */
package com.dranenix.voicesofmlbb;

final class Audio269561TrackDownloadListener
        implements Downloader.DownloadListener
{
    private final Audio269561 owner;
    private final AudioItem item;

    Audio269561TrackDownloadListener(com.dranenix.voicesofmlbb.Audio269561 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The item captured at construction is passed on, not whichever item the screen shows when
        // the result arrives.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Any other code is dropped
        // with no feedback.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = url;
        }
    }
}
