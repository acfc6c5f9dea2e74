/*
 * Lets the user pick tournaments to follow from a flat list and saves the picks before closing.
 * setupRecyclerView reads all tournaments and the followed ones from the repository on the main
 * thread and builds the adapter from them. loadFollowedTournaments then either rebuilds the
 * adapter from the selection kept in the saved state, or reloads the followed tournaments in the
 * background and marks them selected. Back and Up both go through saveTournaments, which writes
 * the adapter's selection in the background and finishes once the write is done.
 */
package se.velrivik.forzanews.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.view.ItemDividerDecoration;
import se.velrivik.forzanews.view.ItemElevationDecoration;

public class SelectTournamentActivity extends BaseActivity {

	/**
	 * Replaced by the bundle's list on recreation; otherwise cleared and refilled in place by the
	 * load and save steps.
	 */
	private ArrayList<Tournament> followedTournaments = new ArrayList<>();
	private SelectableTournamentAdapter adapter;

	@Override
	protected AmazonHelper.Screen getScreen() {
		return AmazonHelper.Screen.TOURNAMENTS_SELECTION_CHANGE;
	}

	@Override
	public void onBackPressed() {
		// Saves before the default Back handling closes the screen; the save task calls finish
		// again after the write.
		saveTournaments();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_from_list);
		setupToolbar();

		setTitle(getString(R.string.change_tournaments));

		setupRecyclerView();

		// Must follow setupRecyclerView: the restore path replaces the adapter it created, and the
		// load path updates that adapter.
		loadFollowedTournaments(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up keeps the screen open until the background save calls finish.
			saveTournaments();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("followed_tournaments",
				new ArrayList<>(adapter.getSelectedTournaments()));
	}

	private void loadFollowedTournaments(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			followedTournaments = savedInstanceState.getParcelableArrayList("followed_tournaments");
			// The adapter only adds picks, so it is built again with these in place of the stored ones.
			adapter = new SelectableTournamentAdapter(this, NewsRepository.getTournaments(true), followedTournaments);
			((RecyclerView) findViewById(R.id.recycler_view)).setAdapter(adapter);
		} else {
			new AsyncTask<Void, Void, List<Tournament>>() {
				protected List<Tournament> loadTournaments(Void... params) {
					return NewsRepository.getFollowedTournaments();
				}

				protected void showTournaments(List<Tournament> tournaments) {
					followedTournaments.clear();
					if (tournaments != null) {
						followedTournaments.addAll(tournaments);
					}
					if (adapter != null) {
						// The adapter was already built with the followed tournaments in
						// setupRecyclerView; this marks the freshly loaded set again and redraws.
						adapter.selectTournaments(followedTournaments);
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				protected List<Tournament> doInBackground(Void... params) {
					return loadTournaments(params);
				}

				@Override
				protected void onPostExecute(List<Tournament> tournaments) {
					showTournaments(tournaments);
				}
			}.execute();
		}
	}

	private void setupRecyclerView() {
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new ItemDividerDecoration(this, R.drawable.list_divider_margin_left));
		recyclerView.addItemDecoration(new ItemElevationDecoration(ContextCompat.getColor(this, R.color.main_bg),
				getResources().getDimension(R.dimen.small_elevation)));

		// Built synchronously with full data, so the list shows before any background load; the
		// last argument gives the tournaments marked as followed.
		adapter = new SelectableTournamentAdapter(this, NewsRepository.getTournaments(true),
				NewsRepository.getFollowedTournaments());

		recyclerView.setAdapter(adapter);
	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void saveTournaments() {
		new AsyncTask<Void, Void, Void>() {
			protected Void saveInBackground(Void... params) {
				// Reads the adapter's selection on the background thread and copies it into
				// followedTournaments before writing it to the repository.
				setFollowedTournaments(adapter.getSelectedTournaments());
				NewsRepository.saveFollowedTournaments(followedTournaments);
				return null;
			}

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
	 * Clears and refills the existing list, so followedTournaments keeps the same list object.
	 */
	public void setFollowedTournaments(List<Tournament> tournaments) {
		this.followedTournaments.clear();
		this.followedTournaments.addAll(tournaments);
	}
}
