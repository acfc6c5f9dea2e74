/*
 * Shows the sources the user has blocked in a list where each one can be unblocked, with a
 * snackbar that offers undo. The list lives only in SourcesAdapter while the screen is visible.
 * onResume loads it from NewsRepository on a background task, and onPause writes the adapter's
 * current list back the same way. SourceChangeObserver keeps the empty-text view in step with the
 * adapter, and each unblock or undo is reported as a BLOCK_SOURCE event.
 */
package se.velrivik.forzanews.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.model.Source;
import se.velrivik.forzanews.view.ItemDividerDecoration;
import se.velrivik.forzanews.view.ItemElevationDecoration;

public class BlockedSourcesActivity extends BaseActivity {

    private SourcesAdapter adapter;
    private TextView emptyView;
    /**
     * Registered in onResume and unregistered in onPause, so empty-state updates happen only while
     * the screen is in the foreground.
     */
    private RecyclerView.AdapterDataObserver observer;

    /**
     * Sends a BLOCK_SOURCE event whose TYPE is BLOCKED or UNBLOCKED and whose SOURCE_ID is the id
     * as text; a null id becomes the text "null".
     */
    private void trackSourceBlock(Long id, boolean blocked) {
        Collection<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        String type = blocked ? AmazonHelper.Value.BLOCKED.getName() : AmazonHelper.Value.UNBLOCKED.getName();
        params.add(new Pair<String, String>(AmazonHelper.Attribute.TYPE.getName(), type));
        params.add(new Pair<String, String>(AmazonHelper.Attribute.SOURCE_ID.getName(), String.valueOf(id)));
        AmazonHelper.sendEvent(this, AmazonHelper.Event.BLOCK_SOURCE, params);
    }

    /**
     * The empty text is shown only when the adapter holds zero items.
     */
    private void updateEmptyState() {
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected AmazonHelper.Screen getScreen() {
        return AmazonHelper.Screen.BLOCKED_FEEDS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_sources);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        emptyView = (TextView) findViewById(R.id.empty_text);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(R.string.blocked_sources);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemElevationDecoration(ContextCompat.getColor(this, R.color.main_bg), getResources().getDimension(R.dimen.small_elevation)));
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, R.drawable.list_divider_margin_left));

        observer = new SourceChangeObserver();
        adapter = new SourcesAdapter();
        adapter.setRemoveListener(new SourcesAdapter.SourceRemoveListener() {

            @Override
            public void onSourceRemoved(final Source source) {
                // Removing an entry from this list means unblocking it, hence blocked=false in the
                // tracked event.
                adapter.removeSource(source);
                trackSourceBlock(source.getSourceId(), false);
                Snackbar.make(findViewById(R.id.recycler_view), getString(R.string.removed_source, source.getName()), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Undo puts the same Source object back and records it as blocked
                                // again, reversing the earlier event.
                                adapter.addSource(source);
                                trackSourceBlock(source.getSourceId(), true);
                            }
                        })
                        .show();
            }
        });

        recyclerView.setAdapter(adapter);
        // Runs once right after the adapter is attached, before onResume loads any sources, so it
        // reflects the adapter's starting count.
        updateEmptyState();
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
        adapter.unregisterAdapterDataObserver(observer);

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Saves whatever the adapter holds when the task runs, including removals made
                // during this visit; a removal that was not undone before pausing is stored as
                // unblocked.
                NewsRepository.saveBlockedSources(adapter.getSources());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.registerAdapterDataObserver(observer);

        new AsyncTask<Void, Integer, List<Source>>() {

            @Override
            protected List<Source> doInBackground(Void... params) {
                return NewsRepository.getBlockedSources();
            }

            @Override
            protected void onPostExecute(List<Source> sources) {
                // A null result leaves the adapter's current list untouched.
                if (sources != null) {
                    adapter.setSources(sources);
                }
            }
        }.execute();
    }

    /**
     * Only onChanged is overridden, so the empty text updates on full data-set changes but not on
     * item-level notifications such as an item range removal.
     */
    private class SourceChangeObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    }
}
