/*
 * Shows a Playlist as RecyclerView rows, inflating each row from the layout passed in.
 * RecyclerView sizes the list with getItemCount and fills rows through onBindViewHolder, which
 * reads the track texts, whether the row is current, and the playlist's playbackState. Taps and
 * long presses go to the two listener interfaces with the row's position at that moment.
 * setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev686881.app880142;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each from the screen's row layout. The current track's row
 * shows its playback state; a tap plays a track and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int aPosition);
    }
    //----------------------------------------------------------------------------------------------
    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu aMenu, int aIndex);
    }
    //----------------------------------------------------------------------------------------------
    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * Any of these may be null when the row layout lacks that id, so onBindViewHolder checks
         * each one before use.
         */
        final ImageView icon;
        final TextView title;
        final TextView description;

        RowHolder(View aView) {
            super(aView);
            icon = (ImageView) aView.findViewById(R.id.list_row_icon);
            title = (TextView) aView.findViewById(R.id.list_row_title);
            description = (TextView) aView.findViewById(R.id.list_row_description);
        }
    }
    //----------------------------------------------------------------------------------------------
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null is allowed: getItemCount then returns 0, so onBindViewHolder is never called without a
     * playlist.
     */
    private Playlist playlist;
    //----------------------------------------------------------------------------------------------
    AudioListAdapter(Context aContext, ItemClickListener aItemClickListener,
                     ContextMenuListener aContextMenuListener, Playlist aPlaylist, int aRowLayout) {
        inflater = LayoutInflater.from(aContext);
        itemClickListener = aItemClickListener;
        contextMenuListener = aContextMenuListener;
        playlist = aPlaylist;
        rowLayout = aRowLayout;
    }
    //----------------------------------------------------------------------------------------------
    void setPlaylist(Playlist aPlaylist) {
        // A full refresh, because both the rows and the current track may differ in the new
        // playlist.
        playlist = aPlaylist;
        notifyDataSetChanged();
    }
    //----------------------------------------------------------------------------------------------
    Object getItem(int aPosition) {
        // Returns null for any position the playlist rejects, such as the -1 that
        // getAdapterPosition gives for a row being removed.
        if (null != playlist && playlist.isValid(aPosition)) {
            return playlist.itemAt(aPosition);
        }
        return null;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return null != playlist ? playlist.size() : 0;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public RowHolder onCreateViewHolder(ViewGroup aParent, int aViewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, aParent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (null != itemClickListener) {
                    // The position is read at click time rather than when the holder is created,
                    // because a holder is reused for other positions as the list scrolls.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu aMenu, View aView,
                                            ContextMenu.ContextMenuInfo aMenuInfo) {
                if (null != contextMenuListener) {
                    // The menu is built for the long-pressed row's current adapter position, which
                    // the listener must check because it can be -1.
                    contextMenuListener.onCreateContextMenu(aMenu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBindViewHolder(RowHolder aHolder, int aPosition) {
        // Safe to dereference playlist here, because a null playlist gives a count of 0.
        AudioItem item = playlist.itemAt(aPosition);
        if (null != aHolder.title) {
            aHolder.title.setText(item.title);
        }
        if (null != aHolder.description) {
            aHolder.description.setText(item.description);
        }
        boolean current = playlist.isCurrent(aPosition);
        // Marking the row selected lets the row layout's background show the current track.
        aHolder.itemView.setSelected(current);
        if (null != aHolder.icon) {
            // The current track shows what the player does with it; the other rows show nothing.
            int icon = 0;
            if (current) {
                switch (playlist.playbackState) {
                    case Playing:
                    // A track still preparing shows the same play icon as one playing.
                    case Preparing:
                        icon = android.R.drawable.ic_media_play;
                        break;
                    case Paused:
                        icon = android.R.drawable.ic_media_pause;
                        break;
                    default:
                        // Only Stopped reaches this case. For example, if playback is stopped and
                        // track 2 is current, row 2 shows the radio button icon.
                        icon = android.R.drawable.radiobutton_on_background;
                        break;
                }
            }
            // A resource id of 0 clears the image, so reused rows for tracks that are not current
            // lose any old icon.
            aHolder.icon.setImageResource(icon);
        }
    }
}
