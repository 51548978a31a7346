/*
 * Keeps the track-info values in fields and shows them in the managed dialog with id 2.
 * onCreateDialog builds the dialog's view once and keeps it in trackInfoView, and onPrepareDialog
 * copies the fields into it on each showDialog(2) while showingTrackInfo is set. showTrackInfo
 * fills the fields for a live stream from a DownloadResult and opens the dialog; OK or cancel
 * clears the flag. removeDialog(2) makes the next show build the dialog anew.
 */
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
 * The part of a soundboard screen that the track-info helpers use, for the screens that have no
 * other class of their own: the track-info fields and dialog 2 that shows them, the members as
 * in Audio269556.
 */
public class TrackInfoDialogActivity extends AppCompatActivity {

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The offset the dialog's ScrollView is moved to when it is prepared; 0 opens it at the top.
	 */
	int trackInfoScrollY;
	/**
	 * True while the dialog is meant to be on screen; onPrepareDialog fills the views only when it
	 * is set.
	 */
	boolean showingTrackInfo;
	// The text a failed lookup reports with the codes -3 and -1.
	volatile String lastErrorHtml;
	/**
	 * The running lookup and the item it is for; finishTrackInfoLoad clears both together.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Set by onCreateDialog and reused until removeDialog drops the dialog.
	 */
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
				// OK and cancel both clear the flag, so it stays set only while the dialog is
				// open.
				showingTrackInfo = false;
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			}
		})
		.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// trackInfoView is null until onCreateDialog has run for id 2, so this check also guards
		// the lookups below.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty or null title shows a placeholder string instead of hiding the title.
			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
					trackInfoArtist);
			showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
					trackInfoShoutcast);
			showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
					trackInfoDescription);
			final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// The scroll is posted so it runs after the dialog's views are laid out; before layout
			// there is no content height to scroll within.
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
		// The text is set even for a hidden row, so no value from an earlier track stays in it.
		textView.setText(value);
		textView.setVisibility(visibility);
	}

	/**
	 * Shows the track info of a live stream: its title, with the server's song title after two line
	 * separators when there is one, and the server's status lines.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// A result has arrived, so the lookup is over; the task and its item are dropped before
		// the dialog opens.
		finishTrackInfoLoad();
		removeDialog(3);
		String shoutcast = "";
		trackInfoTitle = item.title;
		// Compared by reference: null, or the exact object DownloadResult.empty() returns, skips
		// the song title and the status lines.
		if (result != null && result != DownloadResult.empty()) {
			String line = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				// For item title "Radio" and song "Band - Song", the title becomes "Radio", two
				// line separators, then "Band - Song".
				trackInfoTitle = item.title + line + line +
						result.getSongTitle();
			}
			// Five lines joined by the platform line separator: online or offline by status,
			// current and unique listeners, peak listeners, max listeners, and bitrate.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + line +
					getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + line +
					getString(R.string.metadata_peak_listeners, result.peakListeners) +
					line +
					getString(R.string.metadata_max_listeners, result.maxListeners) +
					line +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoShoutcast = shoutcast;
		// Empty strings hide the artist, album and year rows, which a live stream does not have.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		// The scroll is reset and the flag is set before showDialog, because the onPrepareDialog
		// that showDialog triggers reads both.
		prepareTrackInfoDialog();
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Ends a track-info lookup: the task and its item are dropped.
	 */
	void finishTrackInfoLoad() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
}
