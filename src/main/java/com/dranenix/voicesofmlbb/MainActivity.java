/*
 * Reads fully qualified activity class names from a string array and shows one cell per name in a
 * RecyclerView laid out by ColumnGridLayoutManager with two desired columns. Each cell's title
 * comes from a string resource whose name is derived from the class name. A tap starts that class
 * with an explicit Intent.
 */
package com.dranenix.voicesofmlbb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: a grid of the soundboard screens listed in R.array.launcher_screens, each with its
 * title; a tap opens the screen.
 */
public class MainActivity extends AppCompatActivity {
	private static final int DESIRED_COLUMNS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_main);
		// The array is final so the anonymous adapter can read it, and its order is the grid's
		// order.
		final String[] screens = getResources().getStringArray(R.array.launcher_screens);
		RecyclerView grid = (RecyclerView) findViewById(R.id.launcher_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, DESIRED_COLUMNS));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_cell, parent, false);
				// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. It
				// caches no views, so the title view is looked up again on every bind.
				return new RecyclerView.ViewHolder(cell) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final String className = screens[position];
				TextView title = (TextView) holder.itemView.findViewById(R.id.launcher_cell_title);
				title.setText(getScreenTitle(className));
				// A new listener is set on every bind, replacing the one that a recycled cell had
				// for its earlier position.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name must be the full class name of an activity declared in this
						// app's manifest, otherwise startActivity throws.
						startActivity(new Intent().setClassName(MainActivity.this, className));
					}
				});
			}

			@Override
			public int getItemCount() {
				return screens.length;
			}
		});
	}

	/**
	 * Returns the screen's title, the string resource X_activity_title of screen class X.
	 */
	String getScreenTitle(String className) {
		// Keeps the text after the last dot, so "com.dranenix.voicesofmlbb.FooActivity" gives
		// "FooActivity" and the lookup is FooActivity_activity_title. A name without a dot is used
		// whole, because lastIndexOf gives -1.
		String screen = className.substring(className.lastIndexOf('.') + 1);
		// getIdentifier returns 0 when no such string exists, and getString(0) then throws
		// Resources.NotFoundException.
		return getString(getResources().getIdentifier(screen + "_activity_title", "string", getPackageName()));
	}
}
