package com.dranenix.voicesofmlbb;

import com.dranenix.voicesofmlbb.Downloader.DownloadListener;

	final class Audio461400DownloadListener implements DownloadListener {
		
		private final Audio461400 activity;
		private final AudioItem item;
		
		Audio461400DownloadListener(final Audio461400 pThis, final AudioItem a) {
			activity = pThis;
			item = a;
		}
		
		@Override
		public final void onResult(final DownloadResult result) {
			activity.showTrackInfo(item, result); 
		}

		/**
		 * Other response codes leave lastRequestedUrl unchanged, so it holds the text of the last -3 or
		 * -1 response.
		 */
		@Override
		public final void onError(final String html, final int responseCode) {
			// keep the text received with result codes -3 and -1
			if (responseCode == -3 || responseCode == -1) {
				activity.lastRequestedUrl = html;
			}
		}
	}
