/*
 * An IntentService that turns each request Intent into a file, handling the requests one after
 * another on its worker thread. Cancellation is state shared between threads. onStartCommand
 * records a cancel time per address on the main thread as soon as the intent arrives.
 * onHandleIntent checks that time before it starts and again after every chunk it reads. Every
 * broadcast copies all of the request's extras, so a receiver can match an event to its request by
 * FROM_URI, TO_PATH or TIMESTAMP.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time: the data goes to TO_PATH plus ".tmp" and
 * the finished file is renamed to TO_PATH. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.dranenix.voicesofmlbb.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.dranenix.voicesofmlbb.FileDownloader.broadcast.";
	private static final String EXTRA = "com.dranenix.voicesofmlbb.extra.";
	/**
	 * Progress broadcasts are limited to one per 500 ms of uptime, plus a final one at the end.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/** Cancel times by address. A request for the address made before that time is dropped. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here, on arrival: in the request queue it would wait behind the download it stops.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				// Without TIMESTAMP the cancel takes the time it arrived, which stops every
				// request for the address stamped up to that moment. A request without TIMESTAMP
				// is stamped 0, so any cancel for its address stops it.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A cancel stamped at or after the request's TIMESTAMP wins. A request stamped 1000 is
	 * cancelled by a cancel stamped 1000, but a later request stamped 1001 is not. An entry stays
	 * until a later cancel for the same address replaces it.
	 */
	private static boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel was already recorded in onStartCommand, so the queued copy has nothing left
		// to do.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		// A request missing either address fails at once with an ERROR broadcast that carries no
		// message.
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			broadcast(intent, "ERROR", null);
			return;
		}
		if (isCancelled(fromUri, timestamp)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		File target = new File(toPath);
		// Without OVERWRITE a file already downloaded to TO_PATH is kept.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		// The data goes to a ".tmp" file beside the target, and the rename happens only after the
		// whole body has arrived, so a partial download never has the final name.
		File temp = new File(toPath + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection connection = new URL(fromUri).openConnection();
			// 15 s to connect, and 30 s for each read to return data.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				// Any code outside 200–299 becomes an IOException and so an ERROR broadcast whose
				// message is "HTTP", the code and the server's reason text.
				if (code < 200 || code >= 300) {
					throw new IOException("HTTP " + code + " " + http.getResponseMessage());
				}
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptableTypes != null) {
				for (String unacceptable : unacceptableTypes) {
					// Matching is by prefix on the lowercased type, so an entry "text/" rejects
					// "text/html; charset=utf-8". The entries themselves are not lowercased, so
					// they only match when given in lower case.
					if (type.toLowerCase(Locale.US).startsWith(unacceptable)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			// getContentLength is -1 when the server sends no length, and progress then reports a
			// total of -1 until the final report.
			long total = connection.getContentLength();
			// DOWNLOADING is sent only after the status and type checks have passed, so a rejected
			// request sends ERROR without it.
			broadcast(intent, "DOWNLOADING", null);
			File dir = temp.getParentFile();
			if (dir != null) {
				// If the folder can't be made, opening the stream below throws
				// FileNotFoundException, which is an IOException, and the request ends with ERROR.
				dir.mkdirs();
			}
			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			long done = 0;
			long lastReport = 0;
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				// Checked after each read returns and before the write, so a cancel takes effect
				// within one read. The partial .tmp file is closed and deleted before CANCELLED is
				// sent.
				if (isCancelled(fromUri, timestamp)) {
					out.close();
					out = null;
					temp.delete();
					broadcast(intent, "CANCELLED", null);
					return;
				}
				out.write(buffer, 0, count);
				done += count;
				// Since lastReport starts at 0, the first chunk normally reports at once, and
				// after that at most once every 500 ms.
				long now = SystemClock.uptimeMillis();
				if (now - lastReport >= PROGRESS_INTERVAL_MS) {
					lastReport = now;
					broadcastProgress(intent, done, total);
				}
			}
			out.close();
			out = null;
			// The final report always goes out. With an unknown length the total is set to the
			// bytes done, so 300,000 of -1 becomes 300,000 of 300,000 and reads as complete.
			broadcastProgress(intent, done, total < 0 ? done : total);
			// A failed rename is turned into an IOException, so the catch deletes the .tmp file
			// and sends ERROR.
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to save " + toPath);
			}
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			// Any I/O failure deletes the .tmp file and leaves an earlier file at TO_PATH as it
			// was.
			temp.delete();
			broadcast(intent, "ERROR", e.getMessage());
		} finally {
			// Both streams are closed here on every path. out was set to null after each explicit
			// close, so it is not closed twice.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}

	private Intent createBroadcast(Intent request, String event) {
		Intent intent = new Intent(BROADCAST + event);
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent with a category
		// only matches filters that contain it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}

	private void broadcast(Intent request, String event, String errorMessage) {
		Intent intent = createBroadcast(request, event);
		if (errorMessage != null) {
			// Only ERROR events carry a message, which is the IOException's message, for example
			// "Unacceptable content type text/html".
			intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
		Intent intent = createBroadcast(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
		// Both counts are longs, and TOTAL_BYTES stays -1 during a download of unknown length.
		intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
