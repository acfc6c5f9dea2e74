/*
 * Opens the report sheet on top of the normal article screen for one item. The intent is flagged
 * as read before NewsActivity starts, and the sheet opens only on a fresh start with a NewsItem
 * extra, so a recreated activity does not open it a second time.
 */
package se.velrivik.forzanews;

import android.os.Bundle;

import se.velrivik.forzanews.news.NewsActivity;

/**
 * Opened by the Report item of the custom tab's menu, with the intent MainActivity.openEntry builds
 * (news type, id list, index and the NewsItem). It is NewsActivity for that item with its report
 * sheet opened at once, so the report choices are the same as those of NewsActivity's report
 * button.
 */
public class ReportActivity extends NewsActivity {
	@Override protected void onCreate(Bundle savedInstanceState) {
		// MainActivity already reported opening this article and times it in the custom tab. Marked
		// as read before, NewsActivity sends no second open, close or read-time event for it.
		getIntent().putExtra("ArticleHasBeenReadBefore", true);
		super.onCreate(savedInstanceState);

		// The report sheet reads the item's team and source names, so it needs the NewsItem extra.
		if (savedInstanceState == null && getIntent().getSerializableExtra("NewsItem") != null) {
			reportItem();
		}
	}
}
