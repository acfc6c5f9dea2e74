/*
 * Backs a RecyclerView of news rows from a private copy of the item list. setNews replaces the
 * copy, and the two-argument form also replaces the set of new ids; either way one
 * notifyDataSetChanged rebinds everything. onCreateViewHolder wires row click and long click once
 * per holder, and onBindViewHolder fills every view from the item at the position. Row clicks look
 * up their position and listener when they happen, but the read toggle and share views get the
 * listener at bind time, so a listener set later reaches only rows bound after it.
 */
package se.velrivik.forzanews.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.NewsItem;

/**
 * News rows of the popular tab, and the row logic FilteredNewsAdapter builds on. A row shows title,
 * source, team crest and age; read rows are dimmed, and ids passed as new get a marker. Row clicks
 * are reported AdapterView-style with a null parent. The read toggle and share views of a row carry
 * the row's NewsItem as tag and are shown only while a click listener is set.
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Opacity of a read row's whole view; unread rows are set back to 1 on every bind, so a
     * recycled row does not stay dimmed.
     */
    private static final float READ_ALPHA = 0.5f;

    private final Context context;
    private List<NewsItem> items = new ArrayList<>();
    /**
     * Replaced only by the two-argument setNews, so a plain setNews keeps marking the ids from the
     * last call.
     */
    private Set<Long> newIds = new HashSet<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private View.OnClickListener onClickListener;

    public NewsAdapter(Context context, List<NewsItem> items) {
        this.context = context;
        setNews(items);
    }

    /**
     * True for the divider row that NewsItem.createDummy makes (news id -1).
     */
    public static boolean isDummy(NewsItem item) {
        // The null check comes first because comparing with -1L unboxes the id, which would throw
        // NullPointerException on a null id.
        return item != null && item.getNewsId() != null && item.getNewsId() == -1L;
    }

    /**
     * Shows a copy of the given list, so the caller may go on changing its own. Null shows no rows.
     */
    public void setNews(List<NewsItem> items) {
        this.items = items == null ? new ArrayList<NewsItem>() : new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * As setNews(items), with the given ids marked as new.
     */
    public void setNews(List<NewsItem> items, Collection<Long> newIds) {
        // The ids are copied before setNews, so its single notifyDataSetChanged covers both
        // changes.
        this.newIds = newIds == null ? new HashSet<Long>() : new HashSet<>(newIds);
        setNews(items);
    }

    public NewsItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The news ids of all rows, in row order, so index i belongs to position i.
     */
    public Long[] getItems() {
        Long[] ids = new Long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            // The divider row gives -1 here, and a row without an id gives null.
            ids[i] = items.get(i).getNewsId();
        }
        return ids;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * Receives clicks on a row's read toggle (R.id.mark_read) and share view (R.id.share).
     */
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        Long id = items.get(position).getNewsId();
        // A null news id becomes NO_ID instead of throwing on unboxing.
        return id == null ? RecyclerView.NO_ID : id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_news, parent, false);
        final NewsViewHolder holder = new NewsViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the holder may have been rebound to
                // another row since it was created; NO_POSITION, for a row that is being removed
                // or is not yet laid out, is ignored.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    // The parent argument is always null, so listeners must not use it.
                    onItemClickListener.onItemClick(null, v, position, getItemId(position));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Returning false when no listener is set leaves the long press unconsumed.
                return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                        && onItemLongClickListener.onItemLongClick(null, v, position, getItemId(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NewsViewHolder holder = (NewsViewHolder) viewHolder;
        NewsItem item = items.get(position);

        holder.title.setText(item.getTitle());
        holder.source.setText(item.getSourceName());
        Long createdAtMs = item.getCreatedAtMs();
        // A missing or non-positive time shows an empty age. Otherwise the age is measured from
        // now at minute resolution, so an item created 90 seconds ago reads as about one minute
        // ago, and the text changes only when the row is bound again.
        holder.age.setText(createdAtMs == null || createdAtMs <= 0 ? "" : DateUtils.getRelativeTimeSpanString(
                createdAtMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        // Every bind sets visibility both ways because a recycled holder keeps whatever the
        // previous row left in it.
        holder.newMarker.setVisibility(newIds.contains(item.getNewsId()) ? View.VISIBLE : View.GONE);
        holder.itemView.setAlpha(item.isRead() ? READ_ALPHA : 1f);

        // Picasso throws on an empty path, so a missing crest loads the placeholder itself.
        String crestUrl = item.getCrestUrl();
        if (crestUrl == null || crestUrl.isEmpty()) {
            Picasso.with(context).load(R.drawable.no_logo).into(holder.crest);
        } else {
            Picasso.with(context).load(crestUrl).placeholder(R.drawable.no_logo).error(R.drawable.no_logo).into(holder.crest);
        }

        // With no click listener set, the read toggle and share view are hidden and their listener
        // is set to null.
        int actionVisibility = onClickListener != null ? View.VISIBLE : View.GONE;
        holder.markRead.setChecked(item.isRead());
        // The tag lets the one shared click listener find which item the clicked view belongs to.
        holder.markRead.setTag(item);
        holder.markRead.setOnClickListener(onClickListener);
        holder.markRead.setVisibility(actionVisibility);
        holder.share.setTag(item);
        holder.share.setOnClickListener(onClickListener);
        holder.share.setVisibility(actionVisibility);
    }

    /**
     * Looks up the row's child views once, when the holder is created, instead of on every bind.
     */
    static class NewsViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView source;
        final ImageView crest;
        final TextView age;
        final View newMarker;
        final CompoundButton markRead;
        final View share;

        NewsViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            source = (TextView) view.findViewById(R.id.source);
            crest = (ImageView) view.findViewById(R.id.crest);
            age = (TextView) view.findViewById(R.id.age);
            newMarker = view.findViewById(R.id.new_marker);
            markRead = (CompoundButton) view.findViewById(R.id.mark_read);
            share = view.findViewById(R.id.share);
        }
    }
}
