/*
 * Runs one shared set of checks for every screen that Screens.launcherScreens lists, opening each
 * screen through the launcher together with its bound playback service. The helpers perform one
 * user action each (a view click, an options-menu item, or a context-menu item) and then deliver
 * the intents the screen started, so the service has acted before any assertion reads it. Tests
 * look up a screen's own resources by suffix (_track_files, _track_types, _track_titles). They
 * return early where a screen lacks a feature, such as an expandable playlist or sound groups.
 * open() sets the screen field, so it must run before any other helper.
 */
package com.dranenix.voicesofmlbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of every screen in the launcher's list, each screen opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	// context menu groups of the screens' onContextItemSelected
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, TRACK_INFO = 6, PAUSE = 16, STOP = 17, REWIND = 18;

	/**
	 * The name pattern puts the screen's class name into each test's display name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		return Screens.launcherScreens();
	}

	private final String screenClass;
	/**
	 * Set by open and in places by Screens.open, so the helpers always act on the most recently
	 * opened screen.
	 */
	private Screens.OpenScreen screen;

	public ScreenJobsTest(String screenClass) {
		this.screenClass = screenClass;
	}

	private Screens.OpenScreen open() throws Exception {
		// Storage is marked mounted before every open, so each screen starts with it available;
		// one test removes it on purpose to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Screens.openFromLauncher(screenClass);
		return screen;
	}

	private void click(int id) throws Exception {
		screen.activity.findViewById(id).performClick();
		// Delivering the started intents is what lets the service carry out the click before the
		// caller checks its state.
		screen.deliverStartedIntents();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen.activity).clickMenuItem(id);
		screen.deliverStartedIntents();
	}

	private void contextItem(int group, int index) throws Exception {
		if (group == TRACK_INFO) {
			// Robolectric prepares a managed dialog only when it creates it; Android prepares it at each show
			screen.activity.removeDialog(2);
		}
		// The item's group is the job and its id is the track index, which is how tests pass an
		// index past the end to get an error toast.
		screen.activity.onContextItemSelected(new ContextMenuBuilder(screen.activity).add(group, index, 0, "item"));
		screen.deliverStartedIntents();
	}

	/**
	 * Advances the main looper's clock, so timed work such as progress updates and a track
	 * reaching its end actually runs.
	 */
	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int viewId) {
		return ((TextView) screen.activity.findViewById(viewId)).getText().toString();
	}

	private static String text(Dialog dialog, int viewId) {
		return ((TextView) dialog.findViewById(viewId)).getText().toString();
	}

	private String string(int id, Object... args) {
		return screen.activity.getString(id, args);
	}

	private boolean expandable() {
		// Decided from the screen's own type and file arrays; tests use it to know whether a
		// refresh item and a saved .json playlist should exist.
		return Playlist.isExpandable(screen.activity, screen.resource("_track_types", "array"), screen.resource("_track_files", "array"));
	}

	/** The index of the first track of the screen's playlist of a type, or -1. */
	private int indexOf(AudioItem.TrackType type) {
		// Searches the service's playlist rather than the resource arrays, because one PLAYLIST
		// entry becomes several tracks there.
		Playlist playlist = screen.service.getPlaylist();
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.getItem(i).type == type) {
				return i;
			}
		}
		return -1;
	}

	private int playingIndex() {
		// Looks up the service's current item, so it follows what is playing even where a
		// playlist's cursor says otherwise.
		return screen.service.getPlaylist().indexOf(screen.service.getCurrentItem());
	}

	@Test
	public void opensAndListsItsTracks() throws Exception {
		open();
		String[] files = screen.activity.getResources().getStringArray(screen.resource("_track_files", "array"));
		String[] titles = screen.activity.getResources().getStringArray(screen.resource("_track_titles", "array"));
		String[] types = screen.activity.getResources().getStringArray(screen.resource("_track_types", "array"));
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			// A PLAYLIST entry is expected to appear as two rows in place of its own title, e.g.
			// types [asset, PLAYLIST] give rows [title0, "Remote track", "Live stream"].
			if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
				expected.add("Remote track");
				expected.add("Live stream");
			} else {
				expected.add(titles[i]);
			}
		}
		// At least two rows are required because other tests tap row 1.
		assertTrue(expected.size() >= 2);
		assertEquals(expected.size(), screen.list().getAdapter().getItemCount());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i), ((TextView) screen.row(i).itemView.findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void tappingATrackPlaysItThroughTheBoundService() throws Exception {
		open();
		String title = screen.service.getPlaylist().getItem(1).title;
		screen.row(1).itemView.performClick();
		screen.deliverStartedIntents();
		assertTrue(screen.service.isPlaying());
		assertEquals(title, screen.service.getCurrentItem().title);
		// The activated state marks the row of the track being played.
		assertTrue(screen.row(1).itemView.isActivated());
	}

	@Test
	public void transportButtonsDriveTheServiceAndTheSeekBarFollows() throws Exception {
		open();
		screen.row(0).itemView.performClick();
		screen.deliverStartedIntents();
		// After 1.5 s of simulated time the checks expect a 60000 ms track with at least a second
		// of progress, and a time label that matches the seek bar.
		idleFor(1500);
		SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
		click(R.id.pause);
		assertTrue(screen.service.isPaused());
		click(R.id.play);
		assertTrue(screen.service.isPlaying());
		// Play after pause resumes the same track, index 0.
		assertEquals(0, playingIndex());
		click(R.id.stop);
		assertTrue(screen.service.isStopped());
		// Stop resets both the time label and the seek bar to zero.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar.getProgress());
		// Next from the stopped track 0 starts track 1, and prev then returns to 0.
		click(R.id.next);
		assertTrue(screen.service.isPlaying());
		assertEquals(1, playingIndex());
		click(R.id.prev);
		assertEquals(0, playingIndex());

		// with the service on another playlist, next only moves this playlist's cursor
		Playlist other = new Playlist();
		// The service now holds a playlist whose id differs from the screen's own.
		other.id = "another screen";
		screen.service.setPlaylist(other);
		click(R.id.next);
		assertEquals(other, screen.service.getPlaylist());
		// Row 1 becomes activated even though the service kept the other playlist: only the
		// screen's cursor moved from 0 to 1.
		assertTrue(screen.row(1).itemView.isActivated());
	}

	@Test
	public void repeatIsSetByMenuAndIndicatorAndKeptShuffleStaysOff() throws Exception {
		open();
		// The first indicator click sets ONE_TRACK and the second sets ALL_TRACKS, each confirmed
		// by a toast.
		click(R.id.indicator_repeat);
		assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
		screen.row(0).itemView.performClick();
		screen.deliverStartedIntents();
		// 61 s runs past the end of the 60 s track; under ONE_TRACK, track 0 starts again.
		idleFor(61000);
		assertTrue(screen.service.isPlaying());
		assertEquals(0, playingIndex());

		click(R.id.indicator_repeat);
		assertEquals(string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		int last = screen.service.getPlaylist().size() - 1;
		// Under ALL_TRACKS, the end of the last track wraps playback to index 0.
		screen.row(last).itemView.performClick();
		screen.deliverStartedIntents();
		idleFor(61000);
		assertTrue(screen.service.isPlaying());
		assertEquals(0, playingIndex());
		// The options menu is rebuilt so its checked item reflects the current repeat mode.
		screen.activity.invalidateOptionsMenu();
		assertTrue(screen.menu().findItem(R.id.repeat_mode_all).isChecked());

		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getRepeatMode());
		// kept in the preferences: the screen opened again starts with it
		screen.controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service.getPlaylist().repeatMode);

		// shuffle is off in the soundboard screens: the menu items and the indicator leave it so
		menu(R.id.shuffle_mode_on);
		// Both the menu item and the indicator are tried before the single check, so either one
		// switching shuffle on makes the test fail.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.service.getShuffleMode());
	}

	@Test
	public void optionsMenuStopsSharesGoesToTheTrackAndRefreshes() throws Exception {
		open();
		screen.row(0).itemView.performClick();
		screen.deliverStartedIntents();
		menu(R.id.share);
		Intent share = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the listening_to string formatted with the current track's title.
		assertEquals(string(R.string.listening_to, screen.service.getCurrentItem().title), share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		menu(R.id.stop);
		assertTrue(screen.service.isStopped());

		MenuItem refresh = screen.menu().findItem(R.id.refresh);
		// A refresh item exists exactly when the screen's playlist is expandable.
		assertEquals(expandable(), refresh != null);
		if (refresh != null) {
			// the expanded playlist that replaces the playing one keeps the service's current track
			screen.row(1).itemView.performClick();
			screen.deliverStartedIntents();
			// clickMenuItem is called without delivering intents, so the expanded action view can
			// be seen mid-refresh; delivering them afterwards finishes the refresh and collapses
			// it.
			shadowOf(screen.activity).clickMenuItem(R.id.refresh);
			assertTrue(refresh.isActionViewExpanded());
			int tracks = screen.list().getAdapter().getItemCount();
			screen.deliverStartedIntents();
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(tracks, screen.list().getAdapter().getItemCount());
			// The replacing playlist's cursor stays on 1, the track tapped before the refresh.
			assertEquals(1, screen.service.getPlaylist().getCurrentIndex());
		}
	}

	@Test
	public void expandablePlaylistIsSavedLoadedAndExpandedAgainWhenStale() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		open();
		// Opening an expandable screen saves exactly one .json playlist, and any other screen
		// saves none.
		File[] saved = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".json"));
		assertEquals(expandable() ? 1 : 0, saved == null ? 0 : saved.length);
		if (!expandable()) {
			return;
		}
		int tracks = screen.list().getAdapter().getItemCount();
		// Pointing playlist_server at server + "gone/" makes any fetch fail, so a list that loads
		// can only have come from the saved file.
		String server = Screens.serverAddress();
		screen.controller.pause().stop().destroy();
		// Intents produced by stopping are handled before the next open, so they cannot act on the
		// new screen.
		screen.deliverStartedIntents();
		// a fresh saved playlist is used without the server
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_server", server + "gone/").commit();
		Screens.OpenScreen again = Screens.open(new Intent().setClassName(app, screenClass));
		assertEquals(tracks, again.list().getAdapter().getItemCount());
		again.controller.pause().stop().destroy();
		again.deliverStartedIntents();

		// one older than a day is expanded again: the server is gone, so the expansion fails
		String json = new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "UTF-8");
		// A timestamp two days old exceeds the one-day limit, forcing a new expansion, which fails
		// against the missing server.
		json = json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L));
		java.nio.file.Files.write(saved[0].toPath(), json.getBytes("UTF-8"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_server", server + "gone/").commit();
		// Storage is set again because Screens.open does not go through open().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Screens.open(new Intent().setClassName(app, screenClass));
		// A failed expansion leaves no playlist and no rows, and next then reports
		// error_no_playlist.
		assertNull(screen.service.getPlaylist());
		assertEquals(0, screen.list().getAdapter() == null ? 0 : screen.list().getAdapter().getItemCount());
		click(R.id.next);
		assertEquals(string(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets this app's WRITE_SETTINGS app-op: MODE_ERRORED denies writing system settings and
	 * MODE_ALLOWED grants it.
	 */
	private static void writeSettings(int mode) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	/** The sound groups the screen's context menu offers for its first track. */
	private List<Integer> offeredSounds() {
		// Builds row 0's real context menu and keeps group ids 1 to 3, the sound groups; others,
		// such as TRACK_INFO (6), are dropped.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity);
		screen.row(0).itemView.createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() <= ALARM) {
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups;
	}

	@Test
	public void setsATrackAsTheSoundsItOffersWithThePermissionSteps() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Writing settings starts out denied, so the job must walk through its steps: a dialog,
		// the manage-write-settings screen, then the storage permission request.
		writeSettings(AppOpsManager.MODE_ERRORED);
		open();
		List<Integer> offered = offeredSounds();
		if (offered.isEmpty()) {
			return;
		}
		contextItem(offered.get(0), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Intent settings;
		// Intents started for result before the settings screen are skipped until the one with
		// ACTION_MANAGE_WRITE_SETTINGS appears.
		do {
			settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		} while (!android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
		// The op is allowed before the result returns, as if the user had granted it in Settings;
		// result code 0 is RESULT_CANCELED, so the screen must go by the op's state.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.activity).receiveResult(settings, 0, null);
		int request = shadowOf(screen.activity).getLastRequestedPermission().requestCode;
		shadowOf(screen.activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		screen.activity.onRequestPermissionsResult(request, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
				new int[] {PackageManager.PERMISSION_GRANTED});
		screen.deliverStartedIntents();
		// Indexed by group id: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
		// TYPE_ALARM, while slot 0 is never used.
		int[] types = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// the grant finishes the sound that waited for it
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[offered.get(0)]));
		// Each sound that gets set must hold exactly as many bytes as track 0's asset.
		long length = screen.activity.getAssets().openFd(screen.service.getPlaylist().getItem(0).uri).getLength();
		for (int group : offered) {
			contextItem(group, 0);
			try (java.io.InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, types[group]))) {
				assertEquals(length, in.readAllBytes().length);
			}
		}
	}

	@Test
	public void refusesSoundsForALiveStreamWithoutStorageOrWithoutAPhone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Storage permission is granted up front, so the only refusals are the ones this test
		// provokes.
		shadowOf((android.app.Application) app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		open();
		List<Integer> offered = offeredSounds();
		if (offered.isEmpty()) {
			return;
		}
		// The last offered group is used, and name is its display string for the refusal messages.
		int group = offered.get(offered.size() - 1);
		String name = string(group == ALARM ? R.string.alarm_sound : group == NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		int live = indexOf(AudioItem.TrackType.LIVE_STREAM);
		if (live != -1) {
			contextItem(group, live);
			assertEquals(string(R.string.unable_to_set_live_stream, name), ShadowToast.getTextOfLatestToast());
		}
		// An index equal to the playlist size is one past the last track.
		contextItem(group, screen.service.getPlaylist().size());
		assertEquals(string(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextItem(group, 0);
		assertEquals(string(R.string.unable_to_set_no_external_storage, name), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (offered.contains(RINGTONE)) {
			// Without a phone, the ringtone group disappears from the menu and asking for it
			// directly is refused with the Wi-Fi message.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertFalse(offeredSounds().contains(RINGTONE));
			contextItem(RINGTONE, 0);
			assertEquals(string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused requests may have set any default sound.
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteTrackAndALiveStream() throws Exception {
		open();
		contextItem(TRACK_INFO, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Placeholder", text(dialog, R.id.artist_text));
		int remote = indexOf(AudioItem.TrackType.URL);
		if (remote != -1) {
			contextItem(TRACK_INFO, remote);
			assertEquals(string(R.string.track_has_no_title), text(ShadowDialog.getLatestDialog(), R.id.title_text));
		}
		int live = indexOf(AudioItem.TrackType.LIVE_STREAM);
		if (live != -1) {
			contextItem(TRACK_INFO, live);
			dialog = ShadowDialog.getLatestDialog();
			// The expected title joins the stream name and the current song with one blank line
			// between them.
			String line = System.getProperty("line.separator");
			assertEquals("Live stream" + line + line + "Now playing", text(dialog, R.id.title_text));
			assertTrue(text(dialog, R.id.shoutcast_text).contains(string(R.string.metadata_current_listeners, 3, 2)));
		}
	}

	@Test
	public void contextMenuPausesRewindsAndStopsTheCurrentTrack() throws Exception {
		open();
		screen.row(0).itemView.performClick();
		screen.deliverStartedIntents();
		// 2.5 s of playback gives the rewind a non-zero position to reset to 0.
		idleFor(2500);
		contextItem(PAUSE, 0);
		assertTrue(screen.service.isPaused());
		contextItem(REWIND, 0);
		assertEquals(0, screen.service.getCurrentPosition());
		contextItem(STOP, 0);
		assertTrue(screen.service.isStopped());
	}

	@Test
	public void keepsTrackInfoAndStatusAcrossRotationAndGoesUpToTheLauncher() throws Exception {
		open();
		contextItem(TRACK_INFO, 0);
		// A provider that returns null for every source makes playback fail, so the screen shows
		// error_unable_to_play_track for track 1.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		screen.row(1).itemView.performClick();
		screen.deliverStartedIntents();
		String status = string(R.string.error_unable_to_play_track, screen.service.getPlaylist().getItem(1).title);
		assertEquals(status, text(R.id.track_title));

		// recreate stands in for a rotation; screen.activity is updated so the helpers use the new
		// instance, and the status and the dialog must both survive.
		screen.controller.recreate();
		screen.activity = screen.controller.get();
		Screens.idle();
		assertEquals(status, text(R.id.track_title));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Placeholder", text(dialog, R.id.artist_text));

		// The home (Up) item starts MainActivity and finishes this screen.
		shadowOf(screen.activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.activity.isFinishing());
	}
}
