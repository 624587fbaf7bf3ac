/*
 * Spaces a grid RecyclerView by taking each item's column as its adapter position modulo spanCount
 * and dividing spacing between neighbouring cells so that every column gets equal width;
 * includeEdge decides whether the outer edges are spaced too.
 */
package app.webview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Extends RecyclerView.ItemDecoration
 * to provide an item decoration which allows layout management
 * of items in a RecyclerView.
 *
 * @param spanCount Span count in a grid.
 * @param spacing   Item spacing.
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount, spacing;

    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int currentPosition = parent.getChildAdapterPosition(view);
        int column = currentPosition % spanCount;

        if (includeEdge) {
            // Example with spacing 10 and spanCount 3: column 0 gets left 10 and right 3, column 1
            // gets 7 and 6, column 2 gets 4 and 10, so each inner gap adds up to 10.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (currentPosition < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Without edges, only the rows after the first get top spacing, so spacing appears
            // only between rows.
            if (currentPosition >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
