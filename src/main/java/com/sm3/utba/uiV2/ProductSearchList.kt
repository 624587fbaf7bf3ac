/*
 * Searches the local product database for typed text and shows the matches as a two-column grid,
 * loading them page by page. A search runs when the search field's editor action fires or the list
 * is swiped to refresh. search() fetches every matching ID into productIds, then loads either the
 * first page or all rows into productList. SelectableAdapter reads productList through the
 * DataSource callbacks below. Near the end of the list, the scroll listener calls loadMore(),
 * which appends a null placeholder row and, after a delay, swaps it for the next batch; allLoaded
 * gates this cycle. The cart badge is refreshed at start and whenever a child screen returns
 * RESULT_OK.
 */
package com.sm3.utba.uiV2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.GridSpacingItemDecoration
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.view.ProgressViewHolder

import java.util.Vector

/**
 * Implements DataSource and ItemEventListener, so the adapter created in initView calls back into
 * this activity for the row count, view types, holders, binding and taps.
 */
class ProductSearchList : AppCompatActivity(), DataSource, ItemEventListener {

    /**
     * Built on the first search by showWaitDialog and reused for later searches.
     */
    private var pDialog: Dialog? = null
    /**
     * Created once by loadMore and kept, so removeCallbacks in loadMore and search can cancel a
     * pending page load.
     */
    private var moreDataRunnable: Runnable? = null
    /**
     * Rows loaded so far, in productIds order. A null entry at the end is the loading placeholder.
     * A null list means no results, and the adapter count is then 0.
     */
    private var productList: Vector<Array<String?>?>? = null
    private lateinit var mdFileController: AppHelper
    private lateinit var inputMethodMgr: InputMethodManager
    private lateinit var pdRcVAdapter: SelectableAdapter
    private var searchText: String? = null
    /**
     * Every ID matched by the last search. loadMore compares productList's size against it to tell
     * when all pages are in.
     */
    private var productIds: Array<String?>? = null
    private var padding: Int = 0
    private var updateTimePriority: Int = 0
    /**
     * Also set to true while a page load is pending, so scroll events can't start a second one;
     * the posted runnable resets it to false once the batch is added.
     */
    private var allLoaded: Boolean = false
    private val prefetchThreshold: Int = 5 // load more when last visible >= totalItemCount - 5
    private val pageSize: Int = 10          // page size for batch loading
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var lblOrderCount: TextView
    /**
     * Promo values keyed by product ID and computed once per product. Nothing here clears it, so
     * entries outlive a new search.
     */
    private val priceCache: HashMap<String, Array<String>?> = HashMap()
    /**
     * Parsed with toInt in search, so the resource must hold a numeric string.
     */
    private var companyId = ""

