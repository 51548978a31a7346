/*
 * Download callback for one item on Audio269623. Success is forwarded with the captured item to
 * showTrackInfo, and failure can only update lastHtml.
 */
package com.dranenix.voicesofmlbb;

final class Audio269623TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio269623 activity;
	final AudioItem item;
	
	Audio269623TrackDownloadListener(Audio269623 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL in lastHtml; other error codes are ignored.
		if (error == -3 || error == -1)
		{
			// A later matching error overwrites this.
			activity.lastHtml = url;
		}
	}
}
