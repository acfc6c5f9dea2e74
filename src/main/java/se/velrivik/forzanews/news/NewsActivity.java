/*
 * Shows news articles one at a time in a WebView, stepping through a list of news ids with
 * previous and next menu items, and sends reading and feedback events. Its starting state (id
 * list, index, optional current item, read flag, news type) comes from saved instance state or, on
 * first creation, from the intent extras. loadCurrentItem fetches the item at index on a
 * background thread, marks it read and shows its URL; before fetching, it sends read time and
 * close tracking for the article being left. onStart and onStop pair open and close tracking with
 * starting and stopping the SpiceManager, and the share and report buttons act on currentItem.
 */
package se.velrivik.forzanews.news;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cocosw.bottomsheet.BottomSheet;
import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionMenu;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import se.velrivik.forzanews.BaseActivity;
import se.velrivik.forzanews.R;
import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.AmazonHelper.Attribute;
import se.velrivik.forzanews.misc.AmazonHelper.Event;
import se.velrivik.forzanews.misc.AmazonHelper.Metric;
import se.velrivik.forzanews.misc.AmazonHelper.Screen;
import se.velrivik.forzanews.misc.AmazonHelper.Value;
import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.misc.ShareReceiver;
import se.velrivik.forzanews.misc.Utils;
import se.velrivik.forzanews.model.Feed;
import se.velrivik.forzanews.model.NewsItem;
import se.velrivik.forzanews.model.Source;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.remote.ErrorReportingTypes;
import se.velrivik.forzanews.remote.ForzaNewsSpiceService;
import se.velrivik.forzanews.remote.requests.FeedOpenRequest;
import se.velrivik.forzanews.remote.requests.ReportErrorRequest;

public class NewsActivity extends BaseActivity {

    /**
     * Runs the read-time and error-report requests; started in onStart and asked to stop in
     * onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(ForzaNewsSpiceService.class);

    @BindView(R.id.news_web_view)
    WebView webView;
    @BindView(R.id.fab_menu)
    FloatingActionMenu fabMenu;
    @BindView(R.id.nested_scroll)
    NestedScrollView nsv;
    /**
     * Assigned in onCreateOptionsMenu; updateNavButtons dereferences both, so navigation needs the
     * menu to exist.
     */
    private MenuItem previousMenuItem;
    private MenuItem nextMenuItem;
    private NewsItem currentItem;
    /**
     * Position of the shown article in newsIds; previous and next move it by one.
     */
    private int index;
    /**
     * Empty until restoreNewsIds fills it in onCreate.
     */
    private Long[] newsIds = new Long[0];
    /**
     * Time the current article became visible; 0 means none yet, which suppresses close and
     * read-time reporting.
     */
    private long startTime = 0;
    /**
     * Set by the WebViewClient callbacks; the difference between this and pageFinishTime is the
     * load time that sendReadTime sends.
     */
    private long pageStartTime = 0;
    private long pageFinishTime = 0;
    /**
     * True when the item had already been read before this visit; open, close and read-time
     * reporting are all skipped for such items.
     */
    private boolean articleReadBefore = false;
    private NewsType newsType = NewsType.POPULAR;

    /**
     * A Long[] is taken as is. Any other object array is cast element by element, and a non-Long
     * element throws ClassCastException. Any other value leaves newsIds unchanged.
     */
    private void restoreNewsIds(Serializable newsIdList) {
        if (newsIdList instanceof Long[]) {
            newsIds = (Long[]) newsIdList;
        } else if (newsIdList instanceof Object[]) {
            // The array may arrive untyped, so copy it element by element
            newsIds = new Long[((Object[]) newsIdList).length];
            for (int i = 0; i < ((Object[]) newsIdList).length; i++) {
                newsIds[i] = (Long) ((Object[]) newsIdList)[i];
            }
        }
    }

    /**
     * Only sends the BLOCK_SOURCE analytics event; the blocking itself is done by
     * NewsRepository.blockSourceForNews in reportItem.
     */
    private void blockSource(Long sourceId) {
        Collection<Pair<String, String>> attrs = new ArrayList<>();
        attrs.add(new Pair<>(Attribute.TYPE.getName(), Value.BLOCKED.getName()));
        attrs.add(new Pair<>(Attribute.SOURCE_ID.getName(), String.valueOf(sourceId)));

        AmazonHelper.sendEvent(this, Event.BLOCK_SOURCE, attrs);
    }

