/*
 * Builds a screen holding a single CustomCheckboxPreference inside a Robolectric activity at a
 * fixed 360x640dp xxhdpi size, then checks two things: that the checkbox's long title wraps, and
 * that tapping its row stores true under KEY in the default shared preferences. Finally it draws
 * the whole window into target/custom_checkbox_preference.png. ExampleFragment supplies the screen
 * and the test adds it to the activity's content view. Native graphics mode makes text measuring
 * and drawing real, so the line count and the saved picture reflect actual layout.
 */
package com.dranenix.voicesofmlbb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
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

/**
 * Example of CustomCheckboxPreference (README: mvn -B test -Dtest=CustomCheckboxPreferenceExample):
 * a preference screen with one checkbox whose long title wraps onto several lines; a tap stores
 * the value. Saves target/custom_checkbox_preference.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CustomCheckboxPreferenceExample {
	/**
	 * The fragment binds the checkbox to this key and the test reads the stored boolean under it,
	 * so both must use the same value.
	 */
	static final String KEY = "example_checkbox";

	public static class ExampleFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The screen is built in code with one preference, so the checkbox is the list's only
			// row and sits at position 0.
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
			CustomCheckboxPreference checkbox = new CustomCheckboxPreference(getContext());
			checkbox.setKey(KEY);
			// At 360dp wide this title cannot fit on one line, which is what the line-count
			// assertion depends on.
			checkbox.setTitle("An example checkbox preference whose title is long enough to wrap onto more than one line");
			screen.addPreference(checkbox);
			setPreferenceScreen(screen);
		}
	}

	@Test
	public void longTitleWrapsAndATapStoresTheValue() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ExampleFragment fragment = new ExampleFragment();
		// commitNow runs the transaction at once, so onCreatePreferences has built the list before
		// the rows are looked up.
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, fragment).commitNow();
		// Lets pending main-thread work such as list layout finish; without it the RecyclerView
		// may have no child rows yet.
		Screens.idle();
		View decor = activity.getWindow().getDecorView();
		RecyclerView list = fragment.getListView();
		View row = list.getChildAt(0);
		TextView title = (TextView) row.findViewById(android.R.id.title);
		System.out.println("Title \"" + title.getText() + "\" shows on " + title.getLineCount() + " lines");
		// The wrap check only means something because native graphics mode measures real text
		// widths.
		assertTrue(title.getLineCount() > 1);

		// The key starts unset, so the default false comes back; this keeps a value left from
		// elsewhere from making the later check pass without the tap.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY, false));
		row.performClick();
		boolean stored = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY, false);
		System.out.println("After a tap, " + KEY + " = " + stored);
		assertTrue(stored);
		Screens.idle();

		// The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, as it does under a Maven build;
		// try-with-resources closes the file even if compression throws, and PNG ignores the
		// quality argument.
		try (FileOutputStream out = new FileOutputStream("target/custom_checkbox_preference.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
