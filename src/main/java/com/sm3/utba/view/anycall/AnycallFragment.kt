/*
 * Shows a scrollable home screen: a banner pager, a grid of category icons, a header row and a
 * two-column staggered product list that loads in pages as the user scrolls. loadData reads
 * fileController.localDatabase and fills galleryData with product ids, articles with the rows
 * loaded so far, and categoryData, categories and galleryFeatures, then attaches the adapters. The
 * fragment is its own DataSource and ItemEventListener, so SelectableAdapter calls back into
 * getCount2, getItemViewType, createViewHolder and bindViewHolder. In those callbacks adapter
 * position 0 is the header and position p maps to articles[p - 1]. Taps and banner actions launch
 * other screens with request code 11, and onActivityResult puts the changed row back.
 */
package com.sm3.utba.view.anycall

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnItemEventListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.GridEdgeSpacingDecoration
import app.webview.ZoomOutPageTransformer
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV2.ImagePagerAdapter
import com.sm3.utba.uiV2.ProductDetailV2
import com.sm3.utba.uiV2.ProductSearchList
import com.sm3.utba.uiV2.ProductTagFilterList
import com.sm3.utba.uiV2.ProductViewHolder
import com.sm3.utba.view.ProgressViewHolder
import java.util.Timer
import java.util.TimerTask
import java.util.Vector

class AnycallFragment : Fragment(), DataSource, ItemEventListener {
    /**
     * Database and helper access, assigned in onCreate; the setup and bind methods read it, so it
     * must be set before onCreateView runs.
     */
    private lateinit var fileController: AppHelper
    /**
     * Bottom padding in pixels given to the price label when no discount line is shown below it.
     */
    private var paddingPx = 0
    private var orderType = 0
    private var galleryPgAdapter: ImagePagerAdapter? = null
    private var customAdapter: SelectableAdapter? = null
    /**
     * Drives banner auto-scroll; startAutoScroll replaces it, and it is cancelled on pause, on
     * destroy and when a load finds one banner or none.
     */
    private var timer: Timer? = null
    /**
     * Product info keyed by item id. When an article's id is present, its price, promotion, title
     * and favourite fields are read from here instead of the article row, and a tap opens a tag
     * list rather than product detail.
     */
    private var categoryData: HashMap<String, Array<String?>>? = null
    private var categories: Array<Array<String?>>? = null
    /**
     * Product ids for the list, in the order getProductIds returns them; articles is filled from
     * it page by page, so the count of loaded rows is the next index to fetch.
     */
    private var galleryData: Array<String?>? = null
    /**
     * Banner feature rows; more than one row turns auto-scroll on, and index 6 of a row feeds
     * action code 20.
     */
    private var galleryFeatures: Array<Array<String?>?>? = null
    /**
     * Loaded product rows in display order; a trailing null stands for the loading row while a
     * page fetch is pending.
     */
    private var articles: Vector<Array<String?>?>? = null
    /**
     * Stops scroll events from starting a second page load. It also stays true once every id in
     * galleryData is loaded, which halts paging until loadData resets it.
     */
    private var isLoading = false
    /**
     * Index of the banner that the auto-scroll timer shows next; onPageSelected keeps it in step
     * with swipes.
     */
    private var currentPage = 0
    /**
     * Created once and reused, so handler.removeCallbacks can cancel a pending page load by
     * identity.
     */
    private var moreDataRunnable: Runnable? = null
    private var companyId: String = ""

    /**
     * The next page loads when the last visible item is within this many positions of the end.
     */
    private val preloadThreshold = 5
    /**
     * Number of product ids fetched per page.
     */
    private val pageSize = 10
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the calculatePromoValue result per item id, so each item's promotion is computed once
     * until loadData clears the cache. Element 0 is the shown price and element 1 the text after
     * the minus sign.
     */
    private val priceCache = HashMap<String, Array<String>>()
    /**
     * Parsed action per banner feature id; element 0 is the action code that handleGalleryFeature
     * switches on.
     */
    private val featureActions = HashMap<String, Array<String>>()
    private val autoScrollDelay = 5000L

    /**
     * Added to a category's index to give the position passed to openTagFilter when its icon is
     * clicked.
     */
    var itemOffset: Int = 0
        private set



