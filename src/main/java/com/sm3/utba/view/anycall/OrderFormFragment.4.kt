package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Message
import android.text.Editable
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R

/**
 * Order screen that keeps the buyer details, the basket list and the order upload together.
 */
@SuppressLint("ValidFragment")
class OrderFormFragment : Fragment(), DataSource, ItemEventListener {

    private lateinit var mdFileController: AppHelper
    private lateinit var orderAdp: SelectableAdapter
    private var selectedRow: Array<String?>? = null
    private var orderRows: Array<Array<String?>?>? = null
    private var dataLoaded = false
    private val MSG_LOADING: Int
    private val MSG_SUCCESS: Int
    private val emptyTextColor: Int
    private val MSG_FAILURE: Int
    private var companyId: String? = null

    private var dobYear = 0
    private var dobMonth = 0
    private var dobDay = 0

    /**
     * Validates the buyer dialog and saves the buyer; isEdit saves and relabels, otherwise it
     * moves on to loading or an OTP request.
     */
    private fun submitBuyerForm(parentDialog: Dialog, isEdit: Boolean) {
        val name = parentDialog.findViewById<EditText>(R.id.BuyerForm2TxtName).text.toString().trim()
        val phone = parentDialog.findViewById<EditText>(R.id.ProfilePhTxt).text.toString().trim()
        val dob = parentDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBValue).text.toString().trim()
        val address = parentDialog.findViewById<EditText>(R.id.BuyerForm2Txtaddress).text.toString().trim()
        val coords = mdFileController.getStoredLocation(requireActivity())

