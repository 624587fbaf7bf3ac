/*
 * Receives holder clicks; onItemLongClick's result says whether the long press was consumed.
 */
package app.adapter;

public  interface ItemClickListener {
    void onItemClick(int pos, int type, ClickableViewHolder holder);
    boolean onItemLongClick(int pos, int type, ClickableViewHolder holder);
}
