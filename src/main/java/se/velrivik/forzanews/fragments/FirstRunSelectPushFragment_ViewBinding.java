/*
 * Attaches FirstRunSelectPushFragment to its layout by registering checked-change listeners on the
 * yes and no buttons, without setting any fragment fields. unbind detaches both listeners and
 * throws if the bindings were already cleared.
 */
package se.velrivik.forzanews.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.velrivik.forzanews.R;

public class FirstRunSelectPushFragment_ViewBinding implements Unbinder {
  private FirstRunSelectPushFragment target;

  private View radioYesView;

  private View radioNoView;

  @UiThread
  public FirstRunSelectPushFragment_ViewBinding(final FirstRunSelectPushFragment target,
      View source) {
    this.target = target;

    View view;
    // The view is kept so unbind can remove its listener; it only has to be a CompoundButton for
    // the cast below.
    view = Utils.findRequiredView(source, R.id.radio_yes, "method 'onCheckedYes'");
    radioYesView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The new checked state is passed straight through.
        target.onCheckedYes(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_no, "method 'onCheckedNo'");
    radioNoView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckedNo(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FirstRunSelectPushFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    ((CompoundButton) radioYesView).setOnCheckedChangeListener(null);
    // The listener is detached before the reference is dropped, since nothing could reach the view
    // afterwards.
    radioYesView = null;
    ((CompoundButton) radioNoView).setOnCheckedChangeListener(null);
    radioNoView = null;
  }
}
