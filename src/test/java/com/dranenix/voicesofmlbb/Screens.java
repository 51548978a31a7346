/*
 * Builds the fixtures the Robolectric tests share: parameter rows of launcher screen class names
 * read straight from arrays.xml, a loopback HTTP server started once, and an OpenScreen reached
 * through the launcher's grid. The open method prepares the harness before the activity is
 * created. It fixes media durations, runs async tasks inline, points the playlist_server
 * preference at the loopback server and registers both services for binding. Intents only queue,
 * so deliverStartedIntents must be called after any step that starts a service.
 */
package com.dranenix.voicesofmlbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helpers: the screens the launcher lists, a screen opened from the launcher with its
 * SoundboardService bound (Robolectric starts no service by itself), and a loopback server with a
 * remote playlist (a remote track and a live stream) and a live stream's status page.
 */
final class Screens {
	/**
	 * Two entries: remote.mp3, whose .mp3 path the server answers with tone.wav bytes, and live,
	 * marked with duration -1, for which the server has no route (a direct fetch gives 404).
	 */
	static final String M3U = "#EXTM3U\n#EXTINF:1,Remote track\nremote.mp3\n#EXTINF:-1,Live stream\nlive\n";
	static final String STATUS_PAGE = "<html><body>3,1,9,50,2,128,Now playing</body></html>";
	/**
	 * Created once by serverAddress and never stopped, so every test in the JVM shares one port.
	 */
	static HttpServer server;

	private Screens() {
	}

	/** The launcher's list, read from the resource file (test parameters are made before Android is up). */
	static List<Object[]> launcherScreens() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root; Android resources are not yet available here.
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
		Matcher list = Pattern.compile("name=\"launcher_screens\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
		// The find result is unchecked: if the array is absent, group(1) throws
		// IllegalStateException.
		list.find();
		List<Object[]> screens = new ArrayList<>();
		// Non-greedy, so each item becomes its own single-element row, one screen class name per
		// parameterized run.
		Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(list.group(1));
		while (item.find()) {
			screens.add(new Object[] {item.group(1)});
		}
		return screens;
	}

	static void idle() {
		// Runs everything queued on the paused main looper, so posted work has finished before the
		// caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The loopback server's address, started on a free port on first use. */
	static synchronized String serverAddress() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, and backlog 0 means the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				// The checks run in order, so /gone/x.m3u gets an empty body while /a/x.m3u gets
				// the playlist; /7.html must match exactly, and any other path is empty.
				byte[] body = path.startsWith("/gone/") ? new byte[0] : path.endsWith(".m3u") ? M3U.getBytes("UTF-8")
						: path.equals("/7.html") ? STATUS_PAGE.getBytes("UTF-8")
						: path.endsWith(".mp3") ? Files.readAllBytes(Paths.get("src/main/assets/tone.wav")) : new byte[0];
				// An empty body becomes a 404 with length -1, meaning no body at all (0 would mean
				// chunked); otherwise a 200 with the exact length.
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
		// The trailing slash lets callers append relative paths such as x.m3u.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** An open screen with the service it binds. */
	static final class OpenScreen {
		/**
		 * The launch's short class name without dots, used by resource as a name prefix; .Foo
		 * gives Foo.
		 */
		String name;
		ActivityController<AndromoActivity> controller;
		AndromoActivity activity;
		ServiceController<SoundboardService> serviceController;
		SoundboardService service;
		AudioCacheService cacheService;

		RecyclerView list() {
			return (RecyclerView) activity.findViewById(R.id.recycler);
		}

		/** The row at a position, laid out. */
		RecyclerView.ViewHolder row(int position) {
			list().measure(0, 0);
			// Without a measure and layout pass no holders are bound and
			// findViewHolderForAdapterPosition returns null; the 100000 px height lets rows far
			// down the list be laid out too.
			list().layout(0, 0, 1080, 100000);
			return list().findViewHolderForAdapterPosition(position);
		}

		/** The options menu the screen shows in its toolbar. */
		Menu menu() {
			// Idles first so a menu rebuild posted to the looper has run.
			idle();
			return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		}

		int resource(String suffix, String type) {
			// Returns 0 when no resource named name plus suffix exists.
			return activity.getResources().getIdentifier(name + suffix, type, activity.getPackageName());
		}

		/** Hands every intent the screen started to its service, as Android would, until none is left. */
		@SuppressWarnings("unchecked")
		void deliverStartedIntents() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// Idles first so intents started by posted work are already queued.
			idle();
			Intent intent;
			// Loops until the queue is empty, because handling one intent may start others.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Class<?> target = Class.forName(intent.getComponent().getClassName());
				if (target == SoundboardService.class) {
					// Goes to the already created, bound instance with flags 0 and startId 1 every
					// time, so the test and the activity see one service state.
					service.onStartCommand(intent, 0, 1);
				} else if (IntentService.class.isAssignableFrom(target)) {
					// Each IntentService intent gets a fresh instance, and handleIntent runs it
					// synchronously; intents for other classes are dropped without being run.
					Robolectric.buildIntentService((Class<IntentService>) target, intent).create().handleIntent();
				}
				idle();
			}
		}
	}

	/** Opens a screen from the launcher, its service bound and its playlist's manager run. */
	static OpenScreen openFromLauncher(String screenClass) throws Exception {
		// setup runs create, start and resume, so the grid is filled.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 100000);
		// A class missing from the array gives index -1, a null holder and a NullPointerException;
		// the click's activity intent is captured by the shadow.
		grid.findViewHolderForAdapterPosition(Arrays.asList(screens).indexOf(screenClass)).itemView.performClick();
		return open(shadowOf(launcher).getNextStartedActivity());
	}

	/** Opens a screen with the intent the launcher sends for it, its service bound. */
	@SuppressWarnings("unchecked")
	static OpenScreen open(Intent launch) throws Exception {
		// Every media source reports 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AsyncTask work runs on the calling thread before execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		// Set only when absent, so a test may point the screen at another server first.
		if (!PreferenceManager.getDefaultSharedPreferences(app).contains("playlist_server")) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_server", serverAddress()).commit();
		}
		OpenScreen screen = new OpenScreen();
		screen.name = launch.getComponent().getShortClassName().replace(".", "");
		// Created but not started; its start commands arrive only through deliverStartedIntents.
		screen.serviceController = Robolectric.buildService(SoundboardService.class).create();
		screen.service = screen.serviceController.get();
		// Any bindService call for SoundboardService receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SoundboardService.class), screen.service.onBind(new Intent()));
		// the cache service answers a bind intent that names only its class
		screen.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), screen.cacheService.onBind(new Intent()));
		// The double cast is needed because buildActivity yields a controller of a wildcard
		// subtype.
		screen.controller = (ActivityController<AndromoActivity>) (ActivityController<?>)
				Robolectric.buildActivity(classOf(launch), launch).setup();
		screen.activity = screen.controller.get();
		// Delivers whatever the activity started during setup.
		screen.deliverStartedIntents();
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends AndromoActivity> classOf(Intent launch) {
		try {
			return (Class<? extends AndromoActivity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test instead of being declared as a checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
