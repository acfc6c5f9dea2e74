/*
 * Lets the user review followed teams, remove them with undo, and open SelectTeamActivity to add
 * more. onResume loads the followed teams from NewsRepository in a background task into
 * TeamAdapter. onPause saves the adapter's list back the same way. On each full data change,
 * TeamChangeObserver first clears the favourite team setting if that team is no longer followed,
 * then toggles the empty-text view.
 */
package se.velrivik.forzanews.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.view.ItemDividerDecoration;
import se.velrivik.forzanews.view.ItemElevationDecoration;

public class MyTeamsActivity extends BaseActivity {

    private TeamAdapter adapter;
    private TextView emptyView;
    private RecyclerView.AdapterDataObserver observer;

    // Clears the favourite team when it is no longer among the followed teams
    private void ensureTeamSelected() {
        // Example: with favourite 42 and followed teams 3 and 7, no match is found and the setting
        // becomes 0; if any followed team has id 42, the setting is kept.
        long favouriteTeamId = getSettings().getFavouriteTeamId();
        List<Team> teams = adapter.getTeams();
        for (Team team : teams) {
            if (team.getTeamId() == favouriteTeamId) {
                return;
            }
        }

        // Zero is written whenever no team matches, including for an empty list or a favourite
        // that is already zero.
        getSettings().setFavouriteTeamId(0L);
    }

    private void updateEmptyView() {
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected AmazonHelper.Screen getScreen() {
        return AmazonHelper.Screen.TEAMS_SELECTION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_teams);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        setTitle(R.string.my_teams);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        emptyView = (TextView) findViewById(R.id.empty_text);

        findViewById(R.id.add_teams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting this screen pauses the current one, which saves the current list;
                // coming back runs onResume, which reloads the followed teams from NewsRepository.
                Intent intent = new Intent(MyTeamsActivity.this, SelectTeamActivity.class);
                startActivity(intent);
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemElevationDecoration(ContextCompat.getColor(this, R.color.main_bg), getResources().getDimension(R.dimen.small_elevation)));
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, R.drawable.list_divider_margin_left));

        observer = new TeamChangeObserver();
        adapter = new TeamAdapter(this);
        adapter.setRemovable(true);
        adapter.setOnRemoveListener(new TeamAdapter.TeamRemoveListener() {

            @Override
            public void onRemove(final Team team) {
                // A removal only changes the adapter and reaches storage when onPause saves the
                // list; undo re-adds the same Team object.
                adapter.removeTeam(team);
                Snackbar.make(findViewById(R.id.add_teams), getString(R.string.removed_something, team.getName()), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                adapter.addTeam(team);
                            }
                        })
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);

        // Sets the empty text from the adapter's starting count, before onResume has loaded any
        // teams.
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
        // Stops observing before the save, so the favourite check and the empty-text update run
        // only while the screen is active.
        adapter.unregisterAdapterDataObserver(observer);

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Whatever the adapter holds when the background task runs is saved as the
                // followed teams.
                NewsRepository.saveFollowedTeams(adapter.getTeams());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.registerAdapterDataObserver(observer);

        new AsyncTask<Void, Integer, List<Team>>() {

            @Override
            protected List<Team> doInBackground(Void... params) {
                return NewsRepository.getFollowedTeams();
            }

            @Override
            protected void onPostExecute(List<Team> teams) {
                // A null result keeps the adapter's current teams.
                if (teams != null) {
                    adapter.setTeams(teams);
                }
            }
        }.execute();
    }

    private class TeamChangeObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            // Only full data-set changes reach this point; item-level notifications are not
            // overridden, so they neither reset the favourite nor update the empty text.
            ensureTeamSelected();
            updateEmptyView();
        }
    }
}
