/*
 * Connects FirstRunFragment to its inflated layout. It looks up the pager, the next button and the
 * three indicator views, then stores them in the fragment's fields. Page selections go to
 * onPageSelected and button clicks go to nextPage. unbind reverses all of this and may run only
 * once per instance.
 */
package se.velrivik.forzanews.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.view.NoSwipeViewPager;

public class FirstRunFragment_ViewBinding implements Unbinder {
  private FirstRunFragment target;

  private View viewPagerView;

  private ViewPager.OnPageChangeListener viewPagerListener;

  private View nextButtonView;

  @UiThread
  public FirstRunFragment_ViewBinding(final FirstRunFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field and method, when the id is absent from the layout.
    view = Utils.findRequiredView(source, R.id.viewPager, "field 'viewPager' and method 'onPageSelected'");
    target.viewPager = Utils.castView(view, R.id.viewPager, "field 'viewPager'", NoSwipeViewPager.class);
    viewPagerView = view;
    // Only page selection is forwarded; the scroll callbacks are left empty.
    viewPagerListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageSelected(int position) {
        target.onPageSelected(position);
      }
    };
    ((ViewPager) view).addOnPageChangeListener(viewPagerListener);
    view = Utils.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'nextPage'");
    target.nextButton = Utils.castView(view, R.id.next_button, "field 'nextButton'", Button.class);
    nextButtonView = view;
    // DebouncingOnClickListener drops a click that follows another too closely, so a quick double
    // tap does not skip a page.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextPage();
      }
    });
    // The array order matters, because each dot's index is the page position that updateIndicators
    // compares against.
    target.indicators = Utils.arrayOf(Utils.findRequiredView(source, R.id.indicator1, "field 'indicators'"), Utils.findRequiredView(source, R.id.indicator2, "field 'indicators'"), Utils.findRequiredView(source, R.id.indicator3, "field 'indicators'"));
  }

  @Override
  @CallSuper
  public void unbind() {
    FirstRunFragment target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.nextButton = null;
    target.indicators = null;

    ((ViewPager) viewPagerView).removeOnPageChangeListener(viewPagerListener);
    viewPagerListener = null;
    viewPagerView = null;
    // Listeners are removed before the references are dropped, so the views stop calling into the
    // fragment.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
