/*
 * Binds a Playlist to RecyclerView rows through BindingViewHolder, reaching each row's title,
 * subtitle, state icon and thumbnail views through a BindingViewFinder rather than by id. Row
 * clicks and context-menu builds are turned into adapter positions and passed to the two listeners
 * given at construction. The state icon reads the optional LoadTask. Each holder keeps its Glide
 * request so the request can be cleared before a rebind and on recycling. setPlaylist and
 * setCacheService replace the shared state and redraw every row, because no finer change
 * notification is made.
 */
package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mivorio.dev430593.app578365.databinding.ListItemBinding;

/**
 * Shows a playlist's episodes in a podcast's row layout: title, description, the playlist's image
 * and the episode's cache state, with the current episode's title in bold. A click opens the
 * episode; a long press opens its context menu, whose choice reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<BindingViewHolder> {

    /**
     * Receives the adapter position read at click time, which is RecyclerView.NO_POSITION if the
     * row's item has already been removed.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /**
     * Called when a row's context menu is built, before the adapter appends its track-info item,
     * so the listener's items come first.
     */
    public interface OnEpisodeMenuListener {
        void onCreateEpisodeMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final OnEpisodeMenuListener menuListener;
    private final int rowLayoutResId;
    private final BindingViewFinder viewFinder = new BindingViewFinderImpl();
    /**
     * Shared by every row; the position is read from the holder on each click instead of being
     * captured at bind time, so a moved row reports where it is now.
     */
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, BindingViewHolder holder) {
            clickListener.onEpisodeClick(holder.getAdapterPosition());
        }
    };
    /**
     * May be null: the adapter then reports zero rows and getItem returns null.
     */
    private Playlist playlist;
    private LoadTask cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
                           OnEpisodeMenuListener menuListener, Playlist playlist, LoadTask cache,
                           int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The episode (an AudioItem) at the position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Sets where the rows read their cache state; null shows none.
     */
    public void setCacheService(LoadTask cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        // Final so the anonymous listeners below reach the same holder this row is bound to.
        final BindingViewHolder holder = new BindingViewHolder(new ListItemBinding(row));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(view, holder);
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                menuListener.onCreateEpisodeMenu(menu, position);
                // Group 6, the track info, is handled by every screen but added by none.
                menu.add(6, position, 0, R.string.track_info);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        // Needs no null check, because onBindViewHolder only runs for positions below
        // getItemCount, which is 0 while playlist is null.
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) viewFinder.getTitleView(holder.binding);
        title.setText(item.title);
        // Both styles are set explicitly because rows are reused; without NORMAL, a row that once
        // showed the current episode would stay bold.
        title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) viewFinder.getSubtitleView(holder.binding)).setText(item.description);
        ImageView icon = (ImageView) viewFinder.getIconView(holder.binding);
        // With no cache source the state is null, which getStateIcon maps to 0, so the icon is
        // hidden.
        int stateIcon = getStateIcon(cache != null ? cache.getStatus(item.uri) : null);
        icon.setImageResource(stateIcon);
        icon.setVisibility(stateIcon != 0 ? View.VISIBLE : View.GONE);
        ImageView thumbnail = (ImageView) viewFinder.getThumbnailView(holder.binding);
        // Clears the earlier load before starting a new one, so a slow request from the previous
        // binding cannot land in this reused thumbnail.
        clearRequest(holder);
        if (playlist.imageUrl != null && !playlist.imageUrl.isEmpty()) {
            thumbnail.setVisibility(View.VISIBLE);
            // Every row shows the same playlist-level image; the request is kept on the holder so
            // clearRequest can cancel it later.
            holder.setRequest(Glide.with(context).load(playlist.imageUrl).into(thumbnail).getRequest());
        } else {
            thumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(BindingViewHolder holder) {
        clearRequest(holder);
    }

    private static void clearRequest(BindingViewHolder holder) {
        if (holder.getRequest() != null) {
            holder.getRequest().clear();
            holder.setRequest(null);
        }
    }

    /**
     * Only DOWNLOADED, DOWNLOADING and QUEUED have icons; any other state, and null, give 0, which
     * onBindViewHolder treats as hiding the icon.
     */
    private static int getStateIcon(CacheItem.CacheState state) {
        if (state == CacheItem.CacheState.DOWNLOADED) {
            return R.drawable.cache_downloaded;
        }
        if (state == CacheItem.CacheState.DOWNLOADING) {
            return R.drawable.cache_downloading;
        }
        if (state == CacheItem.CacheState.QUEUED) {
            return R.drawable.cache_queued;
        }
        return 0;
    }
}
