/*
 * Shows a Playlist's track list, read live at every bind, as plain TextViews in a RecyclerView.
 */
package com.mivorio.dev601399.app1046429;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Lists the titles of a playlist's tracks; a tapped title's view carries its track as its tag
final class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Playlist playlist;
    private final View.OnClickListener onTrackClick;

    TrackListAdapter(Playlist playlist, View.OnClickListener onTrackClick) {
        this.playlist = playlist;
        this.onTrackClick = onTrackClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass wraps the TextView; there is one
        // view type.
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // position indexes the live playlist.tracks, which must not shrink between getItemCount
        // and binding.
        AudioItem track = playlist.tracks.get(position);
        ((TextView) holder.itemView).setText(track.title);
        // Tag and listener are set on each bind, so a reused view carries its current track.
        holder.itemView.setTag(track);
        holder.itemView.setOnClickListener(onTrackClick);
    }

    @Override
    public int getItemCount() {
        return playlist.tracks.size();
    }
}
