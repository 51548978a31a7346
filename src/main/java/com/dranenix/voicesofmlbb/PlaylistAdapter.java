/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout id the screen passes
 * in, its title and description are filled from the AudioItem at that position, and its activated
 * state marks the playlist's current track. Taps and context-menu requests on a row go to the two
 * listeners with the row's adapter position, so the screen decides what they do. setPlaylist swaps
 * the data and redraws every row.
 */
package com.dranenix.voicesofmlbb;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout; the current track's row is
 * activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	/** Told which track was tapped. */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a track's row. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Holds the row's two text views, looked up once per inflated row; either is null when the
	 * screen's row layout has no view with that id.
	 */
	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;

		TrackViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.row_title);
			descriptionView = (TextView) view.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Null means no playlist: getItemCount is 0 and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * notifyDataSetChanged rebinds every row, so the count, the texts and the activated row all
	 * follow the new playlist; a null playlist empties the list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners are attached once per holder, not on each bind, and read
		// holder.getAdapterPosition() when they fire. A reused or shifted row therefore reports
		// its position at the moment of the tap, which is RecyclerView.NO_POSITION while the row
		// is not bound to the data.
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(holder.getAdapterPosition());
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null) {
					contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// The null checks let a row layout leave out the title or the description view.
		if (holder.titleView != null) {
			holder.titleView.setText(item != null ? item.title : null);
		}
		if (holder.descriptionView != null) {
			String description = item != null ? item.description : null;
			holder.descriptionView.setText(description);
			// An empty or missing description hides its view with GONE, so the row takes no space
			// for it.
			holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// Rows are reused, so activation is set on every bind, both on and off; only the row at
		// the playlist's current index ends up activated.
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}
}
