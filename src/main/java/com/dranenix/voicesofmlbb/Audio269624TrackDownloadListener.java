/*
 * Download callback for one item on Audio269624. A DownloadResult goes with the captured item to
 * showTrackInfo, and errors can only set lastBadHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269624TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio269624 outer;
	final AudioItem item;

	Audio269624TrackDownloadListener(Audio269624 audio269624, AudioItem item)
	{
		outer= audio269624;
		this.item =item;
	}

	@Override
	public final void onResult(DownloadResult html)
	{
		outer.showTrackInfo(this.item, html);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL in lastBadHtml. Other failures are ignored.
		if (error == -3 || error == -1)
		{
			// Replaces any earlier stored URL.
			outer.lastBadHtml = url;
		}
	}
}
