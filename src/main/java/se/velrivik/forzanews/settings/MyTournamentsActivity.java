/*
 * Lets the user review followed tournaments, remove them with undo, and open
 * SelectTournamentActivity to add more. Views are bound with ButterKnife in onCreate right after
 * setContentView, which has to come first so the bound fields can resolve. setupRecyclerView then
 * creates the adapter that updateEmptyView needs. onResume loads the followed tournaments from
 * NewsRepository in the background and onPause saves the adapter's list back. Meanwhile,
 * TournamentChangeObserver resets a favourite that is no longer followed and toggles the empty
 * text.
 */
package se.velrivik.forzanews.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.view.ItemDividerDecoration;
import se.velrivik.forzanews.view.ItemElevationDecoration;

public class MyTournamentsActivity extends BaseActivity {

    private TournamentAdapter adapter;
    /**
     * Bound in onCreate by ButterKnife.bind; the binding requires this view, so it is non-null
     * afterwards.
     */
    @BindView(R.id.empty_text)
    TextView emptyText;
    private RecyclerView.AdapterDataObserver observer;
    /**
     * Optional binding: it stays null when the layout has no toolbar, and setupToolbar checks for
     * that.
     */
    @Nullable
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemElevationDecoration(ContextCompat.getColor(this, R.color.main_bg), getResources().getDimension(R.dimen.small_elevation)));
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, R.drawable.list_divider_margin_left));

        // The observer is created here but is only attached in onResume.
        observer = new TournamentChangeObserver();
        adapter = new TournamentAdapter(this);
        adapter.setRemovable(true);
        adapter.setOnRemoveListener(new TournamentAdapter.TournamentRemoveListener() {

            @Override
            public void onRemove(final Tournament tournament) {
                // A removal reaches storage only when onPause saves the adapter's list; undo
                // re-adds the same Tournament object.
                adapter.removeTournament(tournament);
                Snackbar.make(findViewById(R.id.add_tournaments), getString(R.string.removed_something, tournament.getName()), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                adapter.addTournament(tournament);
                            }
                        })
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Reads the action bar after any toolbar has been installed, so the up button is applied
        // to that toolbar when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // Clears the favourite tournament when it is no longer among the followed tournaments
    private void ensureTournamentSelected() {
        // Example: favourite 8 with followed tournaments 2 and 8 returns early; with only 2
        // followed, the setting becomes 0, as it also does for an empty list.
        long favouriteTournamentId = getSettings().getFavouriteTournamentId();
        List<Tournament> tournaments = adapter.getTournaments();
        for (Tournament tournament : tournaments) {
            if (tournament.getTournamentId() == favouriteTournamentId) {
                return;
            }
        }

        getSettings().setFavouriteTournamentId(0L);
    }

    private void updateEmptyView() {
        emptyText.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Wired to clicks on the add_tournaments view by the binding made in onCreate.
     */
    @OnClick(R.id.add_tournaments)
    public void addTournaments() {
        Intent intent = new Intent(MyTournamentsActivity.this, SelectTournamentActivity.class);
        startActivity(intent);
    }

    @Override
    protected AmazonHelper.Screen getScreen() {
        return AmazonHelper.Screen.TOURNAMENTS_SELECTION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tournaments);
        // Must follow setContentView so the bound views exist; this call also hooks up
        // addTournaments.
        ButterKnife.bind(this);

        setTitle(R.string.my_tournaments);
        setupToolbar();
        setupRecyclerView();
        // Needs the adapter created in setupRecyclerView, so it must stay after that call; it
        // reflects the adapter's starting count before onResume loads data.
        updateEmptyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops observing before saving, so change callbacks run only while the screen is active.
        adapter.unregisterAdapterDataObserver(observer);

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Saves whatever the adapter holds when the task runs, including removals that
                // were not undone.
                NewsRepository.saveFollowedTournaments(adapter.getTournaments());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.registerAdapterDataObserver(observer);

        new AsyncTask<Void, Integer, List<Tournament>>() {

            @Override
            protected List<Tournament> doInBackground(Void... params) {
                return NewsRepository.getFollowedTournaments();
            }

            @Override
            protected void onPostExecute(List<Tournament> tournaments) {
                // A null result keeps the adapter's current tournaments.
                if (tournaments != null) {
                    adapter.setTournaments(tournaments);
                }
            }
        }.execute();
    }

    private class TournamentChangeObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            // Only full data-set changes arrive here; item-level notifications are not overridden,
            // so they neither reset the favourite nor update the empty text.
            super.onChanged();
            ensureTournamentSelected();
            updateEmptyView();
        }
    }
}
