package app.webview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Extends RecyclerView.ItemDecoration
 * to provide an item decoration which allows layout management
 * of items in a RecyclerView.
 */
public final class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    private final boolean vertical, includeEdge;

    /**
     * @param spacing     Overall item spacing
     */
    public ListSpacingItemDecoration(int spacing, boolean vertical, boolean includeEdge) {
        this.spacing = spacing;
        this.vertical = vertical;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int currentPosition = parent.getChildAdapterPosition(view);

        // includeEdge only matters for vertical lists; the horizontal branch ignores it.
        if (vertical) {
            outRect.bottom = spacing;
            if (includeEdge) {
                // the first item gets no side spacing and no item gets top spacing
                if (currentPosition > 0) {
                    outRect.left = spacing;
                    outRect.right = spacing;
                }
            } else {
                outRect.left = spacing;
                outRect.right = spacing;
                // Top on the first item plus bottom on every item gives one spacing per gap and at
                // both ends.
                if (currentPosition < 1) {
                    outRect.top = spacing;
                }
            }
        } else {
            // Horizontal items get no left or right offset.
            outRect.bottom = spacing;
            // Also true for any negative position.
            if (currentPosition < 1) {
                outRect.top = spacing;
            }
        }
    }
}
