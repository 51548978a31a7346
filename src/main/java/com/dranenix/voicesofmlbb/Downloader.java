/*
 * A static helper. download opens an HttpURLConnection with connect and read timeouts and accepts
 * only 200 OK. It then reads the body in 4 KB chunks up to a size cap and decodes it as UTF-8. Any
 * other status surfaces as an HttpStatusException carrying the code, which callers can tell apart
 * from other IOExceptions.
 */
package com.dranenix.voicesofmlbb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a small text page over HTTP, such as a stream server's status page, and names the
 * listener interface that StreamInfoTask reports to.
 */
public final class Downloader {

	/** The page could not be fetched: bad address, no answer or a broken connection. */
	static final int ERROR_CONNECTION = -1;
	/** The page came back but is not in the expected form. */
	static final int ERROR_UNREADABLE = -3;

	/**
	 * This limit applies separately to the connect and to each blocking read, so a slow server can
	 * hold one call for longer than 15 s in total.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	// a status page is a few hundred bytes; a server that sends its stream instead is cut off here
	private static final int MAX_PAGE_BYTES = 65536;

	/**
	 * Receives the outcome of a download, on the main thread.
	 */
	public interface DownloadListener {
		void onResult(DownloadResult result);

		/**
		 * @param url the address that failed
		 * @param code the HTTP response code when the server refused the request, else
		 *            {@link Downloader#ERROR_CONNECTION} or {@link Downloader#ERROR_UNREADABLE}
		 */
		void onError(String url, int code);
	}

	private Downloader() {
	}

	/**
	 * Returns the body of the page at url. Throws {@link HttpStatusException} when the server
	 * answers with another code than 200 OK.
	 */
	static String download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// SHOUTcast servers send the audio stream instead of their pages to players; a browser
		// agent gets the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException(code);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				// The cap is checked before each read, so the body can run up to one buffer past
				// it. With 65,535 bytes already read, one more read of up to 4,096 bytes is still
				// taken, giving at most 69,631 bytes.
				while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				// The bytes are decoded as UTF-8 whatever charset the server declares. A
				// multi-byte character cut at the cap decodes as a replacement character.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// disconnect runs even when the status check throws. On the success path it runs after
			// the inner finally has closed the stream.
			connection.disconnect();
		}
	}

	/** The server answered with an HTTP error code. */
	static final class HttpStatusException extends IOException {
		/**
		 * The HTTP status, for example 404, which a caller can pass on as the onError code.
		 */
		final int code;

		HttpStatusException(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}
}