    /**
     * Rebuilds the category grid from categories and hides it when there are none. Each cell is a
     * square, five per row, across the screen width minus two Dimen_15 margins; for example, a
     * 1080 px screen with 45 px margins gives 990 / 5 = 198 px cells. The icon drawable is looked
     * up by name from the category id at index 0, with the default logo used when getDrawableId
     * returns 0.
     */
    private fun buildCategoryGrid() {

        if (categories == null) {
            requireView().findViewById<GridLayout>(R.id.MainCategoryGridV).visibility =
                View.GONE
            return
        }

        requireView().findViewById<GridLayout>(R.id.MainCategoryGridV).columnCount = 5
        requireView().findViewById<GridLayout>(R.id.MainCategoryGridV).visibility =
            View.VISIBLE

        // Clearing first keeps a reload through loadData from adding a second set of icons.
        requireView().findViewById<GridLayout>(R.id.MainCategoryGridV).removeAllViews()
        val canvasWidth =
            fileController.getScreenSize()[0] - resources.getDimension(R.dimen.Dimen_15).toInt() * 2
        val imageSize =
            canvasWidth / requireView().findViewById<GridLayout>(R.id.MainCategoryGridV).columnCount
        var categoryViewController: View
        var resourceIndex: Int
        // The same for every icon, so it is computed once outside the loop.
        val imageMetrics = fileController.calculateLayoutSize(9)

        for ((index, aCategory) in categories!!.withIndex()) {
            categoryViewController =
                layoutInflater.inflate(R.layout.category_icon, null)
            resourceIndex = fileController.getDrawableId("ic_cat_" + aCategory[0])
            if (resourceIndex == 0) resourceIndex = R.mipmap.ic_default_logo
            // Index 1 is the label text.
            val ss = aCategory[1]!!
            bindCategoryIcon(
                categoryViewController,
                aCategory,
                ss,
                imageMetrics,
                resourceIndex,
                imageSize
            )
            categoryViewController.setOnClickListener {
                openTagFilter(
                    aCategory,
                    itemOffset + index
                )
            }
            requireView().findViewById<GridLayout>(R.id.MainCategoryGridV).addView(
                categoryViewController, ViewGroup.LayoutParams(
                    imageSize, imageSize
                )
            )
        }
    }

    /**
     * Fills one category cell: the label comes from aText and the image starts as the local
     * drawable. When index 3 holds an image name, an ImageLoadTask loads it into the same view,
     * using index 4 and passing resourceIndex along. The image and text holders each get half the
     * cell height, e.g. 99 px each for a 198 px cell, and requestLayout applies the changed layout
     * params.
     */
    private fun bindCategoryIcon(
        categoryViewController: View,
        aCategory: Array<String?>?,
        aText: String,
        imageMetrics: IntArray,
        resourceIndex: Int,
        imageSize: Int
    ) {
        with(categoryViewController) {
            val categoryViewImg: ImageView = findViewById(R.id.CategoryIconImgV)
            val categoryViewTxt: TextView = findViewById(R.id.CategoryIconLblText)
            val imgHowBigInside = imageSize / 2
            categoryViewTxt.typeface = fileController.zawgyiTypeface
            categoryViewTxt.text = FontIconCodec.shiftCharsUp(aText)
            categoryViewImg.setImageResource(resourceIndex)
            categoryViewImg.adjustViewBounds = true
            categoryViewImg.layoutParams.width = imageMetrics[0]
            categoryViewImg.layoutParams.height = imageMetrics[1]
            if (aCategory!=null) {
                if (!aCategory[3].isNullOrEmpty()) ImageLoadTask(
                    activity,
                    fileController
                ).execute(
                    ImageRequest(
                        activity,
                        categoryViewImg,
                        "tbl_app_setting",
                        aCategory[3],
                        fileController.getLocalImagePath("tbl_app_setting"),
                        aCategory[4],
                        "android.support.constraint.ConstraintLayout",
                        9,
                        resourceIndex
                    )
                )
            }
            findViewById<RelativeLayout>(R.id.CategoryRlImgHolder).layoutParams.height =
                imgHowBigInside
            findViewById<RelativeLayout>(R.id.CategoryRlTextHolder).layoutParams.height =
                imgHowBigInside
            requestLayout()
        }
    }

    /**
     * Opens the tag filter screen for a category, passing the category row and forwarding the
     * query and custom category id from this fragment's arguments. requireArguments throws when
     * the fragment was created without arguments.
     */
    private fun openTagFilter(aCategory: Array<String?>, pos: Int) {
        val intent = Intent(requireActivity(), ProductTagFilterList::class.java)
        intent.putExtra(
            resources.getString(R.string.intentExtraItemPrefix),
            aCategory
        )
        intent.putExtra(
            resources.getString(R.string.intentExtraQueryProductPrefix),
            requireArguments().getString(resources.getString(R.string.intentExtraQueryProductPrefix))
        )
        intent.putExtra(
            resources.getString(R.string.intentExtraCustomCategoryID),
            requireArguments().getString(resources.getString(R.string.intentExtraCustomCategoryID))
        )
        requireActivity().startActivityForResult(intent, 11)
    }


