/*
 * Adds a second row type to NewsAdapter for the divider item. Divider rows get a bare view with no
 * listeners and are never bound, while every other row goes through NewsAdapter unchanged.
 */
package se.velrivik.forzanews.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.NewsItem;

/**
 * News rows of the team and tournament tabs. Besides the rows of NewsAdapter it shows the dummy
 * item (NewsItem.createDummy) as a divider between newly arrived and earlier news; the divider
 * takes no clicks.
 */
public class FilteredNewsAdapter extends NewsAdapter {
    /**
     * Must differ from the type of the news rows, which NewsAdapter leaves at RecyclerView's
     * default of 0.
     */
    private static final int TYPE_DIVIDER = 1;

    public FilteredNewsAdapter(Context context, List<NewsItem> items) {
        super(context, items);
    }

    @Override
    public int getItemViewType(int position) {
        return isDummy(getItem(position)) ? TYPE_DIVIDER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_DIVIDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_news_divider, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty subclass; no click or
            // long-click listener is attached, so taps on the divider reach nothing.
            return new RecyclerView.ViewHolder(view) { };
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base bind casts the holder to NewsViewHolder, which the divider's holder is not, so
        // binding a divider through it would throw ClassCastException.
        if (getItemViewType(position) != TYPE_DIVIDER) {
            super.onBindViewHolder(holder, position);
        }
    }
}
