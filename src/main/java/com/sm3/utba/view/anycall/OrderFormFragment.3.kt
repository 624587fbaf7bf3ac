package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import com.sm3.utba.anycall.R

/**
 * Lint's ValidFragment check is suppressed because the vals below are set through a constructor
 * rather than through arguments.
 */
@SuppressLint("ValidFragment")
class OrderFormFragment : Fragment(), DataSource, ItemEventListener {
    private lateinit var mdFileController: AppHelper
    private lateinit var orderAdp: SelectableAdapter
    private var roundedWhite: Drawable? = null

    private var selectedIndex: Int = 0
    private var deleteTextColor: Int = 0
    private var dialogWidth: Int = 0
    private var boldItems: Boolean = false

    private var orderRows: Array<Array<String>>? = null
    private var selectedRow: Array<String>? = null
    private lateinit var otpDialog: Dialog

    // Assigned in the constructor.
    private val navigator: OnItemEventListener
    private val deleteButtonTag: Int
    private val MSG_LOADING: Int
    private val minQty: Int
    private val MSG_SUCCESS: Int

    private lateinit var dobDialog: Dialog

    private lateinit var orderEditDialog: Dialog
    private lateinit var confirmDialog: Dialog

    private var addressText: String? = null
    private var errorMessage: String? = null
    private var dataLoaded: Boolean = false
    private var dobYear: Int = 0

    private var password: String? = null

