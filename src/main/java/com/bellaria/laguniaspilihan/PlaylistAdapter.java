/*
 * Binds each row to the playlist's track at that position and passes taps and context-menu
 * requests, by adapter position, to the two listeners. The playlist is read on every bind, so
 * changes to it show only after a notify call such as the one setPlaylist makes. The highlighted
 * row follows Playlist.isCurrentIndex.
 */
package com.bellaria.laguniaspilihan;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The track list: title and description per row, the playlist's current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int trackIndex);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports zero, so no row is bound.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            description = itemView.findViewById(R.id.description_text);
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        // getAdapterPosition is read at click time, not bind time, so a row reports its current
        // position after inserts or moves; during a pending layout it can be
        // RecyclerView.NO_POSITION, which is -1.
        holder.itemView.setOnClickListener(v -> clickListener.onTrackClicked(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) ->
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every row sets a background, so a recycled view that once showed the current track is
        // reset to transparent.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? context.getColor(R.color.current_track) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
