/*
 * Reads the stored customer on the timer's thread, then posts that result to Home's handler.
 */
package com.sm3.utba.uiV1

import java.util.TimerTask

class HomeRefreshTask(val home:Home, val id:String): TimerTask() {
    override fun run() {
        val selection = home.fileController!!.localDatabase.getCustomer()
        home.handler!!.post(HomeRefreshRunnable(this, selection))
    }
}
