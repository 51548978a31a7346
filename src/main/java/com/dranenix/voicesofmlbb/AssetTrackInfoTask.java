/*
 * Reads the tags of one asset: a MediaMetadataRetriever reads the part of the shared descriptor
 * given by the asset's start offset and length, TrackInfo.from builds the result, and the tail
 * from readLast128Bytes is added through addId3v1. Any runtime or I/O failure yields null, and the
 * finally block releases the retriever and closes the descriptor on every path, so a caller must
 * not reuse the descriptor after executing the task.
 */
package com.dranenix.voicesofmlbb;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the tags of a track shipped in the assets and hands them to a TrackInfoCallback (null
 * when they cannot be read). Execute it with the asset's AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		// Only the first argument is read and closed.
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			TrackInfo info = TrackInfo.from(retriever);
			info.addId3v1(readLast128Bytes(afd));
			return info;
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}

	/** The asset's last 128 bytes, where an MP3 keeps its ID3v1 tag; fewer for a shorter asset. */
	private static byte[] readLast128Bytes(AssetFileDescriptor afd) throws IOException {
		long length = afd.getLength();
		// The capacity is the smaller of 128 and the length: a 5000-byte asset gives 128 and a
		// 50-byte asset gives 50; Math.max keeps it from going below zero.
		ByteBuffer tail = ByteBuffer.allocate((int) Math.min(128, Math.max(length, 0)));
		// read by position, so the descriptor's own offset (shared with the retriever) stays as
		// it is; the descriptor is closed through afd, not through this stream
		FileInputStream in = new FileInputStream(afd.getFileDescriptor());
		// The tail's start inside the shared file: with start offset 1000 and length 5000 it is
		// 1000 + 5000 - 128 = 5872.
		long position = afd.getStartOffset() + length - tail.capacity();
		int count;
		// A positional read can return fewer bytes than asked, so reading repeats at the start
		// plus the bytes read so far until the buffer is full or the channel returns 0 or -1.
		do {
			count = in.getChannel().read(tail, position + tail.position());
		} while (count > 0 && tail.hasRemaining());
		return tail.array();
	}
}
