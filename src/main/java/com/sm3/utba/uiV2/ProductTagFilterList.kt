/*
 * Shows a paged, two-column grid of products chosen through a category, tag and series filter bar,
 * with optional chip filters, a cart badge and a search entry. currentTagIds holds the product ids
 * to list. setSelectedIds and resetList turn those ids into rows in articles from the app's local
 * database: all at once for ten ids or fewer, otherwise ten at a time, with more pages added after
 * a short delay as the user scrolls. The activity is the DataSource for its own SelectableAdapter.
 * In list mode it binds a row from its series info in articleMap when it has any, and tapping such
 * a row switches to series mode, which the back button undoes. An integer tag on the RecyclerView
 * records the mode, and one choice-list overlay serves all three filter labels, told apart by a
 * kind tag.
 */
package com.sm3.utba.uiV2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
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
import app.callback.OnViewClickListener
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
 * SelectableAdapter calls back into this activity through DataSource (getCount2, getItemViewType,
 * createViewHolder, bindViewHolder) and ItemEventListener (onItemEvent, onItemLongEvent), so all
 * row data stays in the fields below.
 */
class ProductTagFilterList : AppCompatActivity(), DataSource, ItemEventListener {

    // ── state ─────────────────────────────────────────────────────────────────
    private lateinit var appController: AppHelper
    /**
     * Created on the first showProgressDialog call and reused afterwards; dismissProgressDialog
     * dereferences it with !!, so it must not be called before a show.
     */
    private var progressDialog: Dialog? = null
    private lateinit var orderCountLabel: TextView
    private lateinit var productAdapter: SelectableAdapter
    private lateinit var itemChoiceAdapter: ItemChoiceListAdapter
    private lateinit var filterLabelBackground: Drawable

    /**
     * Rows shown in the grid, one string array per product; a null entry is the temporary loading
     * row that loadMoreArticles appends. Null means nothing is loaded yet, and loadArticlesPage
     * then assigns instead of appending.
     */
    private var articles: Vector<Array<String>?>? = null
    /**
     * Maps an article id to its series info row; bindArticleView reads price, promo, name and
     * favourite fields from it, and onItemEvent treats index 2 as the comma-separated ids to open
     * in series mode.
     */
    private var articleMap: HashMap<String, Array<String>>? = null
    /**
     * Product ids the list is currently built from, in display order; paging slices this array in
     * blocks of pageSize.
     */
    private var currentTagIds: Array<String>? = null
    /**
     * Ids set by the last setSelectedIds call, before any chip filters; refreshProductList falls
     * back to it when no chip is selected.
     */
    private var baseTagIds: Array<String>? = null
    /**
     * Holds baseTagIds while series mode is active and is null otherwise; onBackPressed restores
     * currentTagIds from it.
     */
    private var savedTagIds: Array<String>? = null

    /**
     * Category rows: index 0 is the id, 1 the label shown in the dropdown, 2 the comma-separated
     * product ids.
     */
    private var categories: Array<Array<String>>? = null
    /**
     * Tag rows for the first tag level; index 2 holds comma-separated product ids and index 5 the
     * label, which is why showChoiceList is called with label column 5.
     */
    private var tagOptions: Array<Array<String>>? = null
    /**
     * Second-level tag rows, loaded with the "[Series" prefix from the ids of the chosen tag; null
     * when no first-level tag is chosen.
     */
    private var seriesTags: Array<Array<String>>? = null
    /**
     * Category row passed in by the caller; index 0 is matched against category ids and index 2
     * gives the starting product ids. loadFilterData dereferences it with !!, so it is required
     * unless displayMode is 19.
     */
    private var itemInfo: Array<String>? = null
    /**
     * Optional tag row passed in by the caller; when present its ids (index 2) take priority over
     * itemInfo's, and its label (index 5) is shown on the first tag label.
     */
    private var itemTags: Array<String>? = null

    /**
     * Index into categories of the chosen category; -1 means "Show All". The choice list shows it
     * one higher because row 0 there is the "Show All" entry.
     */
    private var selectedPosition = 0
    /**
     * Index into tagOptions of the chosen first-level tag, or -1 for "Show All"; the initial value
     * comes from an intent extra.
     */
    private var selectedTag1Position = -1
    /**
     * Index into seriesTags of the chosen second-level tag, or -1 for "Show All".
     */
    private var selectedTag2Position = -1

    private var itemPadding = 0
    private var primaryColor = 0
    private var blackColor = 0
    private var articleItemColor = 0

    private var orderType = 0
    /**
     * Mode 19 lists the ids passed as customCategoryId, hides the filter bar and queries with
     * getProductList instead of getProductsByIds. This default only applies when the intent has no
     * extras at all; otherwise readIntentExtras overwrites it, with 0 when the key is missing.
     */
    private var displayMode = 12
    private var queryPrefix = ""
    private var companyId = ""
    private var customCategoryId = ""
    /**
     * Both arrow strings start with a space and are kept in their unshifted form; label text is
     * shifted down before replaceFrom searches for them and shifted up again afterwards.
     */
    private var upArrow = ""
    private var downArrow = ""

    /**
     * Filter groups returned by getFilterMap for the current ids; null hides the filter label and
     * chip panel in updateFilterVisibility.
     */
    private var filterMap: HashMap<String, Vector<Array<String>>>? = null
    /**
     * Chip filters that are switched on, keyed by filter row index 0, with the comma-separated ids
     * from index 1 as value; setSelectedIds clears it whenever the base ids change.
     */
    private val selectedFilters = HashMap<String, String>()
    /**
     * Promo results per product id. A null result is stored too, and the containsKey checks in the
     * bind methods keep it from being recomputed on every bind. removeSelectedFromPrices drops
     * entries when switching between list and series mode.
     */
    private val priceCache      = HashMap<String, Array<String>?>()

    /**
     * The scroll listener asks for the next page once the last visible position is within this
     * many rows of the end of the list.
     */
    private val visibleThreshold = 5
    /**
     * Row count per page, and also the threshold above which ids are loaded in pages rather than
     * all at once.
     */
    private val pageSize        = 10

    // ── category / dropdown kinds ─────────────────────────────────────────────
    private val kindCategory    = 1
    /**
     * kindCategory, kindTag1 and kindTag2 are stored as the choice list's id_item_info tag so that
     * a single item-click listener and hideChoicePanel know which filter label opened it.
     */
    private val kindTag1        = 2
    private val kindTag2        = 3

    /**
     * Runs the delayed page loads of loadMoreArticles; resetList and the chip click cancel pending
     * runs through it so that an old page is never added to a new list.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ── lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the window; the calls after
        // setContentView need this order: the intent extras set displayMode and the ids that
        // initialize and the load read, and initialize creates appController and orderCountLabel
        // before updateCartBadge uses them.
        if ("Anycall" == resources.getString(com.sm3.utba.anycall.R.string.utbaAnycallBuildVariant)) {
            setTheme(com.sm3.utba.anycall.R.style.AppTheme_NoActionBarDarkStatus)
        }
        super.onCreate(savedInstanceState)
        setContentView(com.sm3.utba.anycall.R.layout.tag_filter_refreshlist)
        readIntentExtras()
        initialize()
        updateCartBadge()
        scheduleLoad()
    }
    /**
     * Sets the dialogNeedsRebuild flag on the shared helper every time this screen pauses.
     */
    override fun onPause() {
        super.onPause()
        appController.dialogNeedsRebuild = true
    }
    /**
     * In list mode, back returns RESULT_OK with the original intent. In series mode it goes back
     * to the list the user came from: click mode returns to 1, cached prices for the series ids
     * are dropped, the saved ids are restored, and the filter bar and its margin come back before
     * resetList reloads the rows.
     */
    override fun onBackPressed() {
        if (!isSeriesMode()) {
            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }
        val productList = findViewById<RecyclerView>(
            ResourceIds.TagFilterRefreshListRcVMain)
        productList.setTag(R.id.id_item_select, 1)
        removeSelectedFromPrices()
        currentTagIds = savedTagIds!!.clone()
        savedTagIds = null
        val filterBar = findViewById<RelativeLayout>(
            ResourceIds.TagFilterRefreshListRlFilterBar)
        filterBar.visibility = View.VISIBLE
        val searchLayout = findViewById<RelativeLayout>(
            ResourceIds.TagFilterRefreshListRlSearch)
        val searchLayoutParams = searchLayout.layoutParams as RelativeLayout.LayoutParams
        searchLayoutParams.bottomMargin = resources.getDimension(com.sm3.utba.anycall.R.dimen.Dimen_15).toInt()
        resetList()
    }

