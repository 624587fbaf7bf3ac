/*
 * Shows the shopping basket (or one saved order) as a list, lets the user edit or delete basket
 * rows, collects buyer details and uploads the order, or cancels an already placed order. onCreate
 * reads the intent extras and builds the views, then posts a main-looper task that loads the rows
 * into items, the pre-order product IDs and the customer record before building the RecyclerView
 * adapter. The adapter reads items back through the DataSource methods, and every edit or delete
 * writes to the local database and then reloads items. Submission runs in SubmitOrderTask, and
 * cancellation runs on a plain Thread; both post their result back to the UI thread. The two flags
 * useSingleIcon and editMode decide which branch almost every method takes.
 */
package com.sm3.utba.uiV2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper

import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R

import java.util.Arrays
import java.util.Calendar
import java.util.Vector

import org.json.JSONObject

class ProductOrderV2 : AppCompatActivity(), DataSource, ItemEventListener {
    /**
     * Tag value of the delete label while the list is not in edit mode; the first click changes
     * the tag to deleteTagIdle + 1, and the next click opens the delete-all dialog instead.
     */
    private val deleteTagIdle: Int = 1

    /**
     * Message.what codes for SubmitOrderTask; saveAction also saves the buyer first, and
     * submitAction is reused as the success value in Message.arg1.
     */
    private val saveAction: Int = 2
    private val submitAction: Int = 3
    /**
     * Message.arg1 value that submitOrder sets when the upload fails or returns a count below 1.
     */
    private val failResult: Int = 4

    /**
     * The buyer, date and edit dialogs are created on first use and then reused, so showBuyerForm
     * and showOrderEditDialog test isInitialized before touching them.
     */
    private lateinit var buyerFormDialog: Dialog
    private lateinit var dobDialog: Dialog
    private lateinit var orderEditDialog: Dialog
    /**
     * Read from the intent; when true the screen shows a placed order read-only: rows can't be
     * tapped for editing, the delete label is hidden and the bottom button cancels the order.
     */
    private var useSingleIcon: Boolean = false
    /**
     * While true, bindViewHolder draws a trash icon in place of each quantity, and a tap on that
     * icon deletes the row.
     */
    private var editMode: Boolean = false
    private lateinit var orderAdapter: SelectableAdapter
    private var trashIconText: String = ""
    private var deleteAllIconText: String = ""
    private var textColor: Int = 0
    private var preOrderColor: Int = 0
    private lateinit var mdFileController: AppHelper
    private lateinit var progressDialog: Dialog
    /**
     * Order key from the intent; it is passed to getBasketItems, getOrderRecord and the cancel
     * URL, so it must be non-null wherever those paths run.
     */
    private var orderId: String? = null
    private var dialogWidth: Int = 0
    /**
     * A value above zero limits the screen to that single basket row, and leaving with back
     * deletes that row.
     */
    private var basketId: Int = 0
    /**
     * Basket rows as string arrays; columns used here are 0 row id, 1 and 4 and 10 sent with the
     * order, 2 name, 3 quantity, 6 comment, 7 price, 8 discount, 9 product ID, 11 promo key, 12
     * product status and 13 promo price.
     */
    private var items: Array<Array<String?>?>? = null
    /**
     * Customer row: 0 row id, 1 name, 2 phone, 3 date of birth as yyyy-MM-dd, 4 address; null
     * until a customer exists.
     */
    private var customerInfo: Array<String?>? = null
    /**
     * Product IDs found in the placed order's client note; bindViewHolder shows "(Pre-order)" for
     * rows whose column 9 is in this list.
     */
    private var preOrderNotes: Vector<String>? = null
    /**
     * Date picked in the date-of-birth dialog; showBuyerForm seeds these, the DatePicker listener
     * updates them, and the OK button turns them into text.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var dayOfMonth: Int = 0

    /**
     * Order of calls matters: extras must be read before initViews, which hides views when
     * useSingleIcon is set, and the data load is posted so it runs after onCreate returns.
     */
    override protected fun onCreate(bundle: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it; only one build variant switches theme.
        if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
            setTheme(R.style.AppTheme_NoActionBarDarkStatus)
        }
        super.onCreate(bundle)
        setContentView(R.layout.order_form_v2)

        // The no-data view starts hidden; showNoDataView makes it visible when there are no rows.
        findViewById<RelativeLayout>(R.id.OrderForm2RlNoDataMain).setVisibility(View.GONE)

        // Get the values from intent

        val intent = getIntent()

        // Without extras the defaults stay: basket mode, no order key and no single row.
        if (intent.getExtras() != null) {
            useSingleIcon = intent.getExtras()!!.getBoolean(getResources().getString(R.string.intentExtraIsUseSingleIcon), false)
            orderId = intent.getExtras()!!.getString(getResources().getString(R.string.intentExtraItemType), null)
            basketId = intent.getExtras()!!.getInt(getResources().getString(R.string.intentExtraID), 0)
        }

        // initViews also assigns mdFileController, which every later method uses, so it must run
        // before loadOrderDelayed.
        initViews()

        // Load the order through the main looper

