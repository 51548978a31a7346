package com.dranenix.voicesofmlbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helpers: the screens the launcher lists, and a screen opened from the launcher with its
 * SoundboardService bound (Robolectric starts no service by itself).
 */
final class Screens {
	private Screens() {
	}

	/** The launcher's list, read from the resource file (test parameters are made before Android is up). */
	static List<Object[]> launcherScreens() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
		Matcher list = Pattern.compile("name=\"launcher_screens\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
		list.find();
		List<Object[]> screens = new ArrayList<>();
		Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(list.group(1));
		while (item.find()) {
			screens.add(new Object[] {item.group(1)});
		}
		return screens;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An open screen with the service it binds. */
	static final class OpenScreen {
		ActivityController<AndromoActivity> controller;
		AndromoActivity activity;
		ServiceController<SoundboardService> serviceController;
		SoundboardService service;

		RecyclerView list() {
			return (RecyclerView) activity.findViewById(R.id.recycler);
		}

		/** Hands every intent the screen started to the service, as Android would. */
		void deliverStartedIntents() {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent() != null
						&& intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
					service.onStartCommand(intent, 0, 1);
				}
			}
			idle();
		}
	}

	/** Opens a screen with the intent the launcher sends for it, its service bound. */
	@SuppressWarnings("unchecked")
	static OpenScreen open(Intent launch) {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		OpenScreen screen = new OpenScreen();
		screen.serviceController = Robolectric.buildService(SoundboardService.class).create();
		screen.service = screen.serviceController.get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SoundboardService.class), screen.service.onBind(new Intent()));
		screen.controller = (ActivityController<AndromoActivity>) (ActivityController<?>)
				Robolectric.buildActivity(classOf(launch), launch).setup();
		screen.activity = screen.controller.get();
		idle();
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends AndromoActivity> classOf(Intent launch) {
		try {
			return (Class<? extends AndromoActivity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
