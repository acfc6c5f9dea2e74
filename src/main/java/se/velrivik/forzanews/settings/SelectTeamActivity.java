/*
 * Lets the user pick teams to follow from an expandable list grouped by tournament, with a search
 * box that filters it, and saves the picks before closing. onCreate builds the RecyclerView around
 * a wrapped expandable adapter, then starts two background loads: the followed teams, unless the
 * saved state already holds them, and the map of tournaments to their teams. Both results reach
 * the adapter on the main thread. onSaveInstanceState keeps the selection and the open groups,
 * which the second load re-expands. Back and Up both go through saveTeams, which writes the
 * selection in the background and then finishes.
 */
package se.velrivik.forzanews.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Filter;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.ForzaLogger;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.view.ItemDividerDecoration;

public class SelectTeamActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Working copy of the followed teams: filled from the saved state or the repository, handed to
     * the adapter as its selection, and overwritten with the adapter's picks just before saving.
     */
    private ArrayList<Team> followedTeams = new ArrayList<>();
    /**
     * Unwrapped adapter holding the data, selection and filter; the RecyclerView shows
     * wrappedAdapter around it. Nulled in onDestroy, hence the null checks before use.
     */
    private TeamSelectAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Created with no saved state, so open groups are restored from the ExpandedGroups array
     * instead.
     */
    RecyclerViewExpandableItemManager expandableManager;

    @Override
    protected AmazonHelper.Screen getScreen() {
        return AmazonHelper.Screen.TEAMS_SELECTION_CHANGE;
    }

    @Override
    public void onBackPressed() {
        // Saves before the default Back handling closes the screen; the save task calls finish
        // again once the write is done.
        saveTeams();
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_from_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.change_teams));

        setupRecyclerView();

        // On recreation the selection comes from the bundle rather than the repository, so picks
        // not yet saved survive a rotation.
        if (savedInstanceState != null) {
            followedTeams = savedInstanceState.getParcelableArrayList("followed_teams");
        } else {
            new AsyncTask<Void, Void, List<Team>>() {
                protected List<Team> loadTeams(Void... params) {
                    return NewsRepository.getFollowedTeams();
                }

                // Either load may finish first; both push followedTeams into the adapter, so the
                // selection shows whatever the order.
                protected void showTeams(List<Team> teams) {
                    followedTeams.clear();
                    if (teams != null) {
                        followedTeams.addAll(teams);
                    }
                    if (adapter != null) {
                        adapter.setSelectedTeams(followedTeams);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                protected List<Team> doInBackground(Void... params) {
                    return loadTeams(params);
                }

                @Override
                protected void onPostExecute(List<Team> teams) {
                    showTeams(teams);
                }
            }.execute();
        }

        // Runs in both cases, since the tournaments and their teams are not kept in the saved
        // state.
        new AsyncTask<Void, Void, Map<Tournament, List<Team>>>() {

            // Linear scan by tournament id, so grouping costs tournaments times teams comparisons;
            // returns null when no tournament has that id.
            private List<Team> findTeamsForTournament(Map<Tournament, List<Team>> tournamentsWithTeams, Long tournamentId) {
                for (Tournament t : tournamentsWithTeams.keySet()) {
                    if (t.getTournamentId().equals(tournamentId)) {
                        return tournamentsWithTeams.get(t);
                    }
                }
                return null;
            }

            protected Map<Tournament, List<Team>> loadTournamentTeams(Void... params) {
                // LinkedHashMap keeps the repository's tournament order, which fixes each group's
                // position and so the indexes stored in ExpandedGroups.
                Map<Tournament, List<Team>> tournamentsWithTeams = new LinkedHashMap<>();
                List<Tournament> allTournaments = NewsRepository.getTournaments(true);
                List<Team> allTeams = NewsRepository.getTeams(true);
                // If either list is missing the map stays empty and the screen shows no groups.
                if (allTournaments != null && allTeams != null) {
                    for (Tournament t : allTournaments) {
                        List<Team> teams = new ArrayList<>();
                        tournamentsWithTeams.put(t, teams);
                    }
                    for (Team team : allTeams) {
                        // A team whose tournament is not in the list is dropped. For example,
                        // tournaments 1 and 2 with teams in tournaments 1, 1 and 3 give groups of
                        // two and zero teams.
                        List<Team> teamsForTournament = findTeamsForTournament(tournamentsWithTeams, team.getTournamentId());
                        if (teamsForTournament != null) {
                            teamsForTournament.add(team);
                        }
                    }
                }
                return tournamentsWithTeams;
            }

            protected void showTournamentTeams(Map<Tournament, List<Team>> tournamentsWithTeams) {
                super.onPostExecute(tournamentsWithTeams);

                if (adapter != null) {
                    adapter.setSelectedTeams(followedTeams);
                    adapter.setTournaments(tournamentsWithTeams);
                }

                // Groups are expanded only after setTournaments, because expandGroup needs them to
                // exist; index i is the same group position that onSaveInstanceState recorded.
                if (adapter != null && savedInstanceState != null && savedInstanceState.containsKey("ExpandedGroups")) {
                    Boolean[] expandedGroups = (Boolean[]) savedInstanceState.getSerializable("ExpandedGroups");
                    if (expandedGroups != null) {
                        for (int i = 0; i < expandedGroups.length; i++) {
                            if (expandedGroups[i]) {
                                expandableManager.expandGroup(i);
                            }
                        }
                    } else {
                        ForzaLogger.logDebug("RESTORE STATE, expandedGroups == null");
                    }
                }
            }

            @Override
            protected Map<Tournament, List<Team>> doInBackground(Void... params) {
                return loadTournamentTeams(params);
            }

            @Override
            protected void onPostExecute(Map<Tournament, List<Team>> tournamentsWithTeams) {
                showTournamentTeams(tournamentsWithTeams);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_team, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the expandable manager, detaches and releases the wrapped adapters, then drops
        // the view and adapter references, so the null checks elsewhere skip work after this
        // point.
        if (expandableManager != null) {
            expandableManager.release();
            expandableManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike Back, Up does not close the screen at once; it stays until the background
                // save finishes and calls finish.
                saveTeams();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuSearchTeam = menu.findItem(R.id.search_team);
        // The listener is attached whenever the menu is prepared and the action view exists, so
        // typed text reaches onQueryTextChange.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearchTeam);
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            Filter filter = adapter.getFilter();
            if (filter != null) {
                // Null or empty text becomes an empty filter string, so the filter always receives
                // a non-null value.
                filter.filter(TextUtils.isEmpty(newText) ? "" : newText);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("followed_teams", new ArrayList<>(adapter.getSelectedTeams()));
        if (expandableManager != null && adapter != null) {
            outState.putParcelable("RecyclerViewExpandableItemManager", expandableManager.getSavedState());
            // One entry per group, true when open. With three groups and only the second open this
            // stores {false, true, false}, and the restore expands group 1.
            Boolean[] expandedGroups = new Boolean[adapter.getGroupCount()];
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandedGroups[i] = expandableManager.isGroupExpanded(i);
            }
            outState.putSerializable("ExpandedGroups", expandedGroups);
        }
    }

    private void saveTeams() {
        // Taken here on the main thread: after Back, onDestroy may release the adapter before the
        // background save runs.
        final List<Team> selectedTeams = adapter.getSelectedTeams();
        new AsyncTask<Void, Void, Void>() {
        	// Copies the picks taken on the main thread into followedTeams before writing them to
        	// the repository.
        	protected Void saveInBackground(Void... params) {
                setFollowedTeams(selectedTeams);
                NewsRepository.saveFollowedTeams(followedTeams);
                return null;
            }

            // Runs on the main thread after the write, so the screen closes only once the save has
            // completed.
            protected void finishAfterSave(Void result) {
                finish();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishAfterSave(aVoid);
            }
        }.execute();
    }

    /**
     * Clears and refills the existing list, so followedTeams keeps the same list object.
     */
    public void setFollowedTeams(List<Team> teams) {
        this.followedTeams.clear();
        this.followedTeams.addAll(teams);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, R.drawable.list_divider_margin_left));

        expandableManager = new RecyclerViewExpandableItemManager(null);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        expandableManager.attachRecyclerView(recyclerView);

        adapter = new TeamSelectAdapter(this);
        // The RecyclerView gets the wrapper, which turns the adapter's groups and children into
        // flat rows and handles expanding them.
        wrappedAdapter = expandableManager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);
    }
}
