/*
 * Paints each visible list item with a fixed background color and, on Lollipop and later, gives it
 * a fixed elevation. It runs during every draw of the list, so rows that scroll into view pick up
 * the same look.
 */
package se.velrivik.forzanews.view;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemElevationDecoration extends RecyclerView.ItemDecoration {

    private int color;
    private float elevation;

    public ItemElevationDecoration(int color, float elevation) {
        this.color = color;
        this.elevation = elevation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = parent.getChildAt(i);
            v.setBackgroundColor(color);
            // View elevation is only available from API 21, so older devices get the color alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                v.setElevation(elevation);
            }
        }
    }
}
