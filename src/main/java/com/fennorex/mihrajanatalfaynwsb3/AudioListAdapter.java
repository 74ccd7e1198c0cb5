/*
 * Binds a Playlist to a RecyclerView. The row count and the row contents are read from the
 * playlist at bind time, so a change to its tracks or its current index shows only after a notify
 * call such as the one setPlaylist makes. Each RowHolder inflates the screen's row layout once,
 * keeps its two optional TextViews, and hands taps and long presses on with the adapter position
 * the row has at that moment.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per track of its playlist, in the screen's own row
 * layout. A row shows the track's title in R.id.row_title (bold for the playlist's current track)
 * and its description in R.id.row_description (hidden when it has none); either view may be left
 * out of the layout. A tap on a row goes to the ItemClickListener; a long press opens the row's
 * context menu, which the RowMenuBuilder fills and whose selections reach the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told of a tap on a row. */
    public interface ItemClickListener {
        /** @param index the row's playlist index; negative when the row has no position */
        void onItemClick(int index);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface RowMenuBuilder {
        /** @param index the row's playlist index; negative when the row has no position */
        void buildContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final RowMenuBuilder menuBuilder;
    /**
     * A layout resource id, inflated for every new row.
     */
    private final int rowLayout;
    /**
     * Only the reference is held; counts and binds read through it each time.
     */
    private Playlist playlist;

    /**
     * @param playlist the tracks to list; null lists none
     * @param rowLayout the layout of one row
     */
    public AudioListAdapter(Context context, ItemClickListener clickListener, RowMenuBuilder menuBuilder,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Lists the tracks of another playlist (null lists none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the old and the new list are not compared.
        notifyDataSetChanged();
    }

    /** The track of a row; null when there is no such row. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist, so onBindViewHolder never runs without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // The activated state is set on the whole row for the current track, so a state-list
        // background can mark it alongside the bold title.
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            // Both a null and an empty description hide the view, so the row shrinks to its title.
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            holder.description.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** One row: hands its taps and long presses on with its position. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Either id may be missing from the layout; the field is then null and the bind skips
            // it.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data awaits layout, which is the negative index the listeners may
            // receive.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuBuilder.buildContextMenu(menu, getAdapterPosition());
        }
    }
}
