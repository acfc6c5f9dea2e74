/*
 * Fills TeamFragment's view fields from the inflated layout by id and wires the add-team button's
 * click to showTeamSettingsPage. The button view is also kept in its own field, so unbind can
 * remove that click listener after clearing the fragment's fields. A missing required id fails
 * during binding, and only the app bar is optional.
 */
package se.velrivik.forzanews.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.velrivik.forzanews.R;

public class TeamFragment_ViewBinding implements Unbinder {
    private TeamFragment target;

    /**
     * Held only so that unbind can detach the click listener after the fragment's addTeamButton
     * field has been nulled.
     */
    private View addTeamView;

    @UiThread
    public TeamFragment_ViewBinding(final TeamFragment target, View source) {
        this.target = target;

        target.appBarLayout = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
        target.allReadView = Utils.findRequiredView(source, R.id.all_read_area, "field 'allReadView'");
        target.noNewsImage = Utils.findRequiredViewAsType(source, R.id.no_news_image, "field 'noNewsImage'", ImageView.class);
        target.noNewsText = Utils.findRequiredViewAsType(source, R.id.no_news_add_team_text, "field 'noNewsText'", TextView.class);

        // One lookup serves both the field and the click method, so its error text names both.
        View addTeamButtonView = Utils.findRequiredView(source, R.id.add_team_button, "field 'addTeamButton' and method 'showTeamSettingsPage'");
        target.addTeamButton = Utils.castView(addTeamButtonView, R.id.add_team_button, "field 'addTeamButton'", Button.class);
        addTeamView = addTeamButtonView;
        // The debouncing listener drops rapid repeat taps, so a quick double tap opens the
        // settings screen only once.
        addTeamButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.showTeamSettingsPage();
            }
        });

        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.team_rv, "field 'recyclerView'", RecyclerView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        TeamFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first makes any second unbind call throw at the check above.
        this.target = null;

        target.appBarLayout = null;
        target.allReadView = null;
        target.noNewsImage = null;
        target.noNewsText = null;
        target.addTeamButton = null;
        target.swipeRefreshLayout = null;
        target.recyclerView = null;

        // Detaches the listener so the button no longer holds a reference back to the fragment.
        addTeamView.setOnClickListener(null);
        addTeamView = null;
    }
}
