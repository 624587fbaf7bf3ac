package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.anycall.R
import java.util.Calendar

@SuppressLint("ValidFragment")
class OrderFormFragment : Fragment(), ItemEventListener, DataSource {

    // ── Controllers & adapters ────────────────────────────────────
    private lateinit var mdFileController: AppHelper
    private lateinit var orderAdapter: SelectableAdapter

    // ── Dialogs ───────────────────────────────────────────────────
    private lateinit var otpDialog: Dialog           // OTP send/verify form
    private lateinit var buyerFrmDialog: Dialog      // Buyer info form
    private lateinit var dobDialog: Dialog

    // ── Data & session state ──────────────────────────────────────
    private var orderRows: Array<Array<String?>?>? = null   // Basket rows
    private var selectedRow: Array<String?>? = null         // Buyer row data
    private var selectedIndex = 0

    // ── Delete label defaults and messages ────────────────────────
    private val deleteLabelTag: Int
    private val deleteLabelColor: Int
    private var deleteLabelText: String? = null
    private var errorText: String? = null          // error message text

    // ── DOB picker state ──────────────────────────────────────────
    private var dobDay = 0       // selected day of month
    private var dobYear = 0      // selected year
    private var basketCount = 0  // selected month
    private var dialogWidth = 0

    // ── Flags ─────────────────────────────────────────────────────
    private var password: String? = null
    private var boldItems = false                    // delete-mode flag
    private var dataLoaded = false