        if (name.isEmpty() || phone.isEmpty() || dob.isEmpty()) {
            // Marks the first empty required text field
            val emptyField = if (name.isEmpty()) {
                parentDialog.findViewById<EditText>(R.id.BuyerForm2TxtName)
            } else if (phone.isEmpty()) {
                // Buyer Phone Textbox
                parentDialog.findViewById<EditText>(R.id.ProfilePhTxt)
            } else {
                // An empty DOB with name and phone filled returns with no field marked and the
                // dialog still open.
                return
            }
            emptyField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_exclamation, 0)
            return
        }

        val phonePassed = mdFileController.normalizePhone(phone)

        // The dialog closes only after validation passes, so failed input stays editable.
        if (parentDialog.isShowing) parentDialog.dismiss()

        // Snapshot taken before the branches below reassign selectedRow.
        val currentRow = selectedRow

        if (isEdit) {
            if (currentRow == null) {
                mdFileController.localDatabase.insertRecord(arrayOf(name, phonePassed, dob,
                        coords[0].toString(), coords[1].toString(), address, "1"))
                selectedRow = mdFileController.localDatabase.loadSelectedRow()
            } else {
                // Only the edited buyer record stays marked as selected
                val record = mdFileController.localDatabase.queryRecord(phonePassed, dob, 0)
                if (record != null) {
                    mdFileController.localDatabase.updateRecord(
                            arrayOf(name, phonePassed, address, dob, coords[0].toString(), coords[1].toString()), record[0]!!)
                    // Setting the edited row to 1 and every other row to 0 keeps exactly one buyer
                    // selected.
                    mdFileController.localDatabase.updateWhere(" _id = ${record[0]}", 1)
                    mdFileController.localDatabase.updateWhere(" _id != ${record[0]}", 0)
                } else {
                    val recordId = mdFileController.localDatabase.insertRecord(
                            arrayOf(name, phonePassed, dob, coords[0].toString(), coords[1].toString(), address, 1.toString()))
                    mdFileController.localDatabase.updateWhere("_id != $recordId", 0)
                }
                selectedRow = mdFileController.localDatabase.loadSelectedRow()

                // Changing buyer details discards the pending order and every basket row with
                // status 1.
                mdFileController.localDatabase.deleteRows("tbl_order", null)
                mdFileController.localDatabase.deleteRows("tbl_order_basket", "status = 1")
                // A phone that no longer matches the stored credentials drops the saved API token,
                // which forces a new login.
                if (!mdFileController.isSameCredentials(selectedRow!![2])) {
                    mdFileController.saveApiToken(requireContext(), "", "")
                    mdFileController.dataHelper.clearToken()
                }
            }
            (findCachedView(ResourceIds.OrderInfoLblNameValue) as TextView).text = name
            (findCachedView(ResourceIds.OrderInfoLblPhValue) as TextView).text = FontIconCodec.shiftCharsUp(phonePassed)
            (findCachedView(ResourceIds.OrderInfoLblAddressValue) as TextView).text = address
        } else {
            val recordId: Long
            if (currentRow == null) {
                recordId = mdFileController.localDatabase.insertRecord(arrayOf(name, phonePassed, dob,
                        coords[0].toString(), coords[1].toString(), address, "1"))
                selectedRow = mdFileController.localDatabase.loadSelectedRow()
            } else {
                recordId = currentRow[0]!!.toLong()
            }

            // Matching credentials load directly; otherwise an OTP is requested, using the retry
            // delay.
            if (mdFileController.isSameCredentials(selectedRow!![2])) {
                showProgressDialog()
                // toInt keeps only the low 32 bits of the Long id.
                LoadTask().execute(MSG_LOADING, recordId.toInt())
            } else {
                val otpRetry = mdFileController.otpRetryDelay()
                requestOtp(otpRetry)
            }
        }
    }

    private fun setupViews() {
        // A null orderRows shows the empty basket and skips the adapter setup.
        if (orderRows == null) {
            showEmptyBasket()
        } else {
            showOrderForm()

            orderAdp = SelectableAdapter(this, this)

            with(findCachedView(ResourceIds.OrderListRecycler) as RecyclerView) {
                adapter = orderAdp
                layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
            }

            updatePriceLabels()

            if (dataLoaded) {
                bindOrderInfo()
            } else if (selectedRow != null) {
                (findCachedView(ResourceIds.OrderInfoLblNameValue) as TextView).text = selectedRow!![1]
                (findCachedView(ResourceIds.OrderInfoLblPhValue) as TextView).text = FontIconCodec.shiftCharsUp("+959" + selectedRow!![2])
                (findCachedView(ResourceIds.OrderInfoLblAddressValue) as TextView).text = selectedRow!![4]
                (findCachedView(ResourceIds.OrderInfoLblEdit) as TextView).visibility = View.VISIBLE
            }
        }
    }

    private fun setEditableState(view: EditText, state: Boolean, encoded: Int) {
        // The flag works in reverse: true makes the field non-focusable, and false makes it
        // editable.
        view.isFocusable = !state
        view.isFocusableInTouchMode = !state
        view.inputType = encoded
    }

    private fun addTextWatcher(editView: EditText) {
        editView.addTextChangedListener(EditTextWatcher(editView))
    }

    private fun initDatePicker(dialog: Dialog) {
        val dp = dialog.findViewById<DatePicker>(R.id.CalendarDialogDPicker)
        // DatePicker months are zero-based (0–11), so dobMonth is stored that way.
        dp.init(dobYear, dobMonth, dobDay) { _, year, monthOfYear, dayOfMonth ->
            // New DOB data
            dobYear = year
            dobMonth = monthOfYear
            dobDay = dayOfMonth
        }
    }

    private fun setTextIfPresent(view: EditText, content: String?) {
        // Null or empty content leaves the current text as it is.
        if (content.isNullOrEmpty()) {
            return
        }
        view.text = Editable.Factory.getInstance().newEditable(content)
        // Places the cursor after the inserted text.
        view.setSelection(view.text.toString().length)
    }

    /**
     * Outcome is reported only through message.what and message.arg1.
     */
    private fun sendOrder(message: Message) {
        if (!mdFileController.isNetworkConnected()) {
            // Nothing is uploaded or saved when offline.
            message.what = MSG_FAILURE
            return
        }

        // Sized to every row; rows skipped below stay null at their index.
        val orderItems = arrayOfNulls<Array<String?>>(orderRows!!.size)

        val preOrderCode = resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID).toString()
        val preOrderKeyword = resources.getString(R.string.preOrderKeyForClientNote)
        val preOrderContent = resources.getString(R.string.preOrderSeparatorForClientNote)
        var preOrderNote = ""

        for ((itemIndex, itemRow) in orderRows!!.withIndex()) {
            val itemInfo = itemRow!!
            if (itemInfo[3]!!.toInt() >= 1) {
                val rightCount = if (itemInfo[11].isNullOrEmpty()) true else mdFileController.isPromoActive(itemInfo[11]!!)
                // Sends "0" unless column 13 is at least 1 and the promo is active or absent. For
                // example, "0.5" sends "0", and "1200" with an active promo sends "1200".
                val promoPrice = if (itemInfo[13].isNullOrEmpty() || itemInfo[13]?.toDouble()!! < 1 || !(itemInfo[13]?.toDouble()!! > 0 && rightCount)) "0" else itemInfo[13]
                orderItems[itemIndex] = arrayOf(itemInfo[1], itemInfo[3], promoPrice, itemInfo[4], itemInfo[6], itemInfo[10])
                // Several pre-order items are joined with newlines into one client note.
                if (itemInfo[12] == preOrderCode) preOrderNote = "${if (preOrderNote.isNotEmpty()) "$preOrderNote\n" else preOrderNote}$preOrderKeyword ${itemInfo[9]} $preOrderContent ${itemInfo[2]}"
            }
        }

        // Location Data
        var locationData = mdFileController.getStoredLocation(requireActivity()).contentToString()

        // contentToString gives "[1.5, 2.5]"; stripping the brackets sends "1.5, 2.5".
        if (locationData.startsWith("[")) locationData = locationData.substring(locationData.indexOf('[') + 1)
        if (locationData.endsWith("]")) locationData = locationData.substring(0, locationData.indexOf(']'))

        val orderInfo = arrayOfNulls<String>(7)
        orderInfo[0] = companyId
        orderInfo[1] = selectedRow!![1]
        orderInfo[2] = "09" + selectedRow!![2]
        orderInfo[3] = selectedRow!![3]
        orderInfo[4] = selectedRow!![4]
        orderInfo[5] = locationData
        orderInfo[6] = preOrderNote

        // Request to backend and get response
        val result = mdFileController.dataHelper.uploadBasket("${mdFileController.apiUrl}${resources.getString(R.string.apiFolderCustomer)}${resources.getString(R.string.urlPropertyProductOrder)}", orderItems, orderInfo)

        // A null result or a first value below 1 keeps the items saved locally and leaves the
        // basket as it is.
        if (result == null) {
            message.arg1 = emptyTextColor
            saveAllOrderItems()
            return
        } else {
            if (result[0].toInt() < 1) {
                message.arg1 = emptyTextColor
                saveAllOrderItems()
                return
            }
            message.arg1 = MSG_SUCCESS
        }

        // Reached only after a successful upload.
        clearBasket(result)
    }
}
