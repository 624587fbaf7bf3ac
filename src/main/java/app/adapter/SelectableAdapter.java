/*
 * RecyclerView adapter that forwards count, view type, holder creation and binding to a
 * DataSource, and relays each holder click or long click to an ItemEventListener along with
 * itself. Holders report events only after onCreateViewHolder has wired them.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class SelectableAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>   implements ItemClickListener {
    /**
     * Used without a null check, so it must be set before RecyclerView asks for the count.
     */
    private DataSource dataSource;
    private ItemEventListener eventListener;

    public SelectableAdapter(DataSource iDataSource, ItemEventListener eventListener){
        super();
        this.dataSource = iDataSource;
        this.eventListener = eventListener;
    }

    @Override
    public void onItemClick(int pos, int type, ClickableViewHolder holder) {
        ItemEventListener itemEventListener = eventListener;
        if (itemEventListener != null) {
            itemEventListener.onItemEvent(pos, type, holder, this);
        }
    }
    @Override public boolean onItemLongClick(int pos, int type, ClickableViewHolder holder) {
        ItemEventListener itemEventListener = eventListener;
        return itemEventListener != null ? itemEventListener.onItemLongEvent(pos, type, holder, this): false;
    }

    @Override public ClickableViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        ClickableViewHolder holder = dataSource.createViewHolder(parent, i);
        if (holder != null) {
            // The holder is the view's listener and this adapter is the holder's, so a tap runs
            // holder.onClick, then onItemClick here, then the event listener.
            holder.itemView.setOnClickListener(holder);
            holder.itemView.setOnLongClickListener(holder);
            holder.setItemListener(this);
        }
        return holder;
    }
    @Override public int getItemCount() {
        return dataSource.getCount2();
    }
    @Override public int getItemViewType(int pos) {
        return dataSource.getItemViewType(pos);
    }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder,int i) {
        // Holders of any other type are left unbound.
        if (holder instanceof ClickableViewHolder) {
            dataSource.bindViewHolder((ClickableViewHolder) holder, i);
        }
    }
}