    private class SuccessDialogClick(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) { dialog.dismiss() }
    }

    /**
     * Dismisses only if still showing, so the timer does nothing once OK has closed the dialog.
     */
    private class SuccessDialogTimeout(private val dialog: Dialog) : Runnable {
        override fun run() { if (dialog.isShowing) dialog.dismiss() }
    }

    // ── Dialog Management ─────────────────────────────────────────
    private fun showBuyerForm(orderId: Long, editable: Boolean) {
        if (!this::buyerFrmDialog.isInitialized) setupDialogs()

        val calendar = Calendar.getInstance()
        // An orderId of 0 starts the date at today; any other value is read as epoch milliseconds.
        calendar.timeInMillis = if (orderId == 0L) System.currentTimeMillis() else orderId
        dobYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so January is stored as 0.
        basketCount = calendar.get(Calendar.MONTH)
        dobDay = calendar.get(Calendar.DAY_OF_MONTH)

        val dobLabel = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBValue)
        dobLabel.text = FontIconCodec.shiftCharsUp(
            mdFileController.formatDate("yyyy-MM-dd", calendar.timeInMillis, false)
        )

        initDatePicker(dobDialog)

        // A missing buyer row counts as unverified; otherwise the phone in column 2 is checked
        // against the stored credentials.
        val needVerification = if (selectedRow != null) {
            mdFileController.isSameCredentials(selectedRow!![2])
        } else {
            false
        }

        if (selectedRow != null) {
            setTextIfPresent(buyerFrmDialog.findViewById<EditText>(R.id.BuyerForm2TxtName), selectedRow!![1])
            setTextIfPresent(buyerFrmDialog.findViewById<EditText>(R.id.ProfilePhTxt), selectedRow!![2])
            setTextIfPresent(buyerFrmDialog.findViewById<EditText>(R.id.BuyerForm2Txtaddress), selectedRow!![4])
        }

        if (needVerification) {
            buyerFrmDialog.findViewById<TextView>(R.id.ProfilePhLblVerified).visibility = View.VISIBLE
        } else {
            buyerFrmDialog.findViewById<TextView>(R.id.ProfilePhLblVerified).visibility = View.GONE
        }

        val saveOrVerifyLabel = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblSubmit)
        // An editable form always shows Save; otherwise a matching phone needs only Submit and any
        // other phone must Verify and Submit.
        saveOrVerifyLabel.text = FontIconCodec.shiftCharsUp(
            resources.getString(
                if (editable) R.string.btnSaveText
                else if (needVerification) R.string.btnSubmitText
                else R.string.btnVerifySubmitText)
        )
        saveOrVerifyLabel.setOnClickListener { setupOtpDialog(buyerFrmDialog, editable) }

        buyerFrmDialog.show()
    }

    private fun showSuccessDialog(message: String) {
        val dialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
        // The no-title feature must be requested before setContentView, which Android otherwise
        // rejects with an exception.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.setContentView(createSuccessDialogView())
        dialog.window!!.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        (dialog.findViewById<View>(R.id.OrderSuccessLblText) as TextView).text =
            FontIconCodec.shiftCharsUp(message)
        (dialog.findViewById<View>(R.id.OrderSuccessLblBtnOK) as TextView)
            .setOnClickListener(SuccessDialogClick(dialog))

        // Closes the dialog on its own after five seconds
        Handler(Looper.getMainLooper()).postDelayed(SuccessDialogTimeout(dialog), 5000)
        dialog.show()
    }

    private fun confirmDeleteOrder() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure to delete the whole order?").setCancelable(false)
            .setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                // The dialog is already dismissed, so a null basket simply ends here with nothing
                // deleted.
                if (orderRows == null) {
                    return@setPositiveButton
                }
                for (row in orderRows!!) {
                    if (row != null) {
                        // Column 0 holds the basket record id as text; a null or non-numeric id
                        // throws here and stops the remaining deletes.
                        mdFileController.getRepository().deleteRecord("tbl_order_basket", row[0]!!.toInt())
                    }
                }
                // Rows are reloaded from storage rather than cleared, so orderRows is null only
                // when nothing is left; then the empty-basket view replaces the list.
                reloadOrderRows()
                if (orderRows == null) {
                    onBasketCleared()
                } else {
                    orderAdapter.notifyDataSetChanged()
                }
                // Event 19 is sent after every confirmed delete, whether or not rows remain.
                getNavigator().onItemEvent(0, 19)
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
                // Restore the delete label to its normal state
                val deleteId = com.sm3.utba.R.id.OrderForm2LblBDelete
                // Tag, text and color are restored together so the label leaves delete mode.
                requireView().findViewById<TextView>(deleteId).tag = deleteLabelTag
                requireView().findViewById<TextView>(deleteId).text = FontIconCodec.shiftCharsUp(deleteLabelText)
                requireView().findViewById<TextView>(deleteId).setTextColor(deleteLabelColor)
                boldItems = false
                orderAdapter.notifyDataSetChanged()
            }
        builder.create().show()
    }

    private fun showErrorMessage(message: String?) {
        hideProgressDialog()
        // An error can arrive before any OTP dialog was created, hence the initialization check.
        if (this::otpDialog.isInitialized) {
            if (otpDialog.isShowing) {
                otpDialog.dismiss()
            }
        }
        mdFileController.showMessageDialog(
            requireActivity(), dialogWidth,
            if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo
            else R.mipmap.ic_default_logo,
            message
        )
    }

    private fun showEmptyBasket() {
        requireView().findViewById<RelativeLayout>(com.sm3.utba.R.id.OrderForm2RlMain).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(com.sm3.utba.R.id.OrderForm2RlNoDataMain).visibility = View.VISIBLE

        val noDataId = com.sm3.utba.R.id.OrderForm2LblNoData
        requireView().findViewById<TextView>(noDataId).typeface = mdFileController.getAppTypeface()
        val shoppingId = com.sm3.utba.R.id.OrderForm2LblShopping
        requireView().findViewById<TextView>(shoppingId).typeface = mdFileController.getAppTypeface()

        requireView().findViewById<TextView>(noDataId).text = FontIconCodec.shiftCharsUp("No item in cart.")
        requireView().findViewById<TextView>(shoppingId).text =
            resources.getString(R.string.btnContinueShoppingText)
        requireView().findViewById<TextView>(shoppingId).setOnClickListener { continueShopping() }
    }

    private fun showOtpDialog(requestCode: Int) {
        // Without a connection no OTP dialog is built and the stored error text is shown.
        if (!mdFileController.isConnected()) {
            showErrorMessage(errorText)
            return
        }
        // Column 2 of the buyer row is the phone; selectedRow and that column must be non-null
        // here or this throws.
        val phone = selectedRow!![2]!!
        // Phones shorter than seven characters skip the OTP flow and get an error icon on the
        // phone field instead.
        if (phone.isNotEmpty() && phone.length >= 7) {
            // The password is read only for a matching phone; otherwise the earlier value stays.
            if (mdFileController.isSameCredentials(selectedRow!![2])) {
                password = mdFileController.getCustomerPswd()
            }
            val maskedPhone = mdFileController.maskNumber(phone, "x")
            when (requestCode) {
                22 -> {
                    otpDialog = mdFileController.createOtpDialog(requireActivity(), dialogWidth)
                    val sendLabel = otpDialog.findViewById<View>(R.id.OTPLblSend)
                    // The send request targets "09" plus the normalized number, while the dialog
                    // shows only the masked form.
                    handleOtpAction(requestCode, sendLabel, maskedPhone, "09" + mdFileController.normalizePhone(phone))
                }
                23 -> {
                    otpDialog = mdFileController.createOtpCodeDialog(requireActivity(), dialogWidth)
                    showOtpInput(otpDialog, maskedPhone)
                }
                24 -> {
                    otpDialog = mdFileController.createOtpConfirmDialog(requireActivity(), dialogWidth)
                    setupOtpDialog(otpDialog, false)
                }
                else -> {
                    // With OTP enabled the send label is tagged 22, so a click starts sending;
                    // otherwise it keeps the incoming code.
                    if (mdFileController.isOtpEnabled()) {
                        otpDialog = mdFileController.createOtpDialog(requireActivity(), dialogWidth)
                        (otpDialog.findViewById<View>(R.id.OTPLblInfo) as TextView).append(maskedPhone)
                        otpDialog.findViewById<TextView>(R.id.OTPLblSend).tag = 22
                    } else {
                        otpDialog = mdFileController.createAlertDialog(
                            requireActivity(), dialogWidth, R.drawable.anc_exclamation
                        )
                        otpDialog.findViewById<TextView>(R.id.OTPLblSend).tag = requestCode
                    }
                }
            }
            (otpDialog.findViewById<View>(R.id.OTPLblSend) as TextView).setOnClickListener {
                handleOtpAction(it.tag as Int, it, maskedPhone, "09" + mdFileController.normalizePhone(phone))
            }
            otpDialog.show()
            return
        }
        requireView().findViewById<EditText>(com.sm3.utba.R.id.OrderForm2TxtPhone)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_exclamation, 0)
        mdFileController.showMessageDialog(
            requireActivity(), dialogWidth,
            if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo
            else R.mipmap.ic_default_logo,
            "Please insert correct phone number!"
        )
    }

    private fun showOtpResetDialog() {
        hideProgressDialog()
        // This path expects otpDialog to have been created already.
        if (otpDialog.isShowing) {
            otpDialog.dismiss()
        }
        otpDialog = mdFileController.createAlertDialog(requireActivity(), dialogWidth, R.drawable.anc_exclamation)
        val lblSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        // Step 25, zero retries and the current time reset the stored OTP state; tag 25 routes the
        // Back click to that step.
        mdFileController.setOtpStep(25)
        mdFileController.setOtpRetryCount(0)
        mdFileController.setOtpTimestamp(System.currentTimeMillis())
        lblSend.tag = 25
        lblSend.text = "Back"
        lblSend.setOnClickListener {
            // No phone is passed on this path.
            handleOtpAction(it.tag as Int, it, "", "")
        }
        otpDialog.show()
    }
}
