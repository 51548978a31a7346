/*
 * Runs in two steps. doInBackground turns the stream URL into its server's status page address,
 * downloads that page and parses it, recording an error code on failure. onPostExecute, on the
 * main thread, then passes either the result or the URL with that code to the listener.
 */
package com.dranenix.voicesofmlbb;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream server's status page (SHOUTcast's "/7.html" beside the stream) and hands
 * the parsed {@link DownloadResult} to a {@link Downloader.DownloadListener}. The page body is
 * one line of comma separated values: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the current song title, for example
 * {@code 5,1,20,100,4,128,Artist - Song}. Execute it with the stream's URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, DownloadResult> {

	private static final String STATUS_PAGE = "/7.html";

	private final Downloader.DownloadListener listener;
	/**
	 * url and errorCode are written in the background and read in onPostExecute; AsyncTask makes
	 * those writes visible there.
	 */
	private String url;
	private int errorCode;

	public StreamInfoTask(Downloader.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... params) {
		url = params[0];
		try {
			return parse(Downloader.download(statusPageUrl(url)));
		} catch (Downloader.HttpStatusException e) {
			errorCode = e.code;
		} catch (IOException e) {
			errorCode = Downloader.ERROR_CONNECTION;
		} catch (IllegalArgumentException e) {
			errorCode = Downloader.ERROR_UNREADABLE;
		}
		return null;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result != null) {
			listener.onResult(result);
		} else {
			listener.onError(url, errorCode);
		}
	}

	/**
	 * The status page on the stream's server: "http://host:8000/;stream.mp3" gives
	 * "http://host:8000/7.html".
	 */
	static String statusPageUrl(String streamUrl) throws MalformedURLException {
		URL stream = new URL(streamUrl);
		// Only the protocol, host and port are kept. A URL without an explicit port has port -1,
		// and the new URL leaves the port out as well.
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE).toString();
	}

	/**
	 * Reads the values between the page's body tags (or the whole page when it has none).
	 * Throws IllegalArgumentException when the six numbers are not there.
	 */
	static DownloadResult parse(String page) {
		String text = page;
		// Tags are searched in a lowercased copy so "<BODY>" matches too, while the text is cut
		// from the original page.
		String lower = page.toLowerCase(Locale.US);
		int body = lower.indexOf("<body>");
		if (body >= 0) {
			int end = lower.indexOf("</body>", body);
			// With no closing tag, everything after "<body>" to the end of the page is used.
			text = page.substring(body + "<body>".length(), end >= 0 ? end : page.length());
		}
		// the song title comes last and may itself hold commas
		String[] values = text.trim().split(",", 7);
		// Fewer than six fields is not a status page; exactly six is accepted with an empty song
		// title.
		if (values.length < 6) {
			throw new IllegalArgumentException("not a status page");
		}
		int[] numbers = new int[6];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = Integer.parseInt(values[i].trim());
		}
		// For "5,1,20,100,4,128,Band, The - Song" the song title is "Band, The - Song", because
		// the seventh value keeps the rest of the line.
		return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], values.length > 6 ? values[6].trim() : "");
	}
}
