package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R

@SuppressLint("ValidFragment")
class OrderFormFragment() : Fragment(), DataSource, ItemEventListener {
    private var selectedIndex: Int = 0
    private var dataLoaded: Boolean = false
    private var errorMessage: String? = null
    private var dialogWidth: Int = 0
    private var basketCount: Int = 0
    private var dobYear: Int = 0
    private var dobDay: Int = 0
    private var selectedRow: Array<String>? = null
    private val deleteButtonTag: Int = 0
    private val emptyTextColor: Int = 0
    private val minQty: Int = 0
    private var maxItems: Int = 0
    private var deleteTextColor: Int = 0
    private val MSG_LOADING: Int = 0
    private var deleteAllIcon: String = ""
    private val MSG_SUCCESS: Int = 0
    private val MSG_FAILURE: Int = 0
    private var orderRows: Array<Array<String>>? = null
    private lateinit var mdFileController: AppHelper
    private var progressDialog: Dialog? = null
    private var dobDialog: Dialog? = null
    private lateinit var orderEditDialog: Dialog
    private var orderAdapter: SelectableAdapter? = null
    private lateinit var roundedGray: Drawable
    private var roundedWhite: Drawable? = null

    private fun bindFormButtons(v: View) {
        val placeHolder = v.findViewById<TextView>(R.id.OrderForm2lLblDelete)
        placeHolder.setVisibility(View.GONE)
        val deleteButton = v.findViewById<TextView>(R.id.OrderForm2LblBDelete)
        val orderButton = v.findViewById<TextView>(R.id.OrderForm2LblOrder)
        deleteButton.setVisibility(View.VISIBLE)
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
        deleteButton.setTag(deleteButtonTag)
        deleteButton.setTextColor(deleteTextColor)
        deleteButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tag records whether the button has already been pressed once.
                val tag: Any? = view.getTag()
                // The first press arms delete mode and changes the tag, so only a second press
                // reaches confirmDelete.
                if (tag as Int == getDeleteButtonTag(this@OrderFormFragment)) {
                    requireView().findViewById<TextView>(ResourceIds.OrderForm2LblBDelete).setText(FontIconCodec.shiftCharsUp(getPhoneNumber(this@OrderFormFragment)))
                    requireView().findViewById<TextView>(ResourceIds.OrderForm2LblBDelete).setTextColor(getScreenHeight(this@OrderFormFragment))
                    // Any value other than getDeleteButtonTag routes the next click to the else
                    // branch, so the button stays armed until its tag is reset.
                    view.setTag(getDeleteButtonTag(this@OrderFormFragment) + 1)
                    enterDeleteMode(this@OrderFormFragment)
                } else {
                    confirmDelete(this@OrderFormFragment)
                }
            }
        })
        orderButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With no customer info, the buyer form opens blank (timestamp 0, not in edit
                // mode) instead of submitting.
                if (getCustomerInfo(this@OrderFormFragment) == null) {
                    openBuyerForm(this@OrderFormFragment, 0, false)
                } else if (getMdFileController(this@OrderFormFragment).isSameCredentials(getCustomerInfo(this@OrderFormFragment)!![2])) {
                    // The loading dialog is shown before the task starts, so it is up for the
                    // whole request.
                    showLoading(this@OrderFormFragment)
                    LoadTask().execute(getSubmitOrderId(this@OrderFormFragment))
                } else {
                    showMessage(this@OrderFormFragment, getMdFileController(this@OrderFormFragment).getErrorMessageId())
                }
            }
        })
        // Listeners are still attached, but when dataLoaded is true neither button is visible, so
        // neither can be pressed.
        if (dataLoaded) {
            deleteButton.setVisibility(View.GONE)
            orderButton.setVisibility(View.GONE)
        }
    }

    private fun loadOrderRows() {
        // A positive selectedIndex loads that single row wrapped in a one-element array; if the
        // row is missing, orderRows becomes null rather than empty.
        orderRows = if (selectedIndex > 0) {
            mdFileController.getLocalDatabase().getOrderRow(selectedIndex)?.let { arrayOf(it) }
        } else {
            // dataLoaded is passed as 1 or 0, together with errorMessage, to filter the list.
            mdFileController.getLocalDatabase().getOrderRows(if(dataLoaded) 1 else 0, errorMessage)
        }
    }

    private fun setupEditDialog() {
        orderEditDialog = Dialog(requireActivity(), R.style.CustomDialogTheme)
        // A window feature must be requested before setContentView, so this call has to stay
        // first.
        orderEditDialog.requestWindowFeature(1)
        orderEditDialog.setContentView(R.layout.order_item_v2)
        orderEditDialog.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(p: DialogInterface?) {
                // The Save button's id_item_info tag holds the adapter position of the edited row;
                // null means no row was edited, so nothing is redrawn or re-totalled.
                val position: Any? = getOrderEditDialog(this@OrderFormFragment).findViewById<Button>(R.id.OrderItem2EditBtnSave).getTag(R.id.id_item_info)
                if(position != null){
                    requireView().findViewById<RecyclerView>(ResourceIds.OrderForm2RCV).adapter!!.notifyItemChanged(position as Int)
                    refreshTotals(this@OrderFormFragment)
                }
            }
        })
        orderEditDialog.findViewById<LinearLayout>(R.id.OrderItem2LlShow).setVisibility(View.GONE)
        val editInfoLayout = orderEditDialog.findViewById<LinearLayout>(R.id.OrderItem2LlEditInfo)
        editInfoLayout.setVisibility(View.VISIBLE)
        // The edit panel is the first getScreenSize() entry minus Dimen_40, e.g. 1080 - 120 = 960
        // px.
        editInfoLayout.getLayoutParams().width = mdFileController.getScreenSize()[0] - resources.getDimension(R.dimen.Dimen_40).toInt()
        orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblTitle).setVisibility(View.VISIBLE)
        val incButton = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblInc)
        val decButton = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblDec)
        val qtyLabel = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblQty)
        val noteField = orderEditDialog.findViewById<EditText>(R.id.OrderItem2TxtNote)
        // These typefaces are only set below API 26, while bindFormButtons uses an API 23 cutoff.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val title = orderEditDialog.findViewById<TextView>(R.id.OrderItem2LblTitle)
            title.setTypeface(mdFileController.getZawgyiTypeface())
            incButton.setTypeface(mdFileController.getZawgyiTypeface())
            decButton.setTypeface(mdFileController.getZawgyiTypeface())
            qtyLabel.setTypeface(mdFileController.getZawgyiTypeface())
        }
        // A null typeface gives the note field the default font, because it holds free user input.
        noteField.setTypeface(null)
        val cancelButton = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnCancel)
        // Cancel and Save get the Zawgyi typeface on every API level.
        cancelButton.setTypeface(mdFileController.getZawgyiTypeface())
        val saveButton = orderEditDialog.findViewById<Button>(R.id.OrderItem2EditBtnSave)
        saveButton.setTypeface(mdFileController.getZawgyiTypeface())
    }

    private fun bindOrderInfo(v: View) {
        v.findViewById<TextView>(R.id.OrderInfoLblName).setTypeface(mdFileController.getZawgyiTypeface())
        // The name and address values use the default font, unlike the other value labels.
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
                val timestamp: Long = if (getCustomerInfo(this@OrderFormFragment) != null) {
                    // Entry 3 of the customer info is parsed as yyyy-MM-dd; with no customer info,
                    // 0 is passed.
                    getMdFileController(this@OrderFormFragment).parseDateTime(getCustomerInfo(this@OrderFormFragment)!![3]!!, "yyyy-MM-dd", false)
                } else {
                    0
                }
                openBuyerForm(this@OrderFormFragment, timestamp, true)
            }
        })
    }

    /**
     * Each accessor returns a val that is initialised to 0, so all four always return 0.
     */
    companion object {
        fun getNormalTextColor(fragment: OrderFormFragment): Int {
            return fragment.MSG_FAILURE
        }
        fun getEmptyTextColor(fragment: OrderFormFragment): Int {
            return fragment.emptyTextColor
        }
        fun getPendingColor(fragment: OrderFormFragment): Int {
            return fragment.minQty
        }
        fun getLineColor(fragment: OrderFormFragment): Int {
            return fragment.MSG_LOADING
        }
    }
}

object BackClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
