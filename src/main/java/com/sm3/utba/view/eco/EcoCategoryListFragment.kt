/*
 * Shows a company's home screen: a banner, a two-column product grid and a sliding-up category
 * list, all filled from the local database through AppHelper. onCreate reads the company info from
 * the arguments and gets the helper. onCreateView sets the background colour and then configures
 * the search bar, banner, grid and sliding list, in that order. onViewCreated posts a
 * short-delayed load that queries the categories and up to four products, then attaches two
 * SelectableAdapter instances: the fragment itself supplies and handles the category rows, and the
 * inner ProductAdapter supplies the product rows. A category tap opens EcoCategoryProductList, and
 * a header tap is forwarded to the listener passed to the constructor.
 */
package com.sm3.utba.view.eco

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.GridSpacingItemDecoration
import app.webview.ListSpacingItemDecoration

import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV2.ProductSearchList
import com.sm3.utba.uiV2.ProductViewHolder
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.util.Vector

@Suppress("DEPRECATION")
@SuppressLint("ValidFragment")
class EcoCategoryListFragment(private val itemClickListener: OnItemEventListener) : Fragment(), DataSource,
    ItemEventListener {

    /**
     * Assigned in onCreate; every setup, bind and load method reads it, so none of them may run
     * before onCreate.
     */
    private lateinit var mdFileController: AppHelper
    /**
     * Comes from the arguments, or from the database in setupBanner when absent; index 0 is the
     * company id for queries, index 3 picks the banner image (empty means the default drawable)
     * and index 5 goes to the banner ImageRequest.
     */
    private var companyInfo: Array<String>? = null
    /**
     * Null until the deferred load runs, so the category count is 0 before then; column 1 is the
     * shown title and column 2 the id sent on a tap.
     */
    private var categoryRows: Array<Array<String>>? = null
    /**
     * Stays null when the database returns no product id array, which makes the product count 0.
     */
    private var productRows: Vector<Array<String>>? = null
    /**
     * The Padding_10 dimension truncated to int; it feeds the list spacing, the panel height and
     * the bottom padding of regular-price labels.
     */
    private var padding: Int = 0
    /**
     * Set in onCreateView before any setup method reads it.
     */
    private var backgroundColor: Int = 0

    /**
     * Returning true marks every event as consumed, so the view's own touch handling, including
     * scrolling, does not run.
     */
    private object ScrollLockTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean = true
    }

    /**
     * Same behaviour as ScrollLockTouchListener, used for the home data view.
     */
    private object HomeTouchLockListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean = true
    }

    // loads the category and product lists shortly after the view is created
    private fun loadListsDeferred() {
        // The ids are read before posting so the runnable finds both lists by these ids.
        val contentListId: Int = ResourceIds.contentRecyclerId
        val slidingListId: Int = ResourceIds.slidingRecyclerId
        // Uses the current thread's looper, so the runnable later runs on the same thread as
        // onViewCreated; the !! needs that thread to have a looper.
        Handler(Looper.myLooper()!!).apply {
            val fetchRun = Runnable {
                // companyInfo is non-null by now because setupBanner fills it during onCreateView
                // when the arguments lack it.
                val compId = companyInfo!![0]
                val prodOrder: Int = resources.getInteger(R.integer.productOrderType)
                categoryRows = mdFileController.localDatabase.getCategoryRows(compId, "", false, "")
                val prodIds: Array<String?>? = mdFileController.localDatabase.getCompanyProductIds(compId, prodOrder)
                var prodId = ""
                // Joins at most the ids at indices 0 to 3, skipping nulls; only indices 0 to 2 get
                // a trailing comma. For [a, null, c, d, e]: i=0 gives "a,", i=1 is skipped, i=2
                // gives "a,c,", i=3 gives "a,c,d", and i=4 ends the loop, so a null among the
                // first four lowers the count.
                run stopLoop@{
                    prodIds?.let {
                        for (i in it.indices) {
                            if (it[i] == null) continue
                            if (i >= 4) return@stopLoop
                            prodId += it[i] + if (i < 3) "," else ""
                        }
                    }
                }
                // A trailing comma is removed, so fewer than four ids such as a, b give "a,b".
                if (prodId.endsWith(",")) {
                    val lastComma = prodId.lastIndexOf(",")
                    prodId = prodId.substring(0, lastComma)
                }
                // A null id array leaves no products; an empty array still queries with an empty
                // id string.
                if (prodIds == null) productRows = null
                else {
                    productRows = mdFileController.localDatabase.getProductList(prodId, compId)
                }

                // The fragment is both the data source and the event listener for the category
                // list.
                val adapter: RecyclerView.Adapter<*> = SelectableAdapter(this@EcoCategoryListFragment, this@EcoCategoryListFragment)
                val prodAdapter: RecyclerView.Adapter<*> = ProductAdapter().buildAdapter()

                // The runnable needs the fragment's view to still exist when it fires, since
                // requireView throws otherwise.
                this@EcoCategoryListFragment.requireView().findViewById<RecyclerView>(slidingListId).adapter = adapter
                this@EcoCategoryListFragment.requireView().findViewById<RecyclerView>(contentListId).adapter = prodAdapter
                // With fewer than five categories, for example four, the sliding panel is
                // disabled.
                if (categoryRows!!.size < 5) this@EcoCategoryListFragment.requireView()
                    .findViewById<SlidingUpPanelLayout>(ResourceIds.slidingPanelId).isEnabled = false
            }
            this.removeCallbacks(fetchRun)
            // The 10 ms delay lets the lists load just after the view is attached instead of
            // inside onViewCreated.
            this.postDelayed(fetchRun, 10)
        }
    }

    /**
     * Gives the category list a smooth-scrolling vertical LinearLayoutManager, row spacing from
     * padding and the shared background colour.
     */
    private fun setupSlidingList(view: View) {
        val mainRc: RecyclerView = view.findViewById(R.id.SlidingupRecyclerRcV)
        val layoutParams = LinearLayoutManager(activity)
        layoutParams.isSmoothScrollbarEnabled = true
        mainRc.layoutManager = layoutParams
        mainRc.itemAnimator = DefaultItemAnimator()
        mainRc.addItemDecoration(ListSpacingItemDecoration(padding, true, false))
        mainRc.setBackgroundColor(backgroundColor)
    }

    /**
     * Hides the filter label, and below Android O switches both labels to the zawgyi typeface.
     */
    private fun setupSearchBar(view: View) {
        val lblIcon: TextView = view.findViewById(R.id.EcoSearchBLblSearchIcon)
        val lblSearch: TextView = view.findViewById(R.id.EcoSearchBLblSearch)
        view.findViewById<TextView>(R.id.EcoSearchBLblFilter).visibility = View.GONE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblIcon.typeface = mdFileController.zawgyiTypeface
            lblSearch.typeface = mdFileController.zawgyiTypeface
        }

        // Passed through shiftCharsUp, as are the product titles and prices.
        lblSearch.text = FontIconCodec.shiftCharsUp("Search here!")

        // The click is on the whole search bar view; because the activity starts
        // ProductSearchList, the result goes to the activity's onActivityResult, not to this
        // fragment.
        view.setOnClickListener {
            this@EcoCategoryListFragment.requireActivity().startActivityForResult(
                Intent(this@EcoCategoryListFragment.requireActivity(), ProductSearchList::class.java),
                11
            )
        }
    }

    /**
     * The grid spacing comes from the Dimen_15 dimension, for the same two columns as the layout
     * manager.
     */
    private fun setupContentGrid(view: View) {
        // 2 columns, vertical
        val layoutParams = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        val mainRc: RecyclerView = view.findViewById(R.id.ContentRecyclerViewRcV)
        mainRc.layoutManager = layoutParams
        mainRc.itemAnimator = DefaultItemAnimator()
        mainRc.addItemDecoration(GridSpacingItemDecoration(2, mainRc.resources.getDimension(R.dimen.Dimen_15).toInt(), true))
        mainRc.setBackgroundColor(backgroundColor)

        // consume all touch events on the grid and the home data view
        mainRc.setOnTouchListener(ScrollLockTouchListener)
        // HomeV3DataV is looked up inside the view passed in, not the fragment root.
        view.findViewById<View>(R.id.HomeV3DataV).setOnTouchListener(HomeTouchLockListener)
    }

    private fun setupBanner(view: View) {
        if (companyInfo == null) {
            // The companyID string resource must parse as an integer, or toInt throws.
            val compId = resources.getString(R.string.companyID).toInt()
            companyInfo = mdFileController.localDatabase.getCompanyInfoById(compId)
        }

        val screenSize: IntArray = mdFileController.getScreenSize()
        // Screen height minus the status bar, Dimen_60 and padding; for example 2000 - (60 + 150 +
        // 30) = 1760, so the panel below is 528 pixels tall.
        val panelHeight = (screenSize[1] - (mdFileController.getStatusBarHeight(this@EcoCategoryListFragment.requireActivity()) +
                resources.getDimension(R.dimen.Dimen_60).toInt() + padding)).toDouble()
        view.findViewById<View>(R.id.HomeV3SearchV).visibility = View.GONE
        val banner: ImageView = view.findViewById(R.id.MainImgBanner)
        // An empty banner name sizes the default drawable; otherwise the image is loaded
        // asynchronously through ImageLoadTask.
        if (companyInfo!![3].isEmpty()) mdFileController.setBannerSize(
            banner,
            R.drawable.ic_default_banner,
            true
        ) else {
            val imgRequest: ImageRequest = ImageRequest(
                activity, banner, "tbl_company", companyInfo!![3], mdFileController.getLocalImagePath(
                    "tbl_company"
                ), companyInfo!![5], "android.widget.LinearLayout", 5
            )
            val imgLoader: AsyncTask<ImageRequest, ImageRequest, Void> =
                ImageLoadTask(activity, mdFileController)
            imgLoader.execute(imgRequest)
        }

        val slide: SlidingUpPanelLayout = view.findViewById(R.id.SlidingupRecyclerMainSPL)
        // 70:30 banner to panel heights
        slide.panelHeight = (panelHeight * 0.3).toInt()
        // custom scrollable view..
        slide.setScrollableView(view.findViewById(R.id.SlidingupRecyclerRcV))
    }

    /**
     * A second data source and listener for the product grid; it reads productRows from the
     * enclosing fragment.
     */
    private inner class ProductAdapter : DataSource, ItemEventListener {
        /**
         * Keyed by column 0; each key's calculatePromoValue result is computed once and reused on
         * later binds while this adapter lives, and rows sharing that value share the result.
         * Index 0 of a result is the promo price and index 1 the text shown after the dash.
         */
        private val PRC_CACHE: HashMap<String, Array<String>> = HashMap<String, Array<String>>()

        /**
         * Column 2 is the title, 3 the indicator, 16 the price, 18 to 21 the deal fields, 5 and 6
         * the image, and 14 the favourite count.
         */
        private fun bindProductRow(viewHolder: ProductViewHolder, position: Int) {
            val prodRow: Array<String> = productRows!![position]
            viewHolder.titleLabel.text = FontIconCodec.shiftCharsUp(prodRow[2])
            // get regular price and promotional info if available
            val prodRowPrc = prodRow[0]
            val prodRowIndPrc = prodRow[3]
            val prodRowDlPt = if (prodRow[20].isEmpty()) "" else prodRow[20]
            // Empty or non-positive prices become 0.0, for example "-5" gives 0.0 and "12.5" gives
            // 12.5; a non-numeric value throws.
            val prodRowPrcInt = if (prodRow[16].isEmpty() || prodRow[16].toDouble() <= 0.0) 0.0 else prodRow[16].toDouble()
            // A promotion is considered only when column 3 is neither "0" nor "-10".
            val discountVal = if (prodRowIndPrc != "0" && prodRowIndPrc != "-10") {
                if (!PRC_CACHE.containsKey(prodRowPrc)) {
                    val dlAmt = if (prodRow[18].isEmpty()) "" else prodRow[18]
                    val dlPct: String = if (prodRow[19].isEmpty()) "" else prodRow[19]
                    val dlFmt: String = prodRow[21]
                    PRC_CACHE[prodRowPrc] =
                        mdFileController.calculatePromoValue(dlAmt, dlPct, prodRowPrcInt, prodRowIndPrc, dlFmt)
                }

                // With no value in column 20 the promotion counts as active; otherwise
                // isPromoActive decides.
                if ((if (prodRowDlPt.isNotEmpty()) mdFileController.isPromoActive(prodRowDlPt) else true)) {
                    PRC_CACHE[prodRowPrc]
                } else null // invalid time frame for promotion
            } else null

            // Falling back to the regular price makes the comparison below treat a missing
            // promotion as no change.
            val promoPriceInt = if (discountVal != null) discountVal[0].toDouble() else prodRowPrcInt
            // promotion available
            val priceLabel: TextView = viewHolder.priceLabel
            // For regular 100.0 and a promo price of "80", the label shows 80 and the ticker shows
            // the regular price followed by " -" and discountVal[1], with the span given as 0 to
            // the regular price's length.
            if (promoPriceInt != prodRowPrcInt && prodRowPrcInt > 0) {
                val promoPrice = (mdFileController.formatMoney(promoPriceInt) + viewHolder.currencySuffix)
                priceLabel.text = FontIconCodec.shiftCharsUp(promoPrice)
                // regular price, struck through
                val regularPrice = mdFileController.formatMoney(prodRowPrcInt) + viewHolder.currencySuffix

                // discountVal cannot be null here, since a null would have set promoPriceInt equal
                // to prodRowPrcInt and skipped this branch.
                val promoVal = "$regularPrice -" + discountVal!![1]
                val spannableData = mdFileController.convertPriceTicker(promoVal, 0, regularPrice.length)
                viewHolder.discountPriceLabel.text = spannableData
                // The promo layout uses zero bottom padding; the regular-price layout uses
                // padding, and a zero price hides both labels.
                priceLabel.setPadding(priceLabel.paddingLeft, priceLabel.paddingTop, priceLabel.paddingRight, 0)
                priceLabel.visibility = View.VISIBLE
                viewHolder.discountPriceLabel.visibility = View.VISIBLE
            } else {
                // regular price only..
                if (prodRowPrcInt > 0) {
                    priceLabel.text =
                        FontIconCodec.shiftCharsUp(mdFileController.formatMoney(prodRowPrcInt) + viewHolder.currencySuffix)
                    priceLabel.visibility = View.VISIBLE
                    viewHolder.discountPriceLabel.visibility = View.GONE
                    priceLabel.setPadding(
                        priceLabel.paddingLeft,
                        priceLabel.paddingTop,
                        priceLabel.paddingRight,
                        padding
                    )
                } else {
                    priceLabel.visibility = View.GONE
                    viewHolder.discountPriceLabel.visibility = View.GONE
                }
            }

            // without an image, a promo icon is drawn instead
            viewHolder.imageView.visibility = View.VISIBLE
            // For a blank image name, column 3 must parse as an integer; below 1 (including "-10")
            // the image is hidden, and otherwise a bitmap is drawn from the text of column 3
            // followed by column 18.
            if (prodRow[5].trim()
                    .isEmpty()) {
                if (prodRowIndPrc.toInt() < 1) viewHolder.imageView.visibility = View.GONE else {
                    val iconView: Bitmap = mdFileController.createMultiIconBitmap(
                        this@EcoCategoryListFragment.requireActivity(), prodRowIndPrc + prodRow[18],
                        viewHolder.imageSize[0], viewHolder.imageSize[1],
                        resources.getColor(R.color.color_promo_icon_bg)
                    )
                    viewHolder.imageView.setImageBitmap(iconView)
                    viewHolder.imageView.layoutParams.width = viewHolder.imageSize[0]
                    viewHolder.imageView.layoutParams.height = viewHolder.imageSize[1]
                }
            } else {
                // Otherwise the product image is loaded asynchronously, with column 6 passed to
                // the request.
                val imgRequest: ImageRequest = ImageRequest(
                    activity, viewHolder.imageView, "tbl_product", prodRow[5], mdFileController.getLocalImagePath(
                        "tbl_product"
                    ), prodRow[6], "android.widget.RelativeLayout", 11
                )
                val imgLoader: AsyncTask<ImageRequest, ImageRequest, Void> =
                    ImageLoadTask(
                        activity,
                        mdFileController
                    )
                imgLoader.execute(imgRequest)
            }

            // Column 14 must parse as an integer.
            mdFileController.setFavoriteLabelSize(
                viewHolder.favLabel,
                prodRow[14].toInt(),
                viewHolder.baseSize
            )
        }

        /**
         * Zero while productRows is null.
         */
        override fun getCount2(): Int {
            return productRows?.size ?: 0
        }

        override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
            val v: View =
                this@EcoCategoryListFragment.layoutInflater.inflate(R.layout.product_list_item_v2, parent, false)
            return ProductViewHolder(
                v,
                this@EcoCategoryListFragment.requireActivity(),
                mdFileController,
                6
            )
        }

        override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
            bindProductRow(holder as ProductViewHolder, position)
        }

        fun buildAdapter(): SelectableAdapter {
            return SelectableAdapter(this, this)
        }

        /**
         * Product long presses are not consumed, and product taps do nothing.
         */
        override fun onItemLongEvent(
            position: Int, viewType: Int, viewHolder: ClickableViewHolder, adapter: SelectableAdapter
        ): Boolean {
            return false
        }

        override fun onItemEvent(position: Int, viewType: Int, viewHolder: ClickableViewHolder, adapter: SelectableAdapter) {
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }
    }

    /**
     * Hides the indicator, applies the zawgyi typeface, clears the title, and sets a rounded white
     * background, through the deprecated Resources.getDrawable below Android M.
     */
    private inner class myCategoryVH(itemView: View) : ClickableViewHolder(itemView) {

        private val mainLayout: ConstraintLayout = itemView.findViewById(R.id.ListItemCLMain)
        private val titleView: TextView = itemView.findViewById(R.id.ListItemLblText)

        init {
            val indicatorView: TextView = itemView.findViewById(R.id.ListItemLblIndicator)
            indicatorView.visibility = View.GONE
            titleView.typeface = mdFileController.zawgyiTypeface
            titleView.text = ""

            // set layout with normal background..
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) mainLayout.background =
                ContextCompat.getDrawable(
                    this@EcoCategoryListFragment.requireActivity(),
                    R.drawable.white_rounded_corner_4dp
                ) else mainLayout.background =
                resources.getDrawable(R.drawable.white_rounded_corner_4dp)
        }

        fun getTitleView(): TextView {
            return titleView
        }
    }

    /**
     * Zero until the deferred load sets categoryRows.
     */
    override fun getCount2(): Int {
        return if (categoryRows == null) 0 else categoryRows!!.size
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val v: View = layoutInflater.inflate(R.layout.list_item_view, parent, false)
        return myCategoryVH(v)
    }

    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        val categoryView: TextView =
            (holder as myCategoryVH).getTitleView()
        // Unlike the product titles, the category title is shown without shiftCharsUp.
        categoryView.text = categoryRows!![position][1]
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The arguments are optional; without them, setupBanner looks up the company by the companyID
     * resource.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args: Bundle? = arguments
        if (args != null) {
            val compKey = resources.getString(R.string.intentExtraCompanyInfo)
            companyInfo = args.getStringArray(compKey)
        }
        mdFileController = MDApplication.getDatabaseFor(this.requireActivity())
        val paddingF: Float = resources.getDimension(R.dimen.Padding_10)
        padding = paddingF.toInt()
    }

    /**
     * Starts EcoCategoryProductList from the activity with request code 5, carrying companyInfo
     * and column 2 of the tapped category row.
     */
    override fun onItemEvent(position: Int, viewType: Int, viewHolder: ClickableViewHolder, adapter: SelectableAdapter) {
        val intent = Intent(this@EcoCategoryListFragment.requireActivity(), EcoCategoryProductList::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        intent.putExtra(
            resources.getString(R.string.intentExtraID),
            categoryRows!![position][2]
        )
        requireActivity().startActivityForResult(intent, 5)
    }

    override fun onItemLongEvent(
        position: Int, viewType: Int, viewHolder: ClickableViewHolder, adapter: SelectableAdapter
    ): Boolean {
        // Long presses are not consumed.
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.slidingup_recycler, container, false)
        // The colour must be set before the setup calls below, which read it.
        backgroundColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ContextCompat.getColor(
            this@EcoCategoryListFragment.requireActivity(),
            R.color.color_list_bg
        ) else requireActivity().resources.getColor(R.color.color_list_bg)

        val topLayout: View = rootView.findViewById(R.id.SlidingupRecyclerSearchV)
        setupSearchBar(topLayout)
        // setupBanner must run before the deferred load, which reads companyInfo[0].
        setupBanner(rootView)

        // add the base..
        val mainLayout: View = rootView.findViewById(R.id.SlidingupRecyclerHomeV)
        setupContentGrid(mainLayout)
        setupSlidingList(rootView)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The load is posted from here because it needs requireView, which only works once
        // onCreateView has returned the view.
        loadListsDeferred()

        val firstVal: RelativeLayout = view.findViewById(ResourceIds.headerLayoutId)
        firstVal.setOnClickListener {
            itemClickListener.onItemEvent(0, 2)
        }
    }

}
