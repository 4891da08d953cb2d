/*
 * Binds a Playlist to a RecyclerView with one row per item, so adapter positions, playlist rows
 * and menu item ids are the same number. Binding reads the playlist's current index, so the bold
 * row follows a new current track only after the screen notifies the adapter. A context menu reads
 * the current index and playback state when it opens. setPlaylist swaps the list and redraws every
 * row.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the screen's row layout (title and description, the
 * current track's title in bold). A tap goes to the ItemClickListener; a long press opens the
 * row's context menu: the screen's own entries from the ContextMenuListener, then the cache and
 * playback entries (groups 11 to 19) that the screens handle, each with the row position as its
 * item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener
    {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The group id tells a screen which entry was chosen, and the item id carries the row, so a
     * handler reads getGroupId and getItemId.
     */
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE_ONLY = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in size and current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // Typeface and selection are set on every bind because holders are recycled and may still
        // carry another row's bold state.
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.descriptionView.setText(item != null ? item.description : "");
        holder.itemView.setSelected(current);
    }

    /**
     * The entries the screens handle in groups 11 to 19: the cache entries for a track that can be
     * downloaded (not live), play unless it is the track playing, pause and stop for the current
     * track while playing or paused, and reset for a track with a position (not live).
     */
    private void addTrackEntries(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null) return;
        // A live track gets no cache or reset entries, even when the item reports itself
        // cacheable.
        boolean live = item.trackType != null && item.trackType.isLive();
        boolean cacheable = item.isCacheable() && !live;
        // Reached only with a non-null item, which means playlist is non-null here.
        boolean current = playlist.isCurrent(position);
        boolean playing = current && playlist.state == AudioService.PlaybackState.Playing;
        // started is true in every state but Stopped, so a current track that has started but is
        // not playing still gets a stop entry.
        boolean started = current && playlist.state != AudioService.PlaybackState.Stopped;

        if (cacheable)
        {
            menu.add(GROUP_CACHE_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(GROUP_CACHE_ONLY, position, 0, R.string.audio_context_menu_cache_only);
            menu.add(GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // For the current, cacheable track while Playing, the menu holds the three cache entries,
        // pause, stop, reset and delete; when it is not Playing, play and play cached take the
        // place of pause.
        if (!playing)
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (cacheable && !playing)
            menu.add(GROUP_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
        if (playing)
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        if (started)
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        if (!live)
            menu.add(GROUP_RESET, position, 0, R.string.audio_context_menu_reset);
        if (cacheable)
            menu.add(GROUP_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete);
    }

    /**
     * One row: its two text views, the tap and the context menu.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View view)
        {
            super(view);
            titleView = view.findViewById(R.id.audio_row_title);
            descriptionView = view.findViewById(R.id.audio_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int position = getAdapterPosition();
            // NO_POSITION comes up while a row is being removed or is not yet laid out, and the
            // tap is then dropped.
            if (position != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // The screen's own entries go in first, so they appear above the track entries.
            if (menuListener != null)
                menuListener.populateContextMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}
