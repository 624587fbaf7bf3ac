/*
 * Watches the code input and, once it holds more than four characters, hides the timer label and
 * shows the send label with its resource text. Only onTextChanged acts.
 */
package app.helper

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import app.res.ResIds

class CodeTextWatcher(
    private val lblSend: TextView,
    private val lblTimer: TextView,
    private val activity: Activity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence counts as length 0. The visibility check makes the swap run once, until
        // lblSend is hidden again elsewhere.
        if ((s?.length ?: 0) > 4) {
            if (lblSend.visibility != View.VISIBLE) {
                lblTimer.visibility = View.INVISIBLE
                lblSend.visibility = View.VISIBLE
                lblSend.text = activity.resources.getString(ResIds.sendCodeLabel)
            }
        }
    }
    override fun afterTextChanged(s: Editable?) {}


}
