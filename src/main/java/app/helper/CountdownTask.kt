/*
 * Timer task holding the countdown views and helper; each run posts a CountdownTick to the
 * handler's thread so the views are updated there.
 */
package app.helper

import android.os.Handler
import android.widget.EditText
import android.widget.TextView
import java.util.TimerTask

class CountdownTask(
    val helper: AppHelper,
    private val handler: Handler,
    val lblTimer: TextView,
    val txtCode: EditText,
    val lblCode: TextView,
    val template: String
) : TimerTask() {
    override fun run() {
        handler.post(CountdownTick(this))
    }
}