    private fun setupOtpDialog(dialog: Dialog, checkExpired: Boolean) {
        // checkExpired gates both this daily-lock check and the five-minute error count below, so
        // a call without it only redraws the dialog.
        if (checkExpired && mdFileController.isOtpLockedDaily()) {
            showOtpRetryDialog()
            return
        }

        val infoLabel = dialog.findViewById<TextView>(R.id.OTPLblInfo)
        val codeLabel = dialog.findViewById<TextView>(R.id.OTPLblCode)
        val codeInput = dialog.findViewById<EditText>(R.id.OTPTxtCode)
        val resendBtn = dialog.findViewById<TextView>(R.id.OTPLblSend)
        val timerLabel = dialog.findViewById<TextView>(R.id.OTPLblTimer)

        codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Exactly four characters matches neither branch, so the button and timer keep
                // whatever state they already had.
                if (!s.isNullOrEmpty() && s.length > 4 && resendBtn.visibility != View.VISIBLE) {
                    mdFileController.cancelOtpTimer()
                    resendBtn.visibility = View.VISIBLE
                    (dialog.findViewById<View>(R.id.OTPLblTimer) as TextView).visibility = View.GONE
                } else if (!s.isNullOrEmpty() && s.length < 4 && resendBtn.visibility == View.VISIBLE) {
                    mdFileController.resetOtpInputField()
                    resendBtn.visibility = View.GONE
                    (dialog.findViewById<View>(R.id.OTPLblTimer) as TextView).visibility = View.VISIBLE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // A countdown below 1 means the code has expired, so the only way forward is to request a
        // new one.
        if (mdFileController.otpCountdown < 1) {
            // Expired — show start new OTP
            val blackColor = ContextCompat.getColor(requireContext(), R.color.color_black)
            infoLabel.setTextColor(blackColor)
            codeLabel.setTextColor(blackColor)

            // The five-minute lock is cleared once the code has expired, but the daily lock is
            // still checked next.
            if (mdFileController.isOtpLockedFiveMin()) {
                mdFileController.resetOtpErrorTime()
            }

            resendBtn.visibility = View.VISIBLE
            codeInput.visibility = View.GONE
            timerLabel.visibility = View.GONE

            if (mdFileController.isOtpLockedDaily()) {
                showOtpRetryDialog()
            } else {
                infoLabel.text = resources.getString(R.string.otpExpireInform)
                codeLabel.text = resources.getString(R.string.otpCodeNewRequestLabel)
                if (codeLabel.visibility != View.VISIBLE) codeLabel.visibility = View.VISIBLE
                // Tag 22 makes the button request a fresh code in handleOtpAction.
                resendBtn.tag = 22
                resendBtn.text = resources.getString(R.string.btnResendOTPText)
                mdFileController.saveOtpStatus(24)
            }
            return
        }

        // Code incorrect — show retry
        val redColor = ContextCompat.getColor(requireContext(), R.color.color_red)
        infoLabel.text = resources.getString(R.string.otpVerifyError)
        codeLabel.text = resources.getString(R.string.otpCodeErrorLabel)
        infoLabel.setTextColor(redColor)
        codeLabel.setTextColor(redColor)

        // Input is cleared and tag 24 is set so that the next submit sends a newly typed code.
        codeInput.text.clear()
        mdFileController.resetOtpInputField()
        resendBtn.tag = 24
        resendBtn.text = resources.getString(R.string.btnSubmitText)
        resendBtn.visibility = View.GONE

        // Only calls with checkExpired count as a failed attempt toward the five-minute lock.
        if (checkExpired) {
            mdFileController.incrementFiveMinOtpErrors()
        }

        if (mdFileController.isOtpLockedFiveMin()) {
            codeInput.visibility = View.GONE
            timerLabel.visibility = View.GONE
            val template = resources.getString(R.string.otpCodeErrorCountExceeds)
            val separated = Regex("~T~")
            val countdownText = mdFileController.formatCountdown()
            // The template's "~T~" placeholder is replaced with the remaining lock time.
            codeLabel.text = separated.replace(template, countdownText)
        } else {
            if (codeInput.visibility != View.VISIBLE) codeInput.visibility = View.VISIBLE
            if (timerLabel.visibility != View.VISIBLE) timerLabel.visibility = View.VISIBLE
        }
        mdFileController.saveOtpStatus(24)
    }

    private fun handleOtpAction(action: Int, v: View, otpText: String, phone: String) {
        when (action) {
            22 -> {
                // requestOtp only starts a background thread, so the new dialog below is built
                // before the token call returns.
                requestOtp()
                otpDialog.dismiss()
                // A new dialog replaces the old one, which is why the click listener has to be
                // attached again.
                otpDialog = mdFileController.showOtpInputDialog(requireActivity(), dialogWidth)
                mdFileController.resetOtpInput()
                showOtpInput(otpDialog, otpText)
                otpDialog.findViewById<TextView>(R.id.OTPLblSend)
                    .setOnClickListener { view -> handleOtpAction(view.tag as Int, view, otpText, phone) }
                otpDialog.show()
            }
            26 -> {
                otpDialog.dismiss()
                if (requireActivity() is AnycallMain) {
                    (requireActivity() as AnycallMain).onItemEvent(0, 12)
                }
            }
            23, 24 -> {
                // Send/Submit OTP
                val codeInput = otpDialog.findViewById<EditText>(R.id.OTPTxtCode)
                // A hidden input is made visible again before its text is read and sent for
                // verification.
                if (codeInput.visibility != View.VISIBLE) {
                    codeInput.visibility = View.VISIBLE
                    setEditableState(codeInput, false, 2)
                }
                val otpCode = codeInput.text.toString().trim()
                requestOtpVerification(otpDialog, phone, otpCode)
            }
            else -> {
                // Any tag other than 22, 23, 24 or 26 only closes the dialog.
                otpDialog.dismiss()
            }
        }
    }

    private fun showCustomerCreateError(error: String) {
        val errorMsg = "Cannot create customer, Please try again!"
        showErrorMessage(errorMsg)
    }

    private fun submitOtpCode(phone: String) {
        if (otpDialog.isShowing) {
            otpDialog.dismiss()
        }
        // Credentials are saved and OTP state is reset before loading, so the next OTP flow starts
        // from a clean state.
        mdFileController.saveCustomerCredentials(requireContext(), phone, password)
        mdFileController.resetOtpState()
        LoadTask().execute(MSG_SUCCESS)
    }

    private fun updateOrderView() {
        // boldItems marks edit mode; in that mode this call restores the delete label and leaves
        // edit mode instead of saving.
        if (boldItems) {
            requireView().findViewById<TextView>(com.sm3.utba.R.id.OrderForm2lLblDelete).tag = deleteButtonTag
            requireView().findViewById<TextView>(com.sm3.utba.R.id.OrderForm2lLblDelete).text = FontIconCodec.shiftCharsUp(addressText)
            requireView().findViewById<TextView>(com.sm3.utba.R.id.OrderForm2lLblDelete).setTextColor(deleteTextColor)
            boldItems = false
            orderAdp.notifyDataSetChanged()
        } else {
            // A positive selectedIndex deletes only that basket record; otherwise every item is
            // saved.
            if (selectedIndex > 0) {
                mdFileController.localDatabase.deleteRecord("tbl_order_basket", selectedIndex)
            } else {
                saveAllOrderItems()
            }
            navigator.onItemEvent(0, 12)
        }
    }

    private fun showOrderItems() {
        if (orderRows == null) {
            return
        }
        // With fewer than two rows there is nothing to choose between, so deletion is confirmed
        // directly instead of entering edit mode.
        if (orderRows!!.size < 2) {
            showDeleteConfirm()
            return
        }
        boldItems = true
        orderAdp.notifyDataSetChanged()
        navigator.onItemEvent(0, 19)
    }

    private fun showOtpInput(dialog: Dialog, otpText: String) {
        val existingStatus = mdFileController.getOtpStatus()
        val sendBtn = dialog.findViewById<TextView>(R.id.OTPLblSend)
        val codeInput = dialog.findViewById<EditText>(R.id.OTPTxtCode)
        val infoLabel = dialog.findViewById<TextView>(R.id.OTPLblInfo)

        // append adds to the existing info text, so each call adds otpText again to the same
        // label.
        infoLabel.append(otpText)
        codeInput.visibility = View.VISIBLE
        setEditableState(codeInput, false, 2)

        // Status 23 is saved at the end of this method, so it means an input screen was already
        // shown for a pending code.
        if (existingStatus == 23) {
            val countdown = mdFileController.otpCountdown
            // The pending code has expired, so the screen offers a resend instead of the input.
            if (countdown < 1) {
                sendBtn.tag = 22
                sendBtn.text = resources.getString(R.string.btnResendOTPText)
                codeInput.visibility = View.GONE
                sendBtn.visibility = View.VISIBLE
                (dialog.findViewById<View>(R.id.OTPLblTimer) as TextView).visibility = View.GONE
            } else {
                sendBtn.text = resources.getString(R.string.btnSubmitText)
                sendBtn.tag = 23
                mdFileController.resetOtpInputField()
            }
        } else {
            sendBtn.text = resources.getString(R.string.btnSubmitText)
            sendBtn.tag = 23
        }

        codeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s.isNullOrEmpty() && s.length > 4 && sendBtn.visibility != View.VISIBLE) {
                    mdFileController.cancelOtpTimer()
                    sendBtn.visibility = View.VISIBLE
                    (dialog.findViewById<View>(R.id.OTPLblTimer) as TextView).visibility = View.GONE
                } else if (!s.isNullOrEmpty() && s.length < 4 && sendBtn.visibility == View.VISIBLE) {
                    mdFileController.resetOtpInputField()
                    sendBtn.visibility = View.GONE
                    (dialog.findViewById<View>(R.id.OTPLblTimer) as TextView).visibility = View.VISIBLE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Status 23 tells the next showOtpInput call that a code is already pending.
        mdFileController.saveOtpStatus(23)
    }

    private fun requestOtp() {
        // The password is generated only once, so later retries reuse the same one.
        if (password.isNullOrEmpty()) {
            password = mdFileController.randomString(20, 20)
        }

        showProgressDialog()
        Thread {
            // The phone number is built as "09" followed by customerInfo[2].
            val phoneNumber = "09" + customerInfo!![2]
            mdFileController.dataHelper.setTokenCredentials(mdFileController.apiUrl, companyId, phoneNumber, password)
            val tokenCode = mdFileController.getApiTokenCode(requireContext())
            // The token call runs off the UI thread, and its result is handled back on the UI
            // thread so views can be updated.
            requireActivity().runOnUiThread {
                when (tokenCode) {
                    // 200 means the credentials were accepted, so login finishes without an OTP.
                    200 -> {
                        submitOtpCode(phoneNumber)
                    }
                    400 -> {
                        if (mdFileController.isOtpLockedDaily()) {
                            showOtpRetryDialog()
                        } else {
                            // A new thread is needed because this block runs on the UI thread and
                            // postRequest makes a network call.
                            Thread {
                                val result = mdFileController.dataHelper.postRequest(
                                    resources.getString(R.string.apiFolderOpen) +
                                            resources.getString(R.string.urlPropertyCustomerResetPswd),
                                    mdFileController.dataHelper.buildParams(
                                        arrayOf(resources.getString(R.string.urlParam_companyID), resources.getString(R.string.urlParam_phoneCustomerCreate)),
                                        arrayOf(companyId, phoneNumber)
                                    )
                                )
                                // 29 tags the result as coming from the password-reset request.
                                handleApiResponse(result, 29)
                            }.start()
                        }
                    }
                    500 -> {
                        if (mdFileController.isOtpLockedDaily()) {
                            showOtpRetryDialog()
                        } else {
                            Thread {
                                val result = mdFileController.dataHelper.postRequest(
                                    resources.getString(R.string.apiFolderOpen) +
                                            resources.getString(R.string.urlPropertyOTP),
                                    mdFileController.dataHelper.buildParams(
                                        arrayOf(resources.getString(R.string.urlParam_companyID), resources.getString(R.string.urlParam_phoneCustomerCreate)),
                                        arrayOf(companyId, phoneNumber)
                                    )
                                )
                                // 27 tags the result as coming from the OTP request.
                                handleApiResponse(result, 27)
                            }.start()
                        }
                    }
                    401 -> {
                        // For 401, the message depends on whether the device has a network
                        // connection.
                        val errorText = if (mdFileController.isNetworkConnected()) {
                            "Some error occur, Please try again!"
                        } else {
                            noConnectionMessage
                        }
                        showErrorMessage(errorText)
                    }
                }
            }
        }.start()
    }
}
