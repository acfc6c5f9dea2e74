/*
 * Connects PopularFragment's view fields to the views with matching ids in the inflated layout and
 * clears them again on unbind. The required lookups fail while binding if their id is missing,
 * while the app bar lookup is optional and can leave the field null.
 */
package se.velrivik.forzanews.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.velrivik.forzanews.R;

public class PopularFragment_ViewBinding implements Unbinder {
    private PopularFragment target;

    @UiThread
    public PopularFragment_ViewBinding(PopularFragment target, View source) {
        this.target = target;

        // A layout without app_bar yields null here, which PopularFragment checks for in onResume.
        target.appBarLayout = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.popular_rv, "field 'recyclerView'", RecyclerView.class);
        target.allReadView = Utils.findRequiredView(source, R.id.all_read_area, "field 'allReadView'");
    }

    @CallSuper
    @Override
    public void unbind() {
        PopularFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first means a second unbind call reaches the check above and throws.
        this.target = null;

        target.appBarLayout = null;
        target.swipeRefreshLayout = null;
        target.recyclerView = null;
        target.allReadView = null;
    }
}
