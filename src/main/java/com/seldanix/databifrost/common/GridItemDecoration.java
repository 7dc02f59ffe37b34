package com.seldanix.databifrost.common;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The column comes from pos % spanCount, so every item is assumed to take one span, filled left to
 * right.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpacing;
    private final int horizontalSpacing;
    private final int spanCount;
    private final boolean includeEdge;

    public GridItemDecoration(int verticalSpacing, int horizontalSpacing, int spanCount, boolean includeEdge) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(
            @NonNull Rect outRect,
            @NonNull View view,
            RecyclerView parent,
            @NonNull RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view); // get the adapter position of the item
        int column = pos % spanCount; // get the column of the item

        // consider whether there are edge
        if (includeEdge) {
            // split the spacing between the columns, edges included
            outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount;
            // Example with spacing 30 and 3 columns: left/right offsets are 30/10, 20/20 and
            // 10/30, so every gap, edges included, is 30.
            outRect.right = (column + 1) * horizontalSpacing / spanCount;
        } else if (spanCount == 1) {
            // A single column gets spacing on both sides even without edges.
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
        } else {
            // consider there is no edge

            outRect.left = column * horizontalSpacing / spanCount;
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
        }

        // Only the first row gets top spacing and every row gets bottom spacing, so rows are
        // verticalSpacing apart.
        if (pos < spanCount) outRect.top = verticalSpacing;
        outRect.bottom = verticalSpacing;
    }
}
