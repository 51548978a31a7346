/*
 * Drives one launch for manual inspection, printing to standard output and writing PNGs under
 * target. The launcher is built and idled, its attached grid cells printed, and the first cell
 * clicked. The resulting intent goes through Screens.open, so the screen gets the same bound
 * service and loopback server as the tests. After the second row is clicked, started intents are
 * drained before the service's state is read.
 */
package com.dranenix.voicesofmlbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric from its launcher (README: mvn -B test -Dtest=StartApp): prints
 * what the launcher and the first screen show, plays the second track, and saves
 * target/launcher.png and target/screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
	/**
	 * The qualifiers give a 360 by 640 dp window at xxhdpi (3x), so 1080 by 1920 px, and native
	 * graphics mode makes drawing produce real pixels.
	 */
	@Test
	public void start() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.idle();
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
		System.out.println("Launcher \"" + launcher.getTitle() + "\" lists:");
		// getChildCount counts only attached views, so cells below the visible screen are not
		// printed.
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.launcher_cell_title)).getText());
		}
		save(launcher, "target/launcher.png");

		// Child 0 is adapter position 0 only while the grid is unscrolled.
		grid.getChildAt(0).performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Screens.OpenScreen screen = Screens.open(intent);
		RecyclerView list = screen.list();
		System.out.println("Opened " + intent.getComponent().getShortClassName() + " \"" + screen.activity.getTitle() + "\" with tracks:");
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		// Throws NullPointerException if fewer than two rows are attached.
		list.getChildAt(1).performClick();
		// Any service intent the click started is only queued until this call, so isPlaying is
		// read after it.
		screen.deliverStartedIntents();
		System.out.println("Tapped the second track; playing: " + screen.service.isPlaying()
				+ ", now playing: " + screen.service.getNowPlayingText());
		save(screen.activity, "target/screen.png");
	}

	private static void save(Activity activity, String file) throws IOException {
		View view = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
