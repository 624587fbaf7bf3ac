/*
 * Adds right and bottom spacing to every grid item, and top spacing to the first row only while
 * column is positive; setColumn changes this for offsets computed afterwards.
 */
package app.webview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridEdgeSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount, spacing;

    private int column;

    public GridEdgeSpacingDecoration(int spanCount, int spacing, int column) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.column = column;
    }

    public final void setColumn(int column) {
        this.column = column;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int currentPosition = parent.getChildAdapterPosition(view);

        outRect.right = spacing;
        // With spanCount 3, only adapter positions 0 to 2 get top spacing, and a column of zero or
        // less never adds it.
        if (column > 0 && currentPosition < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