    /**
     * Binds product row i of articles to a holder. Fields come from categoryData when the item id
     * is there, marked with a "+" after the price, and otherwise from the article row at different
     * indexes. The price shown is the cached promotion price when a promotion applies and is
     * active, else the original price; no price is shown when the original is not above zero. The
     * image is the product picture, or without one a generated badge with the promotion percent.
     */
    private fun bindArticleItem(c: ProductViewHolder, i: Int) {
        val article = articles!![i]!!
        val itemId = article[0]!!
        val catInfo = categoryData?.get(itemId)

        val originalPrice: Double
        val promoPct: String
        val startDate: String
        val endDate: String
        val promoPrice: String
        val currency: String
        val official: String

        if (catInfo != null) {
            promoPct = catInfo[6]!!
            startDate = if (catInfo[7].isNullOrEmpty()) "" else catInfo[7]!!
            endDate = if (catInfo[8].isNullOrEmpty()) "" else catInfo[8]!!
            promoPrice = if (catInfo[10].isNullOrEmpty()) "" else catInfo[10]!!
            currency = catInfo[11]!!
            originalPrice =
                if (!catInfo[5].isNullOrEmpty() && catInfo[5]!!.toDouble() > 0) catInfo[5]!!.toDouble() else 0.0
            official = "+"
        } else {
            promoPct = article[3]!!
            startDate = if (article[18].isNullOrEmpty()) "" else article[18]!!
            endDate = if (article[19].isNullOrEmpty()) "" else article[19]!!
            promoPrice = if (article[20].isNullOrEmpty()) "" else article[20]!!
            currency = article[21]!!
            originalPrice =
                if (!article[16].isNullOrEmpty() && article[16]!!.toDouble() > 0) article[16]!!.toDouble() else 0.0
            official = ""
        }

        // Percent values "0" and "-10" skip the promotion lookup, so priceInfo is null and the
        // original price is shown.
        val priceInfo = if (promoPct != "0" && promoPct != "-10") {
            if (!priceCache.containsKey(itemId) ) {
                priceCache[itemId] = fileController.calculatePromoValue(
                    startDate,
                    endDate,
                    originalPrice,
                    promoPct,
                    currency
                )
            }

            // Without a promoPrice value the cached promotion is always shown; with one,
            // isPromoActive decides.
            val dateValid = if (promoPrice.isNotEmpty())
                fileController.isPromoActive(promoPrice)
            else
                true

            if (dateValid) priceCache[itemId] else null
        } else null


        // Non-publish builds append the item id in brackets to the title, e.g. "Name [123]".
        if (!resources.getBoolean(R.bool.isPublishVersion))
            c.titleLabel.text =
                if (catInfo != null) FontIconCodec.shiftCharsUp(catInfo[4]) + " [" + catInfo[0] + "]"
                else FontIconCodec.shiftCharsUp(article[2]) + " [" + itemId + "]"
        else
            c.titleLabel.text = FontIconCodec.shiftCharsUp(if (catInfo != null) catInfo[4] else article[2])
        // Falls back to the original price when there is no active promotion; element 0 of
        // priceInfo must parse as a number.
        val showablePrice = priceInfo?.get(0)?.toDouble() ?: originalPrice

        // The promotion layout is used only when that price differs from a positive original
        // price. For example, an original of 1000 with a cached price of 800 shows 800 on the
        // price label and "1000<suffix> -<element 1>" below it.
        if (showablePrice != originalPrice && originalPrice > 0) {
            // has promotion
            c.priceLabel.text =
                FontIconCodec.shiftCharsUp(fileController.formatMoney(showablePrice) + c.currencySuffix + official)
            val normalText = fileController.formatMoney(originalPrice) + c.currencySuffix
            val discountText = "$normalText -${priceInfo!![1]}"
            // The range from 0 to normalText.length covers the original-price part of the text and
            // leaves the discount part outside it.
            c.discountPriceLabel.text = fileController.convertPriceTicker(discountText, 0, (normalText.length))
            // Bottom padding is dropped here because the discount label sits below; the
            // plain-price branch restores paddingPx.
            c.priceLabel.setPadding(
                c.priceLabel.paddingLeft,
                c.priceLabel.paddingTop,
                c.priceLabel.paddingRight,
                0
            )
            c.priceLabel.visibility = View.VISIBLE
            c.discountPriceLabel.visibility = View.VISIBLE
        } else {
            if (originalPrice > 0) {
                c.priceLabel.text =
                    FontIconCodec.shiftCharsUp(fileController.formatMoney(originalPrice) + c.currencySuffix + official)
                c.priceLabel.visibility = View.VISIBLE
                c.discountPriceLabel.visibility = View.GONE
                c.priceLabel.setPadding(
                    c.priceLabel.paddingLeft,
                    c.priceLabel.paddingTop,
                    c.priceLabel.paddingRight,
                    paddingPx
                )
            } else {
                c.priceLabel.visibility = View.GONE
                c.discountPriceLabel.visibility = View.GONE
            }
        }

        val url = article[5]!!

        if (url.trim().isEmpty()) {

            // Percents below 1, including "0" and "-10", hide the image; "15" draws a "15%" badge
            // at the holder's image size.
            if (promoPct.toInt() < 1) {
                c.imageView.visibility = View.GONE
            } else {
                val bmp = fileController.createMultiIconBitmap(
                    requireActivity(),
                    "$promoPct%",
                    c.imageSize[0],
                    c.imageSize[1],
                    ContextCompat.getColor(requireActivity(), R.color.color_promo_icon_bg)
                )
                c.imageView.visibility = View.VISIBLE
                c.imageView.setImageBitmap(bmp)
                c.imageView.layoutParams.width = c.imageSize[0]
                c.imageView.layoutParams.height = c.imageSize[1]

            }

        } else {
            // Product images load through ImageLoadTask, using the name at index 5 together with
            // index 6.
            c.imageView.visibility = View.VISIBLE
            ImageLoadTask(activity, fileController).execute(
                ImageRequest(
                    activity,
                    c.imageView,
                    "tbl_product",
                    url,
                    fileController.getLocalImagePath("tbl_product"),
                    article[6],
                    "android.widget.RelativeLayout",
                    11,
                )
            )
        }
        // The favourite count comes from categoryData index 9 or article index 14 and must parse
        // as an integer.
        fileController.setFavoriteLabelSize(
            c.favLabel,
            (if (catInfo != null) catInfo[9] else article[14])!!.toInt(),
            c.baseSize
        )
    }

