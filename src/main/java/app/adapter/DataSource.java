/*
 * Supplies the item count, view types, holder creation and binding that SelectableAdapter forwards
 * RecyclerView's calls to.
 */
package app.adapter;

import android.view.ViewGroup;

public interface DataSource {
    int getCount2();
    ClickableViewHolder createViewHolder(final ViewGroup parent, int viewType);
    void bindViewHolder(final ClickableViewHolder holder, int pos);
    int getItemViewType(int pos);
}
