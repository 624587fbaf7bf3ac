/*
 * Shows the basket rows from the local database as an editable order list, lets the user change
 * each line's quantity and note, and uploads the order. onCreate runs OrderTask with taskLoad; its
 * background step fills items and companyInfo, and onPostExecute then builds the list in
 * setupList. Tapping the order label either runs taskOrder at once when a customer row was loaded,
 * or first opens the buyer form, whose submit inserts a customer and runs taskSubmit. Both upload
 * codes go through sendOrderRequest, which reports its outcome in arg1 of the task's Message,
 * after which the activity shows a toast and finishes. Rows are string arrays read by fixed index,
 * and items and companyInfo are written by the background task and read on the UI thread.
 */
package com.sm3.utba.uiV1

import android.app.Dialog
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.helper.AppHelper
import app.font.FontIconCodec
import app.webview.DividerItemDecoration
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import java.util.Calendar

/**
 * Acts as its own row source and click listener: SelectableAdapter calls back into getCount2,
 * createViewHolder, bindViewHolder and onItemEvent on this activity.
 */
class ProductOrder : AppCompatActivity(), DataSource, ItemEventListener {

    /**
     * Assigned in setupViews, which onCreate calls before any task starts; any earlier use throws
     * because the property is lateinit.
     */
    private lateinit var mdFileController: AppHelper
    /**
     * One string array per basket line. Indices used here are 0 basket row id, 2 display name, 3
     * quantity, 4 unit price, 5 discount percent, 6 note, 7 line total and 8 line discount, plus
     * 1, 10 and 13, which are only sent in the upload.
     */
    private var items: Array<Array<String?>?>? = null
    /**
     * Null after loading means no customer row exists, and the order label then opens the buyer
     * form. Index 0 is stored with each saved order row and indices 1 to 4 go into the upload.
     */
    private var companyInfo: Array<String?>? = null
    private var progressDialog: Dialog? = null
    private lateinit var orderEditDialog: Dialog
    private var itemType: String? = null
    /**
     * Colour for the leading quantity part of each row's price text in bindViewHolder.
     */
    private var grayColor: Int = 0
    /**
     * The date picked in the calendar dialog; month is zero-based as in Calendar and DatePicker.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private var useSingleIcon: Boolean = false

    /**
     * These codes are passed to OrderTask and copied into Message.what. On upload, arg1 is set to
     * taskOrder for success or to resultFail for failure.
     */
    private val taskLoad = 1
    private val taskSubmit = 2
    private val taskOrder = 3
    private val resultFail = 4

    /**
     * Example: rows with totals 1000 and 500 and discounts 100 and 0 show "- 100 Ks" and a total
     * of 1400.
     */
    private fun updateTotals() {
        val totalDiscountValue = sumDiscount()
        val tvTotalDiscount = findViewById<TextView>(R.id.OrderFormLblDiscountPrice)
        tvTotalDiscount.text = FontIconCodec.shiftCharsUp("- ${mdFileController.formatMoney(totalDiscountValue)} Ks")

        val tvTotal = findViewById<TextView>(R.id.OrderFormLblTotalPrice)
        val totalValue = sumPrice() - totalDiscountValue
        tvTotal.text = FontIconCodec.shiftCharsUp("${mdFileController.formatMoney(totalValue)} Ks")
    }

    /**
     * Every row must be non-null and hold a number in index 8; a null or non-numeric value throws.
     */
    private fun sumDiscount(): Double {
        return items!!.sumOf { it!![8]!!.toDouble() }
    }

    private fun sumPrice(): Double {
        return items!!.sumOf { it!![7]!!.toDouble() }
    }

