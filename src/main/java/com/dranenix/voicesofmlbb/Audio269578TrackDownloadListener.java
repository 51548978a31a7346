/*
 * Holds only the owner and item given at construction; onResult forwards both to showTrackInfo,
 * and onError writes lastErrorHtml only for the codes noted below and does nothing otherwise.
 */
package com.dranenix.voicesofmlbb;

/**
 * Download listener for one audio item; results go back to Audio269578 along with that item.
 */
final class Audio269578TrackDownloadListener implements Downloader.DownloadListener
{

	final Audio269578 owner;
	final AudioItem audioItem;

	Audio269578TrackDownloadListener(Audio269578 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		this.owner.showTrackInfo(this.audioItem, downloadResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the response text; other codes leave lastErrorHtml unchanged.
		if (code == -3 || code == -1)
		{
			this.owner.lastErrorHtml = url;
		}
	}
}
