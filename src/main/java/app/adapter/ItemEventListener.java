/*
 * Like ItemClickListener, but also passes the SelectableAdapter that relayed the event.
 */
package app.adapter;

public  interface ItemEventListener {
    void onItemEvent(int pos, int type, ClickableViewHolder holder, SelectableAdapter sa);
    boolean onItemLongEvent(int pos, int type, ClickableViewHolder holder, SelectableAdapter sa);
}
