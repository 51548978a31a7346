/*
 * Robolectric tests that step a Playlist through its repeat and shuffle modes, and run the
 * playlist manager service through save, load and cancel intents while recording the local
 * broadcasts it sends. A receiver adds every matching broadcast to one shared list, and each
 * helper call runs an intent through the service and then reads the newest entry in that list. The
 * load test depends on order: the save creates rules.json in the app files directory, and later
 * steps rewrite that file's timestamp or contents before loading it again.
 */
package com.dranenix.voicesofmlbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: how a playlist advances, and when a playlist manager uses a saved playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	/**
	 * Builds a playlist of size tracks named track0.wav upward, passing the same array for the
	 * first three arguments and an empty array for the fourth.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".wav";
		}
		return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, new String[0]).build();
	}

	@Test
	public void playlistAdvancesByRepeatAndShuffleMode() {
		Playlist playlist = playlist(20);
		// Starting on the last of 20 tracks with no repeat mode set, a completed track does not
		// advance and the index stays at 19.
		playlist.setCurrentIndex(19);
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(19, playlist.getCurrentIndex());
		// With ALL_TRACKS the index wraps from 19 to 0, and previous from 0 wraps back to 19.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(19, playlist.getCurrentIndex());
		// ONE_TRACK keeps the index on 19 after a completed track, but a MANUAL advance still
		// moves on, from 3 to 4.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(19, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(4, playlist.getCurrentIndex());

		// shuffled, a round plays every track once in another order
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Index -1 makes the first next land on the first shuffled track, and with repeat OFF the
		// loop ends when next returns false, so order holds exactly one round.
		playlist.setCurrentIndex(-1);
		List<Integer> order = new ArrayList<>();
		while (playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			order.add(playlist.getCurrentIndex());
		}
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			sequential.add(i);
		}
		// Twenty entries that contain all twenty indices means each index appears exactly once.
		assertTrue(order.containsAll(sequential) && order.size() == 20);
		assertNotEquals(sequential, order);
	}

	@Test
	public void playlistManagerUsesASavedPlaylistOnlyWithinItsAgeAndReportsCancel() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<Intent> broadcasts = new ArrayList<>();
		// The receiver is registered before the save, so every later broadcast reaches the list.
		IntentFilter filter = new IntentFilter(Audio269556_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio269556_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio269556_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Audio269556_PlaylistManager.setCurrentPlaylist(playlist(2));
		handle(new Intent(Audio269556_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "rules.json"));
		String status = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";
		// One day in milliseconds, passed as the maximum age on most loads.
		long day = 86400000L;

		assertEquals("PLAYLIST_LOADED", load(broadcasts, day).getAction().replaceAll(".*\\.", ""));
		File file = new File(app.getFilesDir(), "rules.json");
		// The timestamp is moved to two days in the past, then to one day in the future (now minus
		// -day); both fall outside the one-day window and report STALE.
		for (long age : new long[] {2 * day, -day}) {
			String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			Files.write(file.toPath(), json.replaceFirst("\"timestamp\":-?\\d+",
					"\"timestamp\":" + (System.currentTimeMillis() - age)).getBytes("UTF-8"));
			assertEquals("STALE", load(broadcasts, day).getStringExtra(status));
		}
		// With a maximum age of 0, the file with a future timestamp still loads.
		assertEquals("PLAYLIST_LOADED", load(broadcasts, 0).getAction().replaceAll(".*\\.", ""));
		// a file that is not a playlist ends the load, so a screen started later loads again
		Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
		assertEquals("ERROR_LOADING", load(broadcasts, day).getStringExtra(status));
		assertFalse(Audio269556_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));

		Intent cancel = new Intent(Audio269556_PlaylistManager.getActionPrefix() + "action.CANCEL");
		// The cancel goes through onStartCommand on a created service before onHandleIntent runs
		// the load directly, so that load reports CANCELLED_LOADING.
		Audio269556_PlaylistManager manager = Robolectric.buildService(Audio269556_PlaylistManager.class).create().get();
		manager.onStartCommand(cancel, 0, 1);
		manager.onHandleIntent(loadIntent(day));
		Screens.idle();
		assertEquals("CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(status));
	}

	private static Intent loadIntent(long maxAge) {
		return new Intent(Audio269556_PlaylistManager.getActionPrefix() + "action.LOAD")
				.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "rules.json")
				.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Relies on the load's own broadcast being the last one added to the list.
	 */
	private static Intent load(List<Intent> broadcasts, long maxAge) {
		handle(loadIntent(maxAge));
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * Builds a fresh service for each intent and handles it, then calls Screens.idle before the
	 * caller reads the broadcasts.
	 */
	private static void handle(Intent intent) {
		Robolectric.buildIntentService(Audio269556_PlaylistManager.class, intent).create().handleIntent();
		Screens.idle();
	}
}
