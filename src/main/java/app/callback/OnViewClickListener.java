/*
 * Callback interface for passing a clicked View to a listener.
 */
package app.callback;

import android.view.View;

public interface OnViewClickListener {

    void onViewClicked(View v);
}
