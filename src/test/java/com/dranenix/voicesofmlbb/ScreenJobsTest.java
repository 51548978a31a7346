package com.dranenix.voicesofmlbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.List;

/** The jobs of every screen in the launcher's list, each screen opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() throws Exception {
		return Screens.launcherScreens();
	}

	private final String screenClass;

	public ScreenJobsTest(String screenClass) {
		this.screenClass = screenClass;
	}

	private Screens.OpenScreen openFromLauncher() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 100000);
		grid.findViewHolderForAdapterPosition(java.util.Arrays.asList(screens).indexOf(screenClass)).itemView.performClick();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		return Screens.open(intent);
	}

	private String[] trackTitles(Screens.OpenScreen screen) {
		String name = screenClass.substring(screenClass.lastIndexOf('.') + 1);
		int id = screen.activity.getResources().getIdentifier(name + "_track_titles", "array", screen.activity.getPackageName());
		return screen.activity.getResources().getStringArray(id);
	}

	private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 100000);
		return list.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void opensAndListsItsTracks() {
		Screens.OpenScreen screen = openFromLauncher();
		String[] titles = trackTitles(screen);
		assertTrue(titles.length >= 2);
		RecyclerView list = screen.list();
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(list, i).itemView.findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void tappingATrackPlaysItThroughTheBoundService() {
		Screens.OpenScreen screen = openFromLauncher();
		String[] titles = trackTitles(screen);
		row(screen.list(), 1).itemView.performClick();
		screen.deliverStartedIntents();
		assertTrue(screen.service.isPlaying());
		assertEquals(titles[1], screen.service.getCurrentItem().title);
		assertTrue(row(screen.list(), 1).itemView.isActivated());
	}
}