    /**
     * The item count includes the null loading row while a page is pending.
     */
    override fun getCount2(): Int {
        val articleVal = articles
        if (articleVal != null) {
            return articleVal.size
        }
        return 0
    }

    /**
     * View type 2 is the progress row (a null entry) and 1 is a product card; createViewHolder
     * relies on these two values.
     */
    override fun getItemViewType(position: Int): Int {

        return if (articles!![position] == null) 2 else 1
    }

    /**
     * Type 1 inflates a product card for ProductViewHolder, and any other type inflates the wait
     * screen for ProgressViewHolder.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val viewHolder: ClickableViewHolder
        if (viewType == 1) {
            val ProductViewHolderRef = layoutInflater.inflate(
                com.sm3.utba.anycall.R.layout.product_list_item_v2,
                parent as ViewGroup, false
            )
            viewHolder = ProductViewHolder(
                ProductViewHolderRef,
                this,
                appController,
                5
            )
        } else {
            val progressViewHolderRef = layoutInflater.inflate(
                com.sm3.utba.anycall.R.layout.wait_screen,
                parent as ViewGroup, false
            )
            viewHolder =
                ProgressViewHolder(progressViewHolderRef, this)
        }
        return viewHolder
    }

    /**
     * Product cards are filled from the article view in list mode and from the plain item view in
     * series mode; the progress row only needs its bar set to indeterminate.
     */
    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        if (holder is ProductViewHolder) {
            if (!isSeriesMode()) bindArticleView(holder, position)
            else bindItemView(holder, position)
        } else {
            val IndicatorViewHolder = holder as ProgressViewHolder
            IndicatorViewHolder.progressBar.isIndeterminate = (true)
        }
    }

    /**
     * Long presses are not consumed.
     */
    override fun onItemLongEvent(position: Int,
        clickType: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean {

        return false
    }

    /**
     * In series mode every tap opens the detail screen. In list mode the tapped article's id is
     * looked up in articleMap: if it has series info, index 2 of that row becomes the id list for
     * series mode, otherwise the article itself opens in the detail screen.
     */
    override fun onItemEvent(position: Int,
        clickType: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ) {
        if (isSeriesMode()) {
            startProductDetail(position)
            return
        }
        val articleArr = articles!![position]
        val articleKey = articleArr!![0]
        val articleVal = articleMap
        val seriesId =
            if (articleVal != null && articleVal.containsKey(articleKey)) articleVal[articleKey]!![2] else null
        if (seriesId != null) {
            enterSearchResults(seriesId)
        } else {
            startProductDetail(position)
        }
    }

    /**
     * The second parameter is the result code, whatever its name. Any result other than
     * Activity.RESULT_OK is passed back to the caller and closes this screen, for every request
     * code (5, 11 and 15). On success the series map is reloaded in series mode, the cart badge is
     * refreshed, and a row returned by the detail screen replaces the one at its position if that
     * position still exists.
     */
    override fun onActivityResult(i: Int, RESULT_OK: Int, intent: Intent?) {
        super.onActivityResult(i, RESULT_OK, intent)
        if (RESULT_OK != android.app.Activity.RESULT_OK) {
            setResult(RESULT_OK, intent)
            finish()
        } else {
            if (isSeriesMode()) {
                articleMap = appController.localDatabase.productInfoMap
            }
            updateCartBadge()
            if (intent != null && articles != null) {
                val bundle0 = intent.extras ?: return
                val SelectedPosition =
                    bundle0.getInt(resources.getString(com.sm3.utba.anycall.R.string.intentExtraSelectedPosition), -1)
                if (SelectedPosition >= 0 && SelectedPosition < articles!!.size) {
                    val ArtileInfo =
                        intent.extras!!.getStringArray(resources.getString(com.sm3.utba.anycall.R.string.intentExtraArticleInfo))
                    this.articles!![SelectedPosition] = ArtileInfo
                }
            }

            productAdapter.notifyDataSetChanged()

        }
    }

    // ── actions ───────────────────────────────────────────────────────────────

    /** Shows the wait dialog and loads the list data on the main thread. */
    private fun scheduleLoad() {
        // The work is posted to the main looper, not run inline, so that onCreate can return and
        // the wait dialog can appear before the database queries block the thread.
        showProgressDialog()
        val loadRunnable = object : Runnable {
            override fun run() {
                if (displayMode == 19) {
                    hideFilterBar()
                } else {
                    loadFilterData()
                }
                // The adapter is created only after the data load, so productAdapter is
                // uninitialised until this runnable has run; paths that call notify methods on it
                // must come later.
                productAdapter = SelectableAdapter(this@ProductTagFilterList, this@ProductTagFilterList)
                findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).adapter = productAdapter
                dismissProgressDialog()
            }
        }
        val loadHandler = Handler(Looper.getMainLooper())
        loadHandler.removeCallbacks(loadRunnable)
        loadHandler.postDelayed(loadRunnable, 0L)
    }

    /**
     * Hides the filter bar and loads the products for the comma‑separated
     * custom category ids passed via intent.
     */
    private fun hideFilterBar() {
        // For example "12,15" becomes ["12","15"]; setSelectedIds then loads those products and
        // builds the chip filters for them.
        val tagIds = customCategoryId.split(",".toRegex()).toTypedArray()
        setSelectedIds(tagIds)
        val filterBar = findViewById<RelativeLayout>(
            ResourceIds.TagFilterRefreshListRlFilterBar)
        filterBar.visibility = View.GONE
        val searchLayout = findViewById<RelativeLayout>(
            ResourceIds.TagFilterRefreshListRlSearch)
        val searchLayoutParams = searchLayout.layoutParams as RelativeLayout.LayoutParams
        searchLayoutParams.bottomMargin = 0
    }

    /**
     * Caches colours, padding, company id and arrow strings before the setup helpers run, because
     * those helpers read them.
     */
    private fun initialize() {
        appController = MDApplication.getDatabaseFor(this)
        val inputMethodManager = getSystemService("input_method") as InputMethodManager
        itemPadding = resources.getDimension(com.sm3.utba.anycall.R.dimen.Padding_10)
            .toInt()
        orderType = resources.getInteger(com.sm3.utba.anycall.R.integer.productOrderType)
        companyId = resources.getString(com.sm3.utba.anycall.R.string.companyID)
        upArrow = " " + resources.getString(com.sm3.utba.anycall.R.string.groupUpArrowIcon)
        downArrow = " " + resources.getString(com.sm3.utba.anycall.R.string.groupDwnArrowIcon)
        primaryColor = ContextCompat.getColor(this, com.sm3.utba.anycall.R.color.colorPrimary)
        blackColor = ContextCompat.getColor(this, com.sm3.utba.anycall.R.color.color_black)
        articleItemColor =
            ContextCompat.getColor(this, com.sm3.utba.anycall.R.color.color_article_item)
        filterLabelBackground = ContextCompat.getDrawable(
            this, com.sm3.utba.anycall.R.drawable.light_gray_filter_rounded_corner
        )!!
        setupCartAndSearch()
        setupFilterLabels()
        setupRecyclerView()
        setupChoiceList()
        val swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(ResourceIds.TagFilterRefreshListSwipeRL)
        // The pull-to-refresh runs a partial sync for the company on a worker thread, then hides
        // the spinner on the UI thread. It first checks that the layout can still be found, since
        // the activity may have gone away while the sync ran. The list itself is not rebuilt in
        // this listener.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                Thread(object : Runnable {
                    override fun run() {
                        appController.getDataHelper().syncPartial(companyId)
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                if (findViewById<SwipeRefreshLayout>(ResourceIds.TagFilterRefreshListSwipeRL) == null) {
                                    return
                                }
                                val SwipeRefreshLayout1 = findViewById<SwipeRefreshLayout>(
                                    ResourceIds.TagFilterRefreshListSwipeRL)
                                SwipeRefreshLayout1.isRefreshing = (false)
                            }
                        })
                    }
                })
                    .start()
            }
        })
    }

    /** Populates a product list item view. */
    private fun bindItemView(holder: ProductViewHolder, itemPosition: Int) {
        // Series-mode rows use fixed positions: 0 id, 2 name, 3 promo status (also the badge
        // percentage), 5 and 6 image fields, 14 favourite, 16 price, 18 to 21 promo start, promo
        // end, promo end date and promo item type.
        val item = articles!![itemPosition]
        val itemNum = item!![0]
        val promoStatus = item[3]
        val promoStart = if (item[18].isNullOrEmpty()) "" else item[18]
        val promoEnd = if (item[19].isNullOrEmpty()) "" else item[19]
        val promoEndDate = if (item[20].isNullOrEmpty()) "" else item[20]
        // A missing, zero or negative price becomes 0.0, which later hides both price labels.
        val price = if (item[16].isNullOrEmpty() || item[16].toDouble() <= 0) 0.0 else item[16].toDouble()
        // Promo status "0" and "-10" mean no discount. For other statuses the promo value is
        // computed once per id and cached, and it is shown only while the promo end date (if any)
        // has not passed. An empty end date counts as active.
        val discount: Array<String>? =
            if (promoStatus != "0" && promoStatus != "-10") {
                if (!priceCache.containsKey(itemNum)) {
                    priceCache[itemNum] = appController.calculatePromoValue(
                            promoStart, promoEnd, price, promoStatus, item[21]
                        )
                }
                val promoActive = if (promoEndDate.isEmpty()) true else appController.isPromoActive(
                    promoEndDate
                )
                if (promoActive) priceCache[itemNum] else null
            } else null
        // Non-publish builds append the id in brackets to the title, for example "Name [1234]".
        if (!resources.getBoolean(com.sm3.utba.anycall.R.bool.isPublishVersion)) {
            holder.titleLabel.text = (FontIconCodec.shiftCharsUp(item[2]) + " [" + itemNum + "]")
        } else {
            holder.titleLabel.text = (FontIconCodec.shiftCharsUp(item[2]))
        }

        // discount[0] is the discounted price and discount[1] the text shown after the struck
        // standard price. For example a price of 10000.0 and discount[0] "8000" give 8000.0, which
        // differs from the price, so the two-line layout is chosen.
        val displayPrice = if (discount != null) discount[0].toDouble() else price
        val priceParams = RelativeLayout.LayoutParams(-2, -2)
        // With a discount, the main label shows the new price above a second label that holds
        // "standard -discount[1]". convertPriceTicker gets the range 0 to the standard price's
        // length, so only the standard-price part is styled.
        if (displayPrice != price && price > 0) {
            holder.priceLabel.text = (FontIconCodec.shiftCharsUp(appController.formatMoney(
                    displayPrice)+holder.currencySuffix))
            val standardPrice = appController.formatMoney(price) + holder.currencySuffix
            val discountText = "$standardPrice -${discount!![1]}"
            holder.discountPriceLabel.text = appController.convertPriceTicker(
                    discountText, 0, standardPrice.length
                )
            holder.priceLabel.setPadding(
                holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                holder.priceLabel.paddingRight, 0
            )
            holder.priceLabel.visibility = View.VISIBLE
            holder.discountPriceLabel.visibility = View.VISIBLE
            priceParams.addRule(RelativeLayout.ABOVE, holder.discountPriceLabel.id)
            holder.priceLabel.layoutParams = priceParams
        } else if (price > 0) {
            holder.priceLabel.text =
                (FontIconCodec.shiftCharsUp(appController.formatMoney(price)+holder.currencySuffix))
            holder.priceLabel.visibility = View.VISIBLE
            holder.discountPriceLabel.visibility = View.GONE
            holder.priceLabel.setPadding(
                holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                holder.priceLabel.paddingRight, itemPadding
            )
            priceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            holder.priceLabel.layoutParams = priceParams
        } else {
            holder.priceLabel.visibility = View.GONE
            holder.discountPriceLabel.visibility = View.GONE
        }

        // product image
        holder.imageView.visibility = View.VISIBLE
        // With no image name, a product whose status is 1 or more gets a generated badge showing
        // that value with a "%" suffix, sized to the holder's image size. A value below 1 hides
        // the image entirely. Otherwise the image is loaded asynchronously from the local product
        // image path.
        if (item[5].trim().isEmpty()) {
            if (item[3].toInt() < 1) {
                holder.imageView.visibility = View.GONE
            } else {
                val discountBadge = appController.createMultiIconBitmap(
                    this,
                    item[3] + "%",
                    holder.imageSize[0],
                    holder.imageSize[1],
                    resources.getColor(com.sm3.utba.anycall.R.color.color_promo_icon_bg)
                )
                holder.imageView.setImageBitmap(discountBadge)
                holder.imageView.layoutParams.width = holder.imageSize[0]
                holder.imageView.layoutParams.height = holder.imageSize[1]
            }
        } else {
            val asyncImageLoader =
                ImageLoadTask(this, appController)
            asyncImageLoader.execute(
                ImageRequest(
                    this, holder.imageView, "tbl_product", item[5],
                    appController.getLocalImagePath("tbl_product"), item[6],
                    "android.widget.RelativeLayout", 11
                )
            )
        }
        // Index 14 must parse as an integer; it sets the favourite label's size relative to the
        // holder's base size.
        appController.setFavoriteLabelSize(
            holder.favLabel, item[14].toInt(), holder.baseSize
        )
    }

    /** Populates a list item, using the series info when the article belongs to a series. */
    private fun bindArticleView(holder: ProductViewHolder, itemPosition: Int) {
        // Uses the same article layout as bindItemView, but when articleMap has series info for
        // the id, price, promo fields, title, id and favourite come from that row (indices 5, 6 to
        // 8, 10, 11, 4, 0 and 9) instead. The image always comes from the article itself.
        val article = articles!![itemPosition]
        val articleId = article!![0]
        val seriesInfo = articleMap?.get(articleId)

        val promoStatus: String
        val promoStart: String
        val promoEnd: String
        val promoEndDate: String
        val promoItemType: String
        val price: Double

        if (seriesInfo != null) {
            promoStatus =seriesInfo[6]
            promoStart = if (seriesInfo[7].isNullOrEmpty()) "" else seriesInfo[7]
            promoEnd = if (seriesInfo[8].isNullOrEmpty()) "" else seriesInfo[8]
            promoEndDate = if (seriesInfo[10].isNullOrEmpty()) "" else seriesInfo[10]
            promoItemType = seriesInfo[11]
            price = if (seriesInfo[5].isNullOrEmpty() || seriesInfo[5].toDouble() <= 0) 0.0 else
                seriesInfo[5].toDouble()
        } else {
            promoStatus =article[3]
            promoStart = if (article[18].isNullOrEmpty()) "" else article[18]
            promoEnd = if (article[19].isNullOrEmpty()) "" else article[19]
            promoEndDate = if (article[20].isNullOrEmpty()) "" else article[20]
            promoItemType = article[21]
            price = if (article[16].isNullOrEmpty() || article[16].toDouble() <= 0) 0.0 else
                article[16].toDouble()
        }
        // A "+" after the price marks a card that stands for a series rather than a single
        // product.
        var priceLabel = ""
        if(seriesInfo != null) priceLabel = "+"
        val discount: Array<String>? =
            if (promoStatus != "0" && promoStatus != "-10") {
                // The cache key is the article id even when the values come from series info;
                // removeSelectedFromPrices clears these keys when the screen switches to series
                // mode so that bindItemView recomputes them from the product's own fields.
                if (!priceCache.containsKey(articleId)) {
                    priceCache[articleId] =
                        appController.calculatePromoValue(promoStart, promoEnd, price, promoStatus, promoItemType)
                }
                val promoActive = if (promoEndDate.isEmpty()) true else appController.isPromoActive(promoEndDate)
                if (promoActive) priceCache[articleId] else null
            } else null
        if (!resources.getBoolean(com.sm3.utba.anycall.R.bool.isPublishVersion)) {
            val titleLabel =
                if (seriesInfo != null) FontIconCodec.shiftCharsUp(seriesInfo[4]) +
                        " [" + seriesInfo[0] + "]"
                    else FontIconCodec.shiftCharsUp(article[2]) + " [" + articleId + "]"

            holder.titleLabel.text = titleLabel
        } else {
            val titleLabel =
                if (seriesInfo != null) FontIconCodec.shiftCharsUp(seriesInfo[4]) else
                    FontIconCodec.shiftCharsUp(article[2])
            holder.titleLabel.text = titleLabel
        }


        val displayPrice = if (discount != null) discount[0].toDouble() else price
        val priceParams = RelativeLayout.LayoutParams(-2, -2)
        if (displayPrice != price && price > 0) {
            holder.priceLabel.text = (FontIconCodec.shiftCharsUp(appController.formatMoney(
                    displayPrice)+holder.currencySuffix+priceLabel))
            val standardPrice = appController.formatMoney(price) + holder.currencySuffix
            val discountText = "$standardPrice -${discount!![1]}"
            holder.discountPriceLabel.text = appController.convertPriceTicker(
                    discountText, 0, standardPrice.length
                )
            holder.priceLabel.setPadding(
                holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                holder.priceLabel.paddingRight, 0
            )
            holder.priceLabel.visibility = View.VISIBLE
            holder.discountPriceLabel.visibility = View.VISIBLE
            priceParams.addRule(RelativeLayout.ABOVE, holder.discountPriceLabel.id)
            holder.priceLabel.layoutParams = priceParams
        } else if (price > 0) {
            holder.priceLabel.text = (FontIconCodec.shiftCharsUp(appController.formatMoney(
                    price)+holder.currencySuffix+priceLabel))
            holder.priceLabel.visibility = View.VISIBLE
            holder.discountPriceLabel.visibility = View.GONE
            holder.priceLabel.setPadding(
                holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                holder.priceLabel.paddingRight, itemPadding
            )
            priceParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            holder.priceLabel.layoutParams = priceParams
        } else {
            holder.priceLabel.visibility = View.GONE
            holder.discountPriceLabel.visibility = View.GONE
        }

        // product image
        holder.imageView.visibility = View.VISIBLE
        if (article[5].trim().isEmpty()) {
            if (article[3].toInt() < 1) {
                holder.imageView.visibility = View.GONE
            } else {
                val discountBadge = appController.createMultiIconBitmap(
                    this,
                    article[3] + "%",
                    holder.imageSize[0],
                    holder.imageSize[1],
                    resources.getColor(com.sm3.utba.anycall.R.color.color_promo_icon_bg)
                )
                holder.imageView.setImageBitmap(discountBadge)
                holder.imageView.layoutParams.width = holder.imageSize[0]
                holder.imageView.layoutParams.height = holder.imageSize[1]
            }
        } else {
            val asyncImageLoader =
                ImageLoadTask(this, appController)
            asyncImageLoader.execute(
                ImageRequest(
                    this, holder.imageView, "tbl_product", article[5],
                    appController.getLocalImagePath("tbl_product"), article[6],
                    "android.widget.RelativeLayout", 11
                )
            )
        }

        val favStatus = if (seriesInfo != null) seriesInfo[9] else article[14]

        appController.setFavoriteLabelSize(
            holder.favLabel, favStatus.toInt(), holder.baseSize
        )
    }

    /**
     * Doubles as a busy flag. The scroll listener sets it before calling loadMoreArticles, and
     * only the delayed page runnable or a reset clears it, so a page is requested at most once at
     * a time.
     */
    private var allLoaded = false
    /**
     * Created once and reused, so that handler.removeCallbacks can cancel a pending page load by
     * identity.
     */
    private var moreDataRunnable: Runnable? = null

    /** Called when the user scrolls to the bottom of the list. */
    private fun loadMoreArticles() {
        // With no rows there is nothing to page; the flag is cleared so a later scroll can try
        // again.
        if (articles == null) {
            allLoaded = false
            return
        }
        // Everything is loaded once the row count matches the id count. For example, 25 ids load
        // as 10, then 20, then 25, and the next call stops here and leaves allLoaded true until a
        // reset.
        if (articles!!.size == currentTagIds!!.size) {
            allLoaded = true
            return
        }
        // A null entry is the loading row: getItemViewType maps null to view type 2, the
        // ProgressViewHolder.
        articles!!.add(null)
        productAdapter.notifyItemInserted(articles!!.size - 1)
        // After 2000 ms the runnable removes the loading row, appends the next page at the
        // position it freed and notifies the inserted range. With 10 rows, the row count goes to
        // 11 while waiting, back to 10, then to 20.
        if (moreDataRunnable == null) {
            moreDataRunnable = Runnable {
                if (articles == null) return@Runnable
                articles!!.removeAt(articles!!.size - 1)
                val scrollPosition = articles!!.size
                productAdapter.notifyItemRemoved(scrollPosition)
                loadArticlesPage(scrollPosition)
                allLoaded = false
                productAdapter.notifyItemRangeInserted(scrollPosition, articles!!.size - scrollPosition)
            }
        }
        // Cancelling first keeps at most one page load pending.
        handler.removeCallbacks(moreDataRunnable!!)
        handler.postDelayed(moreDataRunnable!!, 2000)
    }

    /** Loads one page of articles starting at [from]. */
    private fun loadArticlesPage(from: Int) {
        // end is clamped to the id count. For example from = 20 with 25 ids gives end = 25 and the
        // id string "id20,…,id24", joined by commas without a trailing one. When from is at or
        // past the end, the string is empty and nothing is loaded.
        val end = if (from + pageSize > currentTagIds!!.size) currentTagIds!!.size else from + pageSize
        var ids = ""
        for (i in from until end) {
            ids += currentTagIds!![i]
            if (i < end - 1) ids += ","
        }
        if (ids.isNotEmpty()) {
            val newPage = if (displayMode != 19) {
                appController.localDatabase.getProductsByIds(ids, orderType)
            } else {
                appController.localDatabase.getProductList(ids, companyId)
            }
            // In mode 19 a null result leaves the rows as they are. The new page is assigned when
            // articles is null and appended otherwise, so callers that want a fresh list must null
            // articles first.
            if (displayMode == 19 && newPage == null) return
            if (articles == null) articles = newPage else articles!!.addAll(newPage)
        }
    }

    /**
     * Reads every value only when the intent carries extras; otherwise the field defaults stay in
     * place.
     */
    private fun readIntentExtras() {
        val intent = intent
        if (intent.extras != null) {
            selectedPosition = intent.extras!!.getInt(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraSelectedPosition), -1
            )
            itemInfo = intent.extras!!.getStringArray(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraItemPrefix)
            )
            itemTags = intent.extras!!.getStringArray(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraTagsByItem)
            )
            selectedTag1Position = intent.extras!!.getInt(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraArticleCount), -1
            )
            queryPrefix = intent.extras!!.getString(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraQueryProductPrefix), ""
            )
            // No default is given, so an intent with extras but without this key sets mode 0.
            displayMode = intent.extras!!.getInt(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraIsNeedHideItem)
            )
            customCategoryId = intent.extras!!.getString(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraCustomCategoryID), ""
            )
        }
    }

    /**
     * The cart view is a shared image-label layout: its text label is hidden, the icon is enlarged
     * and bold, and orderCountLabel inside it is assigned here for updateCartBadge to use later.
     */
    private fun setupCartAndSearch() {
        val cartView = findViewById<View>(
            ResourceIds.TagFilterRefreshListCartV
        )
        orderCountLabel =
            cartView.findViewById<View>(com.sm3.utba.anycall.R.id.ImageLabelLblTag) as TextView
        // Below API 26 the search labels and the count label get the helper's custom typeface
        // explicitly.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            (findViewById<View>(
                ResourceIds.TagFilterRefreshListLblSearch
            ) as TextView).typeface =
                appController.zawgyiTypeface
            (findViewById<View>(
                ResourceIds.TagFilterRefreshListLblSearchIcon
            ) as TextView).typeface =
                appController.zawgyiTypeface
            orderCountLabel.typeface = appController.zawgyiTypeface
        }
        val searchLabel = findViewById<TextView>(
            ResourceIds.TagFilterRefreshListLblSearch)
        searchLabel.text = (FontIconCodec.shiftCharsUp("Search here!"))
        val backButton = findViewById<ImageView>(
            ResourceIds.TagFilterRefreshListImgBack)
        // Routed through onBackPressed so that the on-screen back button also leaves series mode
        // instead of closing the screen.
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        val searchBar = findViewById<RelativeLayout>(
                ResourceIds.TagFilterRefreshListRlSearchBar)
        searchBar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Request code 5; onActivityResult closes this screen if the search screen returns
                // anything but RESULT_OK.
                startActivityForResult(
                    Intent(
                        this@ProductTagFilterList,
                        ProductSearchList::class.java
                    ), 5
                )
            }
        })
        val cartTextLabel = cartView.findViewById<View>(
                com.sm3.utba.anycall.R.id.ImageLableLblText) as TextView
        cartTextLabel.visibility = View.GONE
        val cartItemHolder = cartView.findViewById<View>(
            com.sm3.utba.anycall.R.id.ImageLabelLlItemHolder
        ) as LinearLayout
        cartItemHolder.layoutParams.width = resources.getDimension(
            com.sm3.utba.anycall.R.dimen.Dimen_40
        ).toInt()
        val cartIconLabel = cartView.findViewById<View>(
                com.sm3.utba.anycall.R.id.ImageLableLblImg) as TextView
        cartIconLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30F)
        cartIconLabel.setTypeface(appController.zawgyiTypeface, Typeface.BOLD)
        cartIconLabel.text =
            (FontIconCodec.shiftCharsUp(resources.getString(com.sm3.utba.anycall.R.string.cartIcon)))
        val orderCountLabelParams = orderCountLabel.layoutParams as RelativeLayout.LayoutParams
        orderCountLabelParams.topMargin =
            resources.getDimension(com.sm3.utba.anycall.R.dimen.Dimen_3).toInt()
        orderCountLabelParams.rightMargin = 0

        cartView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openCartOrFinish()
            }
        })
    }

    /**
     * In the "Anycall" build the cart button just closes this screen; otherwise it opens the order
     * screen with request code 15.
     */
    private fun openCartOrFinish() {
        if (resources.getString(com.sm3.utba.anycall.R.string.utbaAnycallBuildVariant) ==
            "Anycall") {
            finish()
        } else {
            val intent = Intent(
                this@ProductTagFilterList,
                ProductOrderV2::class.java
            )
            intent.putExtra(
                resources.getString(com.sm3.utba.anycall.R.string.intentExtraIsUseSingleIcon),
                false
            )
            startActivityForResult(intent, 15)
        }
    }

    /**
     * The three filter labels can each open the shared choice list. The filter label toggles the
     * chip scroller, colouring itself primary while the scroller shows and black when hidden, with
     * its background cleared by the -1 passed to styleLabel.
     */
    private fun setupFilterLabels() {
        val categoryLabel = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblCategory)
        val dash1Label = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash1)
        val tag1Label = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1)
        val dash2Label = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash2)
        val tag2Label = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2)
        val filterLabel = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblFilter)

        if (android.os.Build.VERSION.SDK_INT < 26) {
            categoryLabel.typeface = appController.zawgyiTypeface
            dash1Label.typeface = appController.zawgyiTypeface
            tag1Label.typeface = appController.zawgyiTypeface
            dash2Label.typeface = appController.zawgyiTypeface
            tag2Label.typeface = appController.zawgyiTypeface
            filterLabel.typeface = appController.zawgyiTypeface
        }
        filterLabel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val filterScroll = findViewById<HorizontalScrollView>(ResourceIds.TagFilterRefreshListHScvFilter)
                    if (filterScroll.visibility == View.VISIBLE) {
                        val filterScrollToHide = findViewById<HorizontalScrollView>(ResourceIds.TagFilterRefreshListHScvFilter)
                        filterScrollToHide.visibility = View.GONE
                        styleLabel((view as TextView), -1, null, blackColor.toInt())
                    } else {
                        val filterScrollToShow = findViewById<HorizontalScrollView>(ResourceIds.TagFilterRefreshListHScvFilter)
                        filterScrollToShow.visibility = View.VISIBLE
                        styleLabel((view as TextView), -1, null, primaryColor.toInt())
                    }
                }
            })
        // Mode 19 has no filter bar, so the dropdown labels get no width, background or click
        // handlers.
        if (displayMode == 19) {
            return
        }

        // Each dropdown label is at least 15% of the screen width; on a screen 1080 px wide that
        // is 1080 * 15 / 100 = 162 px.
        val labelWidth = appController.getScreenSize()[0] * 15 / 100
        val categoryLabelView = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblCategory)
        val tag1LabelView = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1)
        val tag2LabelView = findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2)

        categoryLabelView.minWidth = labelWidth
        tag1LabelView.minWidth = labelWidth
        tag2LabelView.minWidth = labelWidth
        categoryLabelView.background = filterLabelBackground
        tag1LabelView.background = filterLabelBackground
        tag2LabelView.background = filterLabelBackground
        // Opening a dropdown turns the label's down arrow into an up arrow and highlights it;
        // hideChoicePanel reverses this when the overlay is touched away.
        categoryLabelView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val textView = view as TextView
                    val cleanText = FontIconCodec.shiftCharsDown(textView.text.toString())
                    val upArrowText = replaceFrom(cleanText, downArrow, upArrow)
                    textView.text = FontIconCodec.shiftCharsUp(upArrowText)
                    styleLabel(textView, primaryColor.toInt(), null, articleItemColor)
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    val choiceList = findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                    // The list is moved horizontally to the label's on-screen x so that it opens
                    // under the label that was tapped.
                    choiceList.translationX = location[0].toFloat()
                    findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV).setTag(R.id.id_item_info, kindCategory)
                    // Categories show column 1 as the label; the selection is shifted by one
                    // because row 0 is "Show All", so selectedPosition -1 highlights row 0.
                    showChoiceList(categories, 1, selectedPosition + 1)
                }
            })
        tag1LabelView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val textView = view as TextView
                val cleanText = FontIconCodec.shiftCharsDown(textView.text.toString())
                val upArrowText = replaceFrom(cleanText, downArrow, upArrow)
                textView.text = FontIconCodec.shiftCharsUp(upArrowText)
                styleLabel(textView, primaryColor.toInt(), null, articleItemColor)
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                val choiceList = findViewById<ListView>(
                ResourceIds.TagFilterRefreshListChoiceLstV)
                choiceList.translationX = location[0].toFloat()
                findViewById<ListView>(
                ResourceIds.TagFilterRefreshListChoiceLstV).setTag(R.id.id_item_info, kindTag1)
                // Tag rows show column 5; selectedTag1Position -1 again maps to the "Show All"
                // row.
                showChoiceList(tagOptions, 5, selectedTag1Position + 1)
            }
        })
        tag2LabelView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val textView = view as TextView
                    val cleanText = FontIconCodec.shiftCharsDown(textView.text.toString())
                    val upArrowText = replaceFrom(cleanText, downArrow, upArrow)
                    textView.text = FontIconCodec.shiftCharsUp(upArrowText)
                    styleLabel(textView, primaryColor.toInt(), null, articleItemColor)
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    val choiceList = findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                    choiceList.translationX = location[0].toFloat()
                    findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV).setTag(R.id.id_item_info, kindTag2)
                    // seriesTags may be null, in which case the choice adapter reports zero rows.
                    showChoiceList(seriesTags, 5, selectedTag2Position + 1)
                }
            })
    }

    /** Replaces everything from the first occurrence of [old] on with [new]. */
    private fun replaceFrom(s: String, old: String, new: String): String {
        // The search is case-sensitive, and everything after the match is dropped. For example
        // replaceFrom("Phones X", " X", " Y") gives "Phones Y", and "Phones X more" would also
        // give "Phones Y". Text without a match is returned unchanged.
        val i = s.indexOf(old, 0, false)
        if (i < 0) {
            return s
        }
        val start = s.substring(0, i)
        return start + new
    }


    private fun setupRecyclerView() {
        val column = 2
        val layoutManager = GridLayoutManager(this, column)
        layoutManager.isSmoothScrollbarEnabled = true
        // The id_item_select tag is set to 1 (list mode) just below, before any binding, because
        // isSeriesMode casts it to Int and needs it to be present.
        val productList = findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain)
        productList.layoutManager = layoutManager
        productList.itemAnimator = DefaultItemAnimator()
        productList.addItemDecoration(
            GridSpacingItemDecoration(column,
                productList.resources.getDimension(com.sm3.utba.anycall.R.dimen.Dimen_15)
                    .toInt(), true)
        )

        // ── Tag for click‑mode ────────────────────────────────────────
        productList.setTag(R.id.id_item_select, 1)

        // This check reads a different build-variant string from the one in onCreate; only when it
        // equals "Anycall" does the list get its own background colour.
        val isAnycallTeam = productList.resources.getString(com.sm3.utba.anycall.R.string.utbaEcoBuildVariant)

        if ("Anycall" == isAnycallTeam) {
            productList.setBackgroundColor(ContextCompat.getColor(this, com.sm3.utba.anycall.R.color.color_list_bg))
        }

        // ── Scroll listener for pagination ────────────────────────────
            findViewById<RecyclerView>(
                ResourceIds.TagFilterRefreshListRcVMain).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val scrolledList = findViewById<RecyclerView>(
                        ResourceIds.TagFilterRefreshListRcVMain)
                    val layoutManager2 = scrolledList.layoutManager
                    val gridLayout = layoutManager2 as GridLayoutManager?
                    val totalItemCount = gridLayout!!.itemCount
                    val lastVisible = gridLayout.findLastVisibleItemPosition()
                    // A page is requested when no more than visibleThreshold rows remain below the
                    // last visible one. For example, with 10 items and the last visible at 5, 10
                    // <= 5 + 5 triggers it. allLoaded is set first so that further scroll events
                    // do nothing until the page has arrived.
                    if (!allLoaded && totalItemCount <= lastVisible + visibleThreshold) {
                        allLoaded = true
                        loadMoreArticles()
                    }
                }
            })
    }

    /** Sets up the choice list overlay and its dismiss area. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupChoiceList() {
        // The overlay list reuses the filter label drawable as its divider, half of Padding_2
        // high, and takes 25% of the screen width.
        val choiceList = findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
        choiceList.divider = filterLabelBackground
        choiceList.dividerHeight = (choiceList.resources.getDimension(R.dimen.Padding_2) / 2).toInt()
        choiceList.layoutParams.width = appController.getScreenSize()[0] * 25 / 100
        findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV).setOnItemClickListener(
            object : AdapterView.OnItemClickListener {
                // The position is the adapter's own, where 0 is "Show All". The select methods
                // subtract one for real rows. Any kind other than category or first-level tag is
                // handled as the second level. resetList then reloads the rows from the new
                // currentTagIds and closes the overlay.
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    itemChoiceAdapter.selectedIndex = position
                    val kind = findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                        .getTag(R.id.id_item_info)
                    if (kind == kindCategory) {
                        selectCategory(position)
                    } else if (kind == kindTag1) {
                        selectTag1(position)
                    } else {
                        selectTag2(position)
                    }
                    resetList()
                }
            })
        findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlBlar).setOnTouchListener(
            object : View.OnTouchListener {
                // The dim layer is tagged true only for the length of hideChoicePanel, so that
                // dismissal by touch restores the label's arrow and colour, while a dismissal
                // after an item click (tag false) leaves the styling set by the select methods.
                // Returning true consumes every touch, so nothing under the overlay reacts.
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlBlar)
                        .setTag(R.id.id_custom_view, true)
                    hideChoicePanel()
                    findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlBlar)
                        .setTag(R.id.id_custom_view, false)
                    return true
                }
            })
    }

    /** Loads categories and tags for the filter bar and the initial product ids. */
    private fun loadFilterData() {
        // Called only outside mode 19, and it needs itemInfo: first-level tags are built from
        // itemInfo's ids with the query prefix, and second-level tags only when itemTags were
        // passed.
        articleMap = appController.localDatabase.productInfoMap
        categories = appController.localDatabase.getCategoryRows(companyId, "", false, "")
        tagOptions = appController.localDatabase.getTagRows(itemInfo!![2], queryPrefix, 1, 0)
        seriesTags = if (itemTags != null)
            appController.localDatabase.getTagRows(itemTags!![2], "[Series", 1, 0) else null

        // The starting ids are the narrowest ones given: itemTags before itemInfo, split on
        // commas; if neither is present setSelectedIds clears the list.
        val filterIds = if (itemTags != null) {
            itemTags!![2].split(",".toRegex()).toTypedArray()
        } else if (itemInfo != null) itemInfo!![2].split(",".toRegex())
            .toTypedArray() else null
        setSelectedIds(filterIds)
        // When the caller passed no category index, the category is found by matching itemInfo's
        // id (index 0) against each category's id; if none matches, the label shows "Show All".
        if (selectedPosition < 0) {
            for (i in categories!!.indices) {
                if (itemInfo == null) break
                if (categories!![i][0] == itemInfo!![0]) {
                    selectedPosition = i
                    break
                }
            }
        }
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblCategory)
            .text = (FontIconCodec.shiftCharsUp(
                (if (selectedPosition < 0) "Show All" else categories!![selectedPosition][1]) + downArrow))

        // The deepest visible dropdown, which still shows "Show All", is coloured primary. Without
        // itemTags that is the first tag label and the second level is hidden; with itemTags the
        // first label shows the tag's name and the second level shows "Show All".
        val showAllLabelId: Int
        if (itemTags == null) {
            showAllLabelId = ResourceIds.TagFilterRefreshListLblTag1
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).text = (FontIconCodec.shiftCharsUp("Show All" + downArrow))
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash2).visibility = View.GONE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2).visibility = View.GONE
        } else {
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).text = (FontIconCodec.shiftCharsUp(itemTags!![5] + downArrow))
            showAllLabelId = ResourceIds.TagFilterRefreshListLblTag2
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2).text = (FontIconCodec.shiftCharsUp("Show All" + downArrow))
        }
        findViewById<TextView>(showAllLabelId).setTextColor(primaryColor.toInt())
        // The choice adapter exists only after this call, so in mode 19, where this method is
        // skipped, the dropdowns must never open.
        itemChoiceAdapter = ItemChoiceListAdapter()
    }

    /** Resets query pipeline so that we can refresh data. */
    private fun setSelectedIds(tagIds: Array<String>?) {
        // baseTagIds is overwritten too, so chip filters always narrow the ids most recently set
        // here.
        currentTagIds = tagIds
        baseTagIds = tagIds
        // A non-empty id list loads its chip filters and rows. Ten ids or fewer are loaded in one
        // query; more load only the first page, which is appended if articles is not null, so
        // callers clear it first.
        if (tagIds != null && tagIds.isNotEmpty()) {
            val idsString = appController.arrayToPlainString(tagIds)
            filterMap =
                appController.localDatabase.getFilterMap(companyId, idsString, arrayOf("$queryPrefix%", "[series%"))
            if (currentTagIds!!.size <= pageSize) {
                articles = if (displayMode != 19) {
                    appController.localDatabase.getProductsByIds(idsString, orderType)
                } else {
                    appController.localDatabase.getProductList(idsString, companyId)
                }
            } else {
                loadArticlesPage(0)
            }
        } else {
            articles = null
            filterMap = null
        }
        // Chip selections refer to the previous filter map, so they are cleared and the chip panel
        // is rebuilt for the new ids.
        selectedFilters.clear()
        updateFilterVisibility()
    }

    private fun showProgressDialog() {
        // The first call builds the dialog with the first "please wait" label and the wait-screen
        // settings from resources; later calls show the same dialog again.
        if (progressDialog == null) {
            val waitMessage = resources.getStringArray(com.sm3.utba.anycall.R.array.PleaseWaitLabels)[0]
            progressDialog = appController.showWaitDialog(
                this,
                waitMessage,
                resources.getBoolean(com.sm3.utba.anycall.R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(com.sm3.utba.anycall.R.integer.waitScreenType)
            )
        } else {
            progressDialog!!.show()
        }
    }

    private fun dismissProgressDialog() {
        // Needs a previous showProgressDialog call, since progressDialog is dereferenced with !!.
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * The row and its position go to the detail screen with request code 11; onActivityResult puts
     * the returned row back at that position.
     */
    private fun startProductDetail(position: Int){
         val intent = Intent(
            this,
            ProductDetailV2::class.java
        )
        intent.putExtra(
            resources.getString(com.sm3.utba.anycall.R.string.intentExtraArticleInfo),
            articles!![position]
        )
        intent.putExtra(
            resources.getString(com.sm3.utba.anycall.R.string.intentExtraSelectedPosition),
            position
        )

        startActivityForResult(intent, 11)
    }

    /** Opens an overlay panel to choose categories/tags. */
    private fun showChoiceList(choiceArray: Array<Array<String>>?,
                               labelColumn: Int, selection: Int
    ) {
        // The dim layer and list are shown before the adapter is refreshed. The adapter is
        // attached only once, and its rows, highlighted row and label column are replaced on each
        // opening.
        val dimLayout = findViewById<RelativeLayout>(
                ResourceIds.TagFilterRefreshListRlBlar)
        dimLayout.visibility = View.VISIBLE
        val choiceList = findViewById<ListView>(
            ResourceIds.TagFilterRefreshListChoiceLstV)
        choiceList.visibility = View.VISIBLE
        if (findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                .adapter == null
        ) {
            findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                .adapter = itemChoiceAdapter
        }
        itemChoiceAdapter.items = choiceArray
        itemChoiceAdapter.selectedIndex = selection
        itemChoiceAdapter.labelColumn = labelColumn
        itemChoiceAdapter.notifyDataSetChanged()
    }

    /** Hides the overlay choice panel. */
    private fun hideChoicePanel() {
        val dimLayout = findViewById<RelativeLayout>(
            ResourceIds.TagFilterRefreshListRlBlar)
        dimLayout.visibility = View.GONE
        val choiceList = findViewById<ListView>(
            ResourceIds.TagFilterRefreshListChoiceLstV)
        choiceList.visibility = View.GONE
        // A null tag means the dim layer was never touched, so no label restyling is done.
        if (findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlBlar)
                .getTag(R.id.id_custom_view) == null
        ) return
        val wasTouched =
            findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlBlar)
                .getTag(R.id.id_custom_view) as Boolean
        // Only a dismissal by touch turns the up arrow back into a down arrow and recolours the
        // label that opened the list.
        if (wasTouched) {
            val hasTag1 = findViewById<TextView>(
                ResourceIds.TagFilterRefreshListLblTag1
            ).visibility == View.VISIBLE
            val hasTag2 = findViewById<TextView>(
                ResourceIds.TagFilterRefreshListLblTag2
            ).visibility == View.VISIBLE

            val labelView: TextView
            val background: Drawable?
            val textColor: Int

            if (findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                    .getTag(R.id.id_item_info) == kindCategory
            ) {
                labelView = findViewById(ResourceIds.TagFilterRefreshListLblCategory)
                val currentText = labelView.text.toString()
                labelView.setText(
                        FontIconCodec.shiftCharsUp(
                            replaceFrom(
                                FontIconCodec.shiftCharsDown(currentText), upArrow, downArrow
                            )
                        )
                    )
                background = filterLabelBackground
                // The category label goes black when a deeper level is visible, because the
                // deepest visible label is the one highlighted in primary; it stays primary when
                // it is the only one.
                textColor = if (hasTag1 || hasTag2) blackColor else primaryColor
            } else if (findViewById<ListView>(ResourceIds.TagFilterRefreshListChoiceLstV)
                    .getTag(R.id.id_item_info) == kindTag1
            ) {
                labelView = findViewById(ResourceIds.TagFilterRefreshListLblTag1)
                val currentText = labelView.text.toString()
                labelView.setText(
                        FontIconCodec.shiftCharsUp(
                            replaceFrom(
                                FontIconCodec.shiftCharsDown(currentText), upArrow, downArrow
                            )
                        )
                    )
                background = filterLabelBackground
                // The first tag label stays primary unless the second level is visible.
                textColor = if (hasTag2) blackColor else primaryColor
            } else {
                labelView = findViewById(ResourceIds.TagFilterRefreshListLblTag2)
                val currentText = labelView.text.toString()
                labelView.setText(
                        FontIconCodec.shiftCharsUp(
                            replaceFrom(
                                FontIconCodec.shiftCharsDown(currentText), upArrow, downArrow
                            )
                        )
                    )
                background = filterLabelBackground
                textColor = primaryColor
            }
            styleLabel(labelView, -1, background, textColor)
        }
    }

    /** Selects a top‑level category. */
    private fun selectCategory(index: Int) {
        // Row 0 ("Show All") lists every product id of the company in product order and hides the
        // tag levels. Any other row selects categories[index - 1], reloads the first-level tags
        // from its ids, clears second-level tags and shows the tag label as "Show All".
        if (index == 0) {
            selectedPosition = -1
            currentTagIds = appController.localDatabase.getCompanyProductIds(companyId, orderType)
                .toList().toTypedArray<String>()
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblCategory)
                .text = (FontIconCodec
                .shiftCharsUp(itemChoiceAdapter.allLabel + downArrow))
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblCategory), -1, filterLabelBackground, primaryColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash1).visibility = View.GONE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).visibility = View.GONE
        } else {
            selectedPosition = index - 1
            // The adapter's items are the categories while this dropdown is open, so getItem(index
            // - 1) is the same row as categories[selectedPosition].
            val category = itemChoiceAdapter.getItem(selectedPosition)
            tagOptions = appController.localDatabase.getTagRows(category[2], queryPrefix, 1, 0)
            seriesTags = null
            currentTagIds = category[2].split(",".toRegex()).toTypedArray()
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblCategory)
                .text = (FontIconCodec
                .shiftCharsUp(categories!![selectedPosition][1] + downArrow))
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblCategory), -1, filterLabelBackground, blackColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash1).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1)
                .text = (FontIconCodec
                .shiftCharsUp(itemChoiceAdapter.allLabel + downArrow))
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblTag1), -1, filterLabelBackground, primaryColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).visibility = View.VISIBLE
        }
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash2).visibility = View.GONE
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2).visibility = View.GONE
    }

    /** Selects a tag‑level‑1 filter. */
    private fun selectTag1(index: Int) {
        // "Show All" goes back to all ids of the chosen category and reloads its first-level tags.
        // It reads categories[selectedPosition], so it relies on a category being selected. The
        // second level is hidden.
        if (index == 0) {
            selectedTag1Position = -1
            currentTagIds = categories!![selectedPosition][2].split(",".toRegex()).toTypedArray()
            tagOptions = appController.localDatabase
                .getTagRows(categories!![selectedPosition][2], queryPrefix, 1, 0)
            seriesTags = null
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblCategory), -1, filterLabelBackground, blackColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash1).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1)
                .text = (FontIconCodec
                .shiftCharsUp(itemChoiceAdapter.allLabel + downArrow))
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblTag1), -1, filterLabelBackground, primaryColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash2).visibility = View.GONE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2).visibility = View.GONE
        } else {
            // A real tag narrows the list to that tag's ids and loads the second-level tags from
            // them with the "[Series" prefix; the second label then appears as "Show All" and the
            // first shows the tag's name from index 5.
            selectedTag1Position = index - 1
            val tag = itemChoiceAdapter.getItem(selectedTag1Position)
            currentTagIds = tag[2].split(",".toRegex()).toTypedArray()
            seriesTags = appController.localDatabase.getTagRows(tag[2], "[Series", 1, 0)
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblTag1), -1, filterLabelBackground, blackColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash2).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2)
                .text = (FontIconCodec
                .shiftCharsUp(itemChoiceAdapter.allLabel + downArrow))
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblTag2), -1, filterLabelBackground, primaryColor.toInt())
            styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblCategory), -1, filterLabelBackground, blackColor.toInt())
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash1).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1)
                .text = (FontIconCodec.shiftCharsUp(tag[5] + downArrow))
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).visibility = View.VISIBLE
        }
    }

    /** Selects a tag‑level‑2 filter. */
    private fun selectTag2(index: Int) {
        val label: String
        // For "Show All", the ids come from itemTags when no first-level tag was chosen and
        // itemTags exist; otherwise from tagOptions at selectedTag1Position, or at 0 when it is
        // -1. For example, with selectedTag1Position -1 and no itemTags, tagOptions[0][2] is used.
        if (index == 0) {
            selectedTag2Position = -1
            currentTagIds =
                (if (selectedTag1Position < 0 && itemTags != null) itemTags!![2]
                else tagOptions!![if (selectedTag1Position < 0) 0 else selectedTag1Position][2])
                    .split(",".toRegex()).toTypedArray()
            label = itemChoiceAdapter.allLabel
        } else {
            selectedTag2Position = index - 1
            val tag = itemChoiceAdapter.getItem(selectedTag2Position)
            label = tag[5]
            currentTagIds =
                tag[2].split(",".toRegex()).toTypedArray()
        }
        // Whichever row was picked, all three levels end up visible, with category and first tag
        // in black and the second tag highlighted in primary.
        styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblCategory), -1, filterLabelBackground, blackColor.toInt())
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash1).visibility = View.VISIBLE
        styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblTag1), -1, filterLabelBackground, blackColor.toInt())
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag1).visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblDash2).visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2).visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.TagFilterRefreshListLblTag2)
            .text = (FontIconCodec
            .shiftCharsUp(label + downArrow))
        styleLabel(findViewById(ResourceIds.TagFilterRefreshListLblTag2), -1, filterLabelBackground, primaryColor.toInt())
    }

    /** Switches the view to the series result list. */
    private fun enterSearchResults(seriesIds: String) {
        val filterBar = findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlFilterBar)
        filterBar.visibility = View.GONE
        val searchLayout = findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlSearch)
        val layoutParams = searchLayout.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = 0
        // The ids to return to are saved before currentTagIds changes, because resetList will
        // overwrite baseTagIds with the series ids.
        savedTagIds = baseTagIds!!.clone()
        currentTagIds = seriesIds.split(",".toRegex()).toTypedArray()
        findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).setTag(R.id.id_item_select, 3)
        // Runs after currentTagIds holds the series ids, so their cached results from
        // bindArticleView are dropped and bindItemView recomputes them from the products' own
        // fields.
        removeSelectedFromPrices()
        resetList()
    }

    /** Removes the current ids from the price cache. */
    private fun removeSelectedFromPrices() {
        // Does nothing when there are no current ids.
        if (currentTagIds != null) {
            for (id in currentTagIds!!) {
                if (priceCache.containsKey(id)) priceCache.remove(id)
            }
        }
    }

    /** Marks the supplied TextView background and text color for active states. */
    private fun styleLabel(label: TextView,
        backgroundColor: Int,
        backgroundDrawable: Drawable?,
        textColor: Int
    ) {
        // A drawable takes precedence over the colour; without one, -1 stands for no background
        // and sets colour 0 (transparent).
        if (backgroundDrawable != null) label.background = backgroundDrawable
        else label.setBackgroundColor(if (backgroundColor == -1) 0 else backgroundColor)
        label.setTextColor(textColor)
    }

    /** Refreshes the product list after filters change. */
    private fun refreshProductList() {
        // With no chip selected, the list goes back to the base ids. Otherwise each selected
        // chip's id list is joined with commas, the trailing comma is trimmed and the result
        // split.
        if (selectedFilters.isEmpty()) {
            currentTagIds = baseTagIds
        } else {
            var joined = ""
            for (filterName in selectedFilters.keys) {
                joined += selectedFilters[filterName] + ","
            }
            joined = appController.trimTrailing(joined, ",")
            var rawIds = joined.split(",".toRegex()).toTypedArray()
            // With two or more chips, the ids are sorted so that equal ids sit next to each other,
            // and findDuplicates gets the chip count; its result, or an empty array when it
            // returns null, becomes the list. For example "1,3,5" and "3,4" give
            // ["1","3","3","4","5"] with count 2.
            if (selectedFilters.size >= 2) {
                rawIds = appController.findDuplicates(rawIds.sortedArray(), selectedFilters.size) ?: emptyArray()
            }
            currentTagIds = rawIds
        }
        if (currentTagIds != null && currentTagIds!!.isNotEmpty()) {
            val idsString = appController.arrayToPlainString(currentTagIds!!)
            if (currentTagIds!!.size <= pageSize) {
                articles = if (displayMode != 19) {
                    appController.localDatabase.getProductsByIds(idsString, orderType)
                } else {
                    appController.localDatabase.getProductList(idsString, companyId)
                }
            } else {
                articles = null
                loadArticlesPage(0)
            }
            // The chip click detached the adapter before calling this method, so it is attached
            // again here before notifying.
            if (findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).adapter == null) {
                findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).adapter = productAdapter
            }
            productAdapter.notifyDataSetChanged()
        } else {
            // With no ids left, the rows are cleared and the adapter stays detached, so the grid
            // shows nothing.
            articles = null
        }
    }

    /** Resets the list after selecting a new category/tag in the filter panel. */
    private fun resetList() {
        // Order matters: paging is re-enabled, rows are cleared so that setSelectedIds assigns
        // rather than appends, and any pending page load is cancelled so that it cannot add a
        // stale page to the new list.
        allLoaded = false
        articles = null
        if (moreDataRunnable != null) handler.removeCallbacks(moreDataRunnable!!)
        // This also resets baseTagIds to the current ids, clears the chip selection and rebuilds
        // the chip panel.
        setSelectedIds(currentTagIds)
        if (findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).adapter == null) {
            findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).adapter = productAdapter
        }
        productAdapter.notifyDataSetChanged()
        // Called after an item click or a mode change, when the dim-layer tag is false or null, so
        // the panel closes without restyling the labels.
        hideChoicePanel()
    }

    /** Builds the filter tags and shows them in the filter horizontal scroller. */
    private fun updateFilterVisibility() {
        // Without filter groups, the search bar takes a right margin and the filter label is
        // hidden. With them, the label shows and the chip scroller is collapsed until the label is
        // tapped.
        if (filterMap == null) {
            val searchBar = findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlSearchBar)
            val searchBarParams = searchBar.layoutParams as RelativeLayout.LayoutParams
            searchBarParams.rightMargin = itemPadding
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblFilter).visibility = View.GONE
        } else {
            val searchBar = findViewById<RelativeLayout>(ResourceIds.TagFilterRefreshListRlSearchBar)
            val searchBarParams = searchBar.layoutParams as RelativeLayout.LayoutParams
            searchBarParams.rightMargin = 0
            findViewById<TextView>(ResourceIds.TagFilterRefreshListLblFilter).visibility= View.VISIBLE
            findViewById<HorizontalScrollView>(ResourceIds.TagFilterRefreshListHScvFilter).visibility = View.GONE
            val filterMarginPadding = (resources.getDimension(com.sm3.utba.anycall.R.dimen.Dimen_15) as Float).toInt()
            val filterPanel = appController.buildFilterTagsLayout(
                    true, filterMap!!,
                    object : OnViewClickListener {
                        override fun onViewClicked(clickedView: View) {
                            // Each chip carries its filter row under id_item_info (0 name, 1
                            // comma-separated ids) and its on/off state as the plain view tag.
                            // Switching a chip on adds it only if the name is not present yet, and
                            // switching it off removes it.
                            val filterItem = clickedView.getTag(R.id.id_item_info) as Array<String>
                            val selected = clickedView.tag as Boolean
                            if (selected) {
                                if (!selectedFilters.containsKey(filterItem[0])) {
                                    selectedFilters[filterItem[0]] = filterItem[1]
                                }
                            } else {
                                selectedFilters.remove(filterItem[0])
                            }
                            // A pending page load is cancelled and paging reset before the list is
                            // rebuilt from the new chip selection.
                            if (moreDataRunnable != null) handler.removeCallbacks(moreDataRunnable!!)
                            findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).adapter = null
                            allLoaded = false
                            refreshProductList()
                        }
                    }, 3, 12f, true
                )
            filterPanel.setPadding(
                    filterMarginPadding, 0, filterMarginPadding, 0
                )
            (findViewById<HorizontalScrollView>(ResourceIds.TagFilterRefreshListHScvFilter)).removeAllViews()
            (findViewById<HorizontalScrollView>(ResourceIds.TagFilterRefreshListHScvFilter)).addView(filterPanel)
        }
    }


    /**
     * The whole cart view is hidden while the basket is empty; with items, the count is shown
     * through the font shift like other labels.
     */
    private fun updateCartBadge() {
        val cartCount = appController.localDatabase.countBasketItems(0, null)
        if (cartCount > 0) {
            orderCountLabel.text = (FontIconCodec.shiftCharsUp(cartCount.toString()))
            orderCountLabel.visibility = View.VISIBLE
            findViewById<View>(ResourceIds.TagFilterRefreshListCartV).visibility = View.VISIBLE
        } else {
            findViewById<View>(ResourceIds.TagFilterRefreshListCartV).visibility = View.GONE
        }
    }

    private fun isSeriesMode(): Boolean {
        // The tag is 1 in list mode and 3 in series mode; the cast needs the tag that
        // setupRecyclerView sets.
        val viewTag = findViewById<RecyclerView>(ResourceIds.TagFilterRefreshListRcVMain).getTag(R.id.id_item_select) as Int

        return viewTag == 3
    }

    /** Adapter of the category/tag choice list; position 0 is the "Show All" entry. */
    private inner class ItemChoiceListAdapter : BaseAdapter() {
        /**
         * Rows of whichever dropdown is open; the list shows one extra "Show All" row at position
         * 0 ahead of them.
         */
        var items: Array<Array<String>>? = null
        var selectedIndex = 0
        val allLabel = "Show All"
        var labelColumn = 1

        /**
         * Indexes items directly, without the "Show All" offset; getView and the select methods
         * subtract one before calling it.
         */
        override fun getItem(position: Int): Array<String> {
            return items!![position]
        }

        /**
         * For example three categories give four rows; with no items the list is empty, without
         * even "Show All".
         */
        override fun getCount(): Int {
            val itemsVal = items
            if (itemsVal != null) {
                return itemsVal.size + 1
            }
            return 0
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Views are inflated and styled once, with a custom typeface, 13 dp text, left alignment,
         * half of itemPadding as padding and a white background, and reused afterwards. Only the
         * text and colour change per row: row 0 shows "Show All", row n shows items[n -
         * 1][labelColumn], and the row at selectedIndex is drawn in the primary colour.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                view = layoutInflater.inflate(com.sm3.utba.anycall.R.layout.image_label_verticle, parent, false)!!
                (view.findViewById<View>(com.sm3.utba.anycall.R.id.ImageLableLblText) as TextView).visibility =
                    View.GONE
                val label = view.findViewById<View>(com.sm3.utba.anycall.R.id.ImageLableLblImg) as TextView
                label.typeface = appController.zawgyiTypeface
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F)
                label.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                val labelPadding = itemPadding / 2
                label.setPadding(labelPadding, labelPadding, labelPadding, labelPadding)
                view.setBackgroundColor(
                    if (Build.VERSION.SDK_INT < 26)
                        resources.getColor(com.sm3.utba.anycall.R.color.color_white)
                    else ContextCompat.getColor(this@ProductTagFilterList, com.sm3.utba.anycall.R.color.color_white)
                )
            }
            val labelText = view.findViewById<View>(com.sm3.utba.anycall.R.id.ImageLableLblImg) as TextView
            labelText.text =
                if (position == 0) FontIconCodec.shiftCharsUp(allLabel) else FontIconCodec.shiftCharsUp(getItem(position - 1)[labelColumn])
            labelText.setTextColor(if (position == selectedIndex) primaryColor else blackColor)
            return view
        }
    }

}
