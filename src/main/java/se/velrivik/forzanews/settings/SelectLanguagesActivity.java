/*
 * Shows the languages from the news repository as a selectable list and stores the chosen set in
 * the app settings. Each onResume reloads the choices off the main thread and hands them to the
 * adapter. Each onPause copies the adapter's current selection into the settings. The list is
 * therefore refreshed whenever the screen comes back and saved whenever it leaves, including when
 * Up finishes it.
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

import java.util.HashSet;
import java.util.List;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.language.LanguageSelectedHolder;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.view.ItemDividerDecoration;
import se.velrivik.forzanews.view.ItemElevationDecoration;

public class SelectLanguagesActivity extends BaseActivity {

    /**
     * Created once in onCreate; onResume fills it and onPause reads its selection, so both depend
     * on onCreate having run first.
     */
    private LanguageAdapter adapter;

    @Override
    protected AmazonHelper.Screen getScreen() {
        return AmazonHelper.Screen.LANGUAGE_SELECTION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_from_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        setTitle(R.string.settings_select_languages);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, R.drawable.list_divider_margin_left));
        recyclerView.addItemDecoration(new ItemElevationDecoration(ContextCompat.getColor(this, R.color.main_bg), 0.0F));

        adapter = new LanguageAdapter(this);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only finishes the screen; the selection is still stored because onPause runs
                // as the activity leaves.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The selection is copied into a new HashSet, so duplicates collapse and the settings
        // receive their own collection rather than the adapter's.
        getSettings().setSelectedLanguages(new HashSet<>(adapter.getSelectedLanguages()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so language data changed elsewhere shows when
        // the user comes back; a null result leaves the current list as it is.
        new AsyncTask<Void, Void, List<LanguageSelectedHolder>>() {
            protected List<LanguageSelectedHolder> loadLanguages(Void... params) {
                return NewsRepository.getLanguageSelections(getApplication(), false);
            }

            protected void showLanguages(List<LanguageSelectedHolder> languages) {
                if (languages != null) {
                    adapter.setLanguages(languages);
                }
            }

            @Override
            protected List<LanguageSelectedHolder> doInBackground(Void... params) {
                return loadLanguages(params);
            }

            @Override
            protected void onPostExecute(List<LanguageSelectedHolder> languages) {
                showLanguages(languages);
            }
        }.execute();
    }
}
