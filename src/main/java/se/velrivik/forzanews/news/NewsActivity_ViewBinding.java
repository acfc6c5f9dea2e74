/*
 * Links NewsActivity's annotated fields and click methods to the views of a layout. The
 * constructor looks the web view, FAB menu and scroll view up by id and puts debouncing click
 * listeners on the share and report buttons, which call shareArticle and reportItem. unbind
 * reverses all of it and works once; a second call throws IllegalStateException. Each lookup is
 * required, so a missing id fails at binding time.
 */
package se.velrivik.forzanews.news;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;

import se.velrivik.forzanews.R;

public class NewsActivity_ViewBinding implements Unbinder {
  private NewsActivity target;

  /**
   * Kept so that unbind can remove the listener it sets; reportView serves the same purpose.
   */
  private View shareView;

  private View reportView;

  @UiThread
  public NewsActivity_ViewBinding(final NewsActivity target, View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.news_web_view, "field 'webView'", WebView.class);
    target.fabMenu = Utils.findRequiredViewAsType(source, R.id.fab_menu, "field 'fabMenu'", FloatingActionMenu.class);
    target.nsv = Utils.findRequiredViewAsType(source, R.id.nested_scroll, "field 'nsv'", NestedScrollView.class);
    view = Utils.findRequiredView(source, R.id.fab_share, "method 'shareArticle'");
    shareView = view;
    // The debouncing listener drops clicks that follow another too quickly, so a double tap does
    // not open two share flows.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareArticle();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_report, "method 'reportItem'");
    reportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reportItem();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NewsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.fabMenu = null;
    target.nsv = null;

    shareView.setOnClickListener(null);
    shareView = null;
    reportView.setOnClickListener(null);
    reportView = null;
  }
}
