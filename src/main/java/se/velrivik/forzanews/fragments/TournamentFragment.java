/*
 * Shows news for followed tournaments, filtered by the tournament filter id and the unread
 * setting, in a RecyclerView with pull-to-refresh. onCreateView binds the views, sets newsType to
 * TOURNAMENT and routes item clicks and long clicks to this fragment, and onResume calls
 * reloadNews. reloadNews queries the repository in the background and then passes the result to
 * the adapter and to updateEmptyState on the main thread. An empty list shows either the good-job
 * text or a button that opens SelectTournamentActivity, depending on whether any tournament is
 * followed.
 */
package se.velrivik.forzanews.fragments;

import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.news.FilteredNewsAdapter;
import se.velrivik.forzanews.settings.SelectTournamentActivity;

public class TournamentFragment extends NewsListFragment implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener {
    @BindView(R.id.tournament_rv)
    RecyclerView recyclerView;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.all_read_area)
    View allReadView;
    @BindView(R.id.no_news_image)
    ImageView noNewsImage;
    @BindView(R.id.no_news_add_tournament_text)
    TextView noNewsText;
    @BindView(R.id.add_tournament_button)
    Button addTournamentButton;
    @Nullable
    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;

    private Unbinder unbinder;

    /**
     * Runs after each reload. The recyclerView check skips all view work once onDestroyView has
     * unbound the views, for example when a reload finishes after the view is gone.
     */
    private void updateEmptyState() {
        boolean hasNews = !items.isEmpty();

        if (recyclerView != null) {
            recyclerView.setVisibility(hasNews ? View.VISIBLE : View.GONE);
            allReadView.setVisibility(hasNews ? View.GONE : View.VISIBLE);
            if (hasNews) {
                adapter.setNews(items);
            } else {
                // hasFollowedTournaments is true when at least one tournament is followed. Then the
                // image and the "good job" text are shown; otherwise the add-tournament button and
                // its text are shown.
                boolean hasFollowedTournaments = !NewsRepository.getFollowedTournaments().isEmpty();
                noNewsImage.setVisibility(hasFollowedTournaments ? View.VISIBLE : View.GONE);
                addTournamentButton.setVisibility(hasFollowedTournaments ? View.GONE : View.VISIBLE);
                String noNewsText = hasFollowedTournaments ?
                        getString(R.string.no_news_good_job) :
                        getString(R.string.no_news_add_tournament_text);
                this.noNewsText.setText(noNewsText);
            }
        }
    }

    @Override
    public void reloadNews() {
        // Skips starting the task when the fragment is not attached, since the task uses
        // getActivity().
        if (!isAdded()) {
            return;
        }

        new AsyncTask<Void, Void, List<NewsItem>>() {
            @Override
            protected List<NewsItem> doInBackground(Void... params) {
                boolean favouritesOnly = settings.isShowOnlyUnread();
                long tournament = settings.getTournamentFilterId();
                // Read before items is replaced, then passed to insertDummyItem once the new list
                // is in place.
                long firstNewsIdToShow = getFirstNewsId();
                // If the fragment detached in the meantime, items keeps its previous list, and
                // that list is still returned and shown.
                if (getActivity() != null) {
                    items = NewsRepository.getTournamentNews(getActivity().getApplication(), favouritesOnly, tournament);
                }
                insertDummyItem(firstNewsIdToShow);
                return items;
            }

            @Override
            protected void onPostExecute(List<NewsItem> newsItems) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // Sets the returned list first, then updateEmptyState chooses between the list and
                // the empty view.
                adapter.setNews(newsItems);
                updateEmptyState();
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tournament_news, container, false);
        unbinder = ButterKnife.bind(this, v);
        // Set on every view creation, before onResume triggers a reload.
        newsType = NewsType.TOURNAMENT;
        FilteredNewsAdapter filteredNewsAdapter = new FilteredNewsAdapter(getActivity(), items);
        adapter = filteredNewsAdapter;
        // Item clicks and long clicks are handled by this fragment's own listener methods.
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(filteredNewsAdapter);
        // Pull gestures go to this fragment's onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls every bound view field and detaches the add-tournament click listener, which is
        // why the callbacks check for null.
        unbinder.unbind();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only at offset 0, when the app bar is fully expanded; any scrolled
        // offset, such as -40, disables it so the gesture does not compete with scrolling.
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onRefresh() {
        // Loading is handed to newsListener and the spinner stops at once; the next reloadNews
        // also clears it in onPostExecute.
        newsListener.loadNewsOfType(NewsType.TOURNAMENT);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // app_bar is optional in this layout, so it may be null.
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
        reloadNews();
    }

    /**
     * Wired to the add-tournament button, which updateEmptyState shows only when no tournament is
     * followed.
     */
    @OnClick(R.id.add_tournament_button)
    public void showTournamentSettingsPage() {
        Intent intent = new Intent(getActivity(), SelectTournamentActivity.class);
        startActivity(intent);
    }
}
