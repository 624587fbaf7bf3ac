package app.helper

import android.view.View
import android.widget.TextView
import app.callback.OnViewClickListener
import kotlin.jvm.internal.Ref

class ToggleClickListener(
    private val textView: TextView,
    private val offColor: Ref.IntRef,
    private val offBackground: Int,
    private val onColor: Ref.IntRef,
    private val onBackground: Int,
    private val listener: OnViewClickListener
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val isOn = textView.tag as Boolean
        if (!isOn) {
            textView.setTextColor(offColor.element)
            textView.setBackgroundResource(offBackground)
        } else {
            textView.setTextColor(onColor.element)
            textView.setBackgroundResource(onBackground)
        }
        textView.tag = !isOn
        listener.onViewClicked(textView)
    }
}
