package com.dranenix.voicesofmlbb;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio269623 activity;
	final AudioItem item;
	
	TrackDownloadListener(Audio269623 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		Audio269623.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onDownloadError(String url, int error)
	{
		// Only error codes -3 and -1 record the URL in lastHtml; other error codes are ignored.
		if (error == -3 || error == -1)
		{
			activity.lastHtml = url;
		}
	}
}