        loadOrderDelayed()
    }

    /**
     * Each watcher clears the hint on the first text change and puts it back on the second; see
     * BuyerTextWatcher.
     */
    private fun addTextWatcher(editText: EditText) {
        editText.addTextChangedListener(BuyerTextWatcher(editText))
    }

    /**
     * A zero delay still queues the work on the main looper, so it runs only after the current
     * message (onCreate) has finished.
     */
    private fun loadOrderDelayed() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // loadPreOrderNotes and initOrderView both depend on the fields set here, so this
                // order has to stay.
                loadItems()
                loadPreOrderNotes()

                // The current customer record; null means the submit button asks for buyer details
                // first.
                customerInfo = mdFileController.localDatabase.customer

                initOrderView()
            },
            0L,
        )
    }

    /**
     * Fills items from the local database; every edit or delete path calls it again afterwards,
     * and a null result sends those paths to showNoDataView.
     */
    private fun loadItems() {
        if (basketId > 0) {
            // Only the given basket row

            val row: Array<String?>? = mdFileController.localDatabase.getBasketRow(basketId)

            // A missing row gives null items, which initOrderView turns into the no-data view.
            items = if (row != null) arrayOf<Array<String?>?>(row) else null
        } else {
            // The first argument is 1 in order mode and 0 in basket mode.
            items = mdFileController.localDatabase.getBasketItems(if (useSingleIcon) 1 else 0, orderId)
        }
    }

    /**
     * Collect the product IDs named on the pre-order lines of the order's client note
     */
    private fun loadPreOrderNotes() {
        // Only a placed order has a client note to scan; in basket mode the list stays null and
        // the status column decides the pre-order label.
        if (orderId != null && useSingleIcon) {
            val info = mdFileController.localDatabase.getOrderRecord(orderId!!)

            // Column 5 of the order record holds the client note; a null or empty record leaves no
            // pre-order IDs.
            if (info == null || info.isEmpty()) {
                preOrderNotes = null
                return
            }

            if (info[5].isNullOrEmpty()) {
                preOrderNotes = null
                return
            }

            // The regex escapes a newline, so the note is split into one entry per line.
            val lines: List<String> = Regex("\\\n").split(info[5]!!, 0)

            if (lines.isEmpty()) {
                preOrderNotes = null
                return
            }

            // A fresh list is started on every call, so IDs from an earlier load never carry over.
            preOrderNotes = Vector()

            val keyForClientNote: String = getResources().getString(R.string.preOrderKeyForClientNote)
            val separatorForClientNote: String = getResources().getString(R.string.preOrderSeparatorForClientNote)

            for (line: String in lines) {
                // A line is used only when it contains both the key and the separator; all other
                // lines are skipped.
                if (line.isEmpty() || !Regex(keyForClientNote).containsMatchIn(line) || !Regex(separatorForClientNote).containsMatchIn(line)) {
                    continue
                }

                // The product ID is between the key and the separator

                val start: Int = line.indexOf(keyForClientNote) + keyForClientNote.length
                // The separator is searched from the end of the key, ignoring case. Example for a
                // line built by submitOrder as key + " 42 " + separator + " Soap": start points
                // just past the key, end at the separator, and trim gives "42".
                val end: Int = line.indexOf(separatorForClientNote, start, true)

                // A negative end means the separator was not found after the key, so the line is
                // skipped.
                if (start >= 0 && end >= 0) {
                    val productId: String = line.substring(start, end).trim()

                    // Duplicates are dropped, so each product ID is stored once even if several
                    // lines name it.
                    if (!preOrderNotes!!.contains(productId)) {
                        preOrderNotes!!.add(productId)
                    }
                }
            }

            return
        }

        // Basket mode, or no order key: no pre-order IDs.
        preOrderNotes = null
    }

    // Called by SubmitOrderTask (background task)

    private fun submitOrder(message: Message) {
        // Runs on the AsyncTask worker thread; with no rows it returns without setting
        // message.arg1.
        if (items == null) {
            return
        }

        // Collect items to order in the "basketItems" array

        val basketItems = arrayOfNulls<Array<String?>>(items!!.size)

        // Pre-order status id as a string, compared with column 12 of each row.
        var status: String = java.lang.Integer.toString(getResources().getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID))

        var keyForClientNote: String = getResources().getString(R.string.preOrderKeyForClientNote)
        var separatorForClientNote: String = getResources().getString(R.string.preOrderSeparatorForClientNote)

        var clientNote: String = ""

        var i: Int = 0

        // basketItems has one slot for each loaded row; a row with a quantity below 1 still
        // advances i, so its slot stays null and the server receives the array with that gap.
        for (each: Array<String?>? in items!!) {
            val basketItem: Array<String?> = each!!

            // Column 3 must parse as an integer or the task throws; quantities of 0 or less are
            // not ordered.
            if (Integer.parseInt(basketItem[3]!!) < 1) {
                i++
                continue
            }

            // An empty promo key counts as active; otherwise the helper checks the key.
            var promoActive: Boolean =
                if (basketItem[11].isNullOrEmpty()) true
                else mdFileController.isPromoActive(basketItem[11]!!)

            var promoPrice: String? = "0"

            // The promo price is sent only when it is at least 1 and the promo is active, else "0"
            // is sent. Example: column 13 "500" with an empty column 11 sends "500"; column 13 "0"
            // sends "0".
            if (!basketItem[13].isNullOrEmpty() && Integer.parseInt(basketItem[13]!!) >= 1) {
                if (Integer.parseInt(basketItem[13]!!) > 0 && promoActive) {
                    // Promo is active

                    promoPrice = basketItem[13]
                }
            }

            // Each uploaded item holds columns 1 and 3, the chosen promo price, then columns 4, 6
            // and 10, in that order.
            basketItems[i] = arrayOf(basketItem[1], basketItem[3], promoPrice, basketItem[4], basketItem[6], basketItem[10])

            i++

            // Build order note for pre-order items

            if (basketItem[12] == status) {
                // Pre-order lines are joined with newlines in the form key, product ID, separator,
                // name, which is the format loadPreOrderNotes parses back.
                if (!clientNote.isEmpty()) {
                    clientNote += "\n"
                }

                clientNote += keyForClientNote + " " + basketItem[9] + " " + separatorForClientNote + " " + basketItem[2]
            }
        }

        // Get the stored device location (latitude, longitude)

        var loc: String = Arrays.toString(mdFileController.getStoredLocation(this))

        // Arrays.toString gives "[lat, lng]"; the brackets are cut off. Example: "[16.8, 96.1]"
        // becomes "16.8, 96.1".
        if (loc.contains("[")) {
            loc = loc.substring(loc.indexOf('[') + 1)
        }

        if (loc.endsWith("]")) {
            loc = loc.substring(0, loc.indexOf(']'))
        }

        // Get companyID, Buyer Info with Location, Order Note

        val orderFields: Array<String?> =
            arrayOf(
                getResources().getString(R.string.companyID),
                customerInfo!![1],
                customerInfo!![2],
                customerInfo!![3],
                customerInfo!![4],
                loc,
                clientNote,
            )

        // Upload URL: API base, the open API folder and the product-order path.
        val url: String =
            (mdFileController.getApiUrl()
                    + getResources().getString(R.string.apiFolderOpen)
                    + getResources().getString(R.string.urlPropertyProductOrder))

        // Upload the items list to the server

        val orderedItems = mdFileController.getDataHelper().uploadBasket(url, basketItems, orderFields)

        // The first field of the reply must parse to a count; below 1, or no reply at all, is a
        // failure and the basket rows are written back.
        if (orderedItems == null || Integer.parseInt(orderedItems[0]) < 1) {
            message.arg1 = failResult

            // order result failure, so restore the basket

            restoreBasketItems()
        } else {
            // On success every loaded row is removed from the basket table, and onPostExecute
            // finishes the screen.
            message.arg1 = submitAction
            deleteBasketRows(orderedItems)
        }
    }

    /**
     * Sums column 7 of all rows; every row must be non-null with a numeric column 7.
     */
    private fun getSubTotal(): Double {
        var total: Double = 0.0

        for (row: Array<String?>? in items!!) {
            total += row!![7]!!.toDouble()
        }

        return total
    }

    /**
     * Sums column 8 of all rows in the same way; column 8 must be numeric for every row.
     */
    private fun getDiscountTotal(): Double {
        var total: Double = 0.0

        for (row: Array<String?>? in items!!) {
            total += row!![8]!!.toDouble()
        }

        return total
    }

    /**
     * Grand total is subtotal minus discount. Example: rows with price/discount 1000/100 and 500/0
     * show 1500, "- 100" and 1400 Ks.
     */
    private fun updateTotals() {
        if (items == null) {
            return
        }

        var discountTotal: Double = getDiscountTotal()
        var subTotal: Double = getSubTotal()

        val ltlSubTotal: TextView = findViewById<View>(R.id.OrderForm2LblSubTotalPrice) as TextView

        ltlSubTotal.setText(
            FontIconCodec.shiftCharsUp(
                mdFileController.formatMoney(subTotal).toString() + " Ks",
            ),
        )

        val ltlDiscountTotal: TextView = findViewById<View>(R.id.OrderForm2LblDiscountValue) as TextView

        ltlDiscountTotal.setText(
            FontIconCodec.shiftCharsUp(
                "- " + mdFileController.formatMoney(discountTotal) + " Ks",
            ),
        )

        val ltlGrandTotal: TextView = findViewById<View>(R.id.OrderForm2LblTotalPrice) as TextView

        ltlGrandTotal.setText(
            FontIconCodec.shiftCharsUp(
                mdFileController.formatMoney(subTotal - discountTotal).toString() + " Ks",
            ),
        )
    }

    // Called by SubmitOrderTask (background task)

    private fun deleteBasketRows(orderedItemInfo: Array<String?>) {
        // Deletes every loaded row by its column-0 id, whether or not its quantity was sent.
        for (each: Array<String?>? in items!!) {
            if (each == null) {
                continue
            }

            mdFileController.localDatabase.deleteRowById(
                "tbl_order_basket",
                Integer.parseInt(each[0]!!),
            )
        }
    }

    // Restore the basket items back to their stored comment and quantity

    private fun restoreBasketItems() {
        // Writes each loaded row's comment (column 6) and quantity (column 3) back to the
        // database, in the same (comment, quantity) order that the edit dialog's save uses.
        if (items == null) {
            return
        }

        for (each: Array<String?>? in items!!) {
            if (each == null) {
                continue
            }

            mdFileController.localDatabase.updateBasketItem(
                each[0]!!,
                arrayOf<String?>(each[6], each[3]),
            )
        }
    }

    private fun initViews() {
        // Must come first: every other setup call below goes through this helper.
        mdFileController = MDApplication.getDatabaseFor(this)

        val trashIcon: String = getResources().getString(R.string.trashIcon)
        trashIconText = FontIconCodec.shiftCharsUp(trashIcon)

        val deleteAllIcon: String = getResources().getString(R.string.deleteAllIcon)
        deleteAllIconText = FontIconCodec.shiftCharsUp(deleteAllIcon)

        // Width shared by the buyer, date and cancel dialogs: screen width minus the Dimen_60
        // dimension.
        dialogWidth = mdFileController.getScreenSize()[0] - getResources().getDimension(R.dimen.Dimen_60).toInt()

        ContextCompat.getColor(this, R.color.color_comment_gray)

        textColor = ContextCompat.getColor(this, R.color.colorActionBarText)
        preOrderColor = ContextCompat.getColor(this, R.color.color_favourite_v2)

        // Below API 26 the labels are given the typeface from getZawgyiTypeface explicitly.
        if (Build.VERSION.SDK_INT < 26) {
            findViewById<TextView>(R.id.OrderForm2LblTitle).setTypeface(mdFileController.getZawgyiTypeface())
            findViewById<TextView>(R.id.OrderForm2lLblDelete).setTypeface(mdFileController.getZawgyiTypeface())

            findViewById<TextView>(R.id.OrderForm2LblSubTotal).setTypeface(mdFileController.getZawgyiTypeface())
            findViewById<TextView>(R.id.OrderForm2LblSubTotalPrice).setTypeface(mdFileController.getZawgyiTypeface())

            findViewById<TextView>(R.id.OrderForm2LblDiscount).setTypeface(mdFileController.getZawgyiTypeface())
            findViewById<TextView>(R.id.OrderForm2LblDiscountValue).setTypeface(mdFileController.getZawgyiTypeface())

            findViewById<TextView>(R.id.OrderForm2LblTotal).setTypeface(mdFileController.getZawgyiTypeface())
            findViewById<TextView>(R.id.OrderForm2LblTotalPrice).setTypeface(mdFileController.getZawgyiTypeface())

            findViewById<TextView>(R.id.OrderForm2LblOrder).setTypeface(mdFileController.getZawgyiTypeface())
        }

        // *** Order info ***

        initOrderInfoViews()

        val imvBtnBack: ImageView = findViewById<View>(R.id.OrderForm2ImgBack) as ImageView

        imvBtnBack.setOnClickListener { onBackPressed() }

        val ltlDelete: TextView = findViewById<View>(R.id.OrderForm2lLblDelete) as TextView

        // The tag tracks the delete label's state: deleteTagIdle means normal, any other value
        // means edit mode is already on.
        ltlDelete.tag = deleteTagIdle
        ltlDelete.setTextColor(textColor)
        ltlDelete.setOnClickListener(
            View.OnClickListener { v: View ->
                if ((v.tag as Int) == deleteTagIdle) {
                    val ltlDelete: TextView =
                        findViewById<View>(R.id.OrderForm2lLblDelete) as TextView

                    ltlDelete.setText(deleteAllIconText)
                    ltlDelete.setTextColor(preOrderColor)

                    // The tag is switched before enterEditMode; if that method opens the
                    // delete-all dialog instead, its No button puts the tag back.
                    v.tag = deleteTagIdle + 1

                    enterEditMode()
                } else {
                    showDeleteAllDialog()
                }
            },
        )

        val ltlSubmit: TextView = findViewById<View>(R.id.OrderForm2LblOrder) as TextView

        ltlSubmit.setOnClickListener(
            View.OnClickListener { v: View? ->
                if (!useSingleIcon) {
                    // In basket mode, with no customer yet, the buyer form is shown in submit mode
                    // and the order is sent only after it is saved.
                    if (customerInfo == null) {
                        showBuyerForm(0, false)
                    } else {
                        showWaitDialog()

                        // With a known customer the order is uploaded at once, without the buyer
                        // form.
                        SubmitOrderTask().execute(submitAction)
                    }
                } else {
                    // In order mode this same button is the cancel button that bindOrderInfo
                    // styles.
                    showCancelDialog()
                }
            },
        )

        // Order mode shows a fixed title and no delete label, since placed orders are not edited
        // here.
        if (useSingleIcon) {
            (findViewById<View>(R.id.OrderForm2LblTitle) as TextView).setText("My Order")

            // On myOrder page

            ltlDelete.setVisibility(View.GONE)
        }
    }

    /**
     * Switches the list to trash icons; it does nothing before the rows are loaded.
     */
    private fun enterEditMode() {
        if (items == null) {
            return
        }

        // With fewer than two items, ask to delete the whole order

        if (items!!.size < 2) {
            // With one row, per-row deletion would empty the order anyway, so the whole-order
            // dialog is shown instead.
            showDeleteAllDialog()
            return
        }

        editMode = true

        orderAdapter.notifyDataSetChanged()
    }

    /**
     * Builds both the buyer form and the date-of-birth dialog it opens, sets their widths and
     * fonts, and wires the date OK/Cancel buttons; the submit button is wired later in
     * showBuyerForm.
     */
    private fun buildBuyerFormDialog() {
        val lblTitle: TextView
        val ltlOk: TextView
        val ltlCancel: TextView
        val drawable: Drawable

        val llBottom: LinearLayout
        var layoutParams: RelativeLayout.LayoutParams
        var layoutParams3: LinearLayout.LayoutParams
        val padding5: Int

        padding5 = getResources().getDimension(R.dimen.Padding_10).toInt()

        // requestFeature must come before setContentView, as Android rejects window features once
        // content is set.
        buyerFormDialog = Dialog(this, R.style.CustomDialogTheme)

        var window: Window = buyerFormDialog.window!!

        window.requestFeature(Window.FEATURE_NO_TITLE)

        buyerFormDialog.setContentView(R.layout.buyer_form_v2)

        (buyerFormDialog.findViewById<ConstraintLayout>(R.id.BuyerForm2ConstlMain).getLayoutParams()).width = dialogWidth

        // The date dialog is created here only, so initDatePicker and the DOB label both rely on
        // this method having run.
        dobDialog = Dialog(this, R.style.CustomDialogTheme)

        window = dobDialog.window!!

        window.requestFeature(Window.FEATURE_NO_TITLE)

        dobDialog.setContentView(R.layout.calendar_dialog)

        (dobDialog.findViewById<RelativeLayout>(R.id.CalendarDialogRlMain).getLayoutParams()).width = dialogWidth

        val phoneVContainer: View = buyerFormDialog.findViewById<View>(R.id.BuyerForm2PhV)

        (phoneVContainer.findViewById<View>(R.id.ProfilePhLblTitle) as TextView).setVisibility(View.GONE)

        val txtBuyerName: EditText =
            buyerFormDialog.findViewById<View>(R.id.BuyerForm2TxtName) as EditText

        val txtBuyerPhLabel: TextView = phoneVContainer.findViewById<View>(R.id.ProfilePhLblPrefix) as TextView

        val txtBuyerPhone: EditText = phoneVContainer.findViewById<View>(R.id.ProfilePhTxt) as EditText

        val txtBuyerAddress: EditText =
            buyerFormDialog.findViewById<View>(R.id.BuyerForm2Txtaddress) as EditText

        val ltlBuyerDOB: TextView =
            buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblDOBValue) as TextView

        val ltlSubmit: TextView = buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblSubmit) as TextView

        lblTitle = dobDialog.findViewById<View>(R.id.CalendarDialogLblTitle) as TextView

        ltlOk = dobDialog.findViewById<View>(R.id.CalendarDialogLblOK) as TextView
        ltlCancel = dobDialog.findViewById<View>(R.id.CalendarDialogLblCancel) as TextView

        llBottom = dobDialog.findViewById<View>(R.id.CalendarDialogLlBottom) as LinearLayout
        // The date dialog's button bar loses its margins and gets padding instead, with half
        // padding on the right.
        layoutParams = llBottom.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.leftMargin = 0
        layoutParams.topMargin = 0
        layoutParams.rightMargin = 0
        layoutParams.bottomMargin = 0

        llBottom.setPadding(padding5, padding5, padding5 / 2, padding5)
        layoutParams3 = ltlCancel.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams3.rightMargin = padding5
        layoutParams3 = ltlOk.getLayoutParams() as LinearLayout.LayoutParams
        layoutParams3.rightMargin = padding5

        lblTitle.setVisibility(View.VISIBLE)
        layoutParams = lblTitle.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.leftMargin = padding5
        layoutParams.topMargin = padding5
        layoutParams.rightMargin = padding5
        layoutParams.bottomMargin = padding5

        drawable = ContextCompat.getDrawable(this, R.drawable.white_rounded_corner_dropshadow)!!

        if (Build.VERSION.SDK_INT < 26) {
            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblName) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblNameStar) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblPhone) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblPhStar) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblDOB) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblDOBStar) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

            (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblAddress) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

            ltlSubmit.setTypeface(mdFileController.getZawgyiTypeface())

            txtBuyerPhLabel.setTypeface(mdFileController.getZawgyiTypeface())
            (phoneVContainer.findViewById<View>(R.id.ProfilePhLblVerified) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
            txtBuyerPhone.setTypeface(mdFileController.getZawgyiTypeface())
            ltlBuyerDOB.setTypeface(mdFileController.getZawgyiTypeface())

            lblTitle.setTypeface(mdFileController.getZawgyiTypeface())
            ltlOk.setTypeface(mdFileController.getZawgyiTypeface())
            ltlCancel.setTypeface(mdFileController.getZawgyiTypeface())
        }

        lblTitle.setText(FontIconCodec.shiftCharsUp("Date of Birth"))

        lblTitle.setBackground(drawable)
        ltlOk.setBackground(drawable)
        ltlCancel.setBackground(drawable)

        // Name and address use the default typeface while the other fields use the helper's.
        txtBuyerName.setTypeface(null)
        txtBuyerPhLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        txtBuyerPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        txtBuyerAddress.setTypeface(null)

        // Only name and phone get the hint watcher; address does not.
        addTextWatcher(txtBuyerName)
        addTextWatcher(txtBuyerPhone)

        ltlBuyerDOB.setOnClickListener(
            View.OnClickListener { v: View? ->
                dobDialog.show()
            },
        )

        ltlCancel.setOnClickListener(
            View.OnClickListener { v: View? ->
                dobDialog.dismiss()
            },
        )

        // Turns the picked date into the yyyy-MM-dd text of the DOB label; saveBuyerForm later
        // reads that text back.
        ltlOk.setOnClickListener(
            View.OnClickListener { v: View? ->
                val calendar: Calendar = Calendar.getInstance()

                // month is zero-based, as Calendar and DatePicker both use it; the time part is
                // fixed at 10:00.
                calendar.set(year, month, dayOfMonth)
                calendar.set(Calendar.HOUR_OF_DAY, 10)

                ltlBuyerDOB.setText(
                    FontIconCodec.shiftCharsUp(
                        mdFileController.formatDate(
                            "yyyy-MM-dd",
                            calendar.timeInMillis,
                            false,
                        ),
                    ),
                )

                dobDialog.dismiss()
            },
        )
    }

    /**
     * Seeds the picker with the fields showBuyerForm set, and the listener copies every change
     * back into the same fields for the OK button.
     */
    private fun initDatePicker(picker: Dialog) {
        val datePicker: DatePicker = picker.findViewById<DatePicker>(R.id.CalendarDialogDPicker)

        datePicker.init(
            year,
            month,
            dayOfMonth,
        ) { view, year, month, dayOfMonth ->
            this@ProductOrderV2.year = year
            this@ProductOrderV2.month = month
            this@ProductOrderV2.dayOfMonth = dayOfMonth
        }
    }

    /**
     * Runs once, from the posted load; it creates the adapter, so any path that calls orderAdapter
     * needs rows to have been loaded first.
     */
    private fun initOrderView() {
        // Show the no data view when there is nothing to order

        if (items == null) {
            showNoDataView()

            return
        }

        // The activity is both data source and item listener, so the adapter calls getCount2,
        // bindViewHolder and onItemEvent here.
        orderAdapter = SelectableAdapter(this, this)

        val recyclerView: RecyclerView = findViewById<View>(R.id.OrderForm2RCV) as RecyclerView

        recyclerView.setAdapter(orderAdapter)
        recyclerView.setLayoutManager(
            LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false,
            ),
        )

        updateTotals()

        // Order mode fills the info block from the order record; basket mode shows the saved
        // customer and the Edit label.
        if (useSingleIcon) {
            bindOrderInfo()
        } else if (customerInfo != null) {
            (findViewById<View>(R.id.OrderInfoLblNameValue) as TextView)
                .setText(customerInfo!![1])

            (findViewById<View>(R.id.OrderInfoLblPhValue) as TextView)
                .setText(
                    FontIconCodec.shiftCharsUp(customerInfo!![2]),
                )

            (findViewById<View>(R.id.OrderInfoLblAddressValue) as TextView)
                .setText(customerInfo!![4])

            // Edit is shown only when there is a customer to edit; without one, the submit button
            // opens the buyer form.
            findViewById<TextView>(R.id.OrderInfoLblEdit).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Order info : Buyer name, order ID, status, phone, address and update time
     */
    private fun initOrderInfoViews() {
        (findViewById<View>(R.id.OrderInfoLblName) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
        (findViewById<View>(R.id.OrderInfoLblNameValue) as TextView).setTypeface(null)

        (findViewById<View>(R.id.OrderInfoLblOrderID) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
        (findViewById<View>(R.id.OrderInfoLblOrderIDValue) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

        (findViewById<View>(R.id.OrderInfoLblOrderStatus) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
        (findViewById<View>(R.id.OrderInfoLblOrderStatusValue) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

        (findViewById<View>(R.id.OrderInfoLblPh) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
        (findViewById<View>(R.id.OrderInfoLblPhValue) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

        (findViewById<View>(R.id.OrderInfoLblAddress) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
        (findViewById<View>(R.id.OrderInfoLblAddressValue) as TextView).setTypeface(null)

        (findViewById<View>(R.id.OrderInfoLblUpdateTime) as TextView).setTypeface(mdFileController.getZawgyiTypeface())
        (findViewById<View>(R.id.OrderInfoLblUpdateTimeValue) as TextView).setTypeface(mdFileController.getZawgyiTypeface())

        // The info block is always shown, and the list's top margin is halved to make room for it.
        findViewById<View>(R.id.OrderForm2OrderInfoV).setVisibility(View.VISIBLE)

        val scrollView: NestedScrollView = findViewById<View>(R.id.OrderForm2NScV) as NestedScrollView

        (scrollView.getLayoutParams() as RelativeLayout.LayoutParams).topMargin /= 2

        val lblEdit: TextView = findViewById<View>(R.id.OrderInfoLblEdit) as TextView

        lblEdit.setTypeface(mdFileController.getZawgyiTypeface())
        lblEdit.setBackground(
            mdFileController.createRoundedDrawable(
                0,
                ContextCompat.getColor(this, R.color.color_list_bg),
                Color.WHITE,
                Color.WHITE,
                lblEdit.getResources().getDimension(R.dimen.Padding_5).toInt(),
                null,
            ),
        )

        lblEdit.setOnClickListener(
            View.OnClickListener { v: View? ->
                // Show the order info form

                var date: Long = 0

                // The stored birth date is parsed with the same yyyy-MM-dd pattern the form
                // writes, so the picker opens on it; with no customer the date stays 0, which
                // means today.
                if (customerInfo != null) {
                    date =
                        mdFileController.parseDateTime(
                            customerInfo!![3]!!,
                            "yyyy-MM-dd",
                            false,
                        )
                }

                // Edit mode only saves the customer; it does not submit the order.
                showBuyerForm(date, true)
            },
        )
    }

    /**
     * Show the buyer form to submit the order
     */
    private fun showBuyerForm(dateMillis: Long, edit: Boolean) {
        val txtBuyerName: EditText
        val txtBuyerPhone: EditText
        val txtBuyerAddress: EditText
        val ltlBuyerDOB: TextView
        val phoneVContainer: View
        val ltlSubmit: TextView

        // The dialog is built on first use; later calls reuse the same views, including the
        // attached text watchers.
        if (!this::buyerFormDialog.isInitialized) {
            buildBuyerFormDialog()
        }

        val calendar: Calendar = Calendar.getInstance()

        // Default date is today

        val date: Long = if (dateMillis == 0L) System.currentTimeMillis() else dateMillis

        calendar.setTimeInMillis(date)

        // These fields must be set before initDatePicker, which reads them.
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

        phoneVContainer = buyerFormDialog.findViewById<View>(R.id.BuyerForm2PhV)

        txtBuyerName = (buyerFormDialog.findViewById<View>(R.id.BuyerForm2TxtName) as EditText)

        txtBuyerPhone =
            phoneVContainer.findViewById<View>(R.id.ProfilePhTxt) as EditText

        txtBuyerAddress = (buyerFormDialog.findViewById<View>(R.id.BuyerForm2Txtaddress) as EditText)

        ltlBuyerDOB = (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblDOBValue) as TextView)
        ltlBuyerDOB.setText(
            FontIconCodec.shiftCharsUp(
                mdFileController.formatDate(
                    "yyyy-MM-dd",
                    calendar.getTimeInMillis(),
                    false,
                ),
            ),
        )

        ltlSubmit = (buyerFormDialog.findViewById<View>(R.id.BuyerForm2LblSubmit) as TextView)

        // Re-seeding on every show makes the picker match the date shown in the label.
        initDatePicker(dobDialog)

        // Prefilling calls setText, which fires the text watchers, so with a customer the first
        // watcher event comes from this call.
        if (customerInfo != null) {
            txtBuyerName.setText(
                (Editable.Factory.getInstance())
                    .newEditable(customerInfo!![1]),
            )

            txtBuyerPhone.setText(
                (Editable.Factory.getInstance())
                    .newEditable(customerInfo!![2]),
            )

            txtBuyerAddress.setText(
                (Editable.Factory.getInstance())
                    .newEditable(customerInfo!![4]),
            )
        }

        // The button reads Save in edit mode and Submit otherwise.
        ltlSubmit.setText(
            FontIconCodec.shiftCharsUp(
                if (edit) getResources()
                    .getString(R.string.btnSaveText) else getResources().getString(R.string.btnSubmitText),
            ),
        )

        // The listener is replaced on every show, so the edit flag of the latest call decides what
        // saving does.
        ltlSubmit.setOnClickListener(
            View.OnClickListener { v: View? ->
                saveBuyerForm(buyerFormDialog, edit)
            },
        )

        buyerFormDialog.show()
    }

    /**
     * Reads the form, checks the required fields, then either saves the customer (edit) or saves
     * them and submits the order.
     */
    private fun saveBuyerForm(buyerFormDialog: Dialog, edit: Boolean) {
        val orderId: Long
        val name: String
        val phone: String
        val dob: String
        val address: String
        val loc: DoubleArray

        name =
            buyerFormDialog
                .findViewById<EditText>(R.id.BuyerForm2TxtName)
                .getText()
                .toString()
                .trim()

        phone =
            buyerFormDialog
                .findViewById<EditText>(R.id.ProfilePhTxt)
                .getText()
                .toString()
                .trim()

        dob =
            buyerFormDialog
                .findViewById<TextView>(R.id.BuyerForm2LblDOBValue)
                .getText()
                .toString()
                .trim()

        address =
            buyerFormDialog
                .findViewById<EditText>(R.id.BuyerForm2Txtaddress)
                .getText()
                .toString()
                .trim()

        // Latitude and longitude are stored with the customer; index 0 and 1 are used below.
        loc = mdFileController.getStoredLocation(this)

        // Name, phone and date are required; on a miss the dialog stays open.
        if (name.isEmpty() || phone.isEmpty() || dob.isEmpty()) {
            // Only the first empty field among name and phone gets the warning icon; a missing
            // date alone gives no mark.
            if (name.isEmpty()) {
                buyerFormDialog
                    .findViewById<EditText>(R.id.BuyerForm2TxtName)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_exclamation,
                        0,
                    )
            } else if (phone.isEmpty()) {
                buyerFormDialog
                    .findViewById<EditText>(R.id.ProfilePhTxt)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_exclamation,
                        0,
                    )
            }

            return
        }

        // The dialog is closed only after the input has passed the checks.
        if (buyerFormDialog.isShowing()) {
            buyerFormDialog.dismiss()
        }

        // Edit mode writes the customer and refreshes the info block, then returns without any
        // upload.
        if (edit) {
            // Update the customer record in the Database

            if (customerInfo == null) {
                // customer record is not exists

                mdFileController.localDatabase.insertCustomer(
                    arrayOf(
                        name,
                        phone,
                        dob,
                        loc[0].toString(),
                        loc[1].toString(),
                        address,
                        "1",
                    ),
                )

                // Reloaded so customerInfo holds the new row, including its id in column 0.
                customerInfo = mdFileController.localDatabase.customer
            } else {
                // The in-memory copy is updated first, then the record; note updateCustomer takes
                // address before date of birth, unlike insertCustomer.
                customerInfo!![1] = name
                customerInfo!![2] = phone
                customerInfo!![3] = dob
                customerInfo!![4] = address

                // Save the values after edition

                mdFileController.localDatabase.updateCustomer(
                    arrayOf(name, phone, address, dob, loc[0].toString(), loc[1].toString()),
                    customerInfo!![0]!!,
                )
            }

            // Update the views on the form bottom

            (findViewById<View>(R.id.OrderInfoLblNameValue) as TextView).setText(name)
            (findViewById<View>(R.id.OrderInfoLblPhValue) as TextView)
                .setText(FontIconCodec.shiftCharsUp(phone))
            (findViewById<View>(R.id.OrderInfoLblAddressValue) as TextView).setText(address)

            return
        }

        // *** Buyer form is saved, submit the product order ***

        orderId =
            if (customerInfo == null) {
                // customer record is not exists

                val id: Long =
                    mdFileController.localDatabase.insertCustomer(
                        arrayOf(
                            name,
                            phone,
                            dob,
                            loc[0].toString(),
                            loc[1].toString(),
                            address,
                            "1",
                        ),
                    )

                customerInfo = mdFileController.localDatabase.customer

                id
            } else {
                // This local orderId is the customer row id, not the order key field of the same
                // name.
                customerInfo!![0]!!.toLong()
            }

        // Send items in background thread

        showWaitDialog()

        // Passed as (saveAction, customer id); the task marks that customer as current and
        // submits.
        SubmitOrderTask().execute(saveAction, orderId.toInt())
    }

    /**
     * Create the order item edit dialog, EditText, decline/inc buttons
     */
    private fun buildOrderEditDialog() {
        val caption: TextView
        val txtQty: TextView
        val lblDec: TextView
        val lblInc: TextView

        // Built once; showOrderEditDialog fills it for the tapped row and wires the save, cancel
        // and quantity buttons each time.
        orderEditDialog = Dialog(this, R.style.CustomDialogTheme)

        orderEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        orderEditDialog.setContentView(R.layout.order_item_v2)

        // On every dismiss, the save button's tag names the row to redraw; while nothing has been
        // saved yet the tag is null and the listener does nothing.
        orderEditDialog.setOnDismissListener(
            DialogInterface.OnDismissListener { dialog: DialogInterface? ->
                val itemPosition: Int? = orderEditDialog
                    .findViewById<Button>(R.id.OrderItem2EditBtnSave)
                    .getTag(R.id.id_item_info) as Int?

                if (itemPosition == null) {
                    return@OnDismissListener
                }

                val itemsList: RecyclerView =
                    findViewById<View>(R.id.OrderForm2RCV) as RecyclerView

                val adapter: RecyclerView.Adapter<*> = itemsList.getAdapter()!!

                // Only the saved position is redrawn, and then the totals are recalculated.
                adapter.notifyItemChanged(itemPosition)

                updateTotals()
            },
        )

        // The same layout as a list row is used, with the display part hidden and the edit part
        // shown.
        orderEditDialog
            .findViewById<LinearLayout>(R.id.OrderItem2LlShow).setVisibility(View.GONE)

        val llEditInfo: LinearLayout =
            orderEditDialog.findViewById<View>(R.id.OrderItem2LlEditInfo) as LinearLayout

        llEditInfo.setVisibility(View.VISIBLE)

        (llEditInfo.getLayoutParams()).width =
            mdFileController.getScreenSize()[0] - getResources().getDimension(R.dimen.Dimen_40).toInt()

        caption = orderEditDialog.findViewById<View>(R.id.OrderItem2LblTitle) as TextView
        caption.setVisibility(View.VISIBLE)

        lblInc = orderEditDialog.findViewById<View>(R.id.OrderItem2LblInc) as TextView
        lblDec = orderEditDialog.findViewById<View>(R.id.OrderItem2LblDec) as TextView
        txtQty = orderEditDialog.findViewById<View>(R.id.OrderItem2LblQty) as TextView

        val txtNote: EditText =
            orderEditDialog.findViewById<View>(R.id.OrderItem2TxtNote) as EditText

        if (Build.VERSION.SDK_INT < 26) {
            caption.setTypeface(mdFileController.getZawgyiTypeface())

            lblInc.setTypeface(mdFileController.getZawgyiTypeface())
            lblDec.setTypeface(mdFileController.getZawgyiTypeface())
            txtQty.setTypeface(mdFileController.getZawgyiTypeface())
        }

        txtNote.setTypeface(null)

        (orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnCancel)).setTypeface(mdFileController.getZawgyiTypeface())
        (orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave)).setTypeface(mdFileController.getZawgyiTypeface())
    }

    /**
     * Each row is inflated from the same layout that the edit dialog uses.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        return OrderItemViewHolder(
            getLayoutInflater().inflate(
                R.layout.order_item_v2,
                parent,
                false,
            ),
        )
    }

    /**
     * Zero before loading or when there are no rows.
     */
    override fun getCount2(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * Draws one row from items; the row array is also stored as the quantity view's tag so a trash
     * tap knows which row to delete.
     */
    override fun bindViewHolder(viewHolder: ClickableViewHolder?, position: Int) {
        val item: Array<String?>
        val holder: OrderItemViewHolder = viewHolder as OrderItemViewHolder

        // The position must be in range of the current items, which the adapter gets from
        // getCount2.
        item = items!![position]!!

        // ********************** Qty **********************

        // Store the row value to the QuantityView

        holder.qtyView.setTag(item)

        // Normal mode shows the quantity, e.g. "3x"; edit mode shows a larger bold trash icon in
        // the pre-order color.
        if (!editMode) {
            holder.qtyView.setText(FontIconCodec.shiftCharsUp(item[3] + "x"))

            holder.qtyView.setTextColor(textColor)
            holder.qtyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            holder.qtyView.setTypeface(mdFileController.getZawgyiTypeface(), Typeface.NORMAL)
        } else {
            holder.qtyView.setText(trashIconText)
            holder.qtyView.setTextColor(preOrderColor)
            holder.qtyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            holder.qtyView.setTypeface(mdFileController.getZawgyiTypeface(), Typeface.BOLD)
        }

        // ********************** Product Name **********************

        holder.nameView.setText(FontIconCodec.shiftCharsUp(item[2]))

        // Order mode finds pre-order products by product ID in the parsed client note.
        if (useSingleIcon) {
            // Show the pre-order label if the item is included on the client note

            if (preOrderNotes == null || preOrderNotes!!.isEmpty()) {
                holder.nameExtraView.setVisibility(View.GONE)
            } else if (!preOrderNotes!!.contains(item[9])) {
                holder.nameExtraView.setVisibility(View.GONE)
            } else {
                holder.nameExtraView.setText("(Pre-order)")
                holder.nameExtraView.setVisibility(View.VISIBLE)
            }
        } else {
            // Basket mode marks a row as pre-order when its status column equals the pre-order
            // status id.
            if (item[12] != java.lang.Integer.toString(
                    getResources().getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID),
                )
            ) {
                holder.nameExtraView.setVisibility(View.GONE)
            } else {
                holder.nameExtraView.setText("(Pre-order)")
                holder.nameExtraView.setVisibility(View.VISIBLE)
            }
        }

        // ********************** Price, Promo Total Price **********************

        holder.priceView.setText(
            FontIconCodec
                .shiftCharsUp(mdFileController.formatMoney(item[7]!!.toDouble())
                    .toString() + " Ks"),
        )

        // The discount line is shown only for a discount of at least 1; empty or lower values hide
        // it.
        if (item[8].isNullOrEmpty() || item[8]!!
                .toDouble() < 1
        ) {
            holder.promoView.setVisibility(View.GONE)
        } else {
            holder.promoView.setVisibility(View.VISIBLE)
            holder.promoView.setText(
                FontIconCodec
                    .shiftCharsUp(
                        "- " + mdFileController
                            .formatMoney(item[8]!!.toDouble()) + " Ks",
                    ),
            )
        }

        // ********************** Comment **********************

        holder.commentView.setText(if (item[6].isNullOrEmpty()) "" else item[6])

        // Show the promo grand total or the item comment that are using the same linear layout

        if (item[8].isNullOrEmpty() || item[8]!!
                .toDouble() < 1
        ) {
            // The promo/comment layout is hidden only when there is no discount of 1 or more and
            // no comment. Example: discount "0" with comment "gift" keeps it visible for the
            // comment.
            if (item[6].isNullOrEmpty()) {
                holder.promoInfoLayout.setVisibility(View.GONE)
            } else {
                holder.promoInfoLayout.setVisibility(View.VISIBLE)
            }
        } else {
            holder.promoInfoLayout.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Each position is its own view type, so holders are never reused across positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * A tap opens the edit dialog for that row, but only in basket mode; rightSide is not used.
     */
    override fun onItemEvent(
        position: Int,
        rightSide: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter,
    ) {
        if (useSingleIcon) {
            return
        }

        showOrderEditDialog(position)
    }

    override fun onItemLongEvent(
        position: Int,
        rightSide: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter,
    ): Boolean {
        return false
    }

    /**
     * Saves the buyer if needed and submits the order in the background
     */
    private inner class SubmitOrderTask : AsyncTask<Int?, Message?, Message?>() {
        /**
         * Runs off the UI thread; what holds the action, and arg1 is set by submitOrder.
         */
        protected override fun doInBackground(vararg param: Int?): Message? {
            val msg: Message = Message()

            msg.what = param[0]!!

            when (param[0]) {
                // Every other customer row is given status 0, and the chosen row is reloaded as
                // customerInfo, whose fields submitOrder sends.
                saveAction -> {
                    // reset all previous customer records

                    mdFileController.localDatabase.updateCustomerStatus(
                        "_id != " + param[1],
                        0,
                    )

                    // The customer id arrives as the second task parameter, passed from
                    // saveBuyerForm.
                    customerInfo =
                        mdFileController.localDatabase.getCustomerRow(param[1]!!.toString())

                    submitOrder(msg)
                }
                submitAction ->
                    submitOrder(msg)
            }

            return msg
        }

        /**
         * Runs on the UI thread; the wait dialog shown before execute is closed here.
         */
        protected override fun onPostExecute(msg: Message?) {
            super.onPostExecute(msg)

            hideWaitDialog()

            // Any arg1 other than failResult counts as sent, and the screen is closed.
            if (msg!!.what == saveAction || msg.what == submitAction) {
                if (msg.arg1 == failResult) {
                    Toast.makeText(this@ProductOrderV2, "Order Fail!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ProductOrderV2, "Order sent", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Asks for confirmation; Yes deletes every loaded row, and No leaves edit mode and restores
     * the delete label.
     */
    private fun showDeleteAllDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        // Not cancelable, so the user must pick Yes or No, and both buttons reset the screen
        // state.
        builder
            .setMessage("Are you sure to delete the whole order?")
            .setCancelable(false)
            .setPositiveButton(
                "Yes",
            ) { dialog: DialogInterface, id: Int ->
                dialog.dismiss()

                // The for loop below iterates the array it read at the start, so reloading items
                // inside the loop doesn't change which rows are deleted.
                if (items == null) {
                    return@setPositiveButton
                }

                // Yes pressed, delete the whole basket items

                for (each: Array<String?>? in items!!) {
                    if (each == null) {
                        continue
                    }

                    // Rows are removed from the basket table by the id in column 0.
                    mdFileController.localDatabase.deleteRowById(
                        "tbl_order_basket",
                        Integer.parseInt(each[0]!!),
                    )

                    // Load basket items again after deletion

                    loadItems()

                    // After the last deletion the reload finds no rows and the no-data view
                    // replaces the list.
                    if (items == null) {
                        showNoDataView()
                    } else {
                        orderAdapter.notifyDataSetChanged()
                    }
                }
            }
            .setNegativeButton(
                "No",
            ) { dialog: DialogInterface, id: Int ->
                dialog.dismiss()

                val ltlDelete: TextView =
                    findViewById<View>(R.id.OrderForm2lLblDelete) as TextView

                // Restores the state that the delete label's first click changed.
                ltlDelete.tag = deleteTagIdle

                ltlDelete.setText(trashIconText)
                ltlDelete.setTextColor(textColor)

                editMode = false

                orderAdapter.notifyDataSetChanged()
            }

        val alert11: AlertDialog = builder.create()
        alert11.show()
    }

    override fun onPause() {
        super.onPause()

        // Tells the helper to rebuild its dialogs when the screen comes back.
        mdFileController.setDialogNeedsRebuild(true)
    }

    /**
     * View holder class
     */
    private inner class OrderItemViewHolder(rowView: View) : ClickableViewHolder(rowView) {
        /**
         * Row views looked up once per holder and filled by bindViewHolder.
         */
        val promoInfoLayout: LinearLayout
        val qtyView: TextView
        val nameView: TextView
        val nameExtraView: TextView
        val priceView: TextView
        val commentView: TextView
        val promoView: TextView

        /**
         * Below API 26 the row texts get the typeface from getZawgyiTypeface; the comment always
         * uses the default typeface.
         */
        init {
            promoInfoLayout = rowView.findViewById<View>(R.id.OrderItem2LlPromoInfo)!! as LinearLayout
            qtyView = rowView.findViewById<View>(R.id.OrderItem2LblQtyList)!! as TextView
            nameView = rowView.findViewById<View>(R.id.OrderItem2LblItemName)!! as TextView
            nameExtraView =
                rowView.findViewById<View>(R.id.OrderItem2LblItemNameExtra)!! as TextView
            priceView = rowView.findViewById<View>(R.id.OrderItem2LblPrice)!! as TextView
            commentView = rowView.findViewById<View>(R.id.OrderItem2LblComment)!! as TextView
            promoView = rowView.findViewById<View>(R.id.OrderItem2LblItemPromoValue)!! as TextView

            if (Build.VERSION.SDK_INT < 26) {
                qtyView.setTypeface(mdFileController.getZawgyiTypeface())
                nameView.setTypeface(mdFileController.getZawgyiTypeface())
                nameExtraView.setTypeface(mdFileController.getZawgyiTypeface())
                priceView.setTypeface(mdFileController.getZawgyiTypeface())
                promoView.setTypeface(mdFileController.getZawgyiTypeface())
            }

            commentView.setTypeface(null)

            qtyView.text = ""
            nameView.text = ""
            nameExtraView.text = ""
            priceView.text = ""
            commentView.text = ""
            promoView.text = ""

            // In basket mode the comment is limited to two lines.
            if (!useSingleIcon) {
                commentView.setMaxLines(2)
            }

            // A tap on the quantity deletes the row only in edit mode; in normal mode taps reach
            // onItemEvent through the adapter instead.
            qtyView.setOnClickListener(
                View.OnClickListener { v: View ->
                    if (!editMode) {
                        return@OnClickListener
                    }

                    // The tag is the row array that bindViewHolder stored on this view.
                    val item: Array<String?>? = v.getTag() as Array<String?>?

                    if ((item == null)) {
                        return@OnClickListener
                    }

                    // The row is deleted, items reloaded, and the list and totals refreshed; with
                    // no rows left the no-data view is shown.
                    mdFileController.localDatabase.deleteRowById(
                        "tbl_order_basket",
                        Integer.parseInt(item[0]!!),
                    )

                    // Load basket items again after deletion

                    loadItems()

                    if (items == null) {
                        showNoDataView()
                    } else {
                        orderAdapter.notifyDataSetChanged()
                        updateTotals()
                    }
                },
            )
        }
    }

    /**
     * Clears the hint on the first input and restores it on the next one
     */
    class BuyerTextWatcher(editText: EditText?) : TextWatcher {
        /**
         * Counts onTextChanged calls; only the first two matter.
         */
        private var eventCount: Int = 0
        private var editText: EditText?
        private var originalHint: String? = null

        /**
         * The hint is stored once so the second event can put it back.
         */
        init {
            this.editText = editText
            if (this.editText != null) {
                originalHint = this.editText!!.getHint().toString()
            }
        }

        override fun afterTextChanged(editable: Editable) {}

        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

        /**
         * Example for a prefilled name: showBuyerForm's setText is event one and clears the hint;
         * the first keystroke is event two, which puts the hint back and removes the watcher.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            eventCount++

            if (eventCount == 1) {
                this.editText!!.setHint("")
            } else if (eventCount == 2) {
                // After the second event the watcher unregisters itself and drops its EditText
                // reference, so it never fires again.
                this.editText!!.removeTextChangedListener(this)
                this.editText!!.setHint(originalHint)
                this.editText!!.setTypeface(null)
                this.editText = null
            }
        }
    }

    /**
     * Increases the quantity shown in the label by one
     */
    private class IncrementClickListener(private val qtyView: TextView) : View.OnClickListener {
        /**
         * The label must hold an integer; there is no upper limit.
         */
        override fun onClick(v: View?) {
            qtyView.setText((Integer.parseInt(qtyView.getText().toString()) + 1).toString())
        }
    }

    /**
     * Decreases the quantity shown in the label by one
     */
    private class DecrementClickListener(private val qtyView: TextView) : View.OnClickListener {
        /**
         * There is no lower limit; a value below 1 makes the edit dialog's save delete the row.
         * Example: "1" becomes "0", and saving removes the row.
         */
        override fun onClick(v: View?) {
            qtyView.setText((Integer.parseInt(qtyView.getText().toString()) - 1).toString())
        }
    }

    /**
     * Replaces the order layout with the empty-cart message, hides the delete label, and wires the
     * continue button to go back.
     */
    private fun showNoDataView() {
        // Hide the order layout and the delete button

        findViewById<RelativeLayout>(R.id.OrderForm2RlMain).setVisibility(View.GONE)

        findViewById<TextView>(R.id.OrderForm2lLblDelete).setVisibility(View.GONE)

        // Show the hidden view with the "no item" message

        findViewById<RelativeLayout>(R.id.OrderForm2RlNoDataMain)
            .setVisibility(View.VISIBLE)

        val ltlCaption: TextView =
            findViewById<View>(R.id.OrderForm2LblNoData) as TextView

        val ltlBtnContinueShopping: TextView =
            findViewById<View>(R.id.OrderForm2LblShopping) as TextView

        ltlCaption.setTypeface(mdFileController.getZawgyiTypeface())
        ltlBtnContinueShopping.setTypeface(mdFileController.getZawgyiTypeface())

        ltlCaption.setText(FontIconCodec.shiftCharsUp("No item in cart."))

        ltlBtnContinueShopping.setText(R.string.btnContinueShoppingText)

        ltlBtnContinueShopping.setOnClickListener(
            View.OnClickListener { v: View? ->
                onBackPressed()
            },
        )
    }

    /**
     * Reuses the helper's message dialog, relabels its send button as CONFIRM, and starts the
     * cancel on tap.
     */
    private fun showCancelDialog() {
        val cancelOrderDialog: Dialog =
            mdFileController.showOtpMessageDialog(
                this,
                dialogWidth,
                R.drawable.anc_exclamation,
                "Please confirm to cancel the order.",
                false,
            )

        val lblReset: TextView =
            cancelOrderDialog.findViewById<View>(R.id.OTPLblSend) as TextView

        // The OTPLblSend view of the helper's dialog layout becomes the confirm button.
        lblReset.setText(FontIconCodec.shiftCharsUp("CONFIRM"))

        lblReset.setOnClickListener(
            View.OnClickListener { v: View? ->
                if (cancelOrderDialog.isShowing()) {
                    cancelOrderDialog.dismiss()
                }

                cancelOrder()
            },
        )
    }

    /**
     * Create the order item edit dialog if it doesn't exists then show it
     */
    private fun showOrderEditDialog(position: Int) {
        val item: Array<String?>
        val txtNote: EditText
        val txtQty: TextView
        val btnSave: Button

        // The first call builds the dialog; afterwards the same views are refilled for the tapped
        // row.
        if (!this::orderEditDialog.isInitialized) {
            buildOrderEditDialog()
        }

        // Assign view values to the dialog

        item = items!![position]!!

        val caption: TextView =
            orderEditDialog.findViewById<View>(R.id.OrderItem2LblTitle) as TextView

        caption.setText(FontIconCodec.shiftCharsUp(item[2]))

        txtQty = (orderEditDialog.findViewById<View>(R.id.OrderItem2LblQty) as TextView)

        // The quantity label starts at the row's stored quantity, and the increment and decrement
        // listeners change it from there.
        txtQty.setText(item[3])

        txtNote = (orderEditDialog.findViewById<View>(R.id.OrderItem2TxtNote) as EditText)

        // The note is cleared first so a comment from an earlier row doesn't stay when this row
        // has none.
        txtNote.getText().clear()

        if (!item[6].isNullOrEmpty()) {
            txtNote.setText(
                (Editable.Factory.getInstance())
                    .newEditable(item[6]),
            )

            txtNote.setSelection(item[6]!!.length)
        }

        (orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnCancel))
            .setOnClickListener(
                View.OnClickListener { v: View? ->
                    orderEditDialog.dismiss()
                },
            )

        // The save button's tag tells the dismiss listener which item was changed

        btnSave = (orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave))
        // Listeners are replaced on each show so they capture the current position and views.
        btnSave.setOnClickListener(
            View.OnClickListener { v: View ->
                orderEditDialog.dismiss()

                val quantity: String = txtQty.getText().toString()
                val comment: String = txtNote.getText().toString()

                // A quantity below 1 deletes the row; otherwise comment and quantity are written
                // back.
                if (Integer.parseInt(quantity) < 1) {
                    mdFileController.localDatabase.deleteRowById(
                        "tbl_order_basket",
                        Integer.parseInt(items!![position]!![0]!!),
                    )
                } else {
                    // The (comment, quantity) order matches restoreBasketItems.
                    mdFileController.localDatabase.updateBasketItem(
                        items!![position]!![0]!!,
                        arrayOf<String?>(comment, quantity),
                    )
                }

                // Load basket items again after the change

                loadItems()

                if (items == null) {
                    showNoDataView()
                } else {
                    orderAdapter.notifyDataSetChanged()
                }

                // The position is stored on the button for the dismiss listener, which redraws
                // that row and recalculates the totals.
                btnSave.setTag(R.id.id_item_info, position)
            },
        )

        (orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblInc))
            .setOnClickListener(IncrementClickListener(txtQty))

        (orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblDec))
            .setOnClickListener(DecrementClickListener(txtQty))

        // Order item is selected on the list with edit mode, show the edit dialog

        orderEditDialog.show()
    }

    /**
     * Fills the info block from the order record; columns used are 1 order number, 2 phone, 3
     * address, 4 update time, 6 status id and 7 status text.
     */
    private fun bindOrderInfo() {
        var orderNumber: String
        val info: Array<out String?>
        val userName: String?
        val orderStatusId: Int
        val btnCancel: String

        if (orderId == null) {
            return
        }

        // No order record leaves the info block as initOrderInfoViews set it.
        info = mdFileController.localDatabase.getOrderRecord(orderId!!) ?: return

        // Keep only the part of the order number after the colon, if there is one

        if (Regex(":").containsMatchIn(info[1]!!)) {
            // Keeps the text after the first colon. Example: "ORD:1234" becomes "1234", and trim
            // removes spaces around it.
            orderNumber = info[1]!!
                .substring(info[1]!!.indexOf(":") + 1, info[1]!!.length)
        } else {
            orderNumber = info[1] ?: ""
        }

        // Status 6 is the value cancelOrder sends, and it is shown with the cancel button's text.
        orderStatusId = info[6]!!.toInt()

        btnCancel = getResources().getString(R.string.btnCancelText)

        // The name comes from the customer record, so customerInfo must be non-null in order mode.
        userName = customerInfo!![1]

        (findViewById<View>(R.id.OrderInfoLblNameValue) as TextView).text = userName

        (findViewById<View>(R.id.OrderInfoLblOrderIDValue) as TextView)
            .setText(orderNumber.trim())

        (findViewById<View>(R.id.OrderInfoLblOrderStatusValue) as TextView)
            .setText(
                if (orderStatusId == 6) btnCancel else info[7],
            )

        (findViewById<View>(R.id.OrderInfoLblPhValue) as TextView)
            .setText(
                FontIconCodec.shiftCharsUp(info[2]),
            )

        (findViewById<View>(R.id.OrderInfoLblAddressValue) as TextView)
            .setText(info[3])

        (findViewById<View>(R.id.OrderInfoLblUpdateTimeValue) as TextView)
            .setText(FontIconCodec.shiftCharsUp(info[4]))

        // Hide the information editor button

        ((findViewById<View>(R.id.OrderInfoLblEdit) as TextView))
            .setVisibility(View.GONE)

        // Show the order information

        (findViewById<View>(R.id.OrderInfoLlOrderID) as LinearLayout)
            .setVisibility(View.VISIBLE)

        (findViewById<View>(R.id.OrderInfoLlOrderStatus) as LinearLayout)
            .setVisibility(View.VISIBLE)

        // Cancel button
        // The order can be cancelled only for status 1 and 2

        if (orderStatusId != 1 && orderStatusId != 2) {
            (findViewById<View>(R.id.OrderForm2RlOrderHolder) as RelativeLayout)
                .setVisibility(View.GONE)
        } else {
            (findViewById<View>(R.id.OrderForm2RlOrderHolder) as RelativeLayout)
                .setVisibility(View.VISIBLE)

            // Only status 1 or 2 keeps the bottom button, restyled red as the cancel button; any
            // other status hides it.
            val ltlCancelOrder: TextView =
                findViewById<View>(R.id.OrderForm2LblOrder) as TextView

            ltlCancelOrder.setTextColor(ContextCompat.getColor(this, R.color.color_white))

            ltlCancelOrder.setBackground(ContextCompat.getDrawable(this, R.drawable.red_rounded_corner))

            ltlCancelOrder.setText(FontIconCodec.shiftCharsUp(btnCancel))
        }
    }

    /**
     * Show the wait dialog, creating it on first use
     */
    private fun showWaitDialog() {
        // The first call relies on showWaitDialog to display the dialog; later calls re-show
        // the same one.
        if (!this::progressDialog.isInitialized) {
            val msg: String = getResources().getStringArray(R.array.PleaseWaitLabels)[0]

            progressDialog =
                mdFileController
                    .showWaitDialog(
                        this,
                        msg,
                        getResources()
                            .getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                        getResources().getInteger(R.integer.waitScreenType),
                    )
        } else {
            progressDialog.show()
        }
    }

    /**
     * showWaitDialog must have run first, since this reads progressDialog directly.
     */
    private fun hideWaitDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }
    }

    /**
     * Back leaves edit mode first; only a second back leaves the screen.
     */
    override fun onBackPressed() {
        if (editMode) {
            val ltlDelete: TextView =
                findViewById<View>(R.id.OrderForm2lLblDelete) as TextView

            ltlDelete.tag = deleteTagIdle
            ltlDelete.setText(trashIconText)
            ltlDelete.setTextColor(textColor)

            editMode = false

            orderAdapter.notifyDataSetChanged()
        } else {
            // finish does not stop this method, so the database work below still runs as the
            // screen closes.
            super.onBackPressed()

            // A single basket row opened by id is deleted on leaving; otherwise each loaded row's
            // comment and quantity are written back.
            if (basketId > 0) {
                mdFileController.localDatabase.deleteRowById(
                    "tbl_order_basket",
                    basketId,
                )
            } else {
                // Restore the basket items back to the previous version

                restoreBasketItems()
            }
        }
    }

    /**
     * Sends status 6 for the current order to the server on a worker thread, then saves the
     * returned status and closes the screen with result 15.
     */
    private fun cancelOrder() {
        showWaitDialog()

        // URL: API base, the customer folder, the product-order path, then "/" and the order key.
        val url: String =
            (mdFileController.getApiUrl()
                    + getResources().getString(R.string.apiFolderCustomer)
                    + getResources().getString(R.string.urlPropertyProductOrder)
                    + '/'
                    + orderId!!)

        // Body fields: company ID and order status id 6.
        val jsonObject: JSONObject =
            mdFileController.getDataHelper().toJsonObject(
                arrayOf(
                    getResources().getString(R.string.urlParam_companyID),
                    getResources().getString(R.string.jsonParam_orderStatusId),
                ),
                arrayOf("" + getResources().getString(R.string.companyID), "6"),
            )

        // The network call runs off the main thread, and all view work is posted back with
        // runOnUiThread.
        Thread(
            Runnable {
                val response = mdFileController
                    .getDataHelper()
                    .sendAuthenticatedPost(
                        url,
                        jsonObject.toString(),
                    )

                // The body is read on the worker thread, and only when the status is 200.
                val body: String? =
                    if (response != null && response.statusLine.statusCode == 200)
                        mdFileController.getDataHelper().readBody(response)
                    else null

                // Post execute

                runOnUiThread(
                    Runnable {
                        hideWaitDialog()

                        // A null response is shown as having no connection.
                        if (response == null) {
                            // No internet note
                            mdFileController.showOtpMessageDialog(
                                this,
                                dialogWidth,
                                R.drawable.anc_exclamation,
                                "No Internet connection!",
                            )

                            return@Runnable
                        }

                        // On 200 the reply updates the local order before the result is set and
                        // the screen is closed.
                        if (response.statusLine.statusCode == 200) {
                            parseOrderStatus(body!!)

                            // Result code 15 with the starting intent lets the calling screen know
                            // the order was cancelled.
                            this@ProductOrderV2.setResult(15, intent)

                            this@ProductOrderV2.finish()
                        } else {
                            // Order cancel failure
                            mdFileController.showOtpMessageDialog(
                                this,
                                dialogWidth,
                                R.drawable.anc_exclamation,
                                "Order Cancel Failed. Please Try again!",
                            )
                        }
                    },
                )
            },
        )
            .start()
    }

    /**
     * Reads status id, status text and update time from the reply and writes them to the local
     * order; a reply that is not a JSON object is ignored.
     */
    private fun parseOrderStatus(jsonContent: String) {
        var json: String = jsonContent

        // The check uses the raw text, before the trim below.
        if (!mdFileController.isJsonObject(json)) {
            // Not a JSON object response

            return
        }

        val jsonObj: JSONObject
        val fields: Array<String>
        val values: Array<String>
        var dateFormat: String
        var i: Int

        try {
            json = json.trim()

            jsonObj = JSONObject(json)

            i = 0
            // The three keys come from resources, and values[i] lines up with fields[i].
            fields =
                arrayOf(
                    getResources().getString(R.string.jsonParam_orderStatusId),
                    getResources().getString(R.string.jsonParam_status),
                    getResources().getString(R.string.jsonParam_updateTm),
                )

            // A missing key leaves an empty string for that field.
            values = Array(fields.size) { "" }

            while (i < values.size) {
                if (jsonObj.has(fields[i])) {
                    values[i] = jsonObj.getString(fields[i])
                } else {
                    values[i] = ""
                }

                i++
            }

            // Modify the updateTm value (date)

            dateFormat = getResources().getString(R.string.jsonDateTimeFormatFromServer)

            // The update time is turned from the server's date format into a millisecond count
            // stored as text.
            values[2] = "" + mdFileController.parseDateTime(values[2], dateFormat, true)

            // Save to Local Database

            mdFileController.localDatabase.updateOrderStatus(orderId!!, values)
        } catch (e: Exception) {
            // Any parse or database error is only printed, so the local order keeps its old
            // status.
            e.printStackTrace()
        }
    }
}
