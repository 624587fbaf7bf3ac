package com.sm3.utba.view.anycall

import android.app.Dialog
import androidx.fragment.app.Fragment
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import org.json.JSONObject
import remote.api.model.ApiResponse

/**
 * The fragment that runs the OTP and customer requests below (OrderFormFragment, ProfileFragment).
 * The requests run on a worker thread and call these back on the UI thread.
 */
interface CustomerTaskHost {
    val password: String?
    fun hideProgressDialog()
    fun showErrorMessage(message: String?)
    fun setupOtpDialog(dialog: Dialog, checkExpired: Boolean)
    fun createCustomer(phone: String)
    fun updateCustomerInfo(phone: String)
    fun submitOtpCode(phone: String)
    fun showCustomerCreateError(error: String)
    fun showOtpResetDialog()
    fun handleOtpRequestResponse(resp: ApiResponse?, respType: Int)
}

/**
 * Token login with the phone and the host's password: 200 = already a customer, 400 = known phone
 * (password-reset OTP, type 29), 500 = new phone (OTP, type 27), 401 = error.
 */
class RequestOtpTask<T>(private val host: T, private val phone: String) : Runnable
        where T : Fragment, T : CustomerTaskHost {
    override fun run() {
        val helper = MDApplication.getDatabaseFor(host.requireActivity())
        helper.getDataHelper().registerDevice(helper.getApiUrl(), helper.getCompanyId(), phone, host.password)
        val tokenCode = helper.getApiTokenCode(host.requireActivity())
        host.requireActivity().runOnUiThread {
            when (tokenCode) {
                200 -> host.submitOtpCode(phone)
                400, 500 -> if (helper.isOtpLockedDaily()) host.showOtpResetDialog() else Thread {
                    val property = if (tokenCode == 400) R.string.urlPropertyCustomerResetPswd else R.string.urlPropertyOTP
                    val result = helper.getDataHelper().sendAuthenticated(host.getString(R.string.apiFolderOpen) + host.getString(property),
                            helper.getDataHelper().toJsonObject(arrayOf(host.getString(R.string.urlParam_companyID),
                                    host.getString(R.string.urlParam_phoneCustomerCreate)), arrayOf(helper.getCompanyId(), phone)))
                    host.requireActivity().runOnUiThread { host.handleOtpRequestResponse(result, if (tokenCode == 400) 29 else 27) }
                }.start()
                401 -> host.showErrorMessage(if (helper.isNetworkConnected()) "Some error occur, Please try again!"
                        else host.getString(R.string.noConnectionText))
            }
        }
    }
}

/**
 * Posts the code to apiUrl + path: 200 goes on to update (action 29, password reset) or create the
 * customer; another status counts as a wrong code.
 */
class VerifyOtpTask<T>(private val host: T, private val path: String, private val json: JSONObject,
        private val action: Int, private val phone: String, private val dialog: Dialog) : Runnable
        where T : Fragment, T : CustomerTaskHost {
    override fun run() {
        val response = MDApplication.getDatabaseFor(host.requireActivity()).getDataHelper().sendAuthenticated(path, json)
        host.requireActivity().runOnUiThread {
            host.hideProgressDialog()
            if (response == null) {
                host.showErrorMessage(host.getString(R.string.noConnectionText))
            } else if (response.statusLine.statusCode == 200) {
                if (action == 29) host.updateCustomerInfo(phone) else host.createCustomer(phone)
            } else {
                host.setupOtpDialog(dialog, true)
            }
        }
    }
}

/** Posts the new customer to apiUrl + path. */
class CreateCustomerTask<T>(private val host: T, private val path: String, private val json: JSONObject,
        private val phone: String) : Runnable where T : Fragment, T : CustomerTaskHost {
    override fun run() {
        val response = MDApplication.getDatabaseFor(host.requireActivity()).getDataHelper().sendAuthenticated(path, json)
        host.requireActivity().runOnUiThread { onCustomerSaved(host, response, phone) }
    }
}

/** Sends the customer's name and password to the full url. */
class UpdateCustomerInfoTask<T>(private val host: T, private val url: String, private val json: JSONObject,
        private val phone: String) : Runnable where T : Fragment, T : CustomerTaskHost {
    override fun run() {
        val response = MDApplication.getDatabaseFor(host.requireActivity()).getDataHelper().sendAuthenticatedPost(url, json.toString())
        host.requireActivity().runOnUiThread { onCustomerSaved(host, response, phone) }
    }
}

private fun onCustomerSaved(host: CustomerTaskHost, response: ApiResponse?, phone: String) {
    host.hideProgressDialog()
    val status = response?.statusLine?.statusCode ?: 0
    if (status == 200 || status == 201) host.submitOtpCode(phone) else host.showCustomerCreateError("" + status)
}