    /**
     * Appends the next page to articles. It joins up to pageSize ids from galleryData, starting at
     * from, into a comma-separated list and loads them with getProductsByIds; with 23 ids, from =
     * 20 gives "id20,id21,id22". When from is at or past the end the list is empty and nothing is
     * fetched, and a null result also leaves articles unchanged.
     */
    private fun fetchArticlePage(from: Int) {
        val endIdx = if (from + pageSize > galleryData!!.size) galleryData!!.size
        else from + pageSize
        var targetList = ""
        for (k in from until endIdx) {
            targetList += galleryData!![k]
            if (k < endIdx - 1) targetList += ","
        }
        if (targetList.isNotEmpty()) {
            val produces = fileController.localDatabase.getProductsByIds(targetList, orderType) ?: return
            if (articles == null) articles = produces
            else articles!!.addAll(produces)
        }
    }

    /**
     * Called from the scroll listener with isLoading already true. If every id is loaded, it
     * leaves isLoading true so scrolling stops asking. Otherwise it appends a null loading row
     * and, after 2 s, removes it, fetches the next page and notifies the inserted range. Adapter
     * positions are the article index plus one for the header: with 10 articles the null sits at
     * index 10 (position 11), and the new rows start at position 11.
     */
    private fun showLoadMoreIndicator() {

        // No list yet (no ids, or a reload pending) means there is nothing to page, so isLoading
        // is released and a later scroll can try again.
        val vec = articles ?: run {
            isLoading = false
            return
        }

        val curSize = vec.size
        if (curSize == (galleryData!!.size)) {
            isLoading = true
            return
        }

        articles!!.add(null)
        customAdapter!!.notifyItemInserted(articles!!.size)
        if (moreDataRunnable == null)
            moreDataRunnable = Runnable {
                // loadData may have cleared articles while this was waiting.
                articles ?: return@Runnable
                articles!!.removeAt(articles!!.size - 1)
                val newArticles = articles!!.size
                customAdapter!!.notifyItemRemoved(newArticles + 1)
                fetchArticlePage(newArticles)
                isLoading = false
                customAdapter!!.notifyItemRangeInserted(newArticles + 1, articles!!.size - newArticles)
            }

        // Removing first keeps at most one page load pending.
        handler.removeCallbacks(moreDataRunnable!!)
        handler.postDelayed(moreDataRunnable!!, 2000)
    }

