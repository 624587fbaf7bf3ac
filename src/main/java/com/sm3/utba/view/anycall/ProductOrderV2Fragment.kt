package com.sm3.utba.view.anycall

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.core.font.MyFont
import app.helper.AppHelper
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R

@SuppressLint("ValidFragment")
class ProductOrderV2Fragment: Fragment, DataSource, ItemEventListener {

    private val navigator: OnItemEventListener

    private lateinit var orderAdp: SelectableAdapter

    private var orderRows: Array<Array<String?>?>? = null

    private lateinit var mdFileController: AppHelper
    private var errorMessage : String? = null
    private lateinit var errorText: String

    private lateinit var companyId: String
    private lateinit var trashIcon: String
    private lateinit var deleteAllIcon: String

    private var basketCount  = 0
    private var dataLoaded = false
    private val MSG_LOADING: Int
    private val MSG_SUCCESS: Int
    private var boldItems = false

    private var dialogWidth = 0

    private var selectedIndex = 0

    private var selectedRow: Array<String?>? = null

    private var progressDialog: Dialog? = null
    private var buyerFrmDialog: Dialog? = null
    private var dobDialog: Dialog? = null
    private lateinit var orderEditDialog: Dialog
    private var confirmDialog2: Dialog? = null

    private var deleteTextColor = 0
    private var maxItems = 0
    private lateinit var roundedGray : Drawable
    private lateinit var roundedWhite : Drawable
    private val minQty: Int

    private var dobYear : Int = 0
    private var dobDay : Int = 0

    private lateinit var password : String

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

