/*
 * Shared behaviour of the news tabs: it holds the tab's current rows, turns clicks on them into
 * NewsListener calls, and keeps the bookkeeping for one dummy divider row that separates newly
 * loaded entries from those shown before. Every method that passes ids onward skips the divider,
 * so ids and indexes always refer to real entries only. A reload is expected to call
 * getFirstNewsId first, then replace items, then call insertDummyItem with that id. The host is
 * checked in onAttach, so the click handlers assume newsListener is set.
 */
package se.velrivik.forzanews.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.NewsListener;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AppSettings;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.news.NewsAdapter;

/**
 * Base of the news tabs. It keeps the tab's items and adapter, and as the adapter's listener it
 * opens an entry on click, shows its report sheet on long click, and hands a row's read toggle and
 * share view to the host activity. Subclasses load their news in reloadNews and set newsType when
 * they are not the popular tab.
 */
public abstract class NewsListFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Rows in display order, which may include one dummy divider. insertDummyItem replaces this
     * reference rather than changing the list in place.
     */
    protected List<NewsItem> items = new ArrayList<>();
    protected NewsAdapter adapter;
    protected NewsListener newsListener;
    protected AppSettings settings;
    /**
     * Stays POPULAR unless a subclass sets another tab. It is passed on every NewsListener call,
     * so the host knows which tab the call came from.
     */
    protected NewsType newsType = NewsType.POPULAR;

    /**
     * Reloads the tab's items from the database and shows them.
     */
    public abstract void reloadNews();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement NewsListener; attaching to any other context throws.
        if (context instanceof NewsListener) {
            newsListener = (NewsListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement NewsListener");
        }
        // getActivity() is non-null once attached, which is why the settings instance is fetched
        // here.
        settings = AppSettings.getInstance(getActivity().getApplication());
    }

    /**
     * Sets the read state of every entry of the tab. Returns the ids of the entries that were not
     * in that state before, so setting them back to !read undoes exactly this call. Touches the
     * database, so call it off the main thread.
     */
    public Long[] markAllRead(boolean read) {
        // all holds every real id, so the database write also covers entries already in the wanted
        // state; changed holds only those that flip. Example: A read, B unread and a dummy row,
        // with read true, give all [A, B] and changed [B].
        List<Long> all = new ArrayList<>();
        List<Long> changed = new ArrayList<>();
        for (NewsItem item : items) {
            if (!NewsAdapter.isDummy(item)) {
                all.add(item.getNewsId());
                if (item.isRead() != read) {
                    changed.add(item.getNewsId());
                }
            }
        }
        NewsRepository.setNewsRead(all.toArray(new Long[all.size()]), read);
        return changed.toArray(new Long[changed.size()]);
    }

    /**
     * Ids of the entries in the rows now laid out on screen; empty while the list is not shown.
     */
    public Long[] getVisibleIds() {
        List<Long> ids = new ArrayList<>();
        // This searches the fragment's view tree. Before the view exists, getView() is null, the
        // search returns null and the result is empty.
        RecyclerView recyclerView = findRecyclerView(getView());
        if (adapter != null && recyclerView != null && recyclerView.getVisibility() == View.VISIBLE
                && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION) {
                // The item-count bound stops a stale layout position from reading past the
                // adapter's data.
                for (int i = first; i <= last && i < adapter.getItemCount(); i++) {
                    NewsItem item = adapter.getItem(i);
                    if (!NewsAdapter.isDummy(item)) {
                        ids.add(item.getNewsId());
                    }
                }
            }
        }
        return ids.toArray(new Long[ids.size()]);
    }

    /**
     * Id of the first entry now in items, or -1 when there is none. Read it before a reload and
     * pass it to insertDummyItem after.
     */
    protected long getFirstNewsId() {
        // Example: items [dummy, 42, 17] gives 42, because the divider from the previous load is
        // skipped.
        for (NewsItem item : items) {
            if (!NewsAdapter.isDummy(item) && item.getNewsId() != null) {
                return item.getNewsId();
            }
        }
        return -1L;
    }

    /**
     * Puts a divider row before the entry with the given id when newer entries came in above it.
     * Nothing is inserted when the entry is first or not found.
     */
    protected void insertDummyItem(long firstNewsId) {
        for (int i = 0; i < items.size(); i++) {
            NewsItem item = items.get(i);
            // The null check comes first, because comparing a null Long with a long unboxes it and
            // throws.
            if (!NewsAdapter.isDummy(item) && item.getNewsId() != null && item.getNewsId() == firstNewsId) {
                // When the old first entry is still at index 0, nothing newer arrived, so no
                // divider is added. Example: with old first id 42, new items [50, 48, 42, …] get
                // the divider at index 2.
                if (i > 0) {
                    // The insert goes into a fresh copy, so the list items referred to before
                    // stays unchanged, and an unmodifiable list does not throw.
                    items = new ArrayList<>(items);
                    items.add(i, NewsItem.createDummy());
                }
                return;
            }
        }
    }

    /**
     * Opens the clicked entry. The divider row is left out of the ids passed on, and the index is
     * shifted to match, so the article view never steps onto it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NewsItem item = adapter.getItem(position);
        if (NewsAdapter.isDummy(item)) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        int index = 0;
        // index counts the real entries before the clicked row. Example: for rows [X, dummy, Y,
        // Z], a click on Z (position 3) gives ids [X, Y, Z] and index 2.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            NewsItem row = adapter.getItem(i);
            if (i == position) {
                index = ids.size();
            }
            if (!NewsAdapter.isDummy(row)) {
                ids.add(row.getNewsId());
            }
        }
        newsListener.openEntry(ids.toArray(new Long[ids.size()]), index, item.isRead(), newsType);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NewsItem item = adapter.getItem(position);
        if (NewsAdapter.isDummy(item)) {
            // Returning false leaves a long press on the divider unconsumed.
            return false;
        }
        newsListener.showEntryMenu(item, newsType);
        return true;
    }

    /**
     * Clicks on a row's read toggle or share view, whose tag is the row's NewsItem.
     */
    @Override
    public void onClick(View view) {
        // A view whose tag is null or not a NewsItem is ignored.
        if (!(view.getTag() instanceof NewsItem)) {
            return;
        }
        NewsItem item = (NewsItem) view.getTag();
        int viewId = view.getId();
        if (viewId == R.id.mark_read) {
            boolean read = !item.isRead();
            // The host is told first; then the item on screen is flipped in memory and the list is
            // redrawn, so the row shows the new state without a reload.
            newsListener.setEntryMarked(item.getNewsId(), read);
            item.setRead(read);
            adapter.notifyDataSetChanged();
        } else if (viewId == R.id.share) {
            newsListener.shareEntry(item.getTitle(), item.getUrl());
        }
    }

    /**
     * Depth-first search that returns the first RecyclerView found, counting the given view
     * itself. A null view gives null.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
