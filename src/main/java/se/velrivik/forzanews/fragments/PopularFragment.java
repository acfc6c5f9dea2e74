/*
 * Shows popular news in a RecyclerView with pull-to-refresh, and shows an all-read view instead
 * when the list is empty. onCreateView binds the views and wires the adapter, and onResume
 * registers for app bar offsets and calls reloadNews. reloadNews fetches up to 25 items and the
 * read ids on a background thread, then on the main thread clears the spinner and lets
 * updateEmptyState push the data to the adapter. Pulling to refresh asks newsListener to load
 * popular news instead of reloading here. The items, adapter and newsListener fields are inherited
 * from NewsListFragment.
 */
package se.velrivik.forzanews.fragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.news.NewsAdapter;

public class PopularFragment extends NewsListFragment implements AppBarLayout.OnOffsetChangedListener {
    @BindView(R.id.popular_rv)
    RecyclerView recyclerView;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.all_read_area)
    View allReadView;
    @Nullable
    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;
    /**
     * Handed to the adapter together with items in updateEmptyState, and replaced as a whole on
     * each reload.
     */
    private ArrayList<Long> readNewsIds = new ArrayList<>();

    /**
     * Set in onCreateView and released in onDestroyView; after unbinding, every bound view field
     * is null.
     */
    private Unbinder unbinder;

    /**
     * Switches between the list and allReadView depending on whether items is empty. The
     * recyclerView null check skips all view work once onDestroyView has unbound the views, which
     * can happen when a reload finishes after the view is gone.
     */
    private void updateEmptyState() {
        boolean hasNews = !items.isEmpty();
        if (recyclerView != null) {
            recyclerView.setVisibility(hasNews ? View.VISIBLE : View.GONE);
            allReadView.setVisibility(hasNews ? View.GONE : View.VISIBLE);
            if (hasNews) {
                adapter.setNews(items, readNewsIds);
            }
        }
    }

    @Override
    public void reloadNews() {
        // Skips starting the task when the fragment is not attached, since the task needs
        // getActivity().
        if (!isAdded()) {
            return;
        }

        new AsyncTask<Void, Void, List<NewsItem>>() {
            @Override
            protected List<NewsItem> doInBackground(Void... params) {
                // Checked again in the background because the fragment can detach after execute;
                // if it has, items and readNewsIds keep their previous values.
                if (getActivity() != null) {
                    items = NewsRepository.getPopularNews(getActivity().getApplication());
                    // For example, 40 fetched items become the first 25, 10 items stay 10, and an
                    // empty list stays empty, so no URL is opened below.
                    items = items.subList(0, Math.min(items.size(), 25));             //Limit to 25 news.
                    readNewsIds = NewsRepository.getNewPopularNewsIds();
                    List<Bundle> popularNewsBundles = toUrlBundles(items);
                    if (!popularNewsBundles.isEmpty()) {
                        // The first URL is the likely one, the rest are passed as further candidates
                        Bundle first = popularNewsBundles.remove(0);
                        newsListener.openNewsUri(Uri.parse(first.getString("android.support.customtabs.otherurls.URL")), popularNewsBundles);
                    }
                }
                // The result is not used; onPostExecute reads the items field instead.
                return null;
            }

            @Override
            protected void onPostExecute(List<NewsItem> unused) {
                // Null once onDestroyView has unbound the views.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                updateEmptyState();
            }

            // Builds one Bundle per item, in list order, with the item's URL stored under the
            // custom-tabs other-URL key that is read back above.
            private List<Bundle> toUrlBundles(List<NewsItem> items) {
                List<Bundle> bundles = new LinkedList<>();
                for (int i = 0; i < items.size(); i++) {
                    Bundle bundle = new Bundle();
                    bundle.putString("android.support.customtabs.otherurls.URL", items.get(i).getUrl());
                    bundles.add(bundle);
                }
                return bundles;
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_popular_news, container, false);
        unbinder = ButterKnife.bind(this, v);
        // The adapter starts with the current items; later data arrives through setNews in
        // updateEmptyState.
        NewsAdapter newsAdapter = new NewsAdapter(getActivity(), items);
        adapter = newsAdapter;
        // A tap opens the entry through newsListener with the adapter's whole list, the tapped
        // position, that item's read state and the POPULAR type.
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsItem ni = adapter.getItem(position);
                newsListener.openEntry(adapter.getItems(), position, ni.isRead(), NewsType.POPULAR);
            }
        });
        adapter.setOnItemLongClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(newsAdapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Loading is handed to newsListener and the spinner is turned off at once rather
                // than after a load finishes.
                newsListener.loadNewsOfType(NewsType.POPULAR);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields, which is why the async callbacks check for null.
        unbinder.unbind();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh is enabled only at offset 0, when the app bar is fully expanded; an
        // offset such as -40 means it has scrolled, so the swipe gesture is switched off and does
        // not compete with scrolling.
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The app bar is optional in the layout, so the listener is registered only when it was
        // found.
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
        // Reloads every time the fragment resumes.
        reloadNews();
    }
}
