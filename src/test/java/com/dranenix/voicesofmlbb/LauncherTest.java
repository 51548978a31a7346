/*
 * Opens MainActivity and lays out its launcher grid tall enough that every cell is bound. Then,
 * for each class name in R.array.launcher_screens, it checks that the cell shows the matching
 * title string and that tapping the cell starts exactly that class.
 */
package com.dranenix.voicesofmlbb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start lists every screen of R.array.launcher_screens with its title and opens the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
		// Measuring with 0 (UNSPECIFIED) and laying out 100000 pixels tall binds every cell,
		// otherwise findViewHolderForAdapterPosition returns null for positions off screen.
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 100000);
		assertEquals(screens.length, grid.getAdapter().getItemCount());
		for (int i = 0; i < screens.length; i++) {
			RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(i);
			// The title resource name comes from the simple class name, e.g. "a.b.FooActivity"
			// gives "FooActivity_activity_title".
			String screen = screens[i].substring(screens[i].lastIndexOf('.') + 1);
			int title = launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName());
			assertEquals(launcher.getString(title),
					((TextView) cell.itemView.findViewById(R.id.launcher_cell_title)).getText().toString());
			cell.itemView.performClick();
			// getNextStartedActivity removes the recorded intent, so each pass sees only the
			// intent its own tap started.
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i], opened.getComponent().getClassName());
		}
	}
}