    /**
     * Must run before anything that touches mdFileController, which is why onCreate calls it
     * before the first task.
     */
    private fun setupViews() {
        mdFileController = MDApplication.getDatabaseFor(this)
        val sdkVersion = Build.VERSION.SDK_INT

        grayColor = if (sdkVersion >= Build.VERSION_CODES.M) {
            ContextCompat.getColor(this, R.color.color_comment_gray)
        } else {
            @Suppress("DEPRECATION")
            resources.getColor(R.color.color_comment_gray)
        }

        // Only below API 26 do the labels get the typeface from getZawgyiTypeface.
        if (sdkVersion < Build.VERSION_CODES.O) {
            findViewById<TextView>(R.id.OrderFormLblItemName).typeface = mdFileController.getZawgyiTypeface()
            findViewById<TextView>(R.id.OrderFormLblPrice).typeface = mdFileController.getZawgyiTypeface()
            findViewById<TextView>(R.id.OrderFormLblDiscount).typeface = mdFileController.getZawgyiTypeface()
            findViewById<TextView>(R.id.OrderFormLblDiscountPrice).typeface = mdFileController.getZawgyiTypeface()
            findViewById<TextView>(R.id.OrderFormLblTotal).typeface = mdFileController.getZawgyiTypeface()
            findViewById<TextView>(R.id.OrderFormLblTotalPrice).typeface = mdFileController.getZawgyiTypeface()
            findViewById<TextView>(R.id.OrderFormLblOrder).typeface = mdFileController.getZawgyiTypeface()
        }

        // companyInfo comes from the load task, so the choice between the buyer form and a direct
        // upload depends on whether a customer row was found then.
        findViewById<TextView>(R.id.OrderFormLblOrder).setOnClickListener {
            if (companyInfo == null)
                buildBuyerDialog()
            else {
                showWait()
                OrderTask().execute(taskOrder)
            }
        }
    }

    /**
     * Starts the picker at the current year, month and day fields and writes each change back to
     * them. The OK handler in buildBuyerDialog reads those fields.
     */
    private fun setupDatePicker(calendarDialog: Dialog) {
        val datePicker = calendarDialog.findViewById<DatePicker>(R.id.CalendarDialogDPicker)
        datePicker.init(year, month, day) { _, year, monthOfYear, dayOfMonth ->
            this.year = year
            this.month = monthOfYear
            this.day = dayOfMonth
        }
    }

    /**
     * Built once, on the first row tap, and reused for every row. It reuses the order_item row
     * layout with its display part hidden and its edit part shown; showItemEditDialog binds data
     * and listeners on each opening.
     */
    private fun createItemEditDialog() {
        orderEditDialog = Dialog(this, R.style.CustomDialogTheme)
        orderEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        orderEditDialog.setContentView(R.layout.order_item)

        // The Save handler sets the row position as a tag on the Save button, and this listener
        // refreshes that row and the totals. The tag is never cleared, so after one save, later
        // dismissals also refresh that row.
        orderEditDialog.setOnDismissListener {
            val save = orderEditDialog.findViewById<Button>(R.id.OrderItemEditBtnSave)!!
            val index = save.getTag(R.id.id_item_info)
            if (index!=null) {
                val recyclerView = findViewById<RecyclerView>(R.id.OrderFormRCV)
                val adapter = recyclerView!!.adapter!!
                adapter.notifyItemChanged(index as Int)
                updateTotals()
            }
        }

        orderEditDialog.findViewById<LinearLayout>(R.id.OrderItemLlShow)!!
            .visibility = View.GONE
        orderEditDialog.findViewById<LinearLayout>(R.id.OrderItemLlEditInfo)!!
            .visibility = View.VISIBLE
        val tvTitle = orderEditDialog.findViewById<TextView>(R.id.OrderItemLblTitle)!!
        tvTitle.visibility = View.VISIBLE

        val tvIncrease = orderEditDialog.findViewById<TextView>(R.id.OrderItemLblInc)
        val tvDecrease = orderEditDialog.findViewById<TextView>(R.id.OrderItemLblDec)
        val txtQty = orderEditDialog.findViewById<TextView>(R.id.OrderItemLblQty)

        val txtNote = orderEditDialog.findViewById<EditText>(R.id.OrderItemTxtNote)

        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion < Build.VERSION_CODES.O) {
            tvTitle.typeface = mdFileController.getZawgyiTypeface()
            tvIncrease.typeface = mdFileController.getZawgyiTypeface()
            tvDecrease.typeface = mdFileController.getZawgyiTypeface()
            txtQty.typeface = mdFileController.getZawgyiTypeface()
        }
        // The note field keeps the default typeface on every API level.
        txtNote.typeface = null

        // Both buttons get the typeface on all API levels, unlike the labels above.
        val cancelBtn = orderEditDialog.findViewById<Button>(R.id.OrderItemEditBtnCancel)!!
        cancelBtn.typeface = mdFileController.getZawgyiTypeface()