    /**
     * Looks up the source on a background thread, then sends REPORT_ENTRY with the type, entry,
     * feed and source ids. The source comes from newsIds at the index current when the task runs.
     */
    private void reportEntry(final Value value, final NewsItem newsItem) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Source source = NewsRepository.getSourceOfNews(newsIds[index], newsType);
                Collection<Pair<String, String>> attrs = new ArrayList<>();
                attrs.add(new Pair<>(Attribute.TYPE.getName(), value.getName()));
                attrs.add(new Pair<>(Attribute.ENTRY_ID.getName(), String.valueOf(newsItem.getNewsId())));
                attrs.add(new Pair<>(Attribute.FEED_ID.getName(), String.valueOf(newsItem.getFeedId())));
                attrs.add(new Pair<>(Attribute.SOURCE_ID.getName(), String.valueOf(source.getSourceId())));

                AmazonHelper.sendEvent(NewsActivity.this, Event.REPORT_ENTRY, attrs);
                return null;
            }
        }.execute();


    }

    private void loadCurrentItem() {
        new AsyncTask<Void, Void, NewsItem>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the fetch, so currentItem and startTime still
                // describe the article being left.
                sendReadTime();
                trackCloseEntry();
            }

            @Override
            protected NewsItem doInBackground(Void... params) {
                final NewsItem newsItem = NewsRepository.getNewsItem(newsIds[NewsActivity.this.index],true, newsType);
                // Computed before markNewsRead, so it reflects the state before this visit.
                articleReadBefore = newsItem != null && newsItem.isRead();
                if (newsItem != null) {
                    NewsRepository.markNewsRead(newsItem.getNewsId());
                }
                return newsItem;
            }

            @Override
            protected void onPostExecute(NewsItem result) {
                showNewsItem(result);
            }

            // A null item, meaning no item was found for the id, leaves the previous article,
            // title and currentItem in place.
            private void showNewsItem(NewsItem item) {
                if (item != null) {
                    // webView is null after onDestroy, so a task that finishes late skips loading.
                    if (webView != null) {
                        webView.loadUrl(item.getUrl());
                    }
                    currentItem = item;
                    // Restarts the visible-time clock for the newly shown article.
                    startTime = System.currentTimeMillis();

                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle(currentItem.getTitle());
                    }
                    trackOpenEntry();
                }
            }
        }.execute();
    }

    /**
     * No bounds check: this relies on the next item being hidden at the last index.
     */
    private void showNextItem() {
        index++;
        loadCurrentItem();
        updateNavButtons();
    }

    /**
     * Example with 5 ids: index 0 hides previous and shows next; index 4 shows previous and hides
     * next.
     */
    private void updateNavButtons() {
        boolean prevEnabled = index != 0;
        boolean nextEnabled = index < newsIds.length - 1;
        previousMenuItem.setVisible(prevEnabled);
        nextMenuItem.setVisible(nextEnabled);
    }


    private void showPreviousItem() {
        index--;
        loadCurrentItem();
        updateNavButtons();
    }

    /**
     * Looks up source, feed and team on a background thread and sends OPEN_ENTRY, unless there is
     * no current item or it was read before.
     */
    private void trackOpenEntry() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (currentItem != null) {
                    if (!articleReadBefore) {
                        Source source = NewsRepository.getSourceOfNews(currentItem.getNewsId(), newsType);
                        Feed feed = NewsRepository.getFeed(currentItem.getFeedId());
                        Team team = NewsRepository.getTeam(currentItem.getTeamId());

                        Collection<Pair<String, String>> attrs = new ArrayList<>();
                        attrs.add(new Pair<>(Attribute.TAB.getName(), Value.TEAM_NEWS.getName()));
                        attrs.add(new Pair<>(Attribute.ENTRY_ID.getName(), String.valueOf(currentItem.getNewsId())));
                        attrs.add(new Pair<>(Attribute.ENTRY_TITLE.getName(), currentItem.getTitle()));
                        attrs.add(new Pair<>(Attribute.FEED_ID.getName(), String.valueOf(feed.getFeedId())));
                        attrs.add(new Pair<>(Attribute.FEED_TITLE.getName(), feed.getTitle()));
                        attrs.add(new Pair<>(Attribute.SOURCE_ID.getName(), String.valueOf(source.getSourceId())));
                        attrs.add(new Pair<>(Attribute.SOURCE_NAME.getName(), source.getName()));
                        attrs.add(new Pair<>(Attribute.TEAM_ID.getName(), String.valueOf(team.getTeamId())));
                        attrs.add(new Pair<>(Attribute.TEAM_FA_ID.getName(), String.valueOf(team.getFaId())));
                        attrs.add(new Pair<>(Attribute.TEAM_NAME.getName(), team.getName()));

                        AmazonHelper.sendEvent(NewsActivity.this, Event.OPEN_ENTRY, attrs);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sends CLOSE_ENTRY synchronously with the seconds the article was open. The division is done
     * on longs first: 12500 ms gives 12, stored as 12.0.
     */
    private void trackCloseEntry() {
        if (currentItem != null && startTime > 0 && !articleReadBefore) {
            // Raw type, because the metric pair carries a double while the other pairs carry
            // strings.
            Collection attrs = new ArrayList<>();
            attrs.add(new Pair<>(Attribute.TAB.getName(), Value.TEAM_NEWS.getName()));
            attrs.add(new Pair<>(Attribute.ENTRY_ID.getName(), String.valueOf(currentItem.getNewsId())));
            double timeElapsed = (System.currentTimeMillis() - startTime) / 1000;
            attrs.add(new Pair<>(Metric.TIME_OPENED.getName(), timeElapsed));

            AmazonHelper.sendEvent(NewsActivity.this, Event.CLOSE_ENTRY, attrs);
        }
    }

    /**
     * Posts visible time and page load time for the current article. Example: page started at 1000
     * and finished at 3500 gives a load time of 2500 ms.
     */
    private void sendReadTime() {
        if (currentItem != null && startTime > 0 && !articleReadBefore) {
            long timeVisible = System.currentTimeMillis() - startTime;
            long timeLoading = pageFinishTime - pageStartTime;
            spiceManager.execute(new FeedOpenRequest(currentItem.getNewsId(), "team", timeVisible, timeLoading), new ErrorLogListener());
        }
    }

    private void trackQuickSwitch() {
        AmazonHelper.sendValueAttributeEvent(this, Event.BUTTON_TAP, Attribute.TYPE, Value.QUICK_SWITCH);
    }

    @Override
    protected Screen getScreen() {
        return Screen.WEB_VIEW;
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and finishes the activity only from its first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_item);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        Serializable newsIdsList;
        // Saved state takes precedence over the extras, so a recreated activity resumes at the
        // article it had reached and restores the WebView history.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            newsIdsList = savedInstanceState.getSerializable("NewsIdList");
            index = savedInstanceState.getInt("IdListIndex", 0);
            currentItem = (NewsItem) savedInstanceState.getSerializable("NewsItem");
            articleReadBefore = savedInstanceState.getBoolean("ArticleHasBeenReadBefore");
            newsType = (NewsType) savedInstanceState.getSerializable("NewsType");

        } else if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            newsIdsList = bundle.getSerializable("NewsIdList");
            index = bundle.getInt("IdListIndex", 0);
            currentItem = (NewsItem) bundle.getSerializable("NewsItem");
            articleReadBefore = bundle.getBoolean("ArticleHasBeenReadBefore");
            newsType = (NewsType) bundle.getSerializable("NewsType");
        } else {
            // Started without saved state or extras, the activity cannot choose an article, so
            // onCreate throws.
            throw new RuntimeException("NEED EXTRAS!");
        }

        restoreNewsIds(newsIdsList);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps link navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageStartTime = System.currentTimeMillis();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageFinishTime = System.currentTimeMillis();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Moves under 31 pixels per event are ignored. Example: dy 45 hides the FAB menu,
                // dy -45 shows it, dy -10 does nothing.
                int dy = scrollY - oldScrollY;
                if (Math.abs(dy) > 30) {
                    if (dy > 0) {
                        fabMenu.hideMenuButton(true);
                    } else {
                        fabMenu.showMenuButton(true);
                    }
                }

            }
        });

        // With no item passed in, it is fetched from the repository. Otherwise the passed item is
        // shown directly, without the read marking and title update that loadCurrentItem does.
        if (currentItem == null) {
            loadCurrentItem();

        } else {
            trackOpenEntry();
            webView.loadUrl(currentItem.getUrl());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Initial visibility follows the same rules as updateNavButtons, using the menu items
        // found here.
        getMenuInflater().inflate(R.menu.menu_news_item, menu);
        previousMenuItem = menu.findItem(R.id.previous);
        nextMenuItem = menu.findItem(R.id.action_next);
        if (index == 0) {
            menu.findItem(R.id.previous).setVisible(false);
        }
        if (index >= newsIds.length - 1) {
            menu.findItem(R.id.action_next).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once the WebView is destroyed it is set to null, and the null check in showNewsItem then
        // skips it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both items navigate first and then send the quick-switch BUTTON_TAP event.
            case R.id.previous:
                showPreviousItem();
                trackQuickSwitch();
                return true;
            case R.id.action_next:
                showNextItem();
                trackQuickSwitch();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ShareReceiver is unregistered whenever the activity leaves the foreground.
        ShareReceiver.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreate; renaming one side breaks restoring.
        outState.putSerializable("NewsIdList", newsIds);
        outState.putInt("IdListIndex", index);
        outState.putSerializable("NewsItem", currentItem);
        outState.putBoolean("ArticleHasBeenReadBefore", articleReadBefore);
        outState.putSerializable("NewsType", newsType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The visible-time clock restarts each time the activity becomes visible, and the open
        // event is sent again.
        startTime = System.currentTimeMillis();
        trackOpenEntry();

        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reporting comes before stopping the SpiceManager because the read-time request is
        // executed through it.
        sendReadTime();
        trackCloseEntry();

        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    /**
     * Listens to the read-time requests: failures are logged to Crashlytics, and success needs no
     * action.
     */
    private class ErrorLogListener implements RequestListener<Void> {

        @Override
        public void onRequestSuccess(final Void result) {
        }

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            Crashlytics.logException(spiceException);
        }
    }

    /**
     * After an error report, a success shows a thank-you toast and a failure is passed to
     * Utils.showSpiceError.
     */
    private class ReportResultListener implements RequestListener<String> {

        @Override
        public void onRequestSuccess(final String result) {
            Toast.makeText(NewsActivity.this, R.string.thank_you_reporting, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            Utils.showSpiceError(NewsActivity.this, spiceException);
        }
    }

    @OnClick(R.id.fab_report)
    public void reportItem() {
        // The option ids 0..3 set here arrive as which in the click handler below, so both must
        // change together. Nothing is offered before the first article has loaded, since its team
        // and source names are read.
        if (currentItem == null) {
            return;
        }
        new BottomSheet.Builder(this).title(R.string.report_error).sheet(0, R.string.duplicate_news)
                .sheet(1, getString(R.string.wrong_object, currentItem.getTeamName())).sheet(2, R.string.news_low_quality)
                .sheet(3, getString(R.string.block_source, currentItem.getSourceName())).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        // Options 0 to 2 each send a server report for the current id and a
                        // matching REPORT_ENTRY analytics event.
                        spiceManager.execute(new ReportErrorRequest(ErrorReportingTypes.DUPLICATE, newsIds[index]),
                                new ReportResultListener());
                        reportEntry(Value.DUPLICATE, currentItem);
                        break;
                    case 1:
                        spiceManager.execute(new ReportErrorRequest(ErrorReportingTypes.WRONG_TEAM, newsIds[index]),
                                new ReportResultListener());
                        reportEntry(Value.WRONG_TEAM, currentItem);
                        break;
                    case 2:
                        spiceManager.execute(new ReportErrorRequest(ErrorReportingTypes.BAD_QUALITY, newsIds[index]),
                                new ReportResultListener());
                        reportEntry(Value.BAD_QUALITY, currentItem);
                        break;
                    case 3:
                        // Blocking runs in the repository on a background thread; no server report
                        // request is made for it.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Long sourceId = NewsRepository.blockSourceForNews(newsIds[index], newsType);
                                // No event is sent when the returned id is 0 or less.
                                if (sourceId > 0) {
                                    blockSource(sourceId);
                                }
                                return null;
                            }

                        }.execute();
                        break;
                }
            }
        }).show();
    }

    /**
     * Does nothing before an article has loaded. When ShareReceiver is supported it handles the
     * share; otherwise a plain chooser opens and SHARE_ENTRY is sent right away, whether or not a
     * target is picked.
     */
    @OnClick(R.id.fab_share)
    public void shareArticle() {
        if (currentItem != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentItem.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, currentItem.getUrl()));

            if (ShareReceiver.isSupported()) {
                ShareReceiver.share(this, sendIntent);

            } else {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                AmazonHelper.sendValueAttributeEvent(this, Event.SHARE_ENTRY, Attribute.TYPE, Value.ANDROID);
            }
        }
    }

}
