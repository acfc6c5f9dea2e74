/*
 * Callbacks from the news tabs and the first-run guide to their host activity, which the fragments
 * cast in onAttach. The fragments never load, open, mark or share entries themselves; they call
 * these methods instead. The NewsType argument tells the host which tab the call came from.
 */
package se.velrivik.forzanews;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import se.velrivik.forzanews.misc.NewsType;
import se.velrivik.forzanews.model.NewsItem;

/**
 * Implemented by the activity hosting the news tabs and the first-run guide. The fragments take it
 * from their host in onAttach.
 */
public interface NewsListener {
	/**
	 * Asks the server for the news of one tab; the tab reloads when new entries arrive.
	 */
	void loadNewsOfType(NewsType type);

	/**
	 * Shows the report sheet of one entry.
	 */
	void showEntryMenu(NewsItem item, NewsType type);

	/**
	 * Opens newsIds[index]. readBefore tells whether the entry was read before this open.
	 */
	void openEntry(Long[] newsIds, int index, boolean readBefore, NewsType newsType);

	/**
	 * Hints the likely next URL, with the others as further candidates, so it can be preloaded.
	 */
	void openNewsUri(Uri uri, List<Bundle> options);

	/**
	 * Called by a row's read toggle with the new state; the fragment updates its own copy of the
	 * item only after this call returns.
	 */
	void setEntryMarked(Long id, boolean read);

	void shareEntry(String newsTitle, String link);

	/**
	 * Shows the tab of the given type.
	 */
	void setNewsType(NewsType type);
}
