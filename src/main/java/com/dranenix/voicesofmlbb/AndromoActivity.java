/*
 * Base screen class whose onCreate runs a fixed order: the subclass sets its layout, the action
 * bar is either hidden or given an up arrow when a parent is reachable, the theme's primary and
 * inverse text colors go to onToolbarSwatchReady unless the subclass colors the window itself, and
 * onDelayedAdLoad is scheduled one second later. Up navigation and ParentChecker both rely on
 * getParentIntent, which picks the first name from getParentClassNamesArray that the package
 * manager resolves as an activity of this app. onDestroy cancels the scheduled ad load, so a
 * screen closed within the delay never loads ads.
 */
package com.dranenix.voicesofmlbb;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: sets the screen's layout, shows its title in the toolbar (the action
 * bar), offers up navigation to the parent screen named by {@link #getParentClassNamesArray()},
 * reports the toolbar colors, and calls {@link #onDelayedAdLoad()} once the screen is showing.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	// the ads load this long after the screen is created, so the screen shows first
	private static final long DELAYED_AD_LOAD_MILLIS = 1000L;

	/**
	 * Handler() binds to the looper of the thread that creates the activity, normally the main
	 * thread, so the delayed runnable also runs there.
	 */
	private final Handler adHandler = new Handler();
	/**
	 * A single runnable instance is kept so that onDestroy can remove exactly the callback that
	 * onCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's parent screen can be reached with an up intent. Each screen keeps
	 * one checker, shared by all its instances, so the answer is worked out once per theme.
	 */
	public static class ParentChecker {
		/**
		 * Answers keyed by theme; once a theme is stored, the activity passed to later calls is
		 * not consulted for that theme.
		 */
		private final Map<String, Boolean> reachable = new HashMap<>();

		/**
		 * Returns <code>true</code> if one of the activity's parent classes is an activity of
		 * this app.
		 * @param theme the theme family the activity is built for; the answer is kept under it.
		 */
		public synchronized boolean isReachable(AndromoActivity activity, String theme) {
			// A missing key gives null, which triggers the lookup; synchronized keeps two callers
			// from computing and storing the same key at the same time.
			Boolean result = reachable.get(theme);
			if (result == null) {
				result = activity.getParentIntent() != null;
				reachable.put(theme, result);
			}
			return result;
		}
	}

	/**
	 * Returns the class names of the screen's parent screens, first choice first.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Returns <code>true</code> if the screen colors its window itself; otherwise it is told the
	 * toolbar colors through {@link #onToolbarSwatchReady(int, int)}.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	/**
	 * Returns <code>true</code> if the parent screen can be reached with an up intent.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Returns <code>true</code> to show the toolbar.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called from {@link #onCreate(Bundle)}.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// The action bar can be null, and then neither the up arrow nor hiding is applied.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The up arrow appears only when isParentReachable says so; tapping it arrives in
				// onOptionsItemSelected as android.R.id.home.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		if (!getHandleCustomWindowColor()) {
			// Both attributes are read in one call: index 0 is the app's colorPrimary and index 1
			// the platform's inverse primary text color, with -1 returned for an attribute the
			// theme leaves unset.
			TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
			onToolbarSwatchReady(a.getColor(0, -1), a.getColor(1, -1));
			// recycle must come after both getColor calls, because the array cannot be read once
			// it is recycled.
			a.recycle();
		}
		// Each onCreate posts once with a 1000 ms delay, so a recreated screen schedules its own
		// ad load.
		adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Removing the callback before super.onDestroy keeps onDelayedAdLoad from running on a
		// screen that has already closed.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called once the screen is showing, to load its ads.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Tells the screen the toolbar's colors; -1 means a color is not known.
	 * @param color the toolbar's background color.
	 * @param titleTextColor the color of the toolbar's title.
	 */
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
	}

	/**
	 * Shows the title in the toolbar.
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes the options menu a screen has inflated.
	 * @param show <code>true</code> to show the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The result is true only when the superclass returns true and show is true; show = false
		// keeps the menu hidden.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Null when no listed parent resolves; the click then falls through to the superclass.
			Intent upIntent = getParentIntent();
			if (upIntent != null) {
				// back to the parent screen already below this one, as a new one if it isn't
				startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				// finish closes this screen, so pressing back on the parent does not return here.
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns an intent for the first parent screen that is an activity of this app, or null.
	 */
	Intent getParentIntent() {
		// A null array is treated like an empty one, and both end in the null result at the
		// bottom.
		String[] classNames = getParentClassNamesArray();
		if (classNames != null) {
			for (String className : classNames) {
				// The ComponentName uses this app's package, so only class names inside this app
				// can resolve.
				ComponentName parent = new ComponentName(this, className);
				try {
					// Used only as an existence test: getActivityInfo throws NameNotFoundException
					// for a name that is not a declared activity, and flags 0 asks for no extra
					// data.
					getPackageManager().getActivityInfo(parent, 0);
					return new Intent().setComponent(parent);
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app; try the next one
				}
			}
		}
		return null;
	}
}
