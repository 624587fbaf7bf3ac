package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Message
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.anycall.R

@SuppressLint("ValidFragment")
class OrderFormFragment(private val pageType: Int, private val pageIndex: Int) : Fragment(), DataSource, ItemEventListener {
    private var currentIndex = 0
    private var dialogWidth = 0
    private var isUpdated = false
    private lateinit var mdFileController: AppHelper
    private lateinit var orderAdapter: SelectableAdapter
    private lateinit var pDialog: Dialog
    private lateinit var confirmDialog: Dialog
    private lateinit var buyerFrmDialog: Dialog
    private lateinit var messageDialog: Dialog
    private lateinit var orderEditDialog: Dialog
    private var maxCountDialog: Dialog? = null
    private var pdChgDialog: Dialog? = null
    private var iconDrawable: Drawable? = null
    private var orderRows: Array<Array<String?>?>? = null
    private var customerInfo: Array<String?>? = null
    private var orderId: String? = null
    private var companyId: String? = null
    private var infoText: String? = null
    private var statusText: String? = null
    private var password: String? = null

    private fun showOrderEditDialog(position: Int) {
        if (!::orderEditDialog.isInitialized) {
            setupOrderEditDialog()
        }
        val item = orderRows!![position]!!
        // Column 11 holds the key used to look up the quantity limit
        val limitInfo = if (item[11]!!.length > 0) mdFileController.getOrderLimit(item[11]!!) else null
        // With no limit record the item counts as limited, but maxQty stays 0, which the increase
        // handler treats as unlimited. A record marked not limited also leaves maxQty at 0.
        val isLimited = if (limitInfo != null) limitInfo[0] as Boolean else true
        val maxQty = if (limitInfo != null && isLimited) limitInfo[1] as Int else 0
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblTitle).text = FontIconCodec.convert(item[2])
        val lblQty: TextView = orderEditDialog.findViewById(R.id.OrderItem2LblQty)
        lblQty.text = item[3]
        val txtComment: EditText = orderEditDialog.findViewById(R.id.OrderItem2TxtNote)
        // The reused dialog still holds the last item's note, so it is cleared before the new
        // note, if any, is filled in.
        txtComment.text.clear()
        if (!item[6].isNullOrEmpty()) {
            txtComment.text = Editable.Factory.getInstance().newEditable(item[6])
            // Puts the cursor after the existing note.
            txtComment.setSelection(item[6]!!.length)
        }
        // Listeners are rebound on every call so they capture this call's position, lblQty and
        // maxQty, even though the dialog itself is reused.
        orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnCancel).setOnClickListener {
            orderEditDialog.dismiss()
        }
        val btnSave = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave)
        btnSave.setOnClickListener {
            orderEditDialog.dismiss()
            val qty = lblQty.text.toString()
            val comment = txtComment.text.toString()
            // A quantity below 1 removes the item from the basket
            if (qty.toInt() < 1) {
                // The row is read from orderRows before loadOrderRows replaces it, because
                // position indexes the array as it was when the dialog opened.
                mdFileController.getDataRepository().deleteRow("tbl_order_basket", orderRows!![position]!![0]!!.toInt())
            } else {
                mdFileController.getDataRepository().updateBasketItem(orderRows!![position]!![0]!!, arrayOf(comment, qty))
            }
            loadOrderRows()
            // loadOrderRows leaves orderRows null once the basket has no rows, so the list is
            // swapped for the empty-basket view.
            if (orderRows == null) {
                showEmptyBasket()
            } else {
                orderAdapter.notifyDataSetChanged()
            }
            btnSave.setTag(R.id.id_item_info, position)
            navigator.onItemEvent(0, 19)
        }
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblInc).setOnClickListener {
            val qtyText = lblQty.text.toString().trim()
            // A blank label counts as 0, so the first tap sets the quantity to 1.
            val newQty = (if (!qtyText.isNullOrEmpty()) qtyText.toInt() else 0) + 1
            // A limit below 1 means no limit
            if (1 > maxQty || newQty <= maxQty) {
                lblQty.text = newQty.toString()
            } else {
                showMaxCountDialog()
            }
        }
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblDec).setOnClickListener(QtyDecreaseListener(lblQty))
        orderEditDialog.show()
    }

    private fun showOrderInfo() {
        if (orderId == null) {
            return
        }
        val info = mdFileController.getDataRepository().getOrderInfo(orderId!!)
        if (info != null) {
            // The order number is the part after the first ':'
            val orderNo: String = if (Regex(":").containsMatchIn(info[1]!!)) {
                info[1]!!.substring(info[1]!!.indexOf(":") + 1, info[1]!!.length)
            } else {
                info[1] ?: ""
            }
            val status = info[6]!!.toInt()
            val cancelText = resources.getString(R.string.btnCancelText)
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblNameValue) as TextView).text = customerInfo!![1]
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblOrderIDValue) as TextView).text = orderNo.trim()
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblOrderStatusValue) as TextView).text = if (status == 6) cancelText else info[7]
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblPhValue) as TextView).text = FontIconCodec.convert(info[2])
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblAddressValue) as TextView).text = info[3]
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblUpdateTimeValue) as TextView).text = FontIconCodec.convert(info[4])
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLblEdit) as TextView).visibility = View.GONE
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLlOrderID) as LinearLayout).visibility = View.VISIBLE
            (findCachedViewById(com.sm3.utba.R.id.OrderInfoLlOrderStatus) as LinearLayout).visibility = View.VISIBLE
            // The order holder is shown only for status 1 or 2.
            if (status != 1 && status != 2) {
                (findCachedViewById(com.sm3.utba.R.id.OrderForm2RlOrderHolder) as RelativeLayout).visibility = View.GONE
            } else {
                (findCachedViewById(com.sm3.utba.R.id.OrderForm2RlOrderHolder) as RelativeLayout).visibility = View.VISIBLE
                (findCachedViewById(com.sm3.utba.R.id.OrderForm2LblOrder) as TextView).text = FontIconCodec.convert(cancelText)
            }
        }
    }

    private fun showProductChangeDialog(message: Message?, info: String?) {
        // Built once and reused; only the info text is refreshed on each call.
        if (pdChgDialog == null) {
            pdChgDialog = mdFileController.createMessageDialog(requireActivity(), dialogWidth, 0, "", false)
            val lblTitle = pdChgDialog!!.findViewById<TextView>(R.id.OTPLblTitle)
            lblTitle.text = FontIconCodec.convert("Product Changes")
            lblTitle.visibility = View.VISIBLE
            val lblSend = pdChgDialog!!.findViewById<TextView>(R.id.OTPLblSend)
            lblSend.text = FontIconCodec.convert(resources.getString(R.string.btnOKText))
            lblSend.setOnClickListener {
                if (pdChgDialog!!.isShowing) {
                    pdChgDialog!!.dismiss()
                }
            }
        }
        pdChgDialog!!.findViewById<TextView>(R.id.OTPLblInfo).text = FontIconCodec.convert(info)
        if (!pdChgDialog!!.isShowing) {
            pdChgDialog!!.show()
        }
    }

    private fun showMaxCountDialog() {
        if (maxCountDialog == null) {
            val icon = if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant))
                R.drawable.anc_exclamation else R.mipmap.ic_default_logo
            val text = resources.getString(R.string.promoMaxCountReachText)
            maxCountDialog = mdFileController.createMessageDialog(requireActivity(), dialogWidth, icon, text, true)
        }
        if (!maxCountDialog!!.isShowing) {
            maxCountDialog!!.show()
        }
    }

    private fun showProgressDialog() {
        if (!::pDialog.isInitialized) {
            val text = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            pDialog = mdFileController.createWaitDialog(requireActivity(), text,
                    resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                    resources.getInteger(R.integer.waitScreenType))
        } else {
            // Repeated calls do not show the dialog a second time.
            if (!pDialog.isShowing) {
                pDialog.show()
            }
        }
    }

    private fun hideProgressDialog() {
        // Does nothing if no progress dialog has been built yet.
        if (::pDialog.isInitialized) {
            if (pDialog.isShowing) {
                pDialog.dismiss()
            }
        }
    }

    private fun updateCustomerInfo(phone: String) {
        // A password is made only when none is set yet, so repeated calls send the same one.
        if (password.isNullOrEmpty()) {
            password = mdFileController.generateRandomString(20, 20)
        }
        val name = customerInfo!![1]!!
        val url = mdFileController.getBaseUrl() + resources.getString(R.string.apiFolderCustomer) +
                resources.getString(R.string.urlPropertyUpdateCustomerInfo)
        // Keys and values are paired by position, so both arrays must keep the same order.
        val params = mdFileController.getJsonHelper()
                .buildJson(arrayOf(resources.getString(R.string.urlParam_companyID),
                        resources.getString(R.string.jsonParam_name),
                        resources.getString(R.string.urlParam_phoneCustomerCreate),
                        resources.getString(R.string.urlParam_password)), arrayOf(companyId, name, phone, password))
        // The network call runs on a new thread so the UI thread is not blocked.
        Thread(UpdateCustomerInfoTask(this, url, params, phone)).start()
    }

    private fun saveOrderRows() {
        if (orderRows == null) {
            return
        }
        for (row in orderRows!!) {
            if (row != null) {
                // Writes the note (column 6) and quantity (column 3) in the same order the save
                // button uses.
                mdFileController.getDataRepository().updateBasketItem(row[0]!!, arrayOf(row[6], row[3]))
            }
        }
    }

    private fun verifyOtp(dialog: Dialog, phone: String, code: String) {
        val actionCode = mdFileController.getActionCode()
        var url = resources.getString(R.string.apiFolderOpen)
        // Action 29 is the password reset flow
        url += if (actionCode == 29) {
            resources.getString(R.string.urlPropertyResetPswdOTPVerify)
        } else {
            resources.getString(R.string.urlPropertyOTPVerify)
        }
        val params = mdFileController.getJsonHelper()
                .buildJson(arrayOf(resources.getString(R.string.urlParam_companyID),
                        resources.getString(R.string.urlParam_phoneCustomerCreate),
                        resources.getString(R.string.urlParam_code)), arrayOf(companyId, phone, code))
        // The wait dialog is raised before the verification thread starts.
        showProgressDialog()
        Thread(VerifyOtpTask(this, url, params, actionCode, phone, dialog)).start()
    }

}
