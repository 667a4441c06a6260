/*
 * Adds grid spacing given in dp and paints a coloured bar in the gap under each visible cell. The
 * parent class sets the offsets; onDraw paints into them before the cells are drawn.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

/**
 * Grid spacing (in dp) with divider lines drawn in the gaps below the cells.
 */
public class GridDividerItemDecoration extends GridSpacingItemDecoration {

    private final Paint paint = new Paint();
    private final int space;

    public GridDividerItemDecoration(Context context, int spanCount, int space, boolean includeEdge) {
        // The dp value is converted once and used for both the offsets and the bar height. At a
        // density of 2.75, 8 dp rounds to 22 px.
        super(spanCount, toPx(context, space), includeEdge);
        this.space = toPx(context, space);
        paint.setColor(ContextCompat.getColor(context, R.color.grid_divider));
    }

    private static int toPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Paints the bar across the cell's width, from its bottom edge down by the spacing
            // height, which is the gap the parent's offsets left below it.
            canvas.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + space, paint);
        }
    }
}