    private fun sumFilteredPrices(): Double {
        var total = 0.0

        // Only column 8 of each non-null row is summed, and only when the row's promo code in
        // column 11 is empty or still active. For example, rows with 500 (no code) and 300
        // (expired code) give 500. orderRows must already be loaded, and each counted row needs a
        // numeric column 8.
        for (row in orderRows!!) {
            if (row != null) {
                // A null or empty column 11 means there is no promo code, and such a row always
                // counts as active.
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

    private fun sumItemPrices(): Double {
        var total = 0.0

        // Unlike the filtered sum, this one has no null check: every row and its column 7 must be
        // non-null and numeric.
        for (row in orderRows!!) {
            total = total + row!![7]!!.toDouble()
        }

        return total
    }

    private fun showOrderForm() {

        view!!.findViewById<RelativeLayout>(ResourceIds.OrderForm2RlMain).visibility = View.VISIBLE;
        view!!.findViewById<RelativeLayout>(ResourceIds.OrderForm2RlNoDataMain).visibility = View.GONE;
    }

    private fun initResources() {

        errorText = resources.getString(R.string.noConnectionText)
        mdFileController = MDApplication.getOrCreateDatabase(requireActivity())
        companyId = resources.getString(R.string.companyID)
        trashIcon = MyFont.changeText(resources.getString(R.string.trashIcon))
        deleteAllIcon = MyFont.changeText(resources.getString(R.string.deleteAllIcon))
        // The host activity must be AnycallMain, or this cast throws.
        dialogWidth = (requireActivity() as AnycallMain).getContentWidth()

        val unitColor = ContextCompat.getColor(requireActivity(),R.color.color_comment_gray)
        deleteTextColor = ContextCompat.getColor(requireActivity(),R.color.colorActionBarText)
        // This holds a colour value, which bindViewHolder uses as the trash icon's text colour.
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

    override fun onItemEvent(position: Int, itemType: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        // Row taps do nothing while the flag read from the arguments in onCreate is true.
        if (dataLoaded) {
            return
        }

        showOrderEditDialog(position)
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
        return myViewHolder(layoutInflater.inflate(R.layout.order_item_v2, parent, false))
    }

    override fun getCount2(): Int {
        // This reports an empty list until rows are loaded.
        if (orderRows == null) {
            return 0
        } else {
            return orderRows!!.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so no two positions share a type.
        return position
    }

    override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
        val h = holder as ProductOrderV2Fragment.myViewHolder
        val item = orderRows!![position]
        // The row is stored on the quantity view so its click listener can read the record id from
        // column 0.
        h.qtyView.tag = item

        // Normally the quantity is shown as, for example, "3x". With boldItems set, a bold trash
        // icon replaces it.
        if (!boldItems) {
            h.qtyView.text = MyFont.changeText("${item!![3]}x")
            h.qtyView.setTextColor(deleteTextColor)
            h.qtyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
            h.qtyView.setTypeface(mdFileController.zawgyiTypeface, Typeface.NORMAL)
        } else {
            h.qtyView.text = trashIcon
            h.qtyView.setTextColor(maxItems)
            h.qtyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f)
            h.qtyView.setTypeface(mdFileController.zawgyiTypeface, Typeface.BOLD)
        }

        h.itemNameView.text = MyFont.changeText(item!![2])

        // Column 12 holds the status id as text, so the resource integer is compared as a string.
        if (item[12] == resources.getInteger(R.integer.PRODUCT_STATUS_PRE_ORDER_ID).toString() ) {
            h.itemNameExtraView.text = "(Pre-order)"
            h.itemNameExtraView.visibility = View.VISIBLE
        } else {
            h.itemNameExtraView.visibility = View.GONE
        }

        h.priceView.text = MyFont.changeText(mdFileController.formatAmount(item[7]!!.toDouble()) + " Ks")
        var promoCode = if (item[11].isNullOrEmpty()) "" else item[11]!!


        // The discount line needs column 8 to be at least 1 and the promo code to be empty or
        // active. For example, "0.5" is hidden, and "200" shows as "- 200 Ks".
        if (!item[8].isNullOrEmpty() && !(item[8]!!.toDouble() < 1)) {
            var promoActive = true
            if (promoCode.length > 0) {
                promoActive = mdFileController.isPromoActive(promoCode)
            }
            if (promoActive) {
                h.promoValueView.visibility = View.VISIBLE
                h.promoValueView.text = MyFont.changeText("- " + mdFileController.formatAmount(item[8]!!.toDouble()) + " Ks")
            } else {
                h.promoValueView.visibility = View.GONE
            }
        } else {
            h.promoValueView.visibility = View.GONE
        }


        h.commentView.text =  if (item[6].isNullOrEmpty()) "" else item[6]
        // Unlike the discount line, this layout ignores whether the promo is active. A column 8
        // value of at least 1, or any comment, keeps it visible.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // The argument keys are string resources, so these values are read only when arguments
            // were supplied.
            dataLoaded = requireArguments().getBoolean(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
            errorMessage = requireArguments().getString(resources.getString(R.string.intentExtraItemType), null)
            selectedIndex = requireArguments().getInt(resources.getString(R.string.intentExtraID), 0)
        }

        // Runs in onCreate because the drawables and colours it builds are needed before any row
        // is bound.
        initResources()
    }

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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Loading starts only once the view exists, since the list and form live inside it.
        loadDataDelayed()
    }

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

            // Row typefaces are set here only below API 26.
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

            if (! isLoading()) {
                commentView.maxLines = 2
            }

            // In edit mode a tap on the quantity removes the row from the basket
            qtyView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    // Outside edit mode a tap on the quantity is ignored.
                    if (! isEditMode()) {
                        return
                    }

                    val item = if (v.tag != null) (v.tag as Array<String?>) else null
                    if (item != null) {
                        // Column 0 of the tagged row is the basket record id, which must be an
                        // integer.
                        mdFileController.getLocalDatabase().deleteRecord("tbl_order_basket", item[0]!!.toInt())
                        restartOtpTimer()
                        // Rows are reloaded only when none are held. Otherwise the adapter is just
                        // notified.
                        if (orderRows == null) {
                            refreshOrderList()
                        } else {
                            orderAdp.notifyDataSetChanged()
                        }
                    }
                }

            })

        }

    }

    fun getNavigator(): OnItemEventListener {
        return navigator
    }

    // Runs the request selected by params[0] off the main thread and handles its result
    private inner class LoadTask : AsyncTask<Int, Message, Message>() {
        override fun doInBackground(vararg params: Int?): Message {
            val msg = Message()
            // The request code travels in what, so onPostExecute can pick the matching branch.
            msg.what = params[0]!!

            when(params[0]) {
                getPendingColor() -> {
                    // This branch also needs params[1]. Every record except that id is set to
                    // status 0, and then that record becomes selectedRow.
                    mdFileController.getLocalDatabase().updateStatus("_id != " + params[1], 0)
                    selectedRow = mdFileController.getLocalDatabase().getRecord(params[1]!!)
                    processOrder(msg)
                }
                getLineColor() -> {
                    queryOrder(msg)
                }
                getTypeFive() -> {
                    processOrder(msg)
                }
            }

            return msg
        }

        override fun onPostExecute(msg: Message?) {
            super.onPostExecute(msg)
            // The basket is refreshed before any result is handled, including failures.
            refreshBasket()
            when(msg!!.what){
                getPendingColor(), getLineColor() -> {
                    // An arg1 equal to getEmptyTextColor() marks a failed order.
                    if (msg.arg1 == getEmptyTextColor()) {
                        showMessageDialog("Order Fail!")
                    } else {
                        var resultMsg = resources.getString(R.string.anc_orderSuccessZawgyi)
                        showMessageDialog(resultMsg)
                        // Clearing the rows makes refreshOrderList load them again instead of
                        // reusing the old array.
                        orderRows = null
                        refreshOrderList()
                        getNavigator().onItemEvent(0, 19)
                    }
                }
                getTypeFive() -> {
                    // For this request, msg.obj must be a String.
                    val json = msg.obj as String
                    if (json.isNullOrEmpty()) {
                        // An empty response clears the form and immediately starts a
                        // getLineColor() request.
                        clearOrderForm()
                        LoadTask().execute(getLineColor())
                    } else {
                        reloadBasket()
                        handleOrderResponse(msg, json)
                    }
                }

                getNormalTextColor() -> {
                    // For this result code, only the connection error text from initResources is
                    // shown.
                    showErrorDialog(errorText)

                }
            }
        }
    }

}
