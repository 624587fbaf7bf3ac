/*
 * Shows the order history for an ID passed in the launching intent and opens a detail screen when
 * a row is tapped. onCreate picks the theme, reads the ID and tags extras, then setupViews gets
 * the AppHelper, styles the title and prepares the RecyclerView before loadOrders queries the
 * local database. The activity is both the DataSource and the ItemEventListener of the
 * SelectableAdapter it builds, so getCount2, createViewHolder and bindViewHolder serve rows from
 * the shared orders field. If the ID extra is missing or the query returns null, the list is
 * hidden and a no-data layout is shown instead.
 */
package com.sm3.utba.uiV2

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.font.FontIconCodec
import app.helper.AppHelper
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import java.util.Vector

class ProductOrderList : AppCompatActivity(), DataSource, ItemEventListener {

    override fun onCreate(savedInstanceState: Bundle?) {

        // setTheme has to come before super.onCreate and setContentView, or the inflated views
        // would not pick up the theme.
        if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
            setTheme(R.style.AppTheme_NoActionBarDarkStatus)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_list)

        // Without extras colID stays null, and loadOrders then shows the no-data layout.
        if (intent.extras != null) {
            colID = intent.extras!!.getString(resources.getString(R.string.intentExtraID))
            colTagsByItem = intent.extras!!.getString(resources.getString(R.string.intentExtraTagsByItem))
        }

        setupViews()
    }

    override fun onPause() {
        super.onPause()
        mdFileController.dialogNeedsRebuild = true
    }

    private var colID: String? = null
    private var colTagsByItem: String? = null
    /**
     * One string array per order. Column 0 is sent as the item-type extra, and columns 1, 2 and 4
     * fill the row labels. The field stays null until loadOrders has run, and getCount2 treats
     * null as zero rows.
     */
    private var orders: Vector<Array<String>>? = null
    private lateinit var mdFileController: AppHelper
    private var paddingNormal: Int = 0

    private fun setupViews() {
        // This must be set before loadOrders runs and before any OrderViewHolder is built, because
        // both read the typeface from it.
        mdFileController = MDApplication.getDatabaseFor(this)
        paddingNormal = resources.getDimension(R.dimen.Padding_10).toInt()

        val orderLbl = findViewById<View>(ResourceIds.OrderListLblTitle) as TextView
        orderLbl.typeface = mdFileController.zawgyiTypeface

        val llm = LinearLayoutManager(this)
        llm.isSmoothScrollbarEnabled = true
        val recyclerView = findViewById<View>(ResourceIds.OrderListRcV) as RecyclerView
        recyclerView.layoutManager = llm
        recyclerView.itemAnimator = DefaultItemAnimator()

        loadOrders()
    }

    private fun loadOrders() {
        val loadOrder = object: Runnable {
            override fun run() {
                if (colID == null) {
                    orders = null
                    displayNoDataLayout()
                    return
                }

                // A non-null result, even an empty one, goes to the adapter branch below, so an
                // empty vector gives an empty list rather than the no-data layout.
                orders = mdFileController.localDatabase!!.getOrders(colID!!, colTagsByItem!!)

                if(orders == null) {
                    displayNoDataLayout()
                } else {
                    (findViewById<View>(ResourceIds.OrderListRcV) as RecyclerView).adapter = SelectableAdapter(this@ProductOrderList, this@ProductOrderList)
                }
            }
        }
        // The Handler is made on the thread that runs onCreate, which is the main looper. The
        // query therefore runs on the UI thread about 10 ms later, after the first layout pass.
        val handler = Handler()
        handler.removeCallbacks(loadOrder)
        handler.postDelayed(loadOrder, 10.toLong())
    }

    /**
     * Swaps the empty list for the no-data panel. Its button returns result code 15 to the caller
     * and closes this screen.
     */
    private fun displayNoDataLayout() {
        (findViewById<View>(ResourceIds.OrderListRlNoDataMain) as RelativeLayout).visibility = View.VISIBLE
        (findViewById<View>(ResourceIds.OrderListRcV) as RecyclerView).visibility = View.GONE

        val lblNoData = findViewById<View>(ResourceIds.OrderListLblNoData) as TextView
        lblNoData.typeface = mdFileController.zawgyiTypeface

        val btnContinueShopping = findViewById<View>(ResourceIds.OrderListLblShopping) as TextView
        btnContinueShopping.typeface = mdFileController.zawgyiTypeface

        lblNoData.text = FontIconCodec.shiftCharsUp("No order history.")
        btnContinueShopping.text = resources.getString(R.string.btnContinueShoppingText)
        btnContinueShopping.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                setResult(15)
                finish()
            }
        })
    }

    /**
     * holderPosition indexes orders directly, so it must line up with the positions that
     * bindViewHolder used.
     */
    override fun onItemEvent(holderPosition: Int, pos: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        val intent = Intent(this, ProductOrderV2::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
        intent.putExtra(resources.getString(R.string.intentExtraItemType), orders!![holderPosition][0])
        startActivityForResult(intent, 15)
    }

    override fun onItemLongEvent(holderPosition: Int, pos: Int, selectableViewHolder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    override fun getCount2(): Int {
        return if (orders == null) 0 else orders!!.size
    }

    /**
     * Each position gets its own view type. createViewHolder ignores viewType, so every row still
     * inflates the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val v = layoutInflater.inflate(R.layout.order_list_item, parent, false)
        return OrderViewHolder(v)
    }

    override fun bindViewHolder(viewHolder: ClickableViewHolder, position: Int) {
        viewHolder as OrderViewHolder

        viewHolder.label1.text = FontIconCodec.shiftCharsUp(orders!![position][1])
        viewHolder.label2.text = FontIconCodec.shiftCharsUp(orders!![position][2])
        viewHolder.label3.text = FontIconCodec.shiftCharsUp(orders!![position][4])

        // Only the bottom margin is set per bind, because the holder's init sets the other three
        // once. With 3 orders, positions 0 and 1 get 0 and position 2 gets paddingNormal.
        val params = viewHolder.mainLayout.layoutParams as RecyclerView.LayoutParams
        // bottom padding when its last item
        params.bottomMargin = if (position < getCount2() - 1) 0 else paddingNormal // last one has bottom padding
    }

    /**
     * As an inner class it reads mdFileController and paddingNormal from the activity, so it can
     * only be built after setupViews has set both.
     */
    private inner class OrderViewHolder(itemView: View) : ClickableViewHolder(itemView) {

        val mainLayout: RelativeLayout = itemView.findViewById(R.id.OrderListItemRlMain)
        val label1: TextView = itemView.findViewById(R.id.OrderListItemLbl1)
        val label2: TextView = itemView.findViewById(R.id.OrderListItemLbl2)
        val label3: TextView = itemView.findViewById(R.id.OrderListItemLbl3)

        init {
            var drawable: Drawable
            // Below API 26 the labels are given the helper's typeface and the drawable comes from
            // the deprecated Resources call. On 26 and above the labels keep the typeface from the
            // layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                label1.typeface = mdFileController.zawgyiTypeface
                label2.typeface = mdFileController.zawgyiTypeface
                label3.typeface = mdFileController.zawgyiTypeface
                drawable = resources.getDrawable(R.drawable.white_rounded_corner_dropshadow)
            } else {
                drawable = ContextCompat.getDrawable(this@ProductOrderList, R.drawable.white_rounded_corner_dropshadow)!!
            }
            mainLayout.background = drawable

            val params = mainLayout.layoutParams as RecyclerView.LayoutParams
            params.leftMargin = paddingNormal
            params.topMargin = paddingNormal
            params.rightMargin = paddingNormal
        }
    }
}
