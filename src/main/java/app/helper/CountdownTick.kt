/*
 * Performs one countdown step on the handler's thread. It takes 1000 ms off the helper's OTP
 * countdown, then either ends the countdown or shows the time left. State is shared through
 * AppHelper and the views held by CountdownTask, and an OTP status of 24 switches the labels to
 * the locked texts and color.
 */
package app.helper

import android.view.View
import android.widget.TextView
import app.res.ResIds
import app.res.ResIdsGroupA
import androidx.core.content.ContextCompat
import com.sm3.utba.anycall.R

class CountdownTick(private val task: CountdownTask) : Runnable {
    override fun run() {
        val helper = task.helper
        helper.setOtpCountdown(helper.getOtpCountdown() - 1000)
        // At zero or below, the timer is cancelled and the send label gets tag 22 and the
        // send-again text. The input is cleared and reset before the status-24 handling, which
        // hides it entirely.
        if (helper.getOtpCountdown() <= 0) {
            helper.cancelOtpTimer()
            task.lblTimer.visibility = View.GONE
            val lblSend = helper.getOtpDialog().findViewById<TextView>(R.id.OTPLblSend)
            lblSend.tag = 22
            lblSend.text = helper.getContext().resources.getString(ResIds.sendAgainLabel)
            lblSend.visibility = View.VISIBLE
            task.txtCode.text.clear()
            helper.resetOtpInput(task.txtCode, true, 0)
            if (helper.getOtpStatus() == 24) {
                task.txtCode.visibility = View.GONE
                val lblInfo = helper.getOtpDialog().findViewById<TextView>(R.id.OTPLblInfo)
                val colorLocked = ContextCompat.getColor(helper.getContext(), ResIdsGroupA.lockedTextColor)
                lblInfo.text = helper.getContext().resources.getString(ResIds.lockedInfo)
                task.lblCode.text = helper.getContext().resources.getString(ResIds.lockedCodeLabel)
                lblInfo.setTextColor(colorLocked)
                task.lblCode.setTextColor(colorLocked)
                // When isOtpLockedFiveMin() is true, the error time is reset once this countdown
                // ends.
                if (helper.isOtpLockedFiveMin()) helper.resetOtpErrorTime()
            }
            return
        }
        val timeStr = helper.formatCountdown()
        task.lblTimer.text = timeStr
        if (helper.getOtpStatus() == 24) {
            if (helper.isOtpLockedFiveMin()) {
                // Puts the formatted time in place of each ~T~ in the template: "wait ~T~" with
                // time string t reads "wait t". The timer label is hidden because lblCode now
                // shows the time.
                task.lblCode.text = task.template.replace("~T~".toRegex(), timeStr)
                task.lblTimer.visibility = View.GONE
            } else {
                task.lblCode.text = helper.getContext().resources.getString(ResIds.waitCodeLabel)
            }
        }
    }
}
