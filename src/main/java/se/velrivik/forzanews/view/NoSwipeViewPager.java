package se.velrivik.forzanews.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that does not page on swipes.
 * While enabled (the default) it intercepts and consumes all touch events;
 * call <code>setSwipeEnabled(false)</code> to pass touch events on to its children.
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
        // Returning true takes every gesture from the children. Super is never called, so the
        // pager never starts a drag.
        return swipeEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes the event without calling super, so no swipe moves a page.
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
