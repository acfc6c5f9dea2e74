/*
 * Draws a horizontal divider drawable below each visible item except the last, spanning the list's
 * width inside its left and right padding. Each divider starts at the item's bottom plus its
 * bottom margin and is as tall as the drawable's intrinsic height. It is drawn in onDrawOver, so
 * it lies on top of the item views.
 */
package se.velrivik.forzanews.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public ItemDividerDecoration(Context context, int resId) {
        divider = ContextCompat.getDrawable(context, resId);

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // With padding 16 on each side and a width of 360, the divider spans x from 16 to 344.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();


        int childCount = parent.getChildCount();
        // Stops one short of the last child so no divider trails the final visible item.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

    }
}