        val saveBtn = orderEditDialog.findViewById<Button>(R.id.OrderItemEditBtnSave)!!
        saveBtn.typeface = mdFileController.getZawgyiTypeface()
    }

    /**
     * Name, phone and date are required and address is optional. The submit handler has already
     * dismissed the form, so after the toast the user must tap the order label again to reopen it.
     */
    private fun validateAndSubmitBuyer(buyerDialog: Dialog) {

        val txtName = buyerDialog.findViewById<EditText>(R.id.BuyerFormTxtName)
        val txtPhone = buyerDialog.findViewById<EditText>(R.id.BuyerFormTxtPhone)
        val tvDOB = buyerDialog.findViewById<TextView>(R.id.BuyerFormLblDOBValue)
        val txtAddress = buyerDialog.findViewById<EditText>(R.id.BuyerFormTxtaddress)

        val name = txtName.text.toString().trim()
        val phone = txtPhone.text.toString().trim()
        val dateOfBirth = tvDOB.text.toString().trim()
        val address = txtAddress.text.toString().trim()

        if (name.isEmpty() || phone.isEmpty() || dateOfBirth.isEmpty()) {
            Toast.makeText(
                this, "Please insert the require fields!",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The returned id is passed to taskSubmit, which deletes every other buyer row and loads
        // this one as companyInfo.
        val buyerId = mdFileController.getLocalDatabase().insertCustomer(
            arrayOf(
                name, phone, dateOfBirth, "", "",
                address, "1"
            )
        )
        showWait()
        OrderTask().execute(taskSubmit, buyerId.toInt())

    }

    /**
     * Runs on the background thread and reports only through response.arg1. Rows with quantity
     * below 1 are skipped but keep their slot, so rawItems has the same length with null gaps;
     * quantities 2, 0 and 1 give [row0, null, row2].
     */
    private fun sendOrderRequest(response: Message) {
        if (items == null) {
            response.arg1 = resultFail
            return
        }
        val rawItems = arrayOfNulls<Array<String?>>(items!!.size)
        for (index in items!!.indices) {
            val currItem = items!![index]!!
            if (currItem[3]!!.toInt() < 1)
                continue
            // Sent only when present and at least 1; "5" is sent as "5", while "0.5" or an empty
            // value is sent as "0".
            val discount = currItem[13]
            val currValues = arrayOf(
                currItem[1],
                currItem[3],
                if (!discount.isNullOrEmpty() && !(discount.toDouble() < 1)) discount else "0",
                currItem[4],
                currItem[6],
                currItem[10]
            )
            rawItems[index] = currValues
        }
        // contentToString wraps the array in brackets, which are stripped here; "[x, y]" becomes
        // "x, y".
        val storedLocation = mdFileController.getStoredLocation(this)
        var location = storedLocation.contentToString()
        if (location.startsWith("[")) {
            location = location.substring(location.indexOf('[') + 1)
        }
        if (location.endsWith("]")) {
            location = location.substring(0, location.indexOf(']'))
        }

        // Holds the company ID resource, buyer fields 1 to 4, the location text and an empty last
        // value.
        val customerData = arrayOf(
            resources.getString(R.string.companyID),
            companyInfo!![1],
            companyInfo!![2],
            companyInfo!![3],
            companyInfo!![4],
            location,
            ""
        )

        val productHelper = mdFileController.getDataHelper()
        // The endpoint is the API base URL followed by two string resources.
        val finalResponse = productHelper.uploadBasket(
            mdFileController.getApiUrl() +
                    resources.getString(R.string.apiFolderOpen) +
                    resources.getString(R.string.urlPropertyProductOrder), rawItems, customerData
        )

        if (finalResponse != null) {
            // The first response value must parse as an integer. A value below 1 counts as
            // failure, and the rows are written back to the basket as they are.
            val orderId = finalResponse[0].toInt()
            if (orderId < 1) {
                response.arg1 = resultFail
                releaseItems()
                return
            }
            response.arg1 = taskOrder
            // The first three response values are stored with every sent row. Rows are written
            // back unchanged on the failure paths instead.
            saveItems(finalResponse)

        } else {
            response.arg1 = resultFail
            releaseItems()
        }
    }

    /**
     * With no loaded rows the adapter is cleared, and the totals and order label are left
     * untouched.
     */
    private fun setupList() {
        if (items == null) {
            val homeRecyclerView = findViewById<RecyclerView>(R.id.OrderFormRCV)
            homeRecyclerView.adapter = null
            return
        }
        val orderRecyclerView = findViewById<RecyclerView>(R.id.OrderFormRCV)
        val itemAdapter = SelectableAdapter(this, this)
        orderRecyclerView.adapter = itemAdapter

        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        orderRecyclerView.layoutManager = mLayoutManager
        val sdkVersion = Build.VERSION.SDK_INT

        val colorList: Int
        if (sdkVersion >= Build.VERSION_CODES.M)
            colorList = ContextCompat.getColor(this, R.color.color_list_bg)
        else
            @Suppress("DEPRECATION")
            colorList = orderRecyclerView.resources.getColor(R.color.color_list_bg)

        // Screens wider than 480 pixels get dividers of 4 with a start of 40; for example, 720
        // gives 4 and 40, while 480 gives 2 and 20.
        val currWidth = orderRecyclerView.resources.displayMetrics.widthPixels
        var widthDivider = 2
        var widthDividerStart = 20
        if (currWidth > 480) {
            widthDivider = 4
            widthDividerStart = 40
        }

        orderRecyclerView.addItemDecoration(
            DividerItemDecoration(
                this, colorList,
                widthDivider, widthDividerStart
            )
        )
        // Totals are filled only once the rows are loaded, because sumPrice needs items.
        updateTotals()
        // In single-icon mode the order label is hidden and onItemEvent ignores taps, so the list
        // can only be viewed.
        if (useSingleIcon) {
            val btnOrder = findViewById<TextView>(R.id.OrderFormLblOrder)!!
            btnOrder.visibility = View.GONE
        }
    }

    /**
     * Resets the picked date to today on each opening. The input fields are set to 30 percent of
     * the first screen size value; for example, 1080 gives 324.
     */
    private fun buildBuyerDialog() {

        val deviceWidth = mdFileController.getScreenSize()[0]
        val screenWidth = deviceWidth * 30 / 100
        val utcCalendar = Calendar.getInstance()
        utcCalendar.timeInMillis = System.currentTimeMillis()
        year = utcCalendar[Calendar.YEAR]
        month = utcCalendar[Calendar.MONTH]
        day = utcCalendar[Calendar.DAY_OF_MONTH]

        val buyerDialog = Dialog(this, R.style.CustomDialogTheme)
        // Window features must be requested before setContentView, so this order is required.
        buyerDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        buyerDialog.setContentView(R.layout.buyer_form)

        val calendarDialog = Dialog(this, R.style.CustomDialogTheme)
        calendarDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        calendarDialog.setContentView(R.layout.calendar_dialog)

        val txtName = buyerDialog.findViewById<EditText>(R.id.BuyerFormTxtName)
        val txtPhone = buyerDialog.findViewById<EditText>(R.id.BuyerFormTxtPhone)
        val txtAddress = buyerDialog.findViewById<EditText>(R.id.BuyerFormTxtaddress)
        val tvDOB = buyerDialog.findViewById<TextView>(R.id.BuyerFormLblDOBValue)
        val tvSubmit = buyerDialog.findViewById<TextView>(R.id.BuyerFormLblSubmit)

        val tvOk = calendarDialog.findViewById<TextView>(R.id.CalendarDialogLblOK)
        val tvCancel = calendarDialog.findViewById<TextView>(R.id.CalendarDialogLblCancel)

        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion < Build.VERSION_CODES.O) {
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblName).typeface =
                mdFileController.getZawgyiTypeface()
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblNameStar).typeface =
                mdFileController.getZawgyiTypeface()
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblPhone).typeface =
                mdFileController.getZawgyiTypeface()
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblPhStar).typeface =
                mdFileController.getZawgyiTypeface()
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblDOB).typeface =
                mdFileController.getZawgyiTypeface()
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblDOBStar).typeface =
                mdFileController.getZawgyiTypeface()
            buyerDialog.findViewById<TextView>(R.id.BuyerFormLblAddress).typeface =
                mdFileController.getZawgyiTypeface()
            tvSubmit.typeface = mdFileController.getZawgyiTypeface()
            txtName.typeface = mdFileController.getZawgyiTypeface()
            txtPhone.typeface = mdFileController.getZawgyiTypeface()
            tvDOB.typeface = mdFileController.getZawgyiTypeface()
            txtAddress.typeface = mdFileController.getZawgyiTypeface()
            tvOk.typeface = mdFileController.getZawgyiTypeface()
            tvCancel.typeface = mdFileController.getZawgyiTypeface()
        }
        // The calendar can be closed only through its OK or Cancel labels, not by Back or an
        // outside tap.
        calendarDialog.setCancelable(false)
        calendarDialog.setCanceledOnTouchOutside(false)

        setupDatePicker(calendarDialog)

        txtName.layoutParams.width = screenWidth
        txtPhone.layoutParams.width = screenWidth
        tvDOB.layoutParams.width = screenWidth
        txtAddress.layoutParams.width = screenWidth
        tvDOB.setText(
            FontIconCodec.shiftCharsUp(
                mdFileController.formatDate(
                    "yyyy-MM-dd", utcCalendar.timeInMillis, false
                )
            )
        )

        tvDOB.setOnClickListener { calendarDialog.show() }
        tvSubmit.setOnClickListener {
            buyerDialog.dismiss()
            validateAndSubmitBuyer(buyerDialog)
        }

        buyerDialog.setCancelable(false)
        buyerDialog.setCanceledOnTouchOutside(false)
        buyerDialog.show()

        tvCancel.setOnClickListener { calendarDialog.dismiss() }
        // Builds the date from the picked fields at hour 10 and shows it as yyyy-MM-dd. Cancel
        // leaves the shown date unchanged.
        tvOk.setOnClickListener {
            utcCalendar.set(year, month, day)
            utcCalendar.set(Calendar.HOUR_OF_DAY, 10)
            tvDOB.setText(
                FontIconCodec.shiftCharsUp(
                    mdFileController.formatDate(
                        "yyyy-MM-dd", utcCalendar.timeInMillis, false
                    )
                )
            )
            calendarDialog.dismiss()
        }
    }

    /**
     * Opens the shared edit dialog for one row. Save writes the quantity, note, line total and,
     * when a percent is set, the line discount back into items.
     */
    private fun showItemEditDialog(position: Int) {
        if (!(::orderEditDialog.isInitialized))
            createItemEditDialog()
        val currItemInfo = items!![position]!!
        val tvTitle = orderEditDialog.findViewById<TextView>(R.id.OrderItemLblTitle)!!
        tvTitle.text = FontIconCodec.shiftCharsUp(currItemInfo[2])
        val txtQty = orderEditDialog.findViewById<TextView>(R.id.OrderItemLblQty)
        txtQty.text = currItemInfo[3]
        val tvComment = orderEditDialog.findViewById<EditText>(R.id.OrderItemTxtNote)
        // Cleared first so a note from the previously edited row does not remain when this row has
        // none.
        tvComment.text.clear()
        if (!currItemInfo[6].isNullOrEmpty()) {
            tvComment.setText(Editable.Factory.getInstance().newEditable(currItemInfo[6]))
            tvComment.setSelection(currItemInfo[6]!!.length)
        }

        val cancelBtn = orderEditDialog.findViewById<Button>(R.id.OrderItemEditBtnCancel)
        // Listeners are replaced on every opening so their closures use this call's position and
        // row.
        cancelBtn.setOnClickListener { orderEditDialog.dismiss() }

        val saveBtn = orderEditDialog.findViewById<Button>(R.id.OrderItemEditBtnSave)
        saveBtn.setOnClickListener {
            orderEditDialog.dismiss()
            val qty = txtQty.text.toString()
            items!![position]!![3] = qty
            items!![position]!![6] = tvComment.text.toString()
            // currItemInfo is the same array as items[position]. With unit price "1500" and
            // quantity 3, index 7 becomes "4500.0"; with a percent of "10", index 8 becomes
            // "450.0". With no positive percent, index 8 keeps its previous value.
            items!![position]!![7] = (currItemInfo[4]!!.toDouble() * qty.toInt()).toString()
            if (!currItemInfo[5].isNullOrEmpty() && currItemInfo[5]!!.toDouble() > 0) {
                items!![position]!![8] =
                    (items!![position]!![7]!!.toDouble() * currItemInfo[5]!!.toDouble() / 100).toString()
            }
            saveBtn.setTag(R.id.id_item_info, position)
        }
        // An empty quantity counts as 0, so the first tap gives 1.
        orderEditDialog.findViewById<TextView>(R.id.OrderItemLblInc).setOnClickListener {
            var qty = txtQty.text.toString().trim()
            var currValue = if (qty.isNotEmpty()) qty.toInt() else 0
            currValue++
            qty = currValue.toString()
            txtQty.text = qty
        }
        // Stops at 0. A line at 0 is left out of the upload and written back to the basket by
        // saveItems.
        orderEditDialog.findViewById<TextView>(R.id.OrderItemLblDec).setOnClickListener {
            var qty = txtQty.text.toString().trim()
            var currValue = if (qty.isNotEmpty()) qty.toInt() else 0
            currValue--
            qty = if (currValue > 0) {
                currValue.toString()
            } else {
                "0"
            }
            txtQty.text = qty
        }
        orderEditDialog.show()
    }

    /**
     * The first call builds the dialog with the first PleaseWaitLabels entry; later calls show the
     * same dialog again.
     */
    private fun showWait() {
        if (progressDialog == null) {
            val savingText = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            progressDialog = mdFileController.showWaitDialog(
                this, savingText,
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(R.integer.waitScreenType)
            )
        } else {
            progressDialog!!.show()
        }
    }

    /**
     * Needs showWait to have run first; every task launch in this class calls it just before.
     */
    private fun dismissWaitDialog() {
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Writes each row's note and quantity back to its basket row by id. It runs on Back and on
     * every upload failure, so edits are kept when no order is saved.
     */
    private fun releaseItems() {
        if (items == null) return
        for (item in items!!) {
            if (item == null) continue
            mdFileController.getLocalDatabase().updateBasketItem(item[0]!!, arrayOf(item[6], item[3]))
        }
    }

    /**
     * For each sent row, stores the first three response values, "1", the customer's index 0, the
     * note and the quantity under the row's basket id.
     */
    private fun saveItems(otpCodes: Array<String>) {
        for (item in items!!) {
            if (item == null) continue
            // A line at 0 was not sent: it stays in the basket, as Back leaves it.
            if (item[3]!!.toInt() < 1) {
                mdFileController.getLocalDatabase().updateBasketItem(item[0]!!, arrayOf(item[6], item[3]))
                continue
            }
            val insertData = arrayOf(
                otpCodes[0],
                otpCodes[1],
                otpCodes[2],
                "1",
                companyInfo!![0]!!,
                item[6]!!,
                item[3]!!
            )
            mdFileController.getLocalDatabase().saveOrderItem(insertData, item[0]!!.toInt())
        }
    }

    /**
     * Opens the edit dialog for the tapped row unless single-icon mode is on.
     */
    override fun onItemEvent(
        position: Int,
        actionId: Int,
        holder: ClickableViewHolder,
        parentAdapter: SelectableAdapter
    ) {
        if (useSingleIcon) return
        showItemEditDialog(position)
    }

    /**
     * Long presses are not handled, so false is returned.
     */
    override fun onItemLongEvent(
        position: Int,
        actionId: Int,
        holder: ClickableViewHolder,
        parentAdapter: SelectableAdapter
    ): Boolean {
        return false
    }

    /**
     * Rows use the same order_item layout that the edit dialog reuses.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val itemView = layoutInflater.inflate(
            R.layout.order_item,
            parent, false
        )
        return ItemViewHolder(itemView)
    }

    /**
     * Zero until the load task has set items.
     */
    override fun getCount2(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * The text is "x <qty>  <price> Ks", and the gray span runs from 0 to the first double space;
     * for quantity 3 that covers "x 3".
     */
    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        val viewHolder = holder as ItemViewHolder
        val onePrdInfo = items!![position]!!
        viewHolder.itemNameView.text = FontIconCodec.shiftCharsUp(onePrdInfo[2])
        val finalPrice = mdFileController.formatMoney(onePrdInfo[7]!!.toDouble())
        val orderDetail = "x ".plus(onePrdInfo[3]).plus("  ").plus(finalPrice).plus(" Ks")
        val startIndx = 0
        val endIndx = orderDetail.indexOf("  ", startIndx, true)
        viewHolder.priceView.text = mdFileController.buildColoredSpan(
            orderDetail, startIndx, endIndx, grayColor
        )
        // A discount below 1 is treated as none, and the discount line is hidden.
        if (!onePrdInfo[8].isNullOrEmpty() && !(onePrdInfo[8]!!.toDouble() < 1)) {
            viewHolder.promoValueView.visibility = View.VISIBLE
            viewHolder.promoValueView.text = FontIconCodec.shiftCharsUp(
                "- ${mdFileController.formatMoney(onePrdInfo[8]!!.toDouble())} Ks"
            )
        } else {
            viewHolder.promoValueView.visibility = View.GONE
        }

        viewHolder.commentView.text = if (onePrdInfo[6].isNullOrEmpty()) "" else onePrdInfo[6]
        // The promo area shows when there is a discount of at least 1 or a non-empty note, and is
        // hidden only when both are missing.
        if (!onePrdInfo[8].isNullOrEmpty() && !(onePrdInfo[8]!!.toDouble() < 1)
        ) {
            viewHolder.promoLayout.visibility = View.VISIBLE
        } else if (onePrdInfo[6].isNullOrEmpty()) {
            viewHolder.promoLayout.visibility = View.GONE
        } else {
            viewHolder.promoLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Returning the position gives each row its own view type.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Writes the edited quantities and notes back to the basket as the activity closes.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        releaseItems()
    }

    /**
     * Extras are read before the load task starts because its query uses useSingleIcon and
     * itemType.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.order_form)
        val dataBundle = intent.extras
        if (dataBundle != null) {
            useSingleIcon = dataBundle.getBoolean(
                resources.getString(R.string.intentExtraIsUseSingleIcon)
            )
            itemType = dataBundle.getString(
                resources.getString(R.string.intentExtraItemType)
            )
        }
        setupViews()
        showWait()
        OrderTask().execute(taskLoad)
    }

    /**
     * params[0] is the task code and, for taskSubmit, params[1] is the new buyer id. The
     * background step writes the activity's fields directly.
     */
    private inner class OrderTask : AsyncTask<Int?, Message?, Message?>() {
        override fun doInBackground(vararg params: Int?): Message? {
            val message = Message()
            message.what = params[0]!!
            when (params[0]!!) {
                taskLoad -> {
                    items = mdFileController.getLocalDatabase().getBasketItems(
                        if (useSingleIcon) 1 else 0,
                        itemType
                    )
                    companyInfo = mdFileController.getLocalDatabase().getCustomer()
                }
                taskSubmit -> {
                    // Removes every buyer row except the one just inserted, then loads that row as
                    // the customer.
                    mdFileController.getLocalDatabase().deleteWhere("tbl_buyer", "_id != ${params[1]}")
                    companyInfo = mdFileController.getLocalDatabase().getCustomerRow(params[1]!!.toString())
                    sendOrderRequest(message)
                }
                taskOrder -> {
                    sendOrderRequest(message)
                }
            }
            return message
        }

        /**
         * Both upload codes close the activity whatever the outcome; only the toast text differs.
         */
        override fun onPostExecute(result: Message?) {
            super.onPostExecute(result)
            dismissWaitDialog()
            when (result!!.what) {
                taskLoad -> {
                    setupList()
                }
                taskSubmit, taskOrder -> {
                    val toastText = if (result.arg1 == resultFail)
                        "Order Fail!" else "Order sent"
                    Toast.makeText(this@ProductOrder, toastText, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Inner class, so it can read mdFileController and useSingleIcon from the activity.
     */
    private inner class ItemViewHolder(itemView: View) : ClickableViewHolder(itemView) {
        val promoLayout: LinearLayout = itemView.findViewById(R.id.OrderItemLlPromoInfo)
        val itemNameView: TextView
        val priceView: TextView
        val commentView: TextView
        val promoValueView: TextView

        init {
            itemNameView = itemView.findViewById(R.id.OrderItemLblItemName)
            priceView = itemView.findViewById(R.id.OrderItemLblPrice)
            commentView = itemView.findViewById(R.id.OrderItemLblComment)
            promoValueView = itemView.findViewById(R.id.OrderItemLblItemPromoValue)

            val sdkVersion = Build.VERSION.SDK_INT
            if (sdkVersion < Build.VERSION_CODES.O) {
                itemNameView.typeface = mdFileController.getZawgyiTypeface()
                priceView.typeface = mdFileController.getZawgyiTypeface()
                promoValueView.typeface = mdFileController.getZawgyiTypeface()
            }
            commentView.typeface = null
            itemNameView.text = ""
            priceView.text = ""
            commentView.text = ""
            promoValueView.text = ""
            // Notes are limited to two lines only when rows can be edited.
            if (!useSingleIcon)
                commentView.maxLines = 2
        }
    }
}
