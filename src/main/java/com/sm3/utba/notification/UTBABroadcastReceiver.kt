/*
 * Reacts to boot and connectivity broadcasts by keeping UTBAService running and, on a connected
 * network, asking UpdateNotifier to refresh at most once per hour. The last check time is read
 * from an encrypted value in shared preferences. onReceive first checks app state through the
 * AppHelper from MDApplication.getDatabaseFor: in non-publish builds it stops unless
 * isFirstTimeLogin is true and the API token has not expired. When no network listener is needed,
 * it syncs company info on a background thread and returns. connectivityReceived records that this
 * instance handled a connectivity broadcast, and UTBAService reads it.
 */
package com.sm3.utba.notification

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.os.Build
import app.crypto.AesCipher
import app.helper.AppHelper
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R

class UTBABroadcastReceiver : BroadcastReceiver() {
    private lateinit var mdFileController: AppHelper
    private var connectivityReceived = false
    private var appContext: Context? = null
    private var connectionHandler: UpdateNotifier? = null
    /**
     * This is one hour in milliseconds (60*60*1000 = 3,600,000), the minimum gap between
     * refreshes.
     */
    private val checkIntervalMs = 60 * 60 * 1000

    /**
     * This returns silently if onReceive has not set appContext. It does nothing below API 24 and
     * starts the service only when ActivityManager does not list it as running.
     */
    private fun ensureServiceStarted() {
        val context = appContext ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        // The throwaway instance only supplies the class, and the match is by fully qualified
        // class name.
        if (!isServiceRunning(context, UTBAService()::class.java)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(Intent(context, UTBAService::class.java))
            } else {
                context.startService(Intent(context, UTBAService::class.java))
            }
        }
    }

    /**
     * A missing or blank value returns 0, which callers treat as never checked. Otherwise the
     * value is decrypted with the vPswd key and parsed as epoch milliseconds, which throws if the
     * result is null or not numeric.
     */
    private fun readLastCheckTime(context: Context): Long {
        val listenerFileName = context.resources.getString(R.string.appListenerSpfFileName)
        val listenerSpf = context.getSharedPreferences(listenerFileName, 0)
        val encrypted = listenerSpf.getString(context.resources.getString(R.string.spfLastVersionCheckTime), "")!!
        if (encrypted.trim().isEmpty()) return 0L
        val key = context.resources.getString(R.string.vPswd)
        val aesCipher = AesCipher(context)
        return aesCipher.decrypt(key, encrypted)!!.toLong()
    }

    private fun isServiceRunning(context: Context, cls: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServices = manager.getRunningServices(Integer.MAX_VALUE)
        return runningServices.any { cls.name == it.service.className }
    }

    /**
     * Unlike ensureServiceStarted, this starts the service unconditionally, with no running check
     * and no minimum SDK.
     */
    private fun startServiceCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext!!.startForegroundService(Intent(appContext, UTBAService::class.java))
        } else {
            appContext!!.startService(Intent(appContext, UTBAService::class.java))
        }
    }

    /**
     * The flag is set and the service is started before any early return, so both happen even when
     * the intent has no extras or a check was recent.
     */
    private fun handleConnectivityChange(intent: Intent) {
        connectivityReceived = true
        if (connectionHandler == null) {
            connectionHandler = UpdateNotifier(appContext!!)
        }
        ensureServiceStarted()

        val extras = intent.extras ?: return
        // If this extra is missing, networkInfo is null and no refresh happens.
        val networkInfo = extras.get("networkInfo") as NetworkInfo?
        val lastCheckTime = readLastCheckTime(appContext!!)
        // For example, a last check at 10:00 and a broadcast at 10:30 give 1,800,000 ms, which is
        // under the interval, so the method returns; at 11:05 it goes on.
        if (lastCheckTime > 0L) {
            val nowMillis = System.currentTimeMillis()
            if (nowMillis - lastCheckTime < checkIntervalMs) return
        }
        if (networkInfo != null && networkInfo.state == NetworkInfo.State.CONNECTED) {
            connectionHandler!!.refresh()
        }
    }

    fun getConnectivityReceived(): Boolean {
        return connectivityReceived
    }

    override fun onReceive(context: Context, intent: Intent) {
        appContext = context
        val action = intent.action
        mdFileController = MDApplication.getDatabaseFor(context)

        if (!context.resources.getBoolean(R.bool.isPublishVersion)) {
            if (!mdFileController.isFirstTimeLogin()) return
            if (mdFileController.isApiTokenExpired()) return
        }

        val decryptPswd = context.resources.getString(R.string.vPswd)
        // In this branch the broadcast only triggers a company-info sync off the main thread,
        // whatever its action.
        if (!mdFileController.isNetworkListenerNeeded(context, decryptPswd)) {
            val propertyName = mdFileController.getApiUrl() + context.resources.getString(R.string.apiFolderOpen) + context.resources.getString(R.string.urlPropertyCompany)
            object : Thread() {
                override fun run() {
                    mdFileController.getDataHelper().syncCompanyInfo(propertyName, context.resources.getString(R.string.companyID))
                }
            }.start()
            return
        }

        when {
            // action!! throws if the intent has no action. Matching ignores case, and any other
            // action is ignored.
            action!!.equals("android.intent.action.BOOT_COMPLETED", ignoreCase = true) -> startServiceCompat()
            action.equals("android.net.conn.CONNECTIVITY_CHANGE", ignoreCase = true) ||
                action.equals(context.resources.getString(R.string.customIntentActionName_ConnectivityChg), ignoreCase = true) -> {
                handleConnectivityChange(intent)
            }
        }
    }
}