    /**
     * Order matters: mdFileController must be set before setupToolbar uses its typeface, and
     * setupToolbar must run before updateCartBadge, which writes to lblOrderCount.
     */
    private fun initView() {
        mdFileController = MDApplication.getDatabaseFor(this)
        inputMethodMgr = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        padding = this.resources.getDimension(R.dimen.Padding_10).toInt()
        updateTimePriority = resources.getInteger(R.integer.ORDER_PRIORITY_UPDATETIME)
        companyId = resources.getString(R.string.companyID)
        setupToolbar()
        // Only for the build where this resource equals "Anycall": sets the list background and
        // halves the search bar's bottom margin. Before API 23 the colour comes from the older
        // Resources.getColor.
        if ("Anycall" == resources.getString(R.string.utbaEcoBuildVariant)) {
            findViewById<SwipeRefreshLayout>(ResourceIds.SwipeRefreshSearchListSwipeL).setBackgroundColor(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ContextCompat.getColor(this, R.color.color_list_bg)
                else resources.getColor(R.color.color_list_bg)
            )
            val searchFB = findViewById<RelativeLayout>(ResourceIds.SwipeRefreshSearchListRlSearch)
            val layoutParams = searchFB.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = padding / 2
        }
        // The swipe spinner is hidden at once because search shows its own wait dialog. Refresh
        // repeats the last submitted text and does nothing if that text is empty.
        findViewById<SwipeRefreshLayout>(ResourceIds.SwipeRefreshSearchListSwipeL).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(ResourceIds.SwipeRefreshSearchListSwipeL).isRefreshing = false
            if (searchText.isNullOrEmpty()) return@setOnRefreshListener
            search(searchText!!)
        }
        setupRecyclerView()
        pdRcVAdapter = SelectableAdapter(this, this)
        val recyclerView = findViewById<RecyclerView>(ResourceIds.SwipeRefreshSearchListRcV)
        recyclerView.adapter = pdRcVAdapter
        updateCartBadge()
    }

    private fun bindProductItem(pdHolder: ProductViewHolder, i: Int) {
        // Column indexes into articleInfo must match the row layout returned by getProductsByIds and
        // searchProductIds. The row at i must be a real product, not the null placeholder.
        val articleInfo : Array<String?> = productList!!.get(i)!!
        val productID = articleInfo[0]!!
        val promoFlag = articleInfo[3]!!
        val promoId = if (articleInfo[20].isNullOrEmpty()) "" else articleInfo[20]!!
        // Column 16 gives the base rate. An empty or non-positive value becomes 0.0, and a
        // non-numeric value throws NumberFormatException.
        val rate = if (articleInfo[16].isNullOrEmpty() || !(articleInfo[16]!!.toDouble() > 0)) 0.0
        else articleInfo[16]!!.toDouble()
        var promoPrice: Array<String>? = null
        // Promo flags "0" and "-10" skip promo pricing; any other flag computes it.
        if (promoFlag != "0" && promoFlag != "-10") {
            // Computed even when the promo is later found inactive. A null result is cached too,
            // because containsKey is then true.
            if (priceCache.containsKey(productID).not()) {
                priceCache[productID] = mdFileController.calculatePromoValue(
                    articleInfo[18]!!,
                    articleInfo[19]!!,
                    rate,
                    promoFlag,
                    articleInfo[21]!!
                )
            }
            // A row with a promo ID uses the cached price only while isPromoActive says so. A row
            // with no promo ID always uses it.
            if (
                if (promoId.isNotEmpty()) mdFileController.isPromoActive(promoId) else true
            ) {
                promoPrice = priceCache[productID]
            }
        }
        // Builds that are not the publish version append the product ID in brackets to the title.
        if (this.resources.getBoolean(R.bool.isPublishVersion).not()){
            pdHolder.titleLabel.text = FontIconCodec.shiftCharsUp(articleInfo[2]) + " [${productID}]"
        } else pdHolder.titleLabel.text = FontIconCodec.shiftCharsUp(articleInfo[2])

        // The sale price is the first promo element parsed as a double; without a promo it equals
        // rate.
        val salePrice = promoPrice?.get(0)?.toDouble() ?: rate
        val displayParam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // Three layouts. A discount (sale price differs and rate > 0) shows the sale price above
        // the original. A rate of 0 or less hides both labels. Otherwise the single price sits at
        // the bottom with bottom padding.
        if (salePrice != rate && rate > 0) {
            pdHolder.priceLabel.text = FontIconCodec.shiftCharsUp(
                "${mdFileController.formatMoney(salePrice)}${pdHolder.currencySuffix}"
            )
            var orgPriceTx =
                "${mdFileController.formatMoney(rate)}${pdHolder.currencySuffix}"
            // Example: formatted rate plus suffix "1000X" with promoPrice[1] "20%" gives "1000X
            // -20%". Its length is 10, so the range end is 10 - (3 + 2) = 5, covering only "1000X"
            // and leaving out the " -20%" tail.
            orgPriceTx += " -" + promoPrice!![1]
            pdHolder.discountPriceLabel.text = mdFileController.convertPriceTicker(
                orgPriceTx,
                0,
                orgPriceTx.length - (promoPrice[1].length + 2)
            )
            pdHolder.priceLabel.setPadding(
                pdHolder.priceLabel.paddingLeft,
                pdHolder.priceLabel.paddingTop,
                pdHolder.priceLabel.paddingRight,
                0
            )
            pdHolder.priceLabel.visibility = View.VISIBLE
            pdHolder.discountPriceLabel.visibility = View.VISIBLE
            // A fresh LayoutParams is made on every bind, so rules from a recycled holder's
            // earlier bind don't carry over.
            displayParam.addRule(RelativeLayout.ABOVE, pdHolder.discountPriceLabel.id)
            pdHolder.priceLabel.layoutParams = displayParam
        } else if (rate <= 0) {
            pdHolder.priceLabel.visibility = View.GONE
            pdHolder.discountPriceLabel.visibility = View.GONE
        } else {
            pdHolder.priceLabel.text = FontIconCodec.shiftCharsUp(
                "${mdFileController.formatMoney(rate)}${pdHolder.currencySuffix}"
            )
            pdHolder.discountPriceLabel.visibility = View.GONE
            pdHolder.priceLabel.visibility = View.VISIBLE
            pdHolder.priceLabel.setPadding(
                pdHolder.priceLabel.paddingLeft,
                pdHolder.priceLabel.paddingTop,
                pdHolder.priceLabel.paddingRight,
                padding
            )
            displayParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            pdHolder.priceLabel.layoutParams = displayParam
        }
        // Reset because recycled holders may have been hidden by an earlier bind.
        pdHolder.imageView.setVisibility(View.VISIBLE)
        // When column 5 is blank, column 3 (the promo flag, parsed as Int) decides the image. A
        // value below 1, including "-10", hides it; for example "15" draws a generated "15%"
        // bitmap.
        if (articleInfo[5]!!.trim().isEmpty()) {
            if (articleInfo[3]!!.toInt() < 1) {
                pdHolder.imageView.setVisibility(View.GONE)
            } else {
                val bmp: Bitmap = mdFileController.createMultiIconBitmap(
                    this@ProductSearchList,
                    articleInfo[3]!! + "%", pdHolder.imageSize[0], pdHolder.imageSize[1],
                    resources.getColor(R.color.color_promo_icon_bg)
                )
                pdHolder.imageView.setImageBitmap(bmp)
                pdHolder.imageView.layoutParams.width = pdHolder.imageSize[0]
                pdHolder.imageView.layoutParams.height = pdHolder.imageSize[1]
            }
        } else {
            // When column 5 is set, a new ImageLoadTask per bind loads the image using columns 5
            // and 6.
            val jTask: ImageLoadTask = ImageLoadTask(this, this.mdFileController)
            jTask.execute(
                ImageRequest(
                    this,
                    pdHolder.imageView,
                    "tbl_product",
                    articleInfo[5],
                    mdFileController.getLocalImagePath("tbl_product"),
                    articleInfo[6],
                    "android.widget.RelativeLayout",
                    11
                )
            )
        }
        // Column 14 must parse as an Int here.
        mdFileController.setFavoriteLabelSize(
            pdHolder.favLabel,
            articleInfo[14]!!.toInt(),
            pdHolder.baseSize
        )

    }

    /**
     * Fetches IDs from offset up to offset + pageSize, clipped to the result size. For example,
     * with 23 IDs and offset 20, the end 30 is clipped to 23 and the list is the three IDs 20 to
     * 22 joined by commas. An offset at or past the end yields an empty list and no query.
     */
    private fun loadProductBatch(offset: Int) {
        var endExclusive = offset + pageSize
        if (endExclusive > productIds!!.size) endExclusive = productIds!!.size
        var itemList = ""
        for (i in offset until endExclusive) {
            itemList += productIds!![i]
            if (i < endExclusive -1) itemList += ","
        }
        if (itemList.isNotEmpty()) {
            val dbdata: Vector<Array<String?>?>? =
                mdFileController.localDatabase.getProductsByIds(itemList, updateTimePriority)
            // A null result leaves productList unchanged. The first batch becomes the list, and
            // later batches are appended.
            if (dbdata == null) return
            val existingList = productList
            if (existingList == null) productList = dbdata
            else existingList.addAll(dbdata)
        }
    }

    private fun loadMore() {
        val existingList = productList
        // With no list there is nothing to page, so the flag is cleared for the next search.
        if (existingList == null) {
            allLoaded = false
            return
        }
        // Once every ID has a row, allLoaded stays true and the scroll listener stops calling
        // loadMore until a new search resets it.
        if (existingList.size == productIds!!.size) {
            allLoaded = true
            return
        }
        // The null row makes getItemViewType return 2, so a progress view shows at the end while
        // the delayed load waits.
        productList!!.add(null)
        pdRcVAdapter.notifyItemInserted(productList!!.size - 1)
        if (moreDataRunnable == null) {
            // Example: 10 rows plus the placeholder make 11. The runnable removes the placeholder
            // to leave 10, loads IDs 10 to 19 at offset 10, then reports the new rows inserted
            // from position 10.
            moreDataRunnable = Runnable {
                // Reads the list when it runs, and stops if a new search has set it to null.
                val list = this.productList ?: return@Runnable
                list.removeAt(list.size - 1)
                val scrollPosition = list.size
                pdRcVAdapter.notifyItemRemoved(scrollPosition)
                loadProductBatch(scrollPosition)
                allLoaded = false
                pdRcVAdapter.notifyItemRangeInserted(scrollPosition, list.size - scrollPosition)
            }
        }
        // Cancelling first keeps at most one page load pending.
        mainHandler.removeCallbacks(moreDataRunnable!!)
        mainHandler.postDelayed(moreDataRunnable!!, 2000)
    }

    private fun setupRecyclerView() {
        val columnCount = 2
        // Two columns, with equal spacing from GridSpacingItemDecoration.
        val layoutManager = GridLayoutManager(this, columnCount)
        layoutManager.isSmoothScrollbarEnabled = true
        val recyclerView = findViewById<RecyclerView>(ResourceIds.SwipeRefreshSearchListRcV)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        val spacing = recyclerView.resources.getDimension(R.dimen.Dimen_15).toInt()
        recyclerView.addItemDecoration(GridSpacingItemDecoration(columnCount, spacing, true))
        findViewById<RecyclerView>(ResourceIds.SwipeRefreshSearchListRcV).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val lm = findViewById<RecyclerView>(ResourceIds.SwipeRefreshSearchListRcV).layoutManager!! as GridLayoutManager
                    val totalItemCount = lm.itemCount
                    val lastVisibleItem = lm.findLastVisibleItemPosition()
                    // Loads early when the last visible position is within 5 of the end. For
                    // example, with 10 items and the last visible at 5, 10 <= 5 + 5 triggers. The
                    // flag is set before calling loadMore so later scroll events don't re-enter.
                    if (!this@ProductSearchList.allLoaded
                        && totalItemCount <= (lastVisibleItem + prefetchThreshold)
                    ) {
                        this@ProductSearchList.allLoaded = true
                        this@ProductSearchList.loadMore()
                    }
                }
            }
        )
    }

    private fun setupToolbar() {
        lblOrderCount = findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).findViewById(R.id.ImageLabelLblTag) as TextView
        // Below Android O, the zawgyi typeface from the helper is applied to the title, search
        // label and count badge.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            findViewById<TextView>(ResourceIds.SwipeRefreshSearchListLblTitle).setTypeface(mdFileController.zawgyiTypeface)
            findViewById<TextView>(ResourceIds.SwipeRefreshSearchListLblSearch).setTypeface(mdFileController.zawgyiTypeface)
            lblOrderCount.setTypeface(mdFileController.zawgyiTypeface)
        }
        findViewById<TextView>(ResourceIds.SwipeRefreshSearchListLblTitle).text = FontIconCodec.shiftCharsUp("Search" )
        findViewById<ImageView>(ResourceIds.SwipeRefreshSearchListImgBack).setOnClickListener { onBackPressed() }
        val searchET: EditText = findViewById<EditText>(ResourceIds.SwipeRefreshSearchListTxtSearch)
        searchET.hint = "Search here!"
        // Any editor action hides the keyboard, stores the text and searches when it is non-empty.
        // Returning true consumes the event. An empty text is still stored, so a later refresh
        // does nothing.
        findViewById<EditText>(ResourceIds.SwipeRefreshSearchListTxtSearch).setOnEditorActionListener(
            TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->

                inputMethodMgr.hideSoftInputFromWindow(findViewById<EditText>(ResourceIds.SwipeRefreshSearchListTxtSearch).windowToken, 0)
                searchText = findViewById<EditText>(ResourceIds.SwipeRefreshSearchListTxtSearch).text.toString()
                if (!searchText.isNullOrEmpty()) search(searchText!!)
                return@OnEditorActionListener true
            })
        // Reuses an icon-with-label view as the cart button: hides its text label, fixes its width
        // and draws the cart glyph at 30dp bold.
        findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).findViewById<TextView>(R.id.ImageLableLblText).setVisibility(View.GONE)
        findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).findViewById<LinearLayout>(R.id.ImageLabelLlItemHolder).layoutParams.width =
            resources.getDimension(R.dimen.Dimen_40).toInt()
        val lblCart = findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).findViewById<TextView>(R.id.ImageLableLblImg)
        lblCart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        lblCart.setTypeface(mdFileController.zawgyiTypeface, Typeface.BOLD)
        lblCart.text = FontIconCodec.shiftCharsUp(this.resources.getString(R.string.cartIcon))
        val lblCount = lblOrderCount
        val lblParams = lblCount.layoutParams as RelativeLayout.LayoutParams
        lblParams.topMargin = resources.getDimension(R.dimen.Dimen_3).toInt()
        lblParams.rightMargin = 0
        findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).setOnClickListener { openCart() }
    }

    private fun openCart() {
        // This checks utbaAnycallBuildVariant, unlike the utbaEcoBuildVariant check in initView.
        // When it equals "Anycall", the cart button just closes this screen; otherwise it opens
        // ProductOrderV2 with request code 15.
        if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
            finish()
        } else {
            val intent = Intent(this, ProductOrderV2::class.java)
            intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), false)
            startActivityForResult(intent, 15)
        }
    }

    /**
     * Before the query is posted, the old rows are dropped, the paging flag is reset and any
     * pending page load is cancelled.
     */
    private fun search(searchKey: String) {
        showWaitDialog()
        // Posted on the main looper with no delay, so it runs after the current event handling
        // returns. All database work happens on the main thread.
        val searchR = Runnable {
            productIds =
                mdFileController.localDatabase.searchProductIds(
                    companyId.toInt(),
                    searchKey
                )
            if (productIds.isNullOrEmpty().not()) {
                // More than pageSize IDs loads only the first page, since productList was set to
                // null and the batch becomes the list; otherwise every row is fetched in one
                // query. No IDs leaves the list null.
                if (productIds!!.size > pageSize) {
                    loadProductBatch(0)
                } else {
                    productList =
                        mdFileController.localDatabase.getProductsByIds(
                            mdFileController.arrayToPlainString(productIds!!.map { it!! }.toTypedArray()),
                            updateTimePriority
                        )
                }
            } else productList = null
            pdRcVAdapter.notifyDataSetChanged()
            dismissWaitDialog()
        }
        productList = null
        this.allLoaded = false
        moreDataRunnable?.let {
            mainHandler.removeCallbacks(it)
        }
        val handler = Handler(Looper.getMainLooper())
        handler.removeCallbacks(searchR)
        handler.postDelayed(searchR, 0)
    }

    private fun openProductDetail(pos: Int) {
        val pdI = Intent(this, ProductDetailV2::class.java)
        // The whole row array is passed to the detail screen along with its position; request code
        // 11.
        pdI.putExtra(resources.getString(R.string.intentExtraArticleInfo), productList!!.get(pos))
        pdI.putExtra(resources.getString(R.string.intentExtraSelectedPosition), pos)
        startActivityForResult(pdI, 11)
    }

    private fun showWaitDialog() {
        if (pDialog == null) {
            // The first call builds the dialog with the first PleaseWaitLabels entry; later calls
            // show the same dialog again.
            val labelList =
                this@ProductSearchList.resources.getStringArray(R.array.PleaseWaitLabels)
            pDialog = mdFileController.showWaitDialog(
                this,
                labelList[0],
                this@ProductSearchList.resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                this@ProductSearchList.resources.getInteger(R.integer.waitScreenType)
            )
        } else {
            pDialog!!.show()
        }
    }

    /**
     * Expects showWaitDialog to have run first, because pDialog is dereferenced with !!.
     */
    private fun dismissWaitDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    override fun onPause() {
        super.onPause()
        // Flags the shared helper on every pause.
        mdFileController.dialogNeedsRebuild = true
    }

    private fun updateCartBadge() {
        // When the basket count is zero, the whole cart view is hidden rather than just the badge.
        val orderCount: Int = mdFileController.localDatabase.countBasketItems(0, null)
        if (orderCount > 0) {
            lblOrderCount.text = FontIconCodec.shiftCharsUp(orderCount.toString() )
            lblOrderCount.visibility = View.VISIBLE
            findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).visibility = View.VISIBLE
        } else findViewById<View>(ResourceIds.SwipeRefreshSearchListCartV).visibility = View.GONE
    }

    /**
     * Every tap opens the detail screen for that position; the view type is not checked.
     */
    override fun onItemEvent(pos: Int, itemViewType: Int, holder: ClickableViewHolder, caller: SelectableAdapter) {
        openProductDetail(pos)
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        // View type 1 inflates a product card. Any other type, which is 2 from the placeholder,
        // inflates the wait_screen progress view.
        if (viewType == 1) {
            val view: View = layoutInflater.inflate(R.layout.product_list_item_v2, parent, false)
            return ProductViewHolder(view, this, this.mdFileController, 5)
        } else {
            val view: View = layoutInflater.inflate(R.layout.wait_screen, parent, false)
            return ProgressViewHolder(view, this)
        }
    }

    /**
     * Includes the placeholder row while a page load is pending.
     */
    override fun getCount2(): Int {
        return productList?.size ?: 0
    }

    override fun bindViewHolder(holder: ClickableViewHolder, pos: Int) {
        if (holder is ProductViewHolder) bindProductItem(holder, pos)
        else (holder as ProgressViewHolder).progressBar.isIndeterminate = true
    }

    override fun onItemLongEvent(
        pos: Int,
        itemViewType: Int,
        holder: ClickableViewHolder,
        caller: SelectableAdapter
    ): Boolean {
        // Long presses are not consumed.
        return false
    }

    override fun getItemViewType(pos: Int): Int {
        // Expects productList to be non-null whenever the adapter asks, which holds while
        // getCount2 is above 0.
        if (productList!!.get(pos) == null) return 2
        else return 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result from the detail or cart screen is passed on to this screen's caller
        // and closes it. RESULT_OK only refreshes the cart badge.
        if (resultCode != Activity.RESULT_OK) {
            setResult(resultCode, data)
            finish()
        } else updateCartBadge()
    }

    override fun onBackPressed() {
        // Back returns RESULT_OK with the starting intent, so the caller treats leaving this
        // screen as a normal exit.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window being created.
        if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
            setTheme(R.style.AppTheme_NoActionBarDarkStatus)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.swiperefresh_search_list)
        initView()
    }

}
