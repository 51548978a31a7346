/*
 * Robolectric tests that drive the cache of one remote track from the screen's context menu, then
 * check the result on the screen's AudioCacheService and on disk. Each test opens the screen,
 * finds the row titled "Remote track" and selects a menu group. It then runs the services that
 * selection started by hand, since Robolectric only records startService calls. The track is
 * served by the Screens loopback server; one test replaces its handler to hold a download open,
 * and another reopens the screen to check that the cache map was saved.
 */
package com.dranenix.voicesofmlbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track cache jobs of the screen whose playlist holds a remote track, through the context
 * menu and AudioCacheService, with the loopback server of Screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
	private static final String SCREEN = "com.dranenix.voicesofmlbb.Audio269556";
	private static final String CACHE_FILE = "audio_cache.dat";
	// the cache groups of the screen's context menu
	private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_CACHED = 14, PLAY_REMOTE = 15, DELETE = 19;

	private final Application app = RuntimeEnvironment.getApplication();
	private Screens.OpenScreen screen;
	/**
	 * The position of the "Remote track" row, and the URL its track is served at, which keys the
	 * cache entry in every assertion.
	 */
	private int remote;
	private String uri;

	@Before
	public void openScreen() throws Exception {
		// Each test is a new process: no broadcast receivers and cache maps of earlier tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCache(CACHE_FILE, null);
		// External storage is marked mounted, because the cached file is expected under the
		// external cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
	}

	private void open() throws Exception {
		screen = Screens.openFromLauncher(SCREEN);
		// The loop header does all the work: remote stops at the first row whose title reads
		// "Remote track".
		for (remote = 0; !"Remote track".equals(((TextView) screen.row(remote).itemView.findViewById(R.id.row_title)).getText()); remote++) {
		}
		uri = Screens.serverAddress() + "remote.mp3";
	}

	private MenuItem contextItem(int group) {
		// A fresh menu is built on each call, so it reflects the track's cache state at that
		// moment. The first item in the group is returned, or null when the screen offers none.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity);
		screen.row(remote).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(int group) {
		MenuItem item = contextItem(group);
		assertNotNull("context menu item of group " + group, item);
		// Calls the activity's handler directly, as a user choosing the item would.
		screen.activity.onContextItemSelected(item);
	}

	/** Runs the services started since, as Android would; returns the AudioService a download's autoplay started. */
	@SuppressWarnings("unchecked")
	private AudioService runStartedServices() throws Exception {
		AudioService player = null;
		Screens.idle();
		Intent intent;
		// Drains the started-service queue, including services started while earlier ones were
		// handled, since each pass runs Screens.idle before the next poll.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> target = Class.forName(intent.getComponent().getClassName());
			if (target == AudioService.class) {
				// One AudioService instance takes every intent aimed at it, as a running service
				// would.
				player = player != null ? player : Robolectric.buildService(AudioService.class).create().get();
				player.onStartCommand(intent, 0, 1);
			} else if (target == SoundboardService.class) {
				// Soundboard intents go to the service the screen is already bound to, so the
				// tests see that service's playing state.
				screen.service.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(target)) {
				// Intent services run synchronously here. Started services of any other class are
				// taken off the queue but not run.
				Robolectric.buildIntentService((Class<IntentService>) target, intent).create().handleIntent();
			}
			Screens.idle();
		}
		return player;
	}

	private void waitForState(CacheItem.CacheState state) throws InterruptedException {
		// Polls every 10 ms for up to 10 s. A timeout returns without failing, so callers assert
		// the state afterwards.
		for (long end = System.currentTimeMillis() + 10000; screen.cacheService.getCacheItem(uri).state != state
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			Screens.idle();
		}
	}

	private File cachedFile() {
		return new File(screen.cacheService.getLocalPath(uri));
	}

	@Test
	public void downloadAndPlayStoresTheTrackInTheCacheAndPlaysIt() throws Exception {
		select(DOWNLOAD_AND_PLAY);
		AudioService player = runStartedServices();
		assertTrue(cachedFile().getPath().startsWith(new File(app.getExternalCacheDir(), "audio").getPath()));
		assertTrue(Files.readAllBytes(cachedFile().toPath()).length > 0);
		assertEquals(CacheItem.CacheState.DOWNLOADED, screen.cacheService.getCacheItem(uri).state);
		assertTrue(screen.cacheService.hasLocalFile(uri));
		assertNotNull("autoplay started no player", player);
		assertTrue(player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		// Autoplay plays the local file, not the stream.
		assertFalse(player.isStreaming());
	}

	@Test
	public void playRemoteStreamsAndPlayCachedPlaysTheDownloadedFile() throws Exception {
		select(PLAY_REMOTE);
		runStartedServices();
		assertTrue(screen.service.isStreaming());
		select(DOWNLOAD);
		assertNull("a download without autoplay plays nothing", runStartedServices());
		List<DataSource> played = new ArrayList<>();
		// Records every data source a MediaPlayer is given and reports a 60000 ms duration, so the
		// last entry shows what PLAY_CACHED opened.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		select(PLAY_CACHED);
		runStartedServices();
		assertTrue(screen.service.isPlaying());
		assertEquals(DataSource.toDataSource(cachedFile().getPath()), played.get(played.size() - 1));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		byte[] sound = Files.readAllBytes(Paths.get("src/main/assets/tone.wav"));
		// Sends the headers and the first 100 bytes, then blocks on the latch for at most 10 s, so
		// the download stays in DOWNLOADING long enough to be cancelled.
		Screens.server.createContext("/remote.mp3", exchange -> {
			exchange.sendResponseHeaders(200, sound.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(sound, 0, 100);
				out.flush();
				hold.await(10, TimeUnit.SECONDS);
				out.write(sound, 100, sound.length - 100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		try {
			select(DOWNLOAD);
			Screens.idle();
			// FileDownloader runs its requests on its own worker thread, as on Android
			FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
			// The download request is handled with startId 1, and the cancel request follows with
			// startId 2.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			waitForState(CacheItem.CacheState.DOWNLOADING);
			select(CANCEL);
			Screens.idle();
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			// The server is released only after the cancel request has been handled, so the
			// download ends through cancellation, not completion.
			hold.countDown();
			waitForState(CacheItem.CacheState.CANCELLED);
		} finally {
			// Removed in finally, so the holding handler never outlives this test.
			Screens.server.removeContext("/remote.mp3");
		}
		assertEquals(CacheItem.CacheState.CANCELLED, screen.cacheService.getCacheItem(uri).state);
		assertFalse(cachedFile().exists());
		assertFalse(screen.cacheService.hasLocalFile(uri));
	}

	@Test
	public void deleteCacheRemovesTheFileAndItsState() throws Exception {
		select(DOWNLOAD);
		runStartedServices();
		File file = cachedFile();
		assertTrue(file.exists());
		select(DELETE);
		runStartedServices();
		assertFalse(file.exists());
		assertFalse(screen.cacheService.hasLocalFile(uri));
		assertNotNull(contextItem(DOWNLOAD));
	}

	@Test
	public void cacheMapIsSavedWhenTheDownloadsEndAndLoadedByTheNextStart() throws Exception {
		// The first DOWNLOAD is chosen while storage is unmounted and the second once it is
		// mounted, both before any started service runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(DOWNLOAD);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(DOWNLOAD);
		runStartedServices();
		// the process ends without the service's onDestroy: the next one has only the saved file
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCache(CACHE_FILE, null);
		// The reopened screen can know the track is cached only through CACHE_FILE, and must offer
		// PLAY_CACHED for it.
		open();
		assertTrue(screen.cacheService.hasLocalFile(uri));
		assertNotNull(contextItem(PLAY_CACHED));
	}

	@Test
	public void downloadFromAnAddressThatAnswersAnErrorEndsInError() throws Exception {
		String missing = Screens.serverAddress() + "gone/remote.mp3";
		// download returns true once the request is accepted, even though this address answers
		// with an error.
		assertTrue(screen.cacheService.download(missing));
		runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, screen.cacheService.getCacheItem(missing).state);
		assertFalse(screen.cacheService.hasLocalFile(missing));
		assertFalse(new File(screen.cacheService.getLocalPath(missing)).exists());

		// one that fails after the service moved to another cache file no longer counts as pending
		assertTrue(screen.cacheService.download(missing));
		screen.cacheService.setCurrentFile("other_cache.dat");
		runStartedServices();
		assertFalse(screen.cacheService.isPending(missing));
	}
}
