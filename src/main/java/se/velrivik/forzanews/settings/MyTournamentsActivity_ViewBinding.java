/*
 * Connects MyTournamentsActivity's fields and click handler to views inside a given root view, and
 * undoes those links on unbind. The constructor sets toolbar if it is present, requires empty_text
 * and add_tournaments, and routes clicks on add_tournaments to addTournaments through a debouncing
 * listener. unbind clears the fields and the listener.
 */
package se.velrivik.forzanews.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.velrivik.forzanews.R;

public class MyTournamentsActivity_ViewBinding implements Unbinder {
  private MyTournamentsActivity target;

  private View addTournamentsView;

  @UiThread
  public MyTournamentsActivity_ViewBinding(final MyTournamentsActivity target, View source) {
    this.target = target;

    View view;
    // An optional lookup, so toolbar is left null when the layout lacks it, while the two required
    // lookups below fail if their views are missing.
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'emptyText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_tournaments, "method 'addTournaments'");
    addTournamentsView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap opens a single
    // selection screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addTournaments();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyTournamentsActivity target = this.target;
    // A second unbind fails because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.emptyText = null;

    // Removing the listener means the view no longer holds the callback that refers to the
    // activity.
    addTournamentsView.setOnClickListener(null);
    addTournamentsView = null;
  }
}
