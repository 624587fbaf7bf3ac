/*
 * Base RecyclerView holder that reports each click and long click to one listener as adapter
 * position, view type and the holder itself.
 */
package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private ItemClickListener itemListener;

    public ClickableViewHolder(View itemView){
        super(itemView);
    }
    public final void setItemListener( ItemClickListener listener) {
        itemListener = listener;
    }
    /**
     * Clicks that arrive before setItemListener has been called are dropped.
     */
    @Override public void onClick(View v) {
        ItemClickListener listener = itemListener;
        if (listener != null) {
            listener.onItemClick(getAdapterPosition(), getItemViewType(), this);
        }
    }
    @Override public boolean onLongClick(View v) {
        ItemClickListener listener = itemListener;
        // Without a listener the long press is left unconsumed (false).
        return listener != null ? listener.onItemLongClick(getAdapterPosition(), getItemViewType(), this):false;
    }
}
