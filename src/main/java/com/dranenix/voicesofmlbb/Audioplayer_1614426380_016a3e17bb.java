package com.dranenix.voicesofmlbb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The part of screen Audioplayer_1614426380_016a3e17bb that its helpers
 * (Audioplayer_1614426380_016a3e17bb$15..$18) use: the track-info fields and dialog 2 that shows
 * them, the members as in Audio269556 (static, with the screen as first argument, as its helpers
 * call them). The screen's own class is not in the first commit, so this one has no layout,
 * playlist or launcher entry.
 */
public class Audioplayer_1614426380_016a3e17bb extends AppCompatActivity {

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoPath;
	int trackInfoScrollY;
	boolean infoReady;
	// The text a failed lookup reports with the codes -3 and -1.
	volatile String downloadError;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 2) {
			return super.onCreateDialog(id);
		}
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new AlertDialog.Builder(this)
		.setTitle(R.string.track_info_dialog_title)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				infoReady = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				infoReady = false;
			}
		})
		.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && infoReady && trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			titleView.setText(infoTitle != null && infoTitle.length() > 0 ?
					infoTitle : getString(R.string.track_has_no_title));
			showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
			showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
					infoComment);
			showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
					infoPath);
			final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			scrollview.post(new Runnable() {
				@Override
				public final void run() {
					scrollview.scrollTo(0, trackInfoScrollY);
				}
			});
		}
	}

	// An empty value hides its row: heading, line and text.
	private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/**
	 * Shows the track info of a live stream: its title, with the server's song title after two line
	 * separators when there is one, and the server's status lines.
	 */
	static void handleDownloadResult(Audioplayer_1614426380_016a3e17bb owner,
			final AudioItem item, final DownloadResult result) {
		refreshTrackFields(owner);
		owner.removeDialog(3);
		String shoutcast = "";
		owner.infoTitle = item.title;
		if (result != null && result != DownloadResult.empty()) {
			String line = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				owner.infoTitle = item.title + line + line +
						result.getSongTitle();
			}
			shoutcast = owner.getString(result.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + line +
					owner.getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + line +
					owner.getString(R.string.metadata_peak_listeners, result.peakListeners) +
					line +
					owner.getString(R.string.metadata_max_listeners, result.maxListeners) +
					line +
					owner.getString(R.string.metadata_bitrate, result.bitrate);
		}
		owner.infoComment = shoutcast;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoPath = item.uri;
		notifyTrackChanged(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped.
	 */
	static void refreshTrackFields(Audioplayer_1614426380_016a3e17bb owner) {
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	static void resetPlayerState(Audioplayer_1614426380_016a3e17bb owner) {
		owner.removeDialog(2);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	static void notifyTrackChanged(Audioplayer_1614426380_016a3e17bb owner) {
		owner.trackInfoScrollY = 0;
	}
}
