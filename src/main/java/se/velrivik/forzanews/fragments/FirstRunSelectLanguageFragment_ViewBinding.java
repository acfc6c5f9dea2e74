/*
 * Attaches FirstRunSelectLanguageFragment to its layout. The constructor fills the fragment's four
 * view fields and keeps its own references to the three boxes, so unbind can later detach their
 * listeners. unbind clears the fields, removes those listeners, and throws if run twice.
 */
package se.velrivik.forzanews.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.velrivik.forzanews.R;

/**
 * Binds the language fragment's boxes and text. The sv, en and de boxes get click listeners that
 * call updateText; totalSelected is only looked up.
 */
public class FirstRunSelectLanguageFragment_ViewBinding implements Unbinder {
  private FirstRunSelectLanguageFragment target;

  private View svCheckBoxView;

  private View enCheckBoxView;

  private View deCheckBoxView;

  @UiThread
  public FirstRunSelectLanguageFragment_ViewBinding(
      final FirstRunSelectLanguageFragment target, View source) {
    this.target = target;

    View view;
    // Each box is looked up, cast to CheckBox, then given the shared click handler; a missing id
    // or a view of another type fails here.
    view = Utils.findRequiredView(source, R.id.language_check_box_sv, "field 'cbSv' and method 'updateText'");
    target.cbSv = Utils.castView(view, R.id.language_check_box_sv, "field 'cbSv'", CheckBox.class);
    svCheckBoxView = view;
    // Clicks are debounced, so two taps close together run updateText once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateText();
      }
    });
    view = Utils.findRequiredView(source, R.id.language_check_box_en, "field 'cbEn' and method 'updateText'");
    target.cbEn = Utils.castView(view, R.id.language_check_box_en, "field 'cbEn'", CheckBox.class);
    enCheckBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateText();
      }
    });
    view = Utils.findRequiredView(source, R.id.language_check_box_de, "field 'cbDe' and method 'updateText'");
    target.cbDe = Utils.castView(view, R.id.language_check_box_de, "field 'cbDe'", CheckBox.class);
    deCheckBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateText();
      }
    });
    // Looked up and cast in one call; no reference is kept, because no listener is attached to
    // this view.
    target.totalSelected = Utils.findRequiredViewAsType(source, R.id.total_selected_languages_text, "field 'totalSelected'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FirstRunSelectLanguageFragment target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cbSv = null;
    target.cbEn = null;
    target.cbDe = null;
    target.totalSelected = null;

    // Removing the click listeners stops the boxes from calling updateText on a fragment whose
    // fields are now null.
    svCheckBoxView.setOnClickListener(null);
    svCheckBoxView = null;
    enCheckBoxView.setOnClickListener(null);
    enCheckBoxView = null;
    deCheckBoxView.setOnClickListener(null);
    deCheckBoxView = null;
  }
}
