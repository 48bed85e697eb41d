/*
 * Binds a Playlist to a RecyclerView: the row count and each row's contents come straight from the
 * playlist, and setPlaylist swaps it and redraws all rows. Each RowHolder is the click and
 * context-menu listener for its own row and passes getAdapterPosition to the adapter's listeners.
 * The highlight compares each row index with currentTrack, so rows must be rebound after the
 * current track changes for the highlight to move.
 */
package com.obrevik.laguindiapopuler;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description; the current track's row is
 * highlighted. A tap and a long press are handed to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnItemClickListener {
		void onItemClick(int trackIndex);
	}

	public interface OnContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener itemClickListener;
	private final OnContextMenuListener contextMenuListener;
	private final int currentColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
			OnContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		// The highlight colour is looked up once here, not on every bind.
		this.currentColor = ContextCompat.getColor(context, R.color.playlist_row_current);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null when there is no item at that index.
	 */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder is never called without a playlist.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Called only for positions below getItemCount, so item is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Every bind sets the background, so a recycled row that was highlighted is cleared.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : Color.TRANSPARENT);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			// The holder is its row's listener for the row's whole life, and the index is looked
			// up only when the event happens.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition gives the row's current index, or RecyclerView.NO_POSITION (-1)
			// while the row's data is being changed; that value is passed on as it is.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener fills the menu for this row's current index.
			contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
