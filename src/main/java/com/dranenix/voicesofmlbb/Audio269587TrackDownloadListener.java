/*
 * Bound at construction to one Audio269587 and one item; onResult forwards the result with that
 * item to showTrackInfo, while onError at most sets lastBadHtml and never shows anything or
 * touches dialogs.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download callback tied to one activity and one track item; a result is shown as that item's
 * track info.
 */
final class Audio269587TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio269587 activity;
	final AudioItem item;

	Audio269587TrackDownloadListener(Audio269587 audio269587, AudioItem localAudioItem)
	{
	      activity = audio269587;
	      item = localAudioItem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
	      activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
	      // Only codes -3 and -1 record the string in lastBadHtml; other errors are ignored.
	      if ((code == -3) || (code == -1))
	        activity.lastBadHtml = url;
	}
}
