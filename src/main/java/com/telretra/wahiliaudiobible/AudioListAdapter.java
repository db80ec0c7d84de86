/*
 * Binds the rows of a Playlist to a RecyclerView and builds their context menus. It reads the
 * playlist's state field, which AudioService.setState writes into its playlist, but it does not
 * watch that field. The owner must call setPlaylist or a notify method to refresh the state label.
 * Row taps and menu creation go to the two listeners the screen supplies, with the row's adapter
 * position.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * row also shows the playlist's player state. A tap plays the row; a long press opens its context
 * menu, where the screen adds its own items and the adapter the track actions that fit the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowLongClickListener longClickListener;
    /**
     * Layout id inflated for every row; it must contain the title, description and state
     * TextViews.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, RowClickListener clickListener, RowLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes the state label of the current track.
        notifyDataSetChanged();
    }

    /**
     * Null for an index outside the playlist, or with no playlist.
     */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // No playlist means an empty list, not an error.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Preparing, Playing and Paused show their enum name on the current row; Stopped hides the
        // label.
        if (playlist.isCurrentIndex(position) && playlist.state != AudioService.State.Stopped) {
            holder.state.setText(playlist.state.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Group ids 11 to 19: download and play, download, cancel download, play, resume, pause,
     * stop, rewind, delete download. The item id is the row position, as for the screen's items.
     */
    void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Rows other than the current one are treated as stopped.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.state : AudioService.State.Stopped;
        // Preparing counts as not active: it offers play but neither pause nor stop.
        boolean active = state == AudioService.State.Playing || state == AudioService.State.Paused;
        if (item.isDownloadable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Example: the current URL track while paused gets 11, 12, 13, 15, 17, 18, 19; a
        // non-current URL row gets 11, 12, 13, 14, 18, 19; a playing live stream gets 16 and 17
        // only.
        if (state == AudioService.State.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!active) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (!item.type.isLiveStream()) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (item.isDownloadable()) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Looks up the three TextViews once and registers itself as the row's click and context-menu
     * listener.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            state = (TextView) view.findViewById(R.id.state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data changes; it
            // is passed on as is.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items are added before the track actions.
            longClickListener.onCreateRowContextMenu(menu, position);
            addRowActions(menu, position);
        }
    }

    public interface RowClickListener {
        void onRowClick(int position);
    }

    public interface RowLongClickListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }
}
