/*
 * Runs the basket-to-order screen. It loads basket rows from the local database into a
 * RecyclerView, lets the user edit or delete rows, keeps the subtotal, discount and total labels
 * in step, collects buyer details and drives OTP phone verification before an order is uploaded.
 * onCreate reads the fragment arguments and resources, onCreateView wires the delete and order
 * buttons, and onViewCreated posts the first loadOrderRows and setupViews pass. Pressing order
 * leads to the buyer form, an OTP dialog or a LoadTask; LoadTask first runs processBasket to
 * compare each row with the server, and only when that reports no changes does it start a second
 * LoadTask that runs sendOrder. orderRows and selectedRow are read by almost every method and
 * reloaded after each database change, boldItems switches the list into delete mode, and the OTP
 * status numbers stored through mdFileController decide which OTP dialog showOtpDialog opens next.
 */
package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import android.view.Gravity
import android.view.LayoutInflater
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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import org.json.JSONObject
import remote.api.model.ApiResponse

import java.util.Calendar

/**
 * Order screen that keeps the buyer details, the basket list and the order upload together.
 *
 * The listener arrives only through the constructor, which the fragment lint check flags; this
 * suppresses that warning.
 */
@SuppressLint("ValidFragment")
class OrderFormFragment(onFragmentItemClick: OnItemEventListener)
    : Fragment(), DataSource, ItemEventListener, CustomerTaskHost {

    /**
     * Set in initResources during onCreate. Every database, network, formatting and OTP call goes
     * through it, so nothing that touches it may run before onCreate.
     */
    private lateinit var mdFileController: AppHelper
    /**
     * lateinit and assigned only in setupViews when orderRows is non-null; the delete, edit and
     * row-click paths call notifyDataSetChanged on it.
     */
    private lateinit var orderAdapter: SelectableAdapter

    private var progressDialog: Dialog? = null
    /**
     * Reassigned whenever a new OTP dialog is shown by showOtpDialog, handleOtpAction or
     * showOtpResetDialog. The tag on its OTPLblSend label picks the handleOtpAction branch on the
     * next tap.
     */
    private lateinit var otpDialog: Dialog
    /**
     * Built lazily by setupDialogs together with dobDialog; showBuyerForm and showOtpDialog check
     * isInitialized before touching it.
     */
    private lateinit var buyerFrmDialog: Dialog
    private lateinit var dobDialog: Dialog
    /**
     * One dialog built by setupEditDialog and rebound to a different row by each
     * showOrderEditDialog call.
     */
    private lateinit var orderEditDialog: Dialog
    private var confirmDialog: Dialog? = null
    private var confirmDialog2: Dialog? = null
    private var checkedIcon: Drawable? = null
    /**
     * Built in initResources and shared as the background of the buyer form, the calendar dialog
     * and the success dialog view.
     */
    private lateinit var roundedWhite: Drawable

    /**
     * Basket rows as string arrays; null stands for an empty basket. Columns read here: 0 row id,
     * 1 the key passed to buildUrl and getCurrencyId, 2 item name, 3 quantity, 6 note, 7 line
     * price, 8 discount, 11 promo param, 12 status id and 13 promo price. Columns 4, 5, 14 and 15
     * are compared with fresh server values in processBasket.
     */
    private var orderRows: Array<Array<String?>?>? = null
    /**
     * Current buyer row: 0 id, 1 name, 2 phone digits without the leading 09, 3 DOB as yyyy-MM-dd,
     * 4 address. Null until a customer exists in the local database.
     */
    private var selectedRow: Array<String?>? = null
    /**
     * From the intentExtraID argument. A value above 0 makes loadOrderRows and updateOrderView
     * work on that single basket row.
     */
    private var selectedIndex: Int = 0
    /**
     * Picked DOB parts, with the month zero-based as Calendar and DatePicker use it. showBuyerForm
     * presets them and the DatePicker callback overwrites them.
     */
    private var dobYear: Int = 0
    private var dobMonth: Int = 0
    private var dobDay: Int = 0
    private var retryCount: Int = 0
    private var screenWidth: Int = 0
    private var errorText: String = ""
    private var companyId: String = ""
    private var addressText: String = ""
    private var nameText: String = ""
    private var phoneText: String = ""
    /**
     * Taken from AnycallMain.contentWidth and used as the window width of every custom dialog
     * here.
     */
    private var dialogWidth: Int = 0
    /**
     * From the intentExtraItemType argument. It is passed to getBasketItems and used as the lookup
     * key of getOrderRecord in showOrderInfo, where null skips the order info.
     */
    private var errorMessage: String? = null
    /**
     * Receives onItemEvent(0, 12) from the continue-shopping label and updateOrderView, and
     * onItemEvent(0, 19) after rows are deleted, edited or ordered.
     */
    private val navigator: OnItemEventListener = onFragmentItemClick

    private val MSG_START = 1
    private val MSG_PROGRESS = 2
    /**
     * LoadTask request code 3: select the customer given as the second parameter, then run
     * processBasket.
     */
    private val MSG_LOADING = 3
    /**
     * Used twice: as LoadTask request code 4 (processBasket only) and as the result code
     * processBasket stores in Message.what; sendOrder also puts it in arg1 on success.
     */
    private val MSG_SUCCESS = 4
    /**
     * Result code 5, set by processBasket and sendOrder when there is no network; onPostExecute
     * shows the no-connection text for it.
     */
    private val MSG_FAILURE = 5
    private val MSG_DONE = 6
    /**
     * From the intentExtraIsUseSingleIcon argument. True shows an existing order read-only: both
     * buttons are hidden, row taps are ignored, getBasketItems gets 1 and setupViews calls
     * showOrderInfo.
     */
    private var dataLoaded: Boolean = false
    /**
     * Delete mode flag. While true, bindViewHolder draws a trash icon in place of the quantity and
     * a tap on that icon deletes the row.
     */
    private var boldItems: Boolean = false
    private var basketCount: Int = 0
    /**
     * Tag value 0 that marks the delete button as not armed; any other tag makes the next press
     * open confirmDeleteOrder.
     */
    private val deleteButtonTag: Int = 0
    /**
     * Always 0. sendOrder puts it in arg1 to mark a failed upload, and onPostExecute compares arg1
     * against it; a fresh Message also starts with arg1 0.
     */
    private val emptyTextColor: Int = 0
    /**
     * Always 0. Used through getLineColor as the LoadTask request code that runs sendOrder.
     */
    private val minQty: Int = 0
    /**
     * Holds a colour value (color_favourite_v2), used for the armed delete label and the trash
     * icons in delete mode.
     */
    private var maxItems: Int = 0
    private var deleteTextColor: Int = 0
    private var deleteAllIcon: String = ""
    private lateinit var roundedGray: Drawable
    /**
     * Customer password sent with registration and customer calls. It is filled from
     * getCustomerPswd when the phone matches the stored credentials, or with a random 20-character
     * string before a request that finds it empty.
     */
    override var password: String? = null

    private var currentIndex = 0
    private var isUpdated = false
    private lateinit var pDialog: Dialog
    private lateinit var messageDialog: Dialog
    private var maxCountDialog: Dialog? = null
    private var pdChgDialog: Dialog? = null
    private var iconDrawable: Drawable? = null
    private var infoText: String? = null
    private var statusText: String? = null

    //UI components
    private var orderDetailDialog: Dialog? = null
    private var confirmOrderDialog: Dialog? = null
    private var declareOrderDialog: Dialog? = null
    private var checkCirLgIcon: Drawable? = null
    private var crSlRightBgWhIcon: Drawable? = null

    //Variables
    private var width = 0
    private var height = 0
    private var phoneNumber = ""
    private lateinit var trashIcon: String

    /**
     * Builds the buyer form and the DOB calendar dialog in one go, styles their labels, and wires
     * the DOB label, calendar OK and calendar Cancel. It runs once, because its callers check that
     * buyerFrmDialog is not yet initialized.
     */
    private fun setupDialogs() {
        val padding = resources.getDimension(R.dimen.Padding_10).toInt()
        var v: View
        var lblCalendarTitle: TextView
        var lblCalendarOK: TextView
        var lblCalendarCancel: TextView
        var calendarLlBottom: LinearLayout
        var bottomParams: RelativeLayout.LayoutParams
        var dobRlMain: RelativeLayout
        // Buyer Form Dialog and Calendar Dialog
        buyerFrmDialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
        // requestFeature must come before setContentView; Android rejects it once content has been
        // set, which is why each dialog follows this order.
        buyerFrmDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        buyerFrmDialog.window!!.setGravity(Gravity.CENTER)
        buyerFrmDialog.setContentView(R.layout.buyer_form_v2)
        buyerFrmDialog.window!!.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        val buyerConstL = buyerFrmDialog.findViewById<ConstraintLayout>(R.id.BuyerForm2ConstlMain)
        buyerConstL.background = roundedWhite
        dobDialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
        dobDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dobDialog.window!!.setGravity(Gravity.CENTER)
        dobDialog.setContentView(R.layout.calendar_dialog)
        dobDialog.window!!.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        // Phone Verification And Expiry View
        v = buyerFrmDialog.findViewById(R.id.BuyerForm2PhV)
        v.findViewById<TextView>(R.id.ProfilePhLblTitle).visibility = View.GONE
        dobRlMain = dobDialog.findViewById(R.id.CalendarDialogRlMain)
        dobRlMain.background = roundedWhite
        // Buyer Form - EditTexts
        val txtName = buyerFrmDialog.findViewById<EditText>(R.id.BuyerForm2TxtName)
        val lblPhPrefix = v.findViewById<TextView>(R.id.ProfilePhLblPrefix)
        val txtPhone = v.findViewById<EditText>(R.id.ProfilePhTxt)
        val txtAddress = buyerFrmDialog.findViewById<EditText>(R.id.BuyerForm2Txtaddress)
        // Buyer Form - Labels
        val lblDOBValue = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBValue)
        val lblSubmit = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblSubmit)
        lblCalendarTitle = dobDialog.findViewById(R.id.CalendarDialogLblTitle)
        lblCalendarOK = dobDialog.findViewById(R.id.CalendarDialogLblOK)
        lblCalendarCancel = dobDialog.findViewById(R.id.CalendarDialogLblCancel)
        calendarLlBottom = dobDialog.findViewById(R.id.CalendarDialogLlBottom)
        // The calendar's bottom bar loses its margins and gets padding instead, and the title
        // below gets an even padding margin on every side.
        bottomParams = calendarLlBottom.layoutParams as RelativeLayout.LayoutParams
        bottomParams.leftMargin = 0
        bottomParams.topMargin = 0
        bottomParams.rightMargin = 0
        bottomParams.bottomMargin = 0
        calendarLlBottom.setPadding(padding, padding, padding / 2, padding)
        (lblCalendarCancel.layoutParams as LinearLayout.LayoutParams).rightMargin = padding
        (lblCalendarOK.layoutParams as LinearLayout.LayoutParams).rightMargin = padding
        lblCalendarTitle.visibility = View.VISIBLE
        bottomParams = lblCalendarTitle.layoutParams as RelativeLayout.LayoutParams
        bottomParams.leftMargin = padding
        bottomParams.topMargin = padding
        bottomParams.rightMargin = padding
        bottomParams.bottomMargin = padding
        // Phone Verification - Labels
        val lblPhVerified = v.findViewById<TextView>(R.id.ProfilePhLblVerified)
        lblPhVerified.typeface = mdFileController.zawgyiTypeface
        // Below Sdk 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblName).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblNameStar).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblPhone).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblPhStar).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOB).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBStar).typeface = mdFileController.zawgyiTypeface
            buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblAddress).typeface = mdFileController.zawgyiTypeface
            lblSubmit.typeface = mdFileController.zawgyiTypeface
            lblPhPrefix.typeface = mdFileController.zawgyiTypeface
            txtPhone.typeface = mdFileController.zawgyiTypeface
            lblDOBValue.typeface = mdFileController.zawgyiTypeface
            lblCalendarTitle.typeface = mdFileController.zawgyiTypeface
            lblCalendarOK.typeface = mdFileController.zawgyiTypeface
            lblCalendarCancel.typeface = mdFileController.zawgyiTypeface
        }
        val drawable = ContextCompat.getDrawable(requireActivity(), R.drawable.white_rounded_corner_dropshadow)!!
        lblCalendarTitle.text = FontIconCodec.shiftCharsUp("Date of Birth")
        lblCalendarTitle.background = drawable
        lblCalendarOK.background = drawable
        lblCalendarCancel.background = drawable
        // EditTexts
        txtName.typeface = null
        lblPhPrefix.textSize = 20f
        txtPhone.textSize = 20f
        txtAddress.typeface = null

        // Only name and phone get an EditTextWatcher, which clears the hint on the first change
        // and restores hint and default typeface on the second.
        addTextWatcher(txtName)
        addTextWatcher(txtPhone)

        // Set onClickListeners
        lblDOBValue.setOnClickListener { dobDialog.show() }
        lblCalendarCancel.setOnClickListener { dobDialog.dismiss() }
        // Builds a Calendar from the picked year, month and day with the hour set to 10. Minutes
        // and seconds stay those of the current time, but only the yyyy-MM-dd date reaches the
        // label.
        lblCalendarOK.setOnClickListener {
            val calendar = Calendar.getInstance()
            calendar.set(dobYear, dobMonth, dobDay)
            calendar.set(Calendar.HOUR_OF_DAY, 10)
            lblDOBValue.text = FontIconCodec.shiftCharsUp(mdFileController.formatDate("yyyy-MM-dd", calendar.timeInMillis, false))
            dobDialog.dismiss()
        }
    }

    /**
     * Posts the first load to the main looper with zero delay, so it runs after onViewCreated
     * returns and setupViews can find the view tree from onCreateView. The row query, the customer
     * lookup and the view setup happen in that order because setupViews reads both orderRows and
     * selectedRow.
     */
    private fun loadDataDelayed() {
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                run {
                    loadOrderRows()
                    selectedRow = mdFileController.getLocalDatabase().getCustomer()
                    setupViews()
                }
            }
        }, 0)
    }

    /**
     * Wires the order form's bottom buttons and the order info block on the freshly inflated view;
     * onCreateView calls it before returning the view.
     */
    private fun bindFormButtons(v: View) {
        val placeHolder = v.findViewById<TextView>(R.id.OrderForm2lLblDelete)
        placeHolder.setVisibility(View.GONE)
        val deleteButton = v.findViewById<TextView>(R.id.OrderForm2LblBDelete)
        val orderButton = v.findViewById<TextView>(R.id.OrderForm2LblOrder)
        deleteButton.setVisibility(View.VISIBLE)
        // Here the Zawgyi typeface is applied only up to API 23 (M), a narrower range than the
        // below-O checks elsewhere in the class.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            v.findViewById<TextView>(R.id.OrderForm2LblSubTotal).setTypeface(mdFileController.getZawgyiTypeface())
            v.findViewById<TextView>(R.id.OrderForm2LblSubTotalPrice).setTypeface(mdFileController.getZawgyiTypeface())
            v.findViewById<TextView>(R.id.OrderForm2LblDiscount).setTypeface(mdFileController.getZawgyiTypeface())
            v.findViewById<TextView>(R.id.OrderForm2LblDiscountValue).setTypeface(mdFileController.getZawgyiTypeface())
            v.findViewById<TextView>(R.id.OrderForm2LblTotal).setTypeface(mdFileController.getZawgyiTypeface())
            v.findViewById<TextView>(R.id.OrderForm2LblTotalPrice).setTypeface(mdFileController.getZawgyiTypeface())
            deleteButton.setTypeface(mdFileController.getZawgyiTypeface())
            orderButton.setTypeface(mdFileController.getZawgyiTypeface())
        }
        orderButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_white))
        orderButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.red_rounded_corner))
        bindOrderInfo(v)
        v.findViewById<ImageView>(R.id.OrderForm2ImgBack).setOnClickListener(BackClickListener)
        // Tag 0 means not armed. The click handler below sets a different tag, and the No branch
        // of confirmDeleteOrder and updateOrderView put 0 back.
        deleteButton.setTag(deleteButtonTag)
        deleteButton.setTextColor(deleteTextColor)
        deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tag records whether the button has already been pressed once.
                val tag: Any? = view.getTag()
                // The first press arms delete mode and changes the tag, so only a second press
                // reaches confirmDeleteOrder.
                if (tag as Int == deleteButtonTag) {
                    // In the armed state the label shows deleteAllIcon in the maxItems colour in
                    // place of the trash icon.
                    requireView().findViewById<TextView>(ResourceIds.OrderForm2LblBDelete).setText(FontIconCodec.shiftCharsUp(deleteAllIcon))
                    requireView().findViewById<TextView>(ResourceIds.OrderForm2LblBDelete).setTextColor(maxItems)
                    // Any value other than deleteButtonTag routes the next click to the else
                    // branch, so the button stays armed until its tag is reset.
                    view.setTag(deleteButtonTag + 1)
                    showOrderItems()
                } else {
                    confirmDeleteOrder()
                }
            }
        })
        // Order entry point. With no buyer the buyer form opens; a buyer whose phone matches the
        // stored credentials goes straight to processBasket through LoadTask(MSG_SUCCESS);
        // otherwise the OTP dialog for the stored OTP status opens.
        orderButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (selectedRow == null) {
                    showBuyerForm(0, false)
                } else if (getMdFileController(this@OrderFormFragment).isSameCustomerPhone(selectedRow!![2])) {
                    showProgressDialog()
                    LoadTask().execute(MSG_SUCCESS)
                } else {
                    showOtpDialog(getMdFileController(this@OrderFormFragment).getOtpStatus())
                }
            }
        })
        // A loaded existing order is read-only, so both buttons are hidden after being wired.
        if (dataLoaded) {
            deleteButton.setVisibility(View.GONE)
            orderButton.setVisibility(View.GONE)
        }
    }

    /**
     * With selectedIndex above 0 only that basket row is loaded, wrapped in a one-element array,
     * or null if it is missing. Otherwise getBasketItems receives 1 for a loaded order and 0 for
     * the live basket, plus errorMessage. Every caller treats null as an empty basket.
     */
    private fun loadOrderRows() {
        orderRows = if (selectedIndex > 0) {
            mdFileController.getLocalDatabase().getBasketRow(selectedIndex)?.let { arrayOf<Array<String?>?>(it) }
        } else {
            mdFileController.getLocalDatabase().getBasketItems(if(dataLoaded) 1 else 0, errorMessage)
        }
    }

    /**
     * Builds the shared edit dialog from order_item_v2 with the list section hidden and the edit
     * section shown, sized to screen width minus Dimen_40. Its dismiss listener refreshes the row
     * whose position the save button carries under R.id.id_item_info.
     */
    private fun setupEditDialog() {
        orderEditDialog = Dialog(requireActivity(), R.style.CustomDialogTheme)
        // 1 is Window.FEATURE_NO_TITLE.
        orderEditDialog.requestWindowFeature(1)
        orderEditDialog.setContentView(R.layout.order_item_v2)
        // Before any save the tag is null and nothing is refreshed. Once a save has set it, this
        // refreshes that adapter position and recomputes the price labels.
        orderEditDialog.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(p: DialogInterface?) {
                val position: Any? = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave).getTag(R.id.id_item_info)
                if(position != null){
                    requireView().findViewById<RecyclerView>(ResourceIds.OrderForm2RCV).adapter!!.notifyItemChanged(position as Int)
                    updatePriceLabels()
                }
            }
        })
        orderEditDialog.findViewById<LinearLayout>(R.id.OrderItem2LlShow).setVisibility(View.GONE)
        val editInfoLayout = orderEditDialog.findViewById<LinearLayout>(R.id.OrderItem2LlEditInfo)
        editInfoLayout.setVisibility(View.VISIBLE)
        editInfoLayout.getLayoutParams().width = mdFileController.getScreenSize()[0] - resources.getDimension(R.dimen.Dimen_40).toInt()
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblTitle).setVisibility(View.VISIBLE)
        val incButton = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblInc)
        val decButton = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblDec)
        val qtyLabel = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblQty)
        val noteField = orderEditDialog.findViewById<EditText>(R.id.OrderItem2TxtNote)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val title = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblTitle)
            title.setTypeface(mdFileController.getZawgyiTypeface())
            incButton.setTypeface(mdFileController.getZawgyiTypeface())
            decButton.setTypeface(mdFileController.getZawgyiTypeface())
            qtyLabel.setTypeface(mdFileController.getZawgyiTypeface())
        }
        noteField.setTypeface(null)
        val cancelButton = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnCancel)
        cancelButton.setTypeface(mdFileController.getZawgyiTypeface())
        val saveButton = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave)
        saveButton.setTypeface(mdFileController.getZawgyiTypeface())
    }

    /**
     * Styles the order info block, makes it visible and wires its edit label to reopen the buyer
     * form in edit mode.
     */
    private fun bindOrderInfo(v: View) {
        v.findViewById<TextView>(R.id.OrderInfoLblName).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblNameValue).setTypeface(null)
        v.findViewById<TextView>(R.id.OrderInfoLblOrderID).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblOrderIDValue).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblOrderStatus).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblOrderStatusValue).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblPh).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblPhValue).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblAddress).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblAddressValue).setTypeface(null)
        v.findViewById<TextView>(R.id.OrderInfoLblUpdateTime).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<TextView>(R.id.OrderInfoLblUpdateTimeValue).setTypeface(mdFileController.getZawgyiTypeface())
        v.findViewById<View>(R.id.OrderForm2OrderInfoV).setVisibility(View.VISIBLE)
        val scrollView = v.findViewById<NestedScrollView>(R.id.OrderForm2NScV)
        (scrollView.getLayoutParams() as RelativeLayout.LayoutParams).topMargin /= 2
        val editButton = v.findViewById<TextView>(R.id.OrderInfoLblEdit)
        editButton.setTypeface(mdFileController.getZawgyiTypeface())
        editButton.setBackground(roundedGray)
        editButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The DOB in selectedRow column 3 is parsed as yyyy-MM-dd into milliseconds. With
                // no buyer, 0 is passed and showBuyerForm falls back to today.
                val timestamp: Long = if (selectedRow != null) {
                    getMdFileController(this@OrderFormFragment).parseDateTime(selectedRow!![3]!!, "yyyy-MM-dd", false)
                } else {
                    0
                }
                showBuyerForm(timestamp, true)
            }
        })
    }

    /**
     * Fills an OTP dialog for the wrong-code or expired state. Both paths store OTP status 24,
     * except when the daily lock hands over to showOtpResetDialog. showOtpDialog passes
     * checkExpired false; with true the daily lock is checked first and a wrong code adds to the
     * five-minute error count.
     */
    override fun setupOtpDialog(dialog: Dialog, checkExpired: Boolean) {
        if (checkExpired && mdFileController.isOtpLockedDaily()) {
            showOtpResetDialog()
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
                // The send button appears once the code is longer than 4 characters and disappears
                // below 4; exactly 4 changes nothing. For example, typing 12345 shows it and
                // cancels the timer, and deleting back to 123 hides it again and calls
                // resetOtpInputField.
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

        // A countdown below 1 is handled as an expired code: the input and timer are hidden and
        // only the resend action remains.
        if (mdFileController.otpCountdown < 1) {
            // Expired — show start new OTP
            val blackColor = ContextCompat.getColor(requireContext(), R.color.color_black)
            infoLabel.setTextColor(blackColor)
            codeLabel.setTextColor(blackColor)

            if (mdFileController.isOtpLockedFiveMin()) {
                mdFileController.resetOtpErrorTime()
            }

            resendBtn.visibility = View.VISIBLE
            codeInput.visibility = View.GONE
            timerLabel.visibility = View.GONE

            if (mdFileController.isOtpLockedDaily()) {
                showOtpResetDialog()
            } else {
                infoLabel.text = resources.getString(R.string.otpExpireInform)
                codeLabel.text = resources.getString(R.string.otpCodeNewRequestLabel)
                if (codeLabel.visibility != View.VISIBLE) codeLabel.visibility = View.VISIBLE
                // Tag 22 sends the next tap to handleOtpAction's request branch, which asks for a
                // new code.
                resendBtn.tag = 22
                resendBtn.text = resources.getString(R.string.btnResendOTPText)
                mdFileController.setOtpStatus(24)
            }
            return
        }

        // Code incorrect — show retry
        val redColor = ContextCompat.getColor(requireContext(), R.color.color_red)
        infoLabel.text = resources.getString(R.string.otpVerifyError)
        codeLabel.text = resources.getString(R.string.otpCodeErrorLabel)
        infoLabel.setTextColor(redColor)
        codeLabel.setTextColor(redColor)

        codeInput.text.clear()
        mdFileController.resetOtpInputField()
        // Tag 24 sends the next tap to verifyOtp; the button stays hidden until the watcher sees
        // more than 4 characters.
        resendBtn.tag = 24
        resendBtn.text = resources.getString(R.string.btnSubmitText)
        resendBtn.visibility = View.GONE

        if (checkExpired) {
            mdFileController.incrementFiveMinOtpErrors()
        }

        if (mdFileController.isOtpLockedFiveMin()) {
            codeInput.visibility = View.GONE
            timerLabel.visibility = View.GONE
            // The literal ~T~ in the error template is replaced with formatCountdown's text, so
            // the label tells how long the five-minute lock still runs.
            val template = resources.getString(R.string.otpCodeErrorCountExceeds)
            val separated = Regex("~T~")
            val countdownText = mdFileController.formatCountdown()
            codeLabel.text = separated.replace(template, countdownText)
        } else {
            if (codeInput.visibility != View.VISIBLE) codeInput.visibility = View.VISIBLE
            if (timerLabel.visibility != View.VISIBLE) timerLabel.visibility = View.VISIBLE
        }
        mdFileController.setOtpStatus(24)
    }

    /**
     * Dispatches on the send label's tag. 22 requests a new code and swaps in a fresh input
     * dialog; 26 closes and, on an AnycallMain host, sends onItemEvent(0, 12); 23 and 24 verify
     * the typed code; any other tag, such as 25 from showOtpResetDialog, only dismisses.
     */
    private fun handleOtpAction(action: Int, v: View, otpText: String, phone: String) {
        when (action) {
            // requestOtp starts its network thread first, and the new input dialog is shown while
            // that runs. The listener is bound again because showOtpInputDialog returns a dialog
            // with its own send label, whose tag set in showOtpInput picks the next branch.
            22 -> {
                requestOtp()
                otpDialog.dismiss()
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
            // The code is always read from otpDialog's input; the field is made visible first if a
            // resend state had hidden it.
            23, 24 -> {
                // Send/Submit OTP
                val codeInput = otpDialog.findViewById<EditText>(R.id.OTPTxtCode)
                if (codeInput.visibility != View.VISIBLE) {
                    codeInput.visibility = View.VISIBLE
                    // Passing false keeps the field focusable; 2 is InputType.TYPE_CLASS_NUMBER.
                    setEditableState(codeInput, false, 2)
                }
                val otpCode = codeInput.text.toString().trim()
                verifyOtp(otpDialog, phone, otpCode)
            }
            else -> {
                otpDialog.dismiss()
            }
        }
    }

    /**
     * Shows a fixed retry text through showErrorMessage, which also hides the progress dialog and
     * any open OTP dialog.
     */
    override fun showCustomerCreateError(error: String) {
        val errorMsg = "Cannot create customer, Please try again!"
        showErrorMessage(errorMsg)
    }

    /**
     * requestOtp calls this when the token code is 200. It saves phone and password as the
     * customer's credentials, clears the OTP state and runs processBasket through
     * LoadTask(MSG_SUCCESS). The progress dialog requestOtp opened stays up until onPostExecute
     * hides it.
     */
    override fun submitOtpCode(phone: String) {
        if (otpDialog.isShowing) {
            otpDialog.dismiss()
        }
        mdFileController.saveCustomerCredentials(requireContext(), phone, password)
        mdFileController.resetOtpState()
        LoadTask().execute(MSG_SUCCESS)
    }

    /**
     * In delete mode this leaves it: the label, tag and colour of the delete button go back to
     * normal and the list is redrawn. Otherwise it deletes the single selected basket row or, for
     * the whole basket, writes notes and quantities back, and then sends onItemEvent(0, 12).
     */
    private fun updateOrderView() {
        if (boldItems) {
            requireView().findViewById<TextView>(R.id.OrderForm2LblBDelete).tag = deleteButtonTag
            requireView().findViewById<TextView>(R.id.OrderForm2LblBDelete).text = FontIconCodec.shiftCharsUp(trashIcon)
            requireView().findViewById<TextView>(R.id.OrderForm2LblBDelete).setTextColor(deleteTextColor)
            boldItems = false
            orderAdapter.notifyDataSetChanged()
        } else {
            if (selectedIndex > 0) {
                mdFileController.localDatabase.deleteRowById("tbl_order_basket", selectedIndex)
            } else {
                saveOrderRows()
            }
            navigator.onItemEvent(0, 12)
        }
    }

    /**
     * First press of the delete button. With two or more rows it enters delete mode so single rows
     * can be removed; with one row it goes straight to the delete-all confirmation; with no rows
     * it does nothing.
     */
    private fun showOrderItems() {
        if (orderRows == null) {
            return
        }
        if (orderRows!!.size < 2) {
            confirmDeleteOrder()
            return
        }
        boldItems = true
        orderAdapter.notifyDataSetChanged()
        navigator.onItemEvent(0, 19)
    }

    /**
     * Prepares an input dialog: appends otpText, the masked phone, to the info text, makes the
     * numeric field editable and sets the send tag. Status 23 is stored last, so the next
     * showOtpDialog from the order button comes back to this input state.
     */
    private fun showOtpInput(dialog: Dialog, otpText: String) {
        val existingStatus = mdFileController.getOtpStatus()
        val sendBtn = dialog.findViewById<TextView>(R.id.OTPLblSend)
        val codeInput = dialog.findViewById<EditText>(R.id.OTPTxtCode)
        val infoLabel = dialog.findViewById<TextView>(R.id.OTPLblInfo)

        infoLabel.append(otpText)
        codeInput.visibility = View.VISIBLE
        setEditableState(codeInput, false, 2)

        // When the stored status was already 23, an expired countdown turns the dialog into a
        // resend prompt with tag 22 and hides input and timer, while a running countdown keeps
        // Submit with tag 23.
        if (existingStatus == 23) {
            val countdown = mdFileController.otpCountdown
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

        // Same length thresholds as the watcher in setupOtpDialog, bound to this dialog's send
        // label and timer.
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

        mdFileController.setOtpStatus(23)
    }

    /**
     * Makes sure a password exists, then on a worker thread registers the device for 09 plus the
     * buyer's stored digits and reads the resulting token code with getApiTokenCode. The reaction
     * to that code runs back on the UI thread.
     */
    private fun requestOtp() {
        if (password.isNullOrEmpty()) {
            password = mdFileController.randomString(20, 20)
        }

        showProgressDialog()
        Thread {
            // The phone number is built as "09" followed by selectedRow[2].
            val phoneNumber = "09" + selectedRow!![2]
            mdFileController.getDataHelper().registerDevice(mdFileController.apiUrl, companyId, phoneNumber, password)
            val tokenCode = mdFileController.getApiTokenCode(requireContext())
            requireActivity().runOnUiThread {
                // 200 finishes verification at once. 400 and 500 first respect the daily lock,
                // then call the reset-password or the OTP endpoint and store request type 29 or 27
                // through handleOtpRequestResponse. 401 shows an error.
                when (tokenCode) {
                    200 -> {
                        submitOtpCode(phoneNumber)
                    }
                    400 -> {
                        if (mdFileController.isOtpLockedDaily()) {
                            showOtpResetDialog()
                        } else {
                            // A new thread is needed because this block runs on the UI thread and
                            // sendAuthenticated makes a network call.
                            Thread {
                                val result = mdFileController.getDataHelper().sendAuthenticated(
                                    resources.getString(R.string.apiFolderOpen) +
                                            resources.getString(R.string.urlPropertyCustomerResetPswd),
                                    mdFileController.getDataHelper().toJsonObject(
                                        arrayOf(resources.getString(R.string.urlParam_companyID), resources.getString(R.string.urlParam_phoneCustomerCreate)),
                                        arrayOf(companyId, phoneNumber)
                                    )
                                )
                                // Stores request type 29, which makes verifyOtp use the
                                // reset-password verify URL.
                                requireActivity().runOnUiThread { handleOtpRequestResponse(result, 29) }
                            }.start()
                        }
                    }
                    500 -> {
                        if (mdFileController.isOtpLockedDaily()) {
                            showOtpResetDialog()
                        } else {
                            Thread {
                                val result = mdFileController.getDataHelper().sendAuthenticated(
                                    resources.getString(R.string.apiFolderOpen) +
                                            resources.getString(R.string.urlPropertyOTP),
                                    mdFileController.getDataHelper().toJsonObject(
                                        arrayOf(resources.getString(R.string.urlParam_companyID), resources.getString(R.string.urlParam_phoneCustomerCreate)),
                                        arrayOf(companyId, phoneNumber)
                                    )
                                )
                                // Stores request type 27; verifyOtp uses the plain OTP verify URL
                                // for every type other than 29.
                                requireActivity().runOnUiThread { handleOtpRequestResponse(result, 27) }
                            }.start()
                        }
                    }
                    401 -> {
                        // Inside its own initializer the name errorText still refers to the field,
                        // so offline this shows the no-connection text and online a generic retry
                        // text.
                        val errorText = if (mdFileController.isNetworkConnected()) {
                            "Some error occur, Please try again!"
                        } else {
                            errorText
                        }
                        showErrorMessage(errorText)
                    }
                }
            }
        }.start()
    }

    /**
     * Validates the buyer form, writes the buyer to the local customer table and continues the
     * flow. Edit mode only updates the buyer and the info labels; non-edit mode goes on to
     * processBasket or OTP.
     */
    private fun submitBuyerForm(parentDialog: Dialog, isEdit: Boolean) {
        val name = parentDialog.findViewById<EditText>(R.id.BuyerForm2TxtName).text.toString().trim()
        val phone = parentDialog.findViewById<EditText>(R.id.ProfilePhTxt).text.toString().trim()
        val dob = parentDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBValue).text.toString().trim()
        val address = parentDialog.findViewById<EditText>(R.id.BuyerForm2Txtaddress).text.toString().trim()
        val coords = mdFileController.getStoredLocation(requireActivity())

        // Name, phone and DOB are required. The first empty one of name and phone gets an
        // exclamation icon.
        if (name.isEmpty() || phone.isEmpty() || dob.isEmpty()) {
            // Marks the first empty required text field
            val emptyField = if (name.isEmpty()) {
                parentDialog.findViewById<EditText>(R.id.BuyerForm2TxtName)
            } else if (phone.isEmpty()) {
                // Buyer Phone Textbox
                parentDialog.findViewById<EditText>(R.id.ProfilePhTxt)
            } else {
                // Only the DOB is empty here, and the form returns without marking any field.
                return
            }
            emptyField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_exclamation, 0)
            return
        }

        // The normalized phone is what gets stored; later code adds 09 for API calls and +959 for
        // display.
        val phonePassed = mdFileController.normalizePhone(phone)

        // The form is dismissed before any database work, so a database failure below leaves it
        // closed.
        if (parentDialog.isShowing) parentDialog.dismiss()

        val currentRow = selectedRow

        if (isEdit) {
            if (currentRow == null) {
                // Insert order is name, phone, DOB, the two stored location values, address and
                // status "1". updateCustomer below expects name, phone, address, DOB and then
                // location, so the two orders differ and must be kept apart.
                mdFileController.localDatabase.insertCustomer(arrayOf(name, phonePassed, dob,
                        coords[0].toString(), coords[1].toString(), address, "1"))
                selectedRow = mdFileController.localDatabase.getCustomer()
            } else {
                // Only the edited buyer record stays marked as selected
                val record = mdFileController.localDatabase.findCustomer(phonePassed, dob, 0)
                if (record != null) {
                    mdFileController.localDatabase.updateCustomer(
                            arrayOf(name, phonePassed, address, dob, coords[0].toString(), coords[1].toString()), record[0]!!)
                    mdFileController.localDatabase.updateCustomerStatus(" _id = ${record[0]}", 1)
                    mdFileController.localDatabase.updateCustomerStatus(" _id != ${record[0]}", 0)
                } else {
                    val recordId = mdFileController.localDatabase.insertCustomer(
                            arrayOf(name, phonePassed, dob, coords[0].toString(), coords[1].toString(), address, 1.toString()))
                    mdFileController.localDatabase.updateCustomerStatus("_id != $recordId", 0)
                }
                selectedRow = mdFileController.localDatabase.getCustomer()

                // After a buyer edit, tbl_order is cleared completely and so are basket rows with
                // status 1. If the new phone differs from the stored credentials, the saved API
                // token and the data helper's token are cleared as well.
                mdFileController.localDatabase.deleteWhere("tbl_order", null)
                mdFileController.localDatabase.deleteWhere("tbl_order_basket", "status = 1")
                if (!mdFileController.isSameCustomerPhone(selectedRow!![2])) {
                    mdFileController.saveApiToken(requireContext(), "", "")
                    mdFileController.getDataHelper().clearToken()
                }
            }
            (findCachedView(ResourceIds.OrderInfoLblNameValue) as TextView).text = name
            (findCachedView(ResourceIds.OrderInfoLblPhValue) as TextView).text = FontIconCodec.shiftCharsUp(phonePassed)
            (findCachedView(ResourceIds.OrderInfoLblAddressValue) as TextView).text = address
        } else {
            val recordId: Long
            // Non-edit submit comes from the order button. A new buyer is inserted first, and its
            // id, or the existing row's id, goes to LoadTask(MSG_LOADING), which marks that
            // customer selected before processBasket.
            if (currentRow == null) {
                recordId = mdFileController.localDatabase.insertCustomer(arrayOf(name, phonePassed, dob,
                        coords[0].toString(), coords[1].toString(), address, "1"))
                selectedRow = mdFileController.localDatabase.getCustomer()
            } else {
                recordId = currentRow[0]!!.toLong()
            }

            // Matching credentials load directly; otherwise the OTP dialog of the stored OTP
            // status opens.
            if (mdFileController.isSameCustomerPhone(selectedRow!![2])) {
                showProgressDialog()
                LoadTask().execute(MSG_LOADING, recordId.toInt())
            } else {
                val otpRetry = mdFileController.getOtpStatus()
                showOtpDialog(otpRetry)
            }
        }
    }

    /**
     * A null orderRows shows the empty view. Otherwise a new SelectableAdapter is attached with
     * this fragment as both data source and item listener, the price labels are filled, and the
     * info block shows either the loaded order or the selected buyer with its edit label.
     */
    private fun setupViews() {
        if (orderRows == null) {
            showEmptyBasket()
        } else {
            showOrderForm()

            orderAdapter = SelectableAdapter(this, this)

            with(findCachedView(ResourceIds.OrderListRecycler) as RecyclerView) {
                adapter = orderAdapter
                layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
            }

            updatePriceLabels()

            // For a live basket the phone is shown as +959 plus the stored digits, while API calls
            // use 09 plus the same digits.
            if (dataLoaded) {
                showOrderInfo()
            } else if (selectedRow != null) {
                (findCachedView(ResourceIds.OrderInfoLblNameValue) as TextView).text = selectedRow!![1]
                (findCachedView(ResourceIds.OrderInfoLblPhValue) as TextView).text = FontIconCodec.shiftCharsUp("+959" + selectedRow!![2])
                (findCachedView(ResourceIds.OrderInfoLblAddressValue) as TextView).text = selectedRow!![4]
                (findCachedView(ResourceIds.OrderInfoLblEdit) as TextView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * state true makes the field unfocusable and false focusable; encoded becomes the raw
     * inputType.
     */
    private fun setEditableState(view: EditText, state: Boolean, encoded: Int) {
        view.isFocusable = !state
        view.isFocusableInTouchMode = !state
        view.inputType = encoded
    }

    private fun addTextWatcher(editView: EditText) {
        editView.addTextChangedListener(EditTextWatcher(editView))
    }

    /**
     * Starts the picker on the current dob fields and copies every change back into them; the
     * calendar OK button reads them from there.
     */
    private fun initDatePicker(dialog: Dialog) {
        val dp = dialog.findViewById<DatePicker>(R.id.CalendarDialogDPicker)
        dp.init(dobYear, dobMonth, dobDay) { _, year, monthOfYear, dayOfMonth ->
            // New DOB data
            dobYear = year
            dobMonth = monthOfYear
            dobDay = dayOfMonth
        }
    }

    /**
     * Null or empty content leaves the field as it is; otherwise the text is replaced and the
     * cursor moved to its end.
     */
    private fun setTextIfPresent(view: EditText, content: String?) {
        if (content.isNullOrEmpty()) {
            return
        }
        view.text = Editable.Factory.getInstance().newEditable(content)
        view.setSelection(view.text.toString().length)
    }

    /**
     * Runs on LoadTask's worker thread. It builds the item list and buyer info, uploads them with
     * uploadBasket, and reports the outcome in arg1, with what set to MSG_FAILURE when offline.
     * Needs non-null orderRows and selectedRow.
     */
    private fun sendOrder(message: Message) {
        if (!mdFileController.isNetworkConnected()) {
            message.what = MSG_FAILURE
            return
        }

        // The array is sized to all rows, but slots of rows with quantity below 1 stay null.
        val orderItems = arrayOfNulls<Array<String?>>(orderRows!!.size)

        val preOrderCode = resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID).toString()
        val preOrderKeyword = resources.getString(R.string.preOrderKeyForClientNote)
        val preOrderContent = resources.getString(R.string.preOrderSeparatorForClientNote)
        var preOrderNote = ""

        for ((itemIndex, itemRow) in orderRows!!.withIndex()) {
            val itemInfo = itemRow!!
            if (itemInfo[3]!!.toInt() >= 1) {
                val rightCount = if (itemInfo[11].isNullOrEmpty()) true else mdFileController.isPromoActive(itemInfo[11]!!)
                // For example, column 13 "1500" with no promo param sends "1500"; "0.5", an empty
                // column 13, or a promo param that isPromoActive rejects all send "0".
                val promoPrice = if (itemInfo[13].isNullOrEmpty() || itemInfo[13]?.toDouble()!! < 1 || !(itemInfo[13]?.toDouble()!! > 0 && rightCount)) "0" else itemInfo[13]
                orderItems[itemIndex] = arrayOf(itemInfo[1], itemInfo[3], promoPrice, itemInfo[4], itemInfo[6], itemInfo[10])
                // Each pre-order row adds the line keyword, column 9, separator, item name; two
                // pre-order rows give two such lines joined by a newline.
                if (itemInfo[12] == preOrderCode) preOrderNote = "${if (preOrderNote.isNotEmpty()) "$preOrderNote\n" else preOrderNote}$preOrderKeyword ${itemInfo[9]} $preOrderContent ${itemInfo[2]}"
            }
        }

        // Location Data
        var locationData = mdFileController.getStoredLocation(requireActivity()).contentToString()

        // contentToString gives the bracketed form, so [16.8, 96.1] becomes "16.8, 96.1" after
        // both brackets are cut.
        if (locationData.startsWith("[")) locationData = locationData.substring(locationData.indexOf('[') + 1)
        if (locationData.endsWith("]")) locationData = locationData.substring(0, locationData.indexOf(']'))

        // Seven slots in fixed order: company id, buyer name, 09 plus phone digits, DOB, address,
        // location text and pre-order note.
        val orderInfo = arrayOfNulls<String>(7)
        orderInfo[0] = companyId
        orderInfo[1] = selectedRow!![1]
        orderInfo[2] = "09" + selectedRow!![2]
        orderInfo[3] = selectedRow!![3]
        orderInfo[4] = selectedRow!![4]
        orderInfo[5] = locationData
        orderInfo[6] = preOrderNote

        // Request to backend and get response
        val result = mdFileController.getDataHelper().uploadBasket("${mdFileController.apiUrl}${resources.getString(R.string.apiFolderCustomer)}${resources.getString(R.string.urlPropertyProductOrder)}", orderItems, orderInfo)

        // A null result or a first element below 1 counts as a failed upload: arg1 becomes 0,
        // which onPostExecute shows as "Order Fail!", and saveOrderRows writes the held notes and
        // quantities back; no row is deleted.
        if (result == null) {
            message.arg1 = emptyTextColor
            saveOrderRows()
            return
        } else {
            if (result[0].toInt() < 1) {
                message.arg1 = emptyTextColor
                saveOrderRows()
                return
            }
            // arg1 4 differs from 0, so onPostExecute shows the success text; clearBasket then
            // deletes every held row.
            message.arg1 = MSG_SUCCESS
        }

        clearBasket(result)
    }

    /**
     * OK button handler of the success dialog; it only dismisses.
     */
    private class SuccessDialogClick(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) { dialog.dismiss() }
    }

    /**
     * Posted with a delay to close the success dialog; the isShowing check makes it harmless after
     * the user already pressed OK.
     */
    private class SuccessDialogTimeout(private val dialog: Dialog) : Runnable {
        override fun run() { if (dialog.isShowing) dialog.dismiss() }
    }

    // ── Dialog Management ─────────────────────────────────────────
    private fun showBuyerForm(orderId: Long, editable: Boolean) {
        // Opens the buyer form, building it first if needed. orderId is a millisecond timestamp
        // that presets the DOB label and picker; 0 gives today's date.
        if (!this::buyerFrmDialog.isInitialized) setupDialogs()

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = if (orderId == 0L) System.currentTimeMillis() else orderId
        dobYear = calendar.get(Calendar.YEAR)
        dobMonth = calendar.get(Calendar.MONTH)
        dobDay = calendar.get(Calendar.DAY_OF_MONTH)

        val dobLabel = buyerFrmDialog.findViewById<TextView>(R.id.BuyerForm2LblDOBValue)
        dobLabel.text = FontIconCodec.shiftCharsUp(
            mdFileController.formatDate("yyyy-MM-dd", calendar.timeInMillis, false)
        )

        initDatePicker(dobDialog)

        // True only when the buyer's phone matches the stored credentials; it shows the verified
        // label and picks the Submit text in place of the verify text.
        val needVerification = if (selectedRow != null) {
            mdFileController.isSameCustomerPhone(selectedRow!![2])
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
        // Edit mode always shows Save; otherwise Submit for a matching phone, else the
        // verify-and-submit text.
        saveOrVerifyLabel.text = FontIconCodec.shiftCharsUp(
            resources.getString(
                if (editable) R.string.btnSaveText
                else if (needVerification) R.string.btnSubmitText
                else R.string.btnVerifySubmitText)
        )
        saveOrVerifyLabel.setOnClickListener { submitBuyerForm(buyerFrmDialog, editable) }

        buyerFrmDialog.show()
    }

    /**
     * Builds a new dialog on each call. OK dismisses it, and a 5000 ms main-looper timeout
     * dismisses it if it is still showing.
     */
    private fun showSuccessDialog(message: String) {
        val dialog = Dialog(requireActivity(), R.style.WaitDialogTheme)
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

    /**
     * Yes deletes each held row by its column 0 id, reloads, shows the empty view or redraws the
     * list, and sends event 19. No puts the delete label, tag and colour back and leaves delete
     * mode.
     */
    private fun confirmDeleteOrder() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Are you sure to delete the whole order?").setCancelable(false)
            .setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                if (orderRows == null) {
                    return@setPositiveButton
                }
                for (row in orderRows!!) {
                    if (row != null) {
                        mdFileController.getLocalDatabase().deleteRowById("tbl_order_basket", row[0]!!.toInt())
                    }
                }
                loadOrderRows()
                if (orderRows == null) {
                    showEmptyBasket()
                } else {
                    orderAdapter.notifyDataSetChanged()
                }
                getNavigator().onItemEvent(0, 19)
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
                // Restore the delete label to its normal state
                val deleteId = R.id.OrderForm2LblBDelete
                requireView().findViewById<TextView>(deleteId).tag = deleteButtonTag
                requireView().findViewById<TextView>(deleteId).text = FontIconCodec.shiftCharsUp(trashIcon)
                requireView().findViewById<TextView>(deleteId).setTextColor(deleteTextColor)
                boldItems = false
                orderAdapter.notifyDataSetChanged()
            }
        builder.create().show()
    }

    /**
     * Hides the progress dialog and any showing OTP dialog before the message dialog. The logo is
     * the Anycall one only when the build-variant string equals "Anycall".
     */
    override fun showErrorMessage(message: String?) {
        hideProgressDialog()
        if (this::otpDialog.isInitialized) {
            if (otpDialog.isShowing) {
                otpDialog.dismiss()
            }
        }
        mdFileController.showOtpMessageDialog(
            requireActivity(), dialogWidth,
            if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo
            else R.mipmap.ic_default_logo,
            message
        )
    }

    /**
     * Swaps the main layout for the no-data layout; its continue-shopping label sends
     * onItemEvent(0, 12).
     */
    private fun showEmptyBasket() {
        requireView().findViewById<RelativeLayout>(R.id.OrderForm2RlMain).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.OrderForm2RlNoDataMain).visibility = View.VISIBLE

        val noDataId = R.id.OrderForm2LblNoData
        requireView().findViewById<TextView>(noDataId).typeface = mdFileController.getZawgyiTypeface()
        val shoppingId = R.id.OrderForm2LblShopping
        requireView().findViewById<TextView>(shoppingId).typeface = mdFileController.getZawgyiTypeface()

        requireView().findViewById<TextView>(noDataId).text = FontIconCodec.shiftCharsUp("No item in cart.")
        requireView().findViewById<TextView>(shoppingId).text =
            resources.getString(R.string.btnContinueShoppingText)
        requireView().findViewById<TextView>(shoppingId).setOnClickListener { navigator.onItemEvent(0, 12) }
    }

    /**
     * Opens the OTP dialog matching requestCode, the stored OTP status. It needs a network
     * connection and a selectedRow phone of at least 7 characters; a shorter phone marks the buyer
     * form's phone field and shows an error. selectedRow must be non-null.
     */
    private fun showOtpDialog(requestCode: Int) {
        if (!mdFileController.isNetworkConnected()) {
            showErrorMessage(errorText)
            return
        }
        val phone = selectedRow!![2]!!
        if (phone.isNotEmpty() && phone.length >= 7) {
            if (mdFileController.isSameCustomerPhone(selectedRow!![2])) {
                password = mdFileController.getCustomerPswd()
            }
            val maskedPhone = mdFileController.maskPhoneNumber(phone, "x")
            // 22 runs straight into handleOtpAction, which requests a code and replaces otpDialog;
            // 23 reopens the input; 24 opens the error dialog filled by setupOtpDialog. Any other
            // status shows a fresh request dialog once isOtpErrorWindowExpired is true, otherwise
            // a back dialog tagged with that status, for example 25, which closes on tap.
            when (requestCode) {
                22 -> {
                    otpDialog = mdFileController.showOtpCenterDialog(requireActivity(), dialogWidth)
                    val sendLabel = otpDialog.findViewById<View>(R.id.OTPLblSend)
                    // The dialog text gets maskPhoneNumber's output with x, while the action gets
                    // 09 plus normalizePhone's result.
                    handleOtpAction(requestCode, sendLabel, maskedPhone, "09" + mdFileController.normalizePhone(phone))
                }
                23 -> {
                    otpDialog = mdFileController.showOtpInputDialog(requireActivity(), dialogWidth)
                    showOtpInput(otpDialog, maskedPhone)
                }
                24 -> {
                    otpDialog = mdFileController.showOtpErrorDialog(requireActivity(), dialogWidth, R.drawable.anc_exclamation)
                    setupOtpDialog(otpDialog, false)
                }
                else -> {
                    if (mdFileController.isOtpErrorWindowExpired()) {
                        otpDialog = mdFileController.showOtpCenterDialog(requireActivity(), dialogWidth)
                        (otpDialog.findViewById<View>(R.id.OTPLblInfo) as TextView).append(maskedPhone)
                        otpDialog.findViewById<TextView>(R.id.OTPLblSend).tag = 22
                    } else {
                        otpDialog = mdFileController.showBackOtpDialog(
                            requireActivity(), dialogWidth, R.drawable.anc_exclamation
                        )
                        otpDialog.findViewById<TextView>(R.id.OTPLblSend).tag = requestCode
                    }
                }
            }
            (otpDialog.findViewById<View>(R.id.OTPLblSend) as TextView).setOnClickListener {
                // Binds the send label of whatever otpDialog now holds, including the dialog
                // handleOtpAction(22) just created, so its tag at tap time picks the action.
                handleOtpAction(it.tag as Int, it, maskedPhone, "09" + mdFileController.normalizePhone(phone))
            }
            otpDialog.show()
            return
        }
        if (!this::buyerFrmDialog.isInitialized) setupDialogs()
        buyerFrmDialog.findViewById<EditText>(R.id.ProfilePhTxt)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_exclamation, 0)
        mdFileController.showOtpMessageDialog(
            requireActivity(), dialogWidth,
            if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) R.drawable.anc_logo
            else R.mipmap.ic_default_logo,
            "Please insert correct phone number!"
        )
    }

    /**
     * Stores OTP status 25, request type 0 and the current time as the OTP error time, then shows
     * a back dialog whose Back label, tag 25, falls into handleOtpAction's dismiss branch. Expects
     * otpDialog to have been assigned before.
     */
    override fun showOtpResetDialog() {
        hideProgressDialog()
        if (otpDialog.isShowing) {
            otpDialog.dismiss()
        }
        otpDialog = mdFileController.showBackOtpDialog(requireActivity(), dialogWidth, R.drawable.anc_exclamation)
        val lblSend = otpDialog.findViewById<TextView>(R.id.OTPLblSend)
        mdFileController.setOtpStatus(25)
        mdFileController.saveRequestOtpType(0)
        mdFileController.saveOtpErrorTime(System.currentTimeMillis())
        lblSend.tag = 25
        lblSend.text = "Back"
        lblSend.setOnClickListener {
            handleOtpAction(it.tag as Int, it, "", "")
        }
        otpDialog.show()
    }

    /**
     * Rebinds the shared edit dialog to the row at position: title, quantity, note and fresh click
     * listeners replace those of the previous row.
     */
    private fun showOrderEditDialog(position: Int) {
        if (!::orderEditDialog.isInitialized) {
            setupEditDialog()
        }
        val item = orderRows!![position]!!
        // Column 11 holds the key used to look up the quantity limit
        val limitInfo = if (!item[11].isNullOrEmpty()) mdFileController.parsePromoParam(item[11]!!) else null
        // With no promo param, limitInfo is null and maxQty stays 0; with a param whose first
        // element is false, maxQty is also 0. Both cases leave increments unbounded.
        val isLimited = if (limitInfo != null) limitInfo[0] as Boolean else true
        val maxQty = if (limitInfo != null && isLimited) limitInfo[1] as Int else 0
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblTitle).text = FontIconCodec.shiftCharsUp(item[2])
        val lblQty: TextView = orderEditDialog.findViewById(R.id.OrderItem2LblQty)
        lblQty.text = item[3]
        val txtComment: EditText = orderEditDialog.findViewById(R.id.OrderItem2TxtNote)
        txtComment.text.clear()
        if (!item[6].isNullOrEmpty()) {
            txtComment.text = Editable.Factory.getInstance().newEditable(item[6])
            txtComment.setSelection(item[6]!!.length)
        }
        orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnCancel).setOnClickListener {
            orderEditDialog.dismiss()
        }
        val btnSave = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave)
        // Save dismisses, then deletes the row when the quantity is below 1 or writes note and
        // quantity, reloads rows, redraws the list or shows the empty view, and sends event 19.
        btnSave.setOnClickListener {
            orderEditDialog.dismiss()
            val qty = lblQty.text.toString()
            val comment = txtComment.text.toString()
            // A quantity below 1 removes the item from the basket
            if (qty.toInt() < 1) {
                mdFileController.getLocalDatabase().deleteRowById("tbl_order_basket", orderRows!![position]!![0]!!.toInt())
            } else {
                mdFileController.getLocalDatabase().updateBasketItem(orderRows!![position]!![0]!!, arrayOf(comment, qty))
            }
            loadOrderRows()
            if (orderRows == null) {
                showEmptyBasket()
            } else {
                orderAdapter.notifyDataSetChanged()
            }
            // The dismiss listener reads this tag. It stays on the shared button until the next
            // save overwrites it.
            btnSave.setTag(R.id.id_item_info, position)
            navigator.onItemEvent(0, 19)
        }
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblInc).setOnClickListener {
            val qtyText = lblQty.text.toString().trim()
            // An empty label counts as 0. With maxQty 3 and the label at 3, newQty 4 exceeds the
            // limit, so the max-count dialog appears and the label stays 3.
            val newQty = (if (!qtyText.isNullOrEmpty()) qtyText.toInt() else 0) + 1
            // A limit below 1 means no limit
            if (1 > maxQty || newQty <= maxQty) {
                lblQty.text = newQty.toString()
            } else {
                showMaxCountDialog()
            }
        }
        // Decrement has no lower bound; taking 1 down to 0 and saving deletes the row.
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblDec).setOnClickListener(QtyDecreaseListener(lblQty))
        orderEditDialog.show()
    }

    /**
     * Runs only for a loaded order: errorMessage is the getOrderRecord key. Record columns used
     * are 1 order number, 2 phone, 3 address, 4 update time, 6 status and 7 status text. The buyer
     * name still comes from selectedRow, which must be non-null.
     */
    private fun showOrderInfo() {
        if (errorMessage == null) {
            return
        }
        val info = mdFileController.getLocalDatabase().getOrderRecord(errorMessage!!)
        if (info != null) {
            // The order number is the part after the first ':'
            val orderNo: String = if (Regex(":").containsMatchIn(info[1]!!)) {
                info[1]!!.substring(info[1]!!.indexOf(":") + 1, info[1]!!.length)
            } else {
                info[1] ?: ""
            }
            // For example, an order value "A:12" shows "12". Status 6 replaces the status text
            // with the cancel label.
            val status = info[6]!!.toInt()
            val cancelText = resources.getString(R.string.btnCancelText)
            (findCachedView(R.id.OrderInfoLblNameValue) as TextView).text = selectedRow!![1]
            (findCachedView(R.id.OrderInfoLblOrderIDValue) as TextView).text = orderNo.trim()
            (findCachedView(R.id.OrderInfoLblOrderStatusValue) as TextView).text = if (status == 6) cancelText else info[7]
            (findCachedView(R.id.OrderInfoLblPhValue) as TextView).text = FontIconCodec.shiftCharsUp(info[2])
            (findCachedView(R.id.OrderInfoLblAddressValue) as TextView).text = info[3]
            (findCachedView(R.id.OrderInfoLblUpdateTimeValue) as TextView).text = FontIconCodec.shiftCharsUp(info[4])
            (findCachedView(R.id.OrderInfoLblEdit) as TextView).visibility = View.GONE
            (findCachedView(R.id.OrderInfoLlOrderID) as LinearLayout).visibility = View.VISIBLE
            (findCachedView(R.id.OrderInfoLlOrderStatus) as LinearLayout).visibility = View.VISIBLE
            // Statuses 1 and 2 keep the order holder visible with its label set to the cancel
            // text; any other status hides it.
            if (status != 1 && status != 2) {
                (findCachedView(R.id.OrderForm2RlOrderHolder) as RelativeLayout).visibility = View.GONE
            } else {
                (findCachedView(R.id.OrderForm2RlOrderHolder) as RelativeLayout).visibility = View.VISIBLE
                (findCachedView(R.id.OrderForm2LblOrder) as TextView).text = FontIconCodec.shiftCharsUp(cancelText)
            }
        }
    }

    /**
     * Built once with an OK label that dismisses it. Later calls only replace the info text, which
     * is processBasket's list of changes, and show it if hidden.
     */
    private fun showProductChangeDialog(message: Message?, info: String?) {
        if (pdChgDialog == null) {
            pdChgDialog = mdFileController.showOtpMessageDialog(requireActivity(), dialogWidth, 0, "", false)
            val lblTitle = pdChgDialog!!.findViewById<TextView>(R.id.OTPLblTitle)
            lblTitle.text = FontIconCodec.shiftCharsUp("Product Changes")
            lblTitle.visibility = View.VISIBLE
            val lblSend = pdChgDialog!!.findViewById<TextView>(R.id.OTPLblSend)
            lblSend.text = FontIconCodec.shiftCharsUp(resources.getString(R.string.btnOKText))
            lblSend.setOnClickListener {
                if (pdChgDialog!!.isShowing) {
                    pdChgDialog!!.dismiss()
                }
            }
        }
        pdChgDialog!!.findViewById<TextView>(R.id.OTPLblInfo).text = FontIconCodec.shiftCharsUp(info)
        if (!pdChgDialog!!.isShowing) {
            pdChgDialog!!.show()
        }
    }

    /**
     * Built on the first limit hit and reused. The icon is the Anycall exclamation only when the
     * build-variant string equals "Anycall".
     */
    private fun showMaxCountDialog() {
        if (maxCountDialog == null) {
            val icon = if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant))
                R.drawable.anc_exclamation else R.mipmap.ic_default_logo
            val text = resources.getString(R.string.promoMaxCountReachText)
            maxCountDialog = mdFileController.showOtpMessageDialog(requireActivity(), dialogWidth, icon, text, true)
        }
        if (!maxCountDialog!!.isShowing) {
            maxCountDialog!!.show()
        }
    }

    /**
     * The first call builds the dialog through showWaitDialog and calls no show here; later calls
     * show it again if hidden.
     */
    private fun showProgressDialog() {
        if (!::pDialog.isInitialized) {
            val text = resources.getStringArray(R.array.PleaseWaitLabels)[0]
            pDialog = mdFileController.showWaitDialog(requireActivity(), text,
                    resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                    resources.getInteger(R.integer.waitScreenType))
        } else {
            if (!pDialog.isShowing) {
                pDialog.show()
            }
        }
    }

    /**
     * Does nothing before the first showProgressDialog, since pDialog is lateinit.
     */
    override fun hideProgressDialog() {
        if (::pDialog.isInitialized) {
            if (pDialog.isShowing) {
                pDialog.dismiss()
            }
        }
    }

    /**
     * Posts company id, buyer name, phone and password to the customer-info endpoint on a new
     * thread through UpdateCustomerInfoTask. A 20-character password is generated first if none is
     * held; selectedRow must be set.
     */
    override fun updateCustomerInfo(phone: String) {
        if (password.isNullOrEmpty()) {
            password = mdFileController.randomString(20, 20)
        }
        val name = selectedRow!![1]!!
        val url = mdFileController.getBaseUrl() + resources.getString(R.string.apiFolderCustomer) +
                resources.getString(R.string.urlPropertyUpdateCustomerInfo)
        val params = mdFileController.getDataHelper()
                .toJsonObject(arrayOf(resources.getString(R.string.urlParam_companyID),
                        resources.getString(R.string.jsonParam_name),
                        resources.getString(R.string.urlParam_phoneCustomerCreate),
                        resources.getString(R.string.urlParam_password)), arrayOf(companyId, name, phone, password))
        Thread(UpdateCustomerInfoTask(this, url, params, phone)).start()
    }

    /**
     * Writes each held row's note (column 6) and quantity (column 3) back to its basket row by id.
     */
    private fun saveOrderRows() {
        if (orderRows == null) {
            return
        }
        for (row in orderRows!!) {
            if (row != null) {
                mdFileController.getLocalDatabase().updateBasketItem(row[0]!!, arrayOf(row[6], row[3]))
            }
        }
    }

    /**
     * Picks the verify endpoint from the stored request type, 29 or any other, builds company,
     * phone and code params, shows the progress dialog and hands everything with the dialog to
     * VerifyOtpTask on a new thread.
     */
    private fun verifyOtp(dialog: Dialog, phone: String, code: String) {
        val actionCode = mdFileController.getRequestOtpType()
        var url = resources.getString(R.string.apiFolderOpen)
        // Action 29 is the password reset flow
        url += if (actionCode == 29) {
            resources.getString(R.string.urlPropertyResetPswdOTPVerify)
        } else {
            resources.getString(R.string.urlPropertyOTPVerify)
        }
        val params = mdFileController.getDataHelper()
                .toJsonObject(arrayOf(resources.getString(R.string.urlParam_companyID),
                        resources.getString(R.string.urlParam_phoneCustomerCreate),
                        resources.getString(R.string.urlParam_code)), arrayOf(companyId, phone, code))
        showProgressDialog()
        Thread(VerifyOtpTask(this, url, params, actionCode, phone, dialog)).start()
    }

    /**
     * Example: rows with price 5000 and discount 500 under an active promo, and price 3000 and
     * discount 300 under an inactive promo, give subtotal 8000, discount 500 and total 7500.
     */
    private fun updatePriceLabels() {
        if(orderRows==null) return

        var actPrice = sumFilteredPrices()
        val orgPrice = sumItemPrices()

        //set amount
        var frc = findCachedView(ResourceIds.OrderForm2LblSubTotalPrice) as TextView
        frc.text = FontIconCodec.shiftCharsUp(  mdFileController.formatMoney(orgPrice) + " Ks")
        //set promo
        frc = findCachedView(ResourceIds.OrderForm2LblDiscountValue) as TextView
        frc.text = FontIconCodec.shiftCharsUp("- " + mdFileController.formatMoney(actPrice) + " Ks")
        //set to pay
        frc = findCachedView(ResourceIds.OrderForm2LblTotalPrice) as TextView
        frc.text = FontIconCodec.shiftCharsUp(  mdFileController.formatMoney(orgPrice - actPrice) + " Ks")
    }

    /**
     * A null response shows the no-connection text. Any other response counts toward the daily OTP
     * limit and records respType, which verifyOtp reads to pick its endpoint.
     */
    override fun handleOtpRequestResponse(resp: ApiResponse?, respType: Int) {
        hideProgressDialog()
        if(resp == null) {
            showErrorMessage(errorText)
            return
        }

        mdFileController.incrementDailyOtpErrors()
        mdFileController.saveRequestOtpType(respType)
    }

    /**
     * Runs on LoadTask's worker thread. For each row with quantity of at least 1 it fetches the
     * product from the server, deletes rows that are gone or unavailable, writes changed price,
     * promo, status and currency back, and collects a text line for each change. It reloads
     * orderRows at the end and returns the text in msg.obj with what 4; an empty text means
     * nothing changed.
     */
    private fun processBasket(msg: Message) {
        if(!mdFileController.isNetworkConnected()) {
            msg.what = MSG_FAILURE
            return
        }
        //init
        val scrSize= mdFileController.getScreenSize()
        // Product URL; buildUrl combines it with column 1 and the company id, screen size and
        // currency partial params.
        var url = mdFileController.apiUrl+resources.getString(R.string.apiFolderOpen)+
                resources.getString(R.string.urlPropertyProduct)

        //params
        var arr = arrayOf(resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.urlParam_scW),
            resources.getString(R.string.urlParam_scH),
            resources.getString(R.string.urlParam_partials))

        var arrValues = arrayOf(companyId,
            scrSize[0].toString(), scrSize[1].toString(),
            "currency")

        //json fields to extract
        var rH = arrayOf(resources.getString(R.string.jsonParam_price),
            resources.getString(R.string.jsonParam_promoTypeId),
            resources.getString(R.string.jsonParam_promoPercent),
            resources.getString(R.string.jsonParam_promoParam),
            resources.getString(R.string.jsonParam_productStatusId),
            resources.getString(R.string.jsonParam_deleteTm),
            "currency",
            resources.getString(R.string.jsonParam_currencyId))

        // Field names for the nested currency object; the code reads slots 0, 3, 4 and 5 by
        // position and inserts slots 1 and 2.
        var arrCurrToMap = resources.getStringArray(R.array.currencyJsonResultHeader)
        val dateFormat = resources.getString(R.string.jsonDateTimeFormatFromServer)
        var sbf: StringBuffer = StringBuffer()

        var newData : Array<String>;var curcyInfo : Array<String>
        var promoprops : Array<out Any?>?;var origPromoParams : Array<out Any?>?
        var jObj : JSONObject?; var temp : String?; var curcyID : String
        var realCurrency: String?; var currentCurrencyName : String?
        var productStatus : String? = null;

        // Rows with quantity below 1, rows whose fetch returns null, and responses that are not a
        // JSON object are skipped without any message.
        for (ar in this.orderRows!!) {
            if (ar == null) continue
            //skip if quantity is zero
            if (ar[3]!!.toInt() < 1) continue
            //parse promo
            origPromoParams = if (!ar[11].isNullOrEmpty()) mdFileController.parsePromoParam(ar[11]!!) else null
            //get data
            temp = mdFileController.getDataHelper().buildUrl(url, ar[1], arr, arrValues)
            // Null from buildUrl skips the row.
            if (temp == null)
                continue

            //validate
            if (!mdFileController.isJsonObject(temp)) continue

            //extract fields
            jObj = JSONObject(temp)
            // Extracted fields by index: 0 price, 1 promo type, 2 promo percent, 3 promo param, 4
            // status id, 5 delete time, 6 currency JSON, 7 currency id; nulls become empty
            // strings.
            newData = mdFileController.getDataHelper().extractFields(jObj, rH).map { it ?: "" }.toTypedArray()

            //validate
            if(newData[0].isEmpty()) newData[0] = "0"
            // Defaults applied before use: price and promo type "0", percent "-10", status "1",
            // currency id "0"; fields 3, 5 and 6 keep their empty value.
            if(newData[1].isEmpty()) newData[1] = "0"
            if(newData[2].isEmpty()) newData[2] = "-10"
            if(newData[4].isEmpty()) newData[4] = "1"
            if(newData[7].isEmpty()) newData[7] = "0"

            //if item is not deleted, compute promo
            if (newData[5].isEmpty()) {

                // checkProductStatus also deletes the basket row for unavailable statuses, so the
                // reload at the end drops it.
                productStatus = checkProductStatus(newData[4].toInt(), ar[0]!!.toInt())

                // Pre-order items fall through and still get their price and promo refreshed (their
                // status is told with a change only); every other flagged status skips the rest of
                // the work for this row.
                if(productStatus.isNotEmpty() &&
                    newData[4].toInt() != resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID)) {
                    //set status message
                    sbf.append(ar[2]+" is $productStatus\n");
                    continue
                }

                //init vars
                curcyID = ""
                //parse new promo
                promoprops = if (newData[3].isNotEmpty()) mdFileController.parsePromoParam(newData[3]) else null
                // newData[6] must be a JSON object string here. Slot 3 is the value compared with
                // getCurrencyName's result, and slots 4 and 5 are date strings parsed with the
                // server date format.
                curcyInfo = mdFileController.getDataHelper().extractFields(JSONObject(newData[6]), arrCurrToMap)
                //get currency from db
                realCurrency = mdFileController.localDatabase.getCurrencyId(ar[1]!!)
                // getCurrencyName is asked only when tbl_currency has that id. Otherwise null
                // leads to inserting the server's currency and marking it as changed.
                currentCurrencyName = if (mdFileController.localDatabase.hasRows(
                        "tbl_currency", "_id = $realCurrency")
                )
                    mdFileController.localDatabase.getCurrencyName(realCurrency)
                else
                    null

                //update database
                if (currentCurrencyName == null) {
                    //create new currency
                    mdFileController.localDatabase.insertCurrency(arrayOf<String?>(curcyInfo[0],
                                curcyInfo[1],
                                curcyInfo[2],
                                curcyInfo[3],
                                mdFileController.parseDateTime(
                                    curcyInfo[4],
                                    dateFormat,
                                    true
                                ).toString()
                                ,
                                mdFileController. parseDateTime(
                                    curcyInfo[5],
                                    dateFormat,
                                    true
                                ).toString()
                            ))
                        //set currency id
                        curcyID = curcyInfo[0]
                } else {
                    //check if currency is updated
                    if (curcyInfo[3].toDouble() != currentCurrencyName.toDouble()) {
                        //set currency id
                        curcyID = curcyInfo[0]
                    }
                }

                //skip unchanged items
                if (ar[14]!!.toInt() == newData[0].toInt() &&
                    ar[5] == newData[2] &&
                    ar[15] == newData[1] &&
                    ar[11] == newData[3] &&
                    curcyID.isEmpty()
                ) continue

                //update currency record id
                if (curcyID.isNotEmpty()) {
                    // Reached only when column 14 differs from the new price as Int, column 5 from
                    // the percent, column 15 from the type, column 11 from the promo param, or the
                    // currency changed. On a currency change its id is the sixth value and the
                    // extra argument; otherwise five values and null.
                    mdFileController.localDatabase.updateBasketItem(ar[0]!!,
                        ar[1]!!,
                        arrayOf<String>(newData[0],
                            newData[2],
                            newData[3],
                            newData[1],
                            newData[4],
                            curcyID),
                        curcyID
                    )
                }
                else
                    mdFileController.localDatabase.updateBasketItem(ar[0]!!,
                        ar[1]!!,
                        arrayOf<String>(newData[0],
                            newData[2],
                            newData[3],
                            newData[1],
                            newData[4]),
                        null
                    )

                //send appropriate message
                sbf.append(if(productStatus.isEmpty()) ar[2]+"\n" else ar[2]+" is $productStatus\n")

                // The price-change line compares column 4 as a string, whereas the skip test above
                // used column 14 as Int.
                if (ar[4] != newData[0] || curcyID.isNotEmpty())
                    sbf.append(resources.getString(R.string.priceChangesText)+"\n");
                // Promo-change line when promo type (column 15) or percent (column 5) differ.
                if (ar[15] != newData[1] || ar[5] != newData[2])
                    sbf.append(resources.getString(R.string.promoPriceChangesText)+"\n");

                if(promoprops != null && origPromoParams != null &&
                    !promoprops.contentEquals(origPromoParams)){

                    // Only a flip of the promo flag to false adds the ended line; a flip to true
                    // adds nothing here.
                    if (promoprops[0] != origPromoParams[0])
                        if (!(promoprops[0] as Boolean)) //promotion has ended
                            sbf.append(resources.getString(R.string.promoTimeEndText)+"\n")

                    // For example, quantity 5 with a new limit of 3 adds the max-count line and
                    // stores note and "3" through updatePromoCount.
                    if (ar[3]!!.toInt() > promoprops[1] as Int)
                    {
                        sbf.append(resources.getString(R.string.promoMaxCountReachText)+"\n")
                        //update promotion
                        mdFileController.localDatabase.updatePromoCount(ar[0]!!, arrayOf<String>(ar[6]!!, (promoprops[1] as Int).toString()))
                    }
                }
            }
            else
            {
                // A non-empty delete time means the product is gone: a line is added and the row
                // deleted.
                sbf.append(ar[2] + " is unavailable.\n");
                //delete row
                mdFileController.localDatabase.deleteRowById("tbl_order_basket", ar[0]!!.toInt());
            }
        }

        // The postfix is added only when something was written, so an empty result still signals
        // no changes and onPostExecute moves on to sendOrder.
        if (sbf.length > 0)
            sbf.append(resources.getString(R.string.orderChangesPostfixText))

        //reload basket
        loadOrderRows()
        msg.obj = sbf.toString().trim();
        msg.what = MSG_SUCCESS
    }

    /**
     * Status 2 and the out-of-stock and coming-soon ids return "unavailable." and delete the
     * basket row right away; the pre-order id returns the pre-order text; any other status returns
     * "".
     */
    private fun checkProductStatus(statusId: Int, rowId: Int) : String {
        var result = ""

        if (statusId == 2 ||
            statusId == resources.getInteger(R.integer.PRODUCT_STATUS_OUT_OF_STOCK_ID) ||
            statusId == resources.getInteger(R.integer.PRODUCT_STATUS_COMING_SOON_ID)
        ) {
            result = "unavailable."
            //delete row
            mdFileController.localDatabase.deleteRowById("tbl_order_basket", rowId);
        } else if (statusId == resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID)) {
            result = "available in pre-order only."
        }

        return result
    }

    /**
     * Posts company id, buyer name, phone, password and DOB (selectedRow column 3) to the
     * customer-create endpoint on a new thread through CreateCustomerTask, generating a
     * 20-character password first if none is held.
     */
    override fun createCustomer(phone:String) {
        if(password.isNullOrEmpty())
            password = mdFileController.randomString(20, 20)

        //build url
        val url = resources.getString(R.string.apiFolderOpen)+
                resources.getString(R.string.urlPropertyCustomerCreate)

        //init params
        val arr = arrayOf(resources.getString(R.string.urlParam_companyID),
            resources.getString(R.string.jsonParam_name),
            resources.getString(R.string.urlParam_phoneCustomerCreate),
            resources.getString(R.string.urlParam_password),
            resources.getString(R.string.urlParam_DOB))

        //init param values
        val arrValues = arrayOf(companyId,
            selectedRow!![1]!!,
            phone,
            password,
            selectedRow!![3]
        )

        //create obj
        val obj = mdFileController.getDataHelper().toJsonObject(arr, arrValues)

        // submit customer params
        Thread(CreateCustomerTask(this, url, obj, phone)).start()
    }

    /**
     * Deletes every held basket row by its column 0 id after a successful upload.
     */
    private fun clearBasket(arr: Array<String>) {

        for (ar in this.orderRows!!) {
            if (ar != null)
                mdFileController.localDatabase.deleteRowById("tbl_order_basket", ar[0]!!.toInt())
        }
    }

    /**
     * Inflates the success layout with a null parent, so the dialog window sets the size; the
     * background drawables come from initResources.
     */
    private fun createSuccessDialogView(): View {
        val dialogV = requireActivity().layoutInflater.inflate(R.layout.order_success, null, false)
        val btnOk = dialogV.findViewById<TextView>(R.id.OrderSuccessLblBtnOK)
        val title = dialogV.findViewById<TextView>(R.id.OrderSuccessLblText)
        title.setTypeface(mdFileController.zawgyiTypeface);

        btnOk.setTypeface(mdFileController.zawgyiTypeface);
        btnOk.setBackground(roundedGray)
        dialogV.setBackground(roundedWhite)
        return dialogV;
    }

    /**
     * Adds column 8 for each row whose promo param is empty or accepted by isPromoActive; null
     * rows are skipped.
     */
    private fun sumFilteredPrices(): Double {
        var total = 0.0

        for (row in orderRows!!) {
            if (row != null) {
                var promoCode = if (row[11].isNullOrEmpty()) "" else row[11]!!
                var promoActive = true
                if (promoCode.length > 0) {
                    promoActive = mdFileController.isPromoActive(promoCode)
                }
                if (promoActive) {

                    total = total + row[8]!!.toDouble()
                }
            }
        }

        return total
    }

    /**
     * Adds column 7 of each held row.
     */
    private fun sumItemPrices(): Double {
        var total = 0.0

        for (row in orderRows!!) {
            total = total + row!![7]!!.toDouble()
        }

        return total
    }

    /**
     * Shows the main form layout and hides the no-data layout, the reverse of showEmptyBasket.
     */
    private fun showOrderForm() {

        view!!.findViewById<RelativeLayout>(ResourceIds.OrderForm2RlMain).visibility = View.VISIBLE;
        view!!.findViewById<RelativeLayout>(ResourceIds.OrderForm2RlNoDataMain).visibility = View.GONE;
    }

    /**
     * Must run before any view setup: it loads mdFileController and the strings, colours, icons,
     * drawables and dialog width that the rest of the class reads.
     */
    private fun initResources() {

        errorText = resources.getString(R.string.noConnectionText)
        mdFileController = MDApplication.getDatabaseFor(requireActivity())
        companyId = resources.getString(R.string.companyID)
        trashIcon = FontIconCodec.shiftCharsUp(resources.getString(R.string.trashIcon))
        deleteAllIcon = FontIconCodec.shiftCharsUp(resources.getString(R.string.deleteAllIcon))
        // The host activity has to be AnycallMain; any other host makes this cast throw.
        dialogWidth = (requireActivity() as AnycallMain).contentWidth

        val unitColor = ContextCompat.getColor(requireActivity(),R.color.color_comment_gray)
        deleteTextColor = ContextCompat.getColor(requireActivity(),R.color.colorActionBarText)
        maxItems = ContextCompat.getColor(requireActivity(),R.color.color_favourite_v2)


        roundedGray = mdFileController.createRoundedDrawable(
            0 ,
            ContextCompat.getColor(requireActivity(),R.color.color_list_bg),
            -1,
            -1,
            resources.getDimension(R.dimen.Padding_5).toInt(),
            null)

        roundedWhite = mdFileController.createRoundedDrawable(
            0 ,
            ContextCompat.getColor(requireActivity(),R.color.color_white),
            -1,
            -1,
            resources.getDimension(R.dimen.Padding_10).toInt(),
            null)
    }

    /**
     * Row taps are ignored for a loaded order; otherwise they open the edit dialog for that row.
     */
    override fun onItemEvent(position: Int, itemType: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        if (dataLoaded) {
            return
        }

        showOrderEditDialog(position)
    }

    /**
     * Each holder is inflated from order_item_v2, the same layout the edit dialog uses, and
     * myViewHolder uses only its list part.
     */
    override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
        return myViewHolder(layoutInflater.inflate(R.layout.order_item_v2, parent, false))
    }

    /**
     * Zero rows while orderRows is null.
     */
    override fun getCount2(): Int {
        if (orderRows == null) {
            return 0
        } else {
            return orderRows!!.size
        }
    }

    /**
     * Returning the position itself gives each row its own view type.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Fills one row from orderRows: quantity or trash icon, name, a Pre-order marker when column
     * 12 equals the pre-order id, price from column 7, discount from column 8 and the note from
     * column 6.
     */
    override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
        val h = holder as myViewHolder
        val item = orderRows!![position]
        // The row array is stored on the quantity view so the holder's click handler can delete
        // the row by its id.
        h.qtyView.tag = item

        // Normal mode shows quantity as "2x" for column 3 "2"; delete mode shows the trash icon
        // larger, bold and in the maxItems colour.
        if (!boldItems) {
            h.qtyView.text = FontIconCodec.shiftCharsUp("${item!![3]}x")
            h.qtyView.setTextColor(deleteTextColor)
            h.qtyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            h.qtyView.setTypeface(mdFileController.zawgyiTypeface, Typeface.NORMAL)
        } else {
            h.qtyView.text = trashIcon
            h.qtyView.setTextColor(maxItems)
            h.qtyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f)
            h.qtyView.setTypeface(mdFileController.zawgyiTypeface, Typeface.BOLD)
        }

        h.itemNameView.text = FontIconCodec.shiftCharsUp(item!![2])

        if (item[12] == resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID).toString() ) {
            h.itemNameExtraView.text = "(Pre-order)"
            h.itemNameExtraView.visibility = View.VISIBLE
        } else {
            h.itemNameExtraView.visibility = View.GONE
        }

        h.priceView.text = FontIconCodec.shiftCharsUp(mdFileController.formatMoney(item[7]!!.toDouble()) + " Ks")
        var promoCode = if (item[11].isNullOrEmpty()) "" else item[11]!!


        // Discount is shown only when column 8 is at least 1 and the promo is active; for example
        // "0.5" stays hidden.
        if (!item[8].isNullOrEmpty() && !(item[8]!!.toDouble() < 1)) {
            var promoActive = true
            if (promoCode.length > 0) {
                promoActive = mdFileController.isPromoActive(promoCode)
            }
            if (promoActive) {
                h.promoValueView.visibility = View.VISIBLE
                h.promoValueView.text = FontIconCodec.shiftCharsUp("- " + mdFileController.formatMoney(item[8]!!.toDouble()) + " Ks")
            } else {
                h.promoValueView.visibility = View.GONE
            }
        } else {
            h.promoValueView.visibility = View.GONE
        }


        h.commentView.text =  if (item[6].isNullOrEmpty()) "" else item[6]
        // The promo-info area stays visible when there is a discount of at least 1 or a note, even
        // if the discount label itself is hidden because the promo is inactive.
        if ((!item[8].isNullOrEmpty() && !(item[8]!!.toDouble() < 1)) ) {
            h.promoInfoLayout.visibility = View.VISIBLE
        } else if (!item[6].isNullOrEmpty()) {
            h.promoInfoLayout.visibility = View.VISIBLE
        } else {
            h.promoInfoLayout.visibility = View.GONE
        }


    }

    override fun onItemLongEvent(position: Int, itemType: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    /**
     * Arguments are read before initResources, so dataLoaded, errorMessage and selectedIndex are
     * set before any view code runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            dataLoaded = requireArguments().getBoolean(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
            errorMessage = requireArguments().getString(resources.getString(R.string.intentExtraItemType), null)
            selectedIndex = requireArguments().getInt(resources.getString(R.string.intentExtraID), 0)
        }

        initResources()
    }

    /**
     * The title and no-data layouts start hidden; setupViews later picks between form and empty
     * view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.order_form_v2, container, false)
        view.findViewById<RelativeLayout>(R.id.OrderForm2RlNoDataMain).visibility = View.GONE;
        view.findViewById<RelativeLayout>(R.id.OrderForm2RlTitle).visibility = View.GONE;
        bindFormButtons(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does not call super; starts the deferred first load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadDataDelayed()
    }

    /**
     * Inner class, so it reads the fragment's mdFileController, dataLoaded and boldItems; a holder
     * binds the list part of order_item_v2.
     */
    private inner class myViewHolder(view: View) : ClickableViewHolder(view) {
        val promoInfoLayout : LinearLayout
        val qtyView : TextView
        val itemNameView : TextView
        val itemNameExtraView : TextView
        val priceView : TextView
        val commentView : TextView
        val promoValueView : TextView

        init {
            promoInfoLayout = view.findViewById(R.id.OrderItem2LlPromoInfo)
            qtyView = view.findViewById(R.id.OrderItem2LblQtyList)
            itemNameView = view.findViewById(R.id.OrderItem2LblItemName)
            itemNameExtraView = view.findViewById(R.id.OrderItem2LblItemNameExtra)
            priceView = view.findViewById(R.id.OrderItem2LblPrice)
            commentView = view.findViewById(R.id.OrderItem2LblComment)
            promoValueView = view.findViewById(R.id.OrderItem2LblItemPromoValue)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                qtyView.setTypeface(mdFileController.zawgyiTypeface);
                itemNameView.setTypeface(mdFileController.zawgyiTypeface);
                itemNameExtraView.setTypeface(mdFileController.zawgyiTypeface);
                priceView.setTypeface(mdFileController.zawgyiTypeface);
                promoValueView.setTypeface(mdFileController.zawgyiTypeface);
            }

            commentView.setTypeface(null);

            qtyView.text = ""
            itemNameView.text = ""
            itemNameExtraView.text = ""
            priceView.text = ""
            commentView.text = ""
            promoValueView.text = ""

            // Only an editable basket caps the note at two lines.
            if (! dataLoaded) {
                commentView.maxLines = 2
            }

            // In edit mode a tap on the quantity removes the row from the basket
            qtyView.setOnClickListener(object: View.OnClickListener {
                // Taps do nothing outside delete mode. In delete mode the row from the view's tag
                // is deleted, rows reloaded, and the empty view or a redrawn list with new totals
                // follows.
                override fun onClick(v: View) {
                    if (! boldItems) {
                        return
                    }

                    val item = if (v.tag != null) (v.tag as Array<String?>) else null
                    if (item != null) {
                        mdFileController.getLocalDatabase().deleteRowById("tbl_order_basket", item[0]!!.toInt())
                        loadOrderRows()
                        // Rows are reloaded only when none are held. Otherwise the adapter is
                        // notified and the price labels show the new sum.
                        if (orderRows == null) {
                            showEmptyBasket()
                        } else {
                            orderAdapter.notifyDataSetChanged()
                            updatePriceLabels()
                        }
                    }
                }

            })

        }

    }

    /**
     * Gives the companion-free code paths such as confirmDeleteOrder access to the constructor's
     * listener.
     */
    fun getNavigator(): OnItemEventListener {
        return navigator
    }

    // Runs the request selected by params[0] off the main thread and handles its result
    private inner class LoadTask : AsyncTask<Int, Message, Message>() {
        /**
         * params[0] selects the work: 3 selects a customer then processBasket, 0 runs sendOrder, 4
         * runs processBasket alone. The Message returned carries the outcome to onPostExecute.
         */
        override fun doInBackground(vararg params: Int?): Message {
            val msg = Message()
            // Starts equal to the request code; processBasket later sets 4 or 5, while sendOrder
            // leaves 0 unless offline.
            msg.what = params[0]!!

            when(params[0]) {
                // params[1] must be present: every other customer gets status 0 and that id
                // becomes selectedRow. processBasket then rewrites what to 4 or 5.
                getPendingColor(this@OrderFormFragment) -> {
                    mdFileController.getLocalDatabase().updateCustomerStatus("_id != " + params[1], 0)
                    selectedRow = mdFileController.getLocalDatabase().getCustomerRow(params[1].toString())
                    processBasket(msg)
                }
                getLineColor(this@OrderFormFragment) -> {
                    sendOrder(msg)
                }
                getTypeFive(this@OrderFormFragment) -> {
                    processBasket(msg)
                }
            }

            return msg
        }

        /**
         * Runs on the main thread and first hides the progress dialog.
         */
        override fun onPostExecute(msg: Message?) {
            super.onPostExecute(msg)
            refreshBasket(this@OrderFormFragment)
            when(msg!!.what){
                // what 0 comes from sendOrder; what 3 is listed as well.
                getPendingColor(this@OrderFormFragment), getLineColor(this@OrderFormFragment) -> {
                    // arg1 0 means failure; sendOrder sets 4 on success, and a fresh Message
                    // starts with arg1 0.
                    if (msg.arg1 == getEmptyTextColor(this@OrderFormFragment)) {
                        showSuccessDialog("Order Fail!")
                    } else {
                        var resultMsg = resources.getString(R.string.anc_orderSuccessZawgyi)
                        showSuccessDialog(resultMsg)
                        // The sent rows were deleted, so the list is dropped and the empty view
                        // replaces it.
                        orderRows = null
                        showEmptyBasket()
                        getNavigator().onItemEvent(0, 19)
                    }
                }
                getTypeFive(this@OrderFormFragment) -> {
                    val json = msg.obj as String
                    // An empty change list starts a second LoadTask with code 0 to upload;
                    // otherwise the list is redrawn with the refreshed rows and the changes are
                    // shown, with no upload in this pass.
                    if (json.isNullOrEmpty()) {
                        showProgressDialog()
                        LoadTask().execute(getLineColor(this@OrderFormFragment))
                    } else {
                        setupViews()
                        showProductChangeDialog(msg, json)
                    }
                }

                // 5 is the offline result from either worker method.
                getNormalTextColor(this@OrderFormFragment) -> {
                    showErrorMessage(errorText)

                }
            }
        }
    }

    /**
     * Looks up id in the fragment's current view on each call and returns null when there is no
     * view.
     */
    private fun findCachedView(id: Int): View? {
        return view?.findViewById(id)
    }

    /**
     * Clears the hint on the first change and restores hint and default typeface on the second
     */
    private class EditTextWatcher(private var editText: EditText?) : TextWatcher {
        /**
         * Counts text changes; the first and second trigger the steps in onTextChanged.
         */
        private var eventCount = 0
        private val originalHint = editText?.hint?.toString()

        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        /**
         * The second change removes this watcher and drops its field reference, so later changes
         * are not counted.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            eventCount++
            if (eventCount == 1) {
                editText!!.hint = ""
            } else if (eventCount == 2) {
                editText!!.removeTextChangedListener(this)
                editText!!.hint = originalHint
                editText!!.typeface = null
                editText = null
            }
        }
    }

    /**
     * Subtracts 1 from the label's number with no lower bound; the save button treats any result
     * below 1 as delete.
     */
    private class QtyDecreaseListener(private val qtyView: TextView) : View.OnClickListener {
        override fun onClick(v: View?) {
            qtyView.text = (qtyView.text.toString().toInt() - 1).toString()
        }
    }

    companion object {
        /**
         * Returns MSG_FAILURE (5), which LoadTask treats as the offline result.
         */
        fun getNormalTextColor(fragment: OrderFormFragment): Int {
            return fragment.MSG_FAILURE
        }
        /**
         * Returns emptyTextColor (0), the arg1 value that marks a failed upload.
         */
        fun getEmptyTextColor(fragment: OrderFormFragment): Int {
            return fragment.emptyTextColor
        }
        /**
         * Returns MSG_LOADING (3), the request code that selects a customer before processBasket.
         */
        fun getPendingColor(fragment: OrderFormFragment): Int {
            return fragment.MSG_LOADING
        }
        /**
         * Returns minQty (0), the request code that runs sendOrder.
         */
        fun getLineColor(fragment: OrderFormFragment): Int {
            return fragment.minQty
        }
        /**
         * Returns MSG_SUCCESS (4), the processBasket request and result code.
         */
        fun getTypeFive(fragment: OrderFormFragment): Int {
            return fragment.MSG_SUCCESS
        }


        /**
         * Only hides the progress dialog; onPostExecute calls it before handling the result.
         */
        fun refreshBasket(forU: OrderFormFragment) {
            forU.hideProgressDialog()
        }

        /**
         * Returns the held password, which may still be null.
         */
        fun getPassword(forU: OrderFormFragment): String? {
            return forU.password
        }

        /**
         * Forwards its string argument to updateCustomerInfo as the phone.
         */
        fun applyStatus(forU: OrderFormFragment, orderAddressId: String) {
            forU.updateCustomerInfo(orderAddressId)
        }

        fun getCompanyId(forU: OrderFormFragment): String {
            return forU.companyId
        }

        fun getScreenWidth(forU: OrderFormFragment): Int {
            return forU.width
        }

        fun getPhoneNumber(forU: OrderFormFragment): String {
            return forU.phoneNumber
        }

        fun getScreenHeight(forU: OrderFormFragment): Int {
            return forU.height
        }

        fun getDobDialog(forU: OrderFormFragment): Dialog {
            return forU.dobDialog
        }

        /**
         * Returns the lateinit helper, which is set only once onCreate has run.
         */
        fun getMdFileController(forU: OrderFormFragment): AppHelper {
            return forU.mdFileController
        }

    }
}

/**
 * Single shared listener set on the order form's back image in bindFormButtons.
 */
object BackClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
