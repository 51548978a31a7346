/*
 * Download listener that passes a result on to owner.showTrackInfo for the item. On error it
 * stores the message in owner.lastErrorHtml only for codes -3 and -1 and ignores every other code.
 */
package com.dranenix.voicesofmlbb;

final class ShowTrackInfoDownloadListener implements Downloader.DownloadListener
{
	final Audio269592 owner;
	final AudioItem item;
	
	ShowTrackInfoDownloadListener(Audio269592 param, AudioItem param2)
	{
		owner = param;
		item = param2;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		if(code == -3 || code == -1)
		{
			owner.lastErrorHtml = message;
		}
	}
}