    private fun setupRecyclerView(view: View) {
        val flowManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        view.findViewById<RecyclerView>(R.id.MainRcV).apply {
            layoutManager = flowManager
            itemAnimator = DefaultItemAnimator()


            val spanCount = 2
            val spacing = resources.getDimension(R.dimen.Dimen_15).toInt()
            addItemDecoration(
                GridEdgeSpacingDecoration(spanCount, spacing, spacing)
            )
            setPadding(spacing, 0, 0, 0)
            // After each scroll, takes the furthest last-visible position across both columns and
            // starts a page load when the item count is within preloadThreshold of it. For
            // example, 21 items with the furthest last visible at 16 gives 21 <= 21, so loading
            // starts.
            addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(
                        recyclerView: RecyclerView,
                        dx: Int,
                        dy: Int
                    ) {
                        super.onScrolled(recyclerView, dx, dy)
                        val flowManager =
                            recyclerView.layoutManager as StaggeredGridLayoutManager
                        val totalItemCount = flowManager.itemCount
                        val lastVisible = flowManager.spanCount
                        val lastVisiblePositions = IntArray(lastVisible)
                        for (index in lastVisiblePositions.indices) lastVisiblePositions[index] = 0
                        flowManager.findLastVisibleItemPositions(lastVisiblePositions)
                        // Reads exactly two positions, matching the span count of 2 set above.
                        val getMaxLastVisibleItemPosition =
                            maxOf(lastVisiblePositions[0], lastVisiblePositions[1])
                        if (!isLoading && totalItemCount <= (getMaxLastVisibleItemPosition + preloadThreshold)) {
                            isLoading = true
                            showLoadMoreIndicator()
                        }
                    }
                }
            )
        }
    }

    /**
     * Sets the search bar label and makes the whole bar open the product search screen; below API
     * 26 both labels get zawgyiTypeface.
     */
    private fun setupSearchBar(view: View) {
        val lblSearchIcon: TextView =
            view.findViewById(R.id.AnycallSearchBLblSearchIcon)
        val lblSearch: TextView = view.findViewById(R.id.AnycallSearchBLblSearch)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblSearchIcon.typeface = fileController.zawgyiTypeface
            lblSearch.typeface = fileController.zawgyiTypeface
        }
        lblSearch.text = FontIconCodec.shiftCharsUp("Search here!")
        view.setOnClickListener {
            requireActivity().startActivityForResult(
                Intent(
                    requireActivity(),
                    ProductSearchList::class.java
                ), 11
            )
        }
    }

    /**
     * Sizes the banner pager height from calculateLayoutSize(13) and records the selected page in
     * currentPage, so auto-scroll continues from where the user swiped.
     * setSaveFromParentEnabled(false) keeps the pager out of its parent's saved-state handling;
     * loadData attaches the adapter later.
     */
    private fun setupBannerPager(view: View) {
        val nestedPager = view.findViewById<ViewPager>(R.id.MainNestedVP).apply {
            visibility = View.VISIBLE
            setSaveFromParentEnabled(false)
            val bannerMetrics = fileController.calculateLayoutSize(13)
            val bannerHeight = bannerMetrics[1]
            layoutParams.height = bannerHeight

            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    currentPage = position
                }
            })
        }
        nestedPager.setPageTransformer(false, ZoomOutPageTransformer())
    }

    private fun setupSwipeRefresh() {
        // Pull to refresh runs syncAll for companyId, then stops the spinner and reloads with
        // loadData(true), which keeps the current customAdapter.
        requireView().findViewById<SwipeRefreshLayout>(R.id.MainNestedSwipeL).setOnRefreshListener {
            // syncAll runs off the main thread; the result is handed back to the main looper
            // to touch views.
            val handler = Handler(Looper.getMainLooper())
            Thread(Runnable {
                fileController.getDataHelper().syncAll(companyId)
                handler.postDelayed(Runnable {
                    // The fragment's view may be gone by the time sync finishes, in which case
                    // there is nothing to update.
                    if (view?.findViewById<SwipeRefreshLayout>(R.id.MainNestedSwipeL) == null) return@Runnable
                    requireView().findViewById<SwipeRefreshLayout>(R.id.MainNestedSwipeL).setRefreshing(
                        false
                    )
                    loadData(true)
                }, 0)
            }).start()
        }
    }

    /**
     * Opens the tag filter screen for a custom category id, with the hide-item extra set to 19.
     */
    private fun openTagList(aTag: String?) {
        val intent = Intent(requireActivity(), ProductTagFilterList::class.java).apply {
            putExtra(
                resources.getString(R.string.intentExtraIsNeedHideItem),
                19
            )
            putExtra(
                resources.getString(R.string.intentExtraCustomCategoryID),
                aTag
            )
        }
        requireActivity().startActivityForResult(intent, 11)
    }

    /**
     * Runs the action for a tapped banner, looked up by the feature id in aRecord[0]. Code 19
     * opens the tag list for the category id stored with the action, and code 20 resolves a custom
     * category id from index 6 of the feature at pos. Any other or missing code does nothing.
     */
    private fun handleGalleryFeature(pos: Int, aRecord: Array<String>) {
        if (!featureActions.containsKey(aRecord[0])) return
        when (featureActions[aRecord[0]]?.get(0)?.toInt() ?: return) {
            19 -> {
                val aCustomCategoryID = featureActions[aRecord[0]]?.get(1) ?: return
                openTagList(aCustomCategoryID)
            }

            20 -> {
                if (pos < galleryFeatures!!.size) {
                    if (galleryFeatures!![pos]!![6] == null) return
                    val aCustomCategoryID = fileController.localDatabase.getCustomCategoryId(
                            companyId,
                            galleryFeatures!![pos]!![6]!!,
                            1
                        )
                    openTagList(aCustomCategoryID)
                }
            }
        }
    }

    /**
     * Reloads every data set. The fields are reset at once and any pending page load is cancelled;
     * the queries run in a runnable posted to the main looper, so they start after the current
     * call returns. More than pageSize ids load only the first page now: 10 ids load in one query,
     * while 11 load 10 now and the last one on scroll. The adapter is created only on the first
     * load, so a refresh reuses it.
     */
    private fun loadData(isReloadState: Boolean) {

        val uiHandler = Handler(Looper.getMainLooper())
        val loadDataRunnable = Runnable {
            val aContainedCategoryID =
                requireArguments().getString(resources.getString(R.string.intentExtraCustomCategoryID), "")
            categoryData = fileController.localDatabase.getProductInfoMap()
            galleryData = fileController.localDatabase.getProductIds(
                companyId,
                (requireActivity() as AnycallMain).getMainMenuSortCategories(),
                orderType,
                20
            )
            categories = fileController.localDatabase.getCategories(companyId,aContainedCategoryID,true, (requireActivity() as AnycallMain).getCategoryIds())
            articles = if(galleryData.isNullOrEmpty()){
                null
            }else if(galleryData!!.size>pageSize){
                fetchArticlePage(0)
                // fetchArticlePage assigned articles, which was cleared before this runnable was
                // posted.
                articles
            }else {
                fileController.localDatabase
                    .getProductsByIds(
                        fileController.arrayToPlainString(galleryData!!.map { it!! }.toTypedArray()),
                        orderType
                    )
            }

            loadGalleryData()

            // The adapters are set here because loadGalleryData has just created galleryPgAdapter.
            if (!isReloadState) customAdapter = SelectableAdapter(this, this)
            requireView().findViewById<ViewPager>(R.id.MainNestedVP).adapter = galleryPgAdapter!!
            requireView().findViewById<RecyclerView>(R.id.MainRcV).adapter = customAdapter!!
            buildCategoryGrid()
            // Auto-scroll runs only with more than one banner; otherwise any running timer is
            // stopped.
            if(galleryFeatures!=null){
                if (galleryFeatures!!.size > 1) startAutoScroll() else timer?.cancel()
            }else
                timer?.cancel()

        }

        // Clearing articles makes getCount2 report zero until the new data is bound.
        articles = null
        priceCache.clear()
        isLoading = false
        if (moreDataRunnable != null) handler.removeCallbacks(moreDataRunnable!!)
        uiHandler.removeCallbacks(loadDataRunnable)
        uiHandler.postDelayed(loadDataRunnable, 0)

    }

    /**
     * Builds the banner adapter. With feature rows, each non-null row becomes a page and its
     * action is parsed into featureActions; the last adapter flag is true only with more than one
     * row. Without feature rows, the company's own image is shown, or the default banner icon when
     * companyId has no company record.
     */
    private fun loadGalleryData() {
        galleryFeatures =
            fileController.localDatabase.getFeatures(companyId)
        if (galleryFeatures != null) {
            // Cleared so that this load's actions replace those of a previous load.
            featureActions.clear()
            galleryPgAdapter = ImagePagerAdapter(
                fileController,
                requireActivity(),
                13,
                object : OnItemEventListener {
                    override fun onItemEvent(
                        pos: Int,
                        extra: Any
                    ) {
                        handleGalleryFeature(
                            pos,
                            extra as Array<String>
                        )
                    }
                },
                false,
                galleryFeatures!!.size>1
            ).apply {
                val galleryFeaturePath = fileController.getLocalImagePath("tbl_feature")
                for (aFeature in galleryFeatures!!) {
                    if (aFeature == null) continue
                    addImageInfo(
                        arrayOf(
                            aFeature[0]!!,
                            aFeature[2]!!,
                            aFeature[1]!!,
                            "tbl_feature",
                            galleryFeaturePath
                        )
                    )
                    // The first row with a given id decides its action.
                    if (!featureActions.containsKey(aFeature[0])) {
                        featureActions[aFeature[0]!!] =
                            fileController.parseFeatureAction(
                                aFeature[3]!!,
                                aFeature[4]!!
                            )
                    }
                }
            }
        } else {
            // companyId must parse as an integer here.
            val aCompany =
                fileController.localDatabase.getCompanyInfoById(companyId.toInt())
            if (aCompany == null) {
                galleryPgAdapter =
                    ImagePagerAdapter(
                        fileController,
                        requireActivity(),
                        13,
                        null,
                        true,
                            false
                    ).apply { addIcon(R.drawable.ic_default_banner) }
            } else {
                galleryPgAdapter =
                    ImagePagerAdapter(
                        fileController,
                        requireActivity(),
                        13,
                        null,
                        false,
                        false
                    ).apply {
                        addImageInfo(
                            arrayOf(
                                companyId,
                                aCompany[5]!!,
                                aCompany[3]!!,
                                "tbl_company",
                                fileController.getLocalImagePath("tbl_company")
                            )
                        )
                    }
            }
        }
    }

    /**
     * Opens product detail for articles[pos] and passes pos, so onActivityResult can put the
     * returned row back at the same index.
     */
    private fun openProductDetail(pos: Int) {
        val intent = Intent(activity, ProductDetailV2::class.java).apply {
            putExtra(resources.getString(R.string.intentExtraArticleInfo), articles!![pos])
            putExtra(resources.getString(R.string.intentExtraSelectedPosition), pos)
        }
        requireActivity().startActivityForResult(intent, 11)
    }

    /**
     * Reads resources and the helper before onCreateView, which already uses fileController in
     * setupSearchBar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileController = MDApplication.getDatabaseFor(requireActivity())
        paddingPx = resources.getDimension(R.dimen.Padding_10).toInt()
        orderType = resources.getInteger(R.integer.productOrderType)
        companyId = resources.getString(R.string.companyID)
    }

    /**
     * Inflates the layout and wires up the search bar, product list and banner pager; data loads
     * later in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.rcview_inside_nestedscroll, container, false)
        view.findViewById<View>(R.id.MainNestedSearchV).apply {
            setupSearchBar(this)
        }
        setupRecyclerView(view)
        setupBannerPager(view)
        return view
    }


    /**
     * Cancels any earlier timer and schedules a new one that fires at once and then every
     * autoScrollDelay ms. Timer runs on its own thread, so each tick posts to the main looper
     * before touching the pager. Each tick shows currentPage and advances it, wrapping to 0 at the
     * page count, so 3 pages cycle 0, 1, 2, 0.
     */
    private fun startAutoScroll() {
        timer?.cancel()
        timer = Timer()

        val autoScrollHandler = Handler(Looper.getMainLooper())
        timer!!.schedule(
            object : TimerTask() {
                override fun run() {
                    autoScrollHandler.post {

                        // Stops quietly when the fragment no longer has a view.
                        if (view?.findViewById<ViewPager>(R.id.MainNestedVP) == null) return@post
                        if (currentPage >= galleryPgAdapter!!.count) currentPage = 0
                        val nestedViewPager = requireView().findViewById<ViewPager>(R.id.MainNestedVP)
                        nestedViewPager.setCurrentItem(currentPage)
                        currentPage++
                    }
                }
            }, 0L, autoScrollDelay
        )
    }

    /**
     * Swipe refresh uses requireView, which works only after onCreateView has returned; this first
     * load creates the adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupSwipeRefresh()
        loadData(false)
    }

    /**
     * View type 2 is the loading row, 1 a product, and any other value (3 for position 0) the
     * header.
     */
    override fun createViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ClickableViewHolder {
        return when (viewType) {
            2 -> {
                val view =
                    layoutInflater.inflate(R.layout.wait_screen, parent, false)
                ProgressViewHolder(
                    view,
                    requireActivity()
                )
            }
            1 -> {
                val view =
                    layoutInflater.inflate(R.layout.product_list_item_v2, parent, false)
                ProductViewHolder(view, requireActivity(), fileController, 6)
            }
            else -> {
                val view =
                    layoutInflater.inflate(R.layout.category_icon, parent, false)
                CategoryViewHolder(view)
            }
        }
    }

    /**
     * One extra row for the header; there are zero rows while articles is null, so the header is
     * hidden as well.
     */
    override fun getCount2(): Int =
        if (articles != null) articles!!.size + 1 else 0

    override fun bindViewHolder(
        c: ClickableViewHolder,
        pos: Int
    ) {
        // Holder positions include the header, so the article index is pos - 1.
        if (c is ProductViewHolder)
            bindArticleItem(c, pos - 1)
        else if (c is ProgressViewHolder) {
            c.progressBar.isIndeterminate = true
        }
    }

    override fun onItemEvent(
        pos: Int,
        prefix: Int,
        c: ClickableViewHolder,
        adapter: SelectableAdapter
    ) {
        // Position 0 is the header row and a null article the loading row; neither has an article
        // behind it.
        if (pos == 0 || articles!![pos - 1] == null) return

        // Items found in categoryData open a tag list for the id at index 2 instead of product
        // detail.
        val aRecordID = articles!![pos - 1]!![0]
        if (categoryData != null) {
            if (categoryData!!.containsKey(aRecordID)) {
                val aProductCategoryList = categoryData!![aRecordID]

                openTagList(aProductCategoryList!![2])
                return
            }
        }
        openProductDetail(pos - 1)
    }

    override fun onItemLongEvent(
        pos: Int,
        prefix: Int,
        c: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean = false

    /**
     * Position 0 is the header (3), a null article is the loading row (2), and anything else is a
     * product (1).
     */
    override fun getItemViewType(pos: Int): Int {
        return when {
            pos == 0 -> 3
            articles!![pos - 1] == null -> 2
            else -> 1
        }
    }

    /**
     * Runs for every result whatever its codes. categoryData is reloaded, and when the result
     * carries a valid position the returned article row replaces the one at that index before the
     * list is redrawn. A position of -1, or one outside articles, leaves the rows as they are.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        categoryData = fileController.localDatabase.getProductInfoMap()
        if (data != null && articles != null) {
            val extras = data.extras ?: return
            val pos = extras.getInt(resources.getString(R.string.intentExtraSelectedPosition), -1)
            if (pos >= 0 && pos < articles!!.size)
                articles!![pos] =
                    data.extras!!.getStringArray(resources.getString(R.string.intentExtraArticleInfo))
        }
        customAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, which restarts auto-scroll when there are several banners.
        timer?.cancel()
    }

    /**
     * Restarts auto-scroll only when more than one banner is loaded; before the first load
     * galleryFeatures is null, and loadData starts it instead.
     */
    override fun onResume() {
        super.onResume()
        if (galleryFeatures != null)
            if (galleryFeatures!!.size > 1) startAutoScroll()
    }

    /**
     * Stops the timer so that no more ticks are posted after the fragment is destroyed.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Header row holder: it hides the image part of the category layout and shows a rounded
     * "Latest" text label with paddingPx on every side.
     */
    private inner class CategoryViewHolder(itemView: View) : ClickableViewHolder(itemView) {
        private val categoryRlTextHolder: RelativeLayout =
            itemView.findViewById(R.id.CategoryRlTextHolder)!!
        private val categoryLabel: TextView =
            itemView.findViewById(R.id.CategoryIconLblText)!!

        init {
            itemView.findViewById<RelativeLayout>(R.id.CategoryRlImgHolder).visibility = View.GONE

            categoryRlTextHolder.background = ContextCompat.getDrawable(
                requireActivity(),
                R.drawable.white_rounded_corner_dropshadow
            )
            categoryLabel.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.color_black
                )
            )
            categoryLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                15f
            )
            categoryLabel.typeface = fileController.zawgyiTypeface
            categoryLabel.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            categoryLabel.text = FontIconCodec.shiftCharsUp("Latest")

        }

    }


}
