package se.velrivik.forzanews.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can be kept from paging on swipes.
 * While enabled (the default) it pages on swipes as a ViewPager does;
 * call <code>setSwipeEnabled(false)</code> to stop that and pass touch events on to its children.
 */
public class NoSwipeViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, super is never called, so the pager never starts a drag and every
        // gesture goes to the children.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, the event is left without calling super, so no swipe moves a page.
        return swipeEnabled && super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
