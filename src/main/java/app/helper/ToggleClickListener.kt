/*
 * Flips an on/off state stored as a Boolean in the TextView's tag, restyles the view, then reports
 * the click to the given listener.
 */
package app.helper

import android.view.View
import android.widget.TextView
import app.callback.OnViewClickListener

class ToggleClickListener(
    private val textView: TextView,
    private val offColor: Int,
    private val offBackground: Int,
    private val onColor: Int,
    private val onBackground: Int,
    private val listener: OnViewClickListener
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The tag must hold a Boolean before the first click, or this cast throws. The colors are
        // picked from the state read here, before the tag is flipped.
        val isOn = textView.tag as Boolean
        if (!isOn) {
            textView.setTextColor(offColor)
            textView.setBackgroundResource(offBackground)
        } else {
            textView.setTextColor(onColor)
            textView.setBackgroundResource(onBackground)
        }
        textView.tag = !isOn
        listener.onViewClicked(textView)
    }
}
