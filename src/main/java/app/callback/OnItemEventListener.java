package app.callback;

/**
 * item事件的callback
 */
public interface OnItemEventListener {

    /**
     * 處理item事件
     *
     * @param operation 事件類型
     * @param object    事件物件
     */
    void onItemEvent(int operation, Object object);
}
