/*
 * Shows a product catalogue as a two-column staggered grid under a banner, a search bar and a
 * horizontal bar of filter tags, with all data read from a local database through AppHelper.
 * fetchData picks the product ids for listType, loads the filter groups and the first page of
 * rows, then installs or refreshes a SelectableAdapter whose DataSource callbacks read
 * productList. Scrolling near the end appends a null row, shown as a spinner, and a delayed
 * runnable swaps it for the next chunk through fetchProductChunk, advancing nextIdIndex. Tapping
 * tags edits selectedFilters, and applyFilters rebuilds productIds and reloads from index zero.
 * Swipe-to-refresh syncs on a background thread and then reruns fetchData on the main thread.
 */
package com.sm3.utba.view.eco

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.callback.OnViewClickListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.GridEdgeSpacingDecoration
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV2.ProductDetailV2
import com.sm3.utba.uiV2.ProductSearchList
import com.sm3.utba.uiV2.ProductTagFilterList
import com.sm3.utba.uiV2.ProductViewHolder
import com.sm3.utba.view.ProgressViewHolder
import java.util.HashMap
import java.util.Vector

/**
 * Serves as both the DataSource and the ItemEventListener of its own SelectableAdapter, so item
 * counts, view types, binding and clicks are all answered from productList.
 */
class ProductListFragment : Fragment(), DataSource, ItemEventListener {
    // --- Dependencies ---
    private lateinit var fileController: AppHelper
    /**
     * Created only by fetchData(false); later refreshes and filter changes reuse it and only send
     * notifications.
     */
    private var customAdapter: SelectableAdapter? = null

    // --- Data ---
    private var companyInfo: Array<String>? = null
    /**
     * Keyed by product id. When a row's id has an entry here, binding reads name, price and promo
     * fields from that entry rather than from the row, and a click opens the tag filter instead of
     * the detail screen.
     */
    private var productInfoMap: HashMap<String, Array<String>>? = null
    /**
     * Ids currently being paged through, after filters; allProductIds keeps the unfiltered list so
     * clearing every filter can restore it.
     */
    private var productIds: Array<String>? = null
    private var allProductIds: Array<String>? = null
    /**
     * Rows loaded so far, in productIds order. A null entry is the loading placeholder at the end
     * and maps to view type 2.
     */
    private var productList: Vector<Array<String>?>? = null
    /**
     * Filter tag groups for the current ids; null hides the filter button in buildFilterBar.
     */
    private var filterGroups: HashMap<String, Vector<Array<String>>>? = null

    // --- Pagination ---
    private var loadingMore = false
    /**
     * Created on first use and reused, so removeCallbacks can cancel the one pending load.
     */
    private var moreDataRunnable: Runnable? = null
    /**
     * Position in productIds of the first id whose row is not loaded yet.
     */
    private var nextIdIndex = 0

    // --- Sizing ---
    private var itemPadding = 0
    private var gridPadding = 0

    // --- Config ---
    private var orderType = 0
    /**
     * Comma-separated product ids, used only when listType is neither 12 nor 14.
     */
    var categoryIds: String? = null

    // --- Limits ---
    private val prefetchDistance = 5
    private val pageSize = 10

    // --- Handlers and caches ---
    private val handler = Handler()
    /**
     * Promo results keyed by product id, filled on first bind. No shown code removes entries, so
     * each product's result is computed once per fragment.
     */
    private val discountCache = HashMap<String, Array<String>>()
    /**
     * Maps a filter key to its comma-separated list of product ids; applyFilters combines these
     * lists.
     */
    private val selectedFilters = HashMap<String, String>()

    private var companyId = ""
    /**
     * 12 loads the company's products and shows the banner, 14 loads promotion products, and any
     * other value uses categoryIds without a banner.
     */
    var listType = 12

    /**
     * Clears the banner's side and top margins and shows the default image until loadBanner
     * replaces it.
     */
    private fun setupBanner(root: View) {
        val mainImgBanner = root.findViewById<ImageView>(R.id.MainImgBanner)
        val layoutParams = mainImgBanner.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = 0
        layoutParams.topMargin = 0
        layoutParams.rightMargin = 0
        mainImgBanner.setImageResource(R.drawable.ic_default_banner)
    }

    /**
     * Fills one product card. The promo fields, price and name come from the productInfoMap entry
     * when one exists, or else from other columns of the row. The "+" suffix is added only for
     * entries from productInfoMap.
     */
    private fun bindProductItem(holder: ProductViewHolder, index: Int) {
        val product = productList!![index]
        val productId = product!![0]

        val productV2 = if (productInfoMap != null && productInfoMap!!.containsKey(productId)) productInfoMap!![productId] else null

        val coupon: String
        val promoId: String
        val promoType: String
        val promoValue: String
        val promoUnit: String
        val promoLabelSuffix: String
        val price: Double

        if (productV2 != null) {
            coupon = if (productV2[10].isNullOrEmpty()) "" else productV2[10]
            promoId = productV2[6]
            promoType = if (productV2[7].isNullOrEmpty()) "" else productV2[7]
            promoValue = if (productV2[8].isNullOrEmpty()) "" else productV2[8]
            promoUnit = productV2[11]
            promoLabelSuffix = "+"
            // An empty, zero or negative price becomes 0.0, which later hides the price labels.
            price = if (!productV2[5].isNullOrEmpty() && productV2[5].toDouble() > 0)
                productV2[5].toDouble() else 0.0
        } else {
            coupon = if (product[20].isNullOrEmpty()) "" else product[20]
            promoId = product[3]
            promoType = if (product[18].isNullOrEmpty()) "" else product[18]
            promoValue = if (product[19].isNullOrEmpty()) "" else product[19]
            promoUnit = product[21]
            promoLabelSuffix = ""
            price = if (!product[16].isNullOrEmpty()
                && product[16].toDouble() > 0) {
                product[16].toDouble()
            } else {
                0.0
            }
        }

        var promoResult: Array<String>? = null
        // Promo ids "0" and "-10" skip the discount entirely. The result is computed once and
        // cached, but it is shown only while a non-empty coupon passes isPromoActive.
        if (promoId != "0" && promoId != "-10") {
            if (!discountCache.containsKey(productId)) {
                discountCache[productId] = fileController!!.calculatePromoValue(promoType, promoValue, price, promoId, promoUnit)
            }
            val active = if (coupon.isNotEmpty()) fileController!!.isPromoActive(coupon) else true
            if (active) {
                promoResult = discountCache[productId]
            }
        }

        val productName = if (productV2 != null)
            productV2[4]
        else
            product[2]

        holder.titleLabel.text = FontIconCodec.shiftCharsUp(productName)

        // Worked case: price 1000 and promoResult[0] "800" give displayPrice 800. Since that
        // differs from price, the promo price goes in priceLabel and "original price
        // -promoResult[1]" goes in discountPriceLabel. A result equal to price, or a price of 0,
        // takes the plain branch.
        val displayPrice = if (promoResult != null) promoResult[0].toDouble() else price

        if (displayPrice != price && price > 0) {
            holder.priceLabel.text = FontIconCodec.shiftCharsUp(
                fileController!!.formatMoney(displayPrice) + holder.currencySuffix + promoLabelSuffix)
            val doneLabel = fileController!!.formatMoney(price) + holder.currencySuffix
            val text = "$doneLabel -${promoResult!![1]}"
            // Passes the character range of the original-price part, so convertPriceTicker can
            // treat it apart from the appended promo text.
            holder.discountPriceLabel.text = fileController!!.convertPriceTicker(text, 0, doneLabel.length)
            // Bottom padding drops to 0 while the discount line sits below the price, and it goes
            // back to itemPadding when the price shows alone.
            holder.priceLabel.setPadding(holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                holder.priceLabel.paddingRight, 0)
            holder.priceLabel.visibility = View.VISIBLE
            holder.discountPriceLabel.visibility = View.VISIBLE
        } else {
            if (price > 0) {
                holder.priceLabel.text = FontIconCodec.shiftCharsUp(
                    fileController!!.formatMoney(price) + holder.currencySuffix + promoLabelSuffix)
                holder.priceLabel.visibility = View.VISIBLE
                holder.discountPriceLabel.visibility = View.GONE
                holder.priceLabel.setPadding(holder.priceLabel.paddingLeft, holder.priceLabel.paddingTop,
                    holder.priceLabel.paddingRight, itemPadding)
            } else {
                holder.priceLabel.visibility = View.GONE
                holder.discountPriceLabel.visibility = View.GONE
            }
        }

        val imageUrl = product[5]
        holder.imageView.visibility = View.VISIBLE
        // With no image path, a row whose promo id is below 1 hides the image. Any other row gets
        // a generated icon bitmap, keyed by promo id plus column 18, at the holder's image size.
        // Visibility is reset to VISIBLE first because holders are recycled.
        if (imageUrl.trim().isEmpty()) {
            if (promoId.toInt() < 1) {
                holder.imageView.visibility = View.GONE
            } else {
                val context = requireActivity()
                val bitmap = fileController!!.createMultiIconBitmap(context, promoId + product[18],
                    holder.imageSize[0], holder.imageSize[1], resources.getColor(R.color.color_promo_icon_bg))
                holder.imageView.setImageBitmap(bitmap)
                holder.imageView.layoutParams.width = holder.imageSize[0]
                holder.imageView.layoutParams.height = holder.imageSize[1]
            }
        } else {
            // Loads the image asynchronously from the product table's local image folder, passing
            // column 6 along with the path.
            val context = activity
            val loadImageAsync = ImageLoadTask(context, fileController!!)
            loadImageAsync.execute(ImageRequest(context, holder.imageView, "tbl_product",
                imageUrl, fileController!!.getLocalImagePath("tbl_product"),
                product[6], "android.widget.RelativeLayout",
                11))
        }

        // Sizes the favourite label from column 14 relative to the holder's base size.
        fileController!!.setFavoriteLabelSize(holder.favLabel, product[14].toInt(), holder.baseSize)
    }

    /**
     * Loads up to pageSize rows starting at startIdx and appends them. For example, with 23 ids
     * and startIdx 20, endIdx is 23 and ids 20 to 22 are joined with commas. nextIdIndex moves
     * before the query, so the same chunk is not requested again. If the query returns null, the
     * list is left as it was.
     */
    private fun fetchProductChunk(startIdx: Int) {
        val endIdx = if (startIdx + pageSize > productIds!!.size) productIds!!.size else startIdx + pageSize
        nextIdIndex = endIdx
        val sb = StringBuilder()
        var i = startIdx
        while (i < endIdx) {
            sb.append(productIds!![i])
            if (i < endIdx - 1) sb.append(",")
            i++
        }
        val chunkIds = sb.toString()
        if (chunkIds.isNotEmpty()) {
            val newChunk = fileController!!.localDatabase.getProductsByIds(chunkIds, orderType!!) ?: return
            // The first chunk becomes the list itself, and later chunks are appended to it.
            if (productList == null) productList = newChunk
            else productList!!.addAll(newChunk)
        }
    }

    /**
     * Rebuilds productIds from the selected tags, then reloads rows from the start, paging the
     * same way fetchData does.
     */
    private fun applyFilters() {
        if (selectedFilters.isEmpty()) {
            productIds = allProductIds
        } else {
            val result = StringBuilder()
            for (key in selectedFilters.keys) result.append(selectedFilters[key]).append(",")
            // Joins every selected id list with commas and trims the trailing comma. With one
            // filter, its ids are used as they are.
            val cleaned = fileController!!.trimTrailing(result.toString(), ",")
            var ids = cleaned.split(",").toTypedArray()
            // With two or more filters, passes the sorted combined list and the filter count to
            // findDuplicates. A null result becomes an empty array, which blanks the grid.
            if (selectedFilters.size >= 2) {
                ids = fileController!!.findDuplicates(ids.sortedArray(), selectedFilters.size) ?: emptyArray()
            }
            productIds = ids
        }
        val ids = productIds
        // Clears the old rows first, so a filter with no ids leaves nothing behind.
        productList = null
        if (ids != null && ids.isNotEmpty()) {
            val chunkStr = fileController!!.arrayToPlainString(ids)
            if (ids.size <= pageSize) {
                nextIdIndex = ids.size
                productList = fileController!!.localDatabase.getProductsByIds(chunkStr, orderType!!)
            } else {
                fetchProductChunk(0)
            }
            val recyclerView = requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV)
            // Reattaches the adapter in case an earlier empty result detached it.
            if (recyclerView.adapter == null) requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV).adapter = customAdapter
            customAdapter!!.notifyDataSetChanged()
        } else {
            // Detaching the adapter shows an empty grid without touching the adapter's data.
            requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV).adapter = null
        }
    }

    /**
     * Called by the scroll listener after it sets loadingMore. With no rows it clears the flag.
     * When every id is loaded, it keeps the flag set so the listener stops firing. Otherwise it
     * adds the spinner row and schedules the next chunk.
     */
    private fun showLoadMore() {
        if (productList == null) {
            loadingMore = false
            return
        }
        if (nextIdIndex >= productIds!!.size) {
            loadingMore = true
            return
        }
        // The null entry becomes a ProgressViewHolder through getItemViewType and
        // createViewHolder.
        productList!!.add(null)
        customAdapter!!.notifyItemInserted(productList!!.size - 1)
        if (moreDataRunnable == null) {
            moreDataRunnable = Runnable {
                // fetchData or a filter change may have replaced or cleared the list while the
                // runnable waited.
                if (productList == null) return@Runnable
                // Worked case: 10 rows plus the spinner give size 11. Removing the spinner leaves
                // 10, so fromIndex is 10. A 10-row chunk makes size 20, and 10 insertions are
                // reported from position 10.
                productList!!.removeAt(productList!!.size - 1)
                val fromIndex = productList!!.size
                customAdapter!!.notifyItemRemoved(fromIndex)
                fetchProductChunk(nextIdIndex)
                loadingMore = false
                customAdapter!!.notifyItemRangeInserted(fromIndex, productList!!.size - fromIndex)
            }
        }
        // Cancelling first keeps at most one load pending, and the load runs 2000 ms later.
        handler!!.removeCallbacks(moreDataRunnable!!)
        handler!!.postDelayed(moreDataRunnable!!, 2000)
    }

    /**
     * Refreshes productInfoMap, then chooses the id source from listType. Both id fields get
     * separate copies of the result, or both become null.
     */
    private fun loadProductIds() {
        productInfoMap = fileController!!.localDatabase.getProductInfoMap()
        var ids: Array<String>? = null
        when (listType) {
            14 -> ids = fileController!!.localDatabase.getPromotionProductIds(companyId, orderType!!)
            12 -> ids = fileController!!.localDatabase.getCompanyProductIds(companyId, orderType!!)
            else -> if (categoryIds != null) {
                productIds = categoryIds!!.split(",").toTypedArray()
                allProductIds = productIds!!.clone()
                return
            }
        }
        if (ids != null) {
            productIds = ids.clone()
            allProductIds = ids.clone()
        } else {
            productIds = null
            allProductIds = null
        }
    }

    /**
     * Two vertical spans with gap handling turned off. The spacing decoration must stay at index
     * 0, because the filter button takes it back from that index.
     */
    private fun setupRecyclerView(root: View) {
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE)
        val recyclerView = root.findViewById<RecyclerView>(R.id.ContentRecyclerViewRcV)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(GridEdgeSpacingDecoration(2, gridPadding!!, gridPadding!!))
        val bgColor: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ContextCompat.getColor(requireActivity(),
                R.color.color_list_bg)
            else requireActivity().resources.getColor(R.color.color_list_bg)
        recyclerView.setBackgroundColor(bgColor)
        recyclerView.setPadding(gridPadding!!, 0, 0, 0)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager
                val manager = layoutManager as StaggeredGridLayoutManager
                // This is the total item count, not a position. With 20 items and last visible
                // positions 14 and 15, 20 <= 15 + 5, so a load starts.
                val lastItem = manager.itemCount
                val count = manager.spanCount
                val intArray = IntArray(count)
                for (i in 0 until count) intArray[i] = 0
                // Fills one last-visible position per span, and the larger of the two is used.
                manager.findLastVisibleItemPositions(intArray)
                val visibleThreshold = Math.max(intArray[0], intArray[1])
                if (!loadingMore && lastItem <= visibleThreshold + prefetchDistance) {
                    loadingMore = true
                    showLoadMore()
                }
            }
        })
    }

    /**
     * Wires the search bar. Before Android O its three labels use the Zawgyi typeface from
     * AppHelper.
     */
    private fun setupSearchBar(root: View) {
        val searchIcon = root.findViewById<TextView>(R.id.EcoSearchBLblSearchIcon)
        val searchLabel = root.findViewById<TextView>(R.id.EcoSearchBLblSearch)
        val filterButton = root.findViewById<TextView>(R.id.EcoSearchBLblFilter)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            searchIcon.typeface = fileController!!.zawgyiTypeface
            searchLabel.typeface = fileController!!.zawgyiTypeface
            filterButton.typeface = fileController!!.zawgyiTypeface
        }

        searchLabel.text = FontIconCodec.shiftCharsUp("Search here!")

        // A tap anywhere on the search bar opens ProductSearchList. Because it is started through
        // the activity, the result goes to the activity and not to this fragment's
        // onActivityResult.
        root.setOnClickListener {
            val activity = requireActivity()
            activity.startActivityForResult(
                Intent(activity, ProductSearchList::class.java), 11)
        }

        // Toggles the tag bar and re-adds the spacing decoration with a new column value: half of
        // gridPadding while the bar is shown, and the full value when it is hidden. For example,
        // gridPadding 30 becomes 15. Removing and re-adding the decoration makes the grid lay out
        // again with the new spacing.
        filterButton.setOnClickListener {
            val recyclerView = requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV)
            val itemDecoration = recyclerView.getItemDecorationAt(0) as GridEdgeSpacingDecoration
            val shouldShow = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder).visibility == View.VISIBLE
            val padding = if (!shouldShow) gridPadding!! / 2 else gridPadding!!
            if (!shouldShow) {
                requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder).visibility = View.GONE
            }
            itemDecoration.setColumn(padding)
            requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV).removeItemDecorationAt(0)
            requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV).addItemDecoration(itemDecoration)
        }
    }

    /**
     * Refresh runs syncAll off the main thread, then posts back to the main looper. There it stops
     * the spinner and reloads with fetchData(true), which keeps the existing adapter.
     */
    private fun setupSwipeRefresh() {
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.ContentRecyclerViewSwipeL).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    val handler = Handler(Looper.getMainLooper())
                    val backgroundThread = Thread(Runnable {
                        fileController.getDataHelper().syncAll(companyId)
                        handler.postDelayed(Runnable {
                            // The view can be destroyed while the sync runs; requireView would
                            // throw in that case.
                            if (view == null) return@Runnable
                            requireView().findViewById<SwipeRefreshLayout>(ResourceIds.ContentRecyclerViewSwipeL).isRefreshing = false
                            fetchData(true)
                        }, 0)
                    })
                    backgroundThread.start()
                }
            })
    }

    /**
     * Uses the company info from the arguments, or otherwise looks it up by the numeric companyId.
     * Column 3 is the banner image path: an empty path sets the default banner size and image, and
     * any other path loads asynchronously with the default drawable as a fallback.
     */
    private fun loadBanner() {
        if (companyInfo == null) companyInfo = fileController!!.localDatabase.getCompanyInfoById(companyId.toInt())
        val info = companyInfo!!

        if (info[3].isEmpty()) {
            val mainImgBanner = requireView().findViewById<ImageView>(ResourceIds.MainImgBanner)
            fileController!!.setBannerSize(mainImgBanner, R.drawable.ic_default_banner, true)
        } else {
            val context = activity
            val loadImageAsync = ImageLoadTask(context, fileController!!)
            loadImageAsync.execute(ImageRequest(context, requireView().findViewById<ImageView>(ResourceIds.MainImgBanner),
                "tbl_company", info[3],
                fileController!!.getLocalImagePath("tbl_company"),
                info[5], "android.widget.LinearLayout",
                5, R.drawable.ic_default_banner))
        }
    }

    /**
     * Reloads ids, filter groups and the first page inside a runnable posted to the main looper.
     * fromCache false creates and attaches a new adapter, and true only notifies the existing one.
     */
    private fun fetchData(fromCache: Boolean) {
        val runnable = Runnable {
            loadProductIds()
            val ids = productIds
            // Filter groups are computed over the whole id list, not just the first page.
            if (ids != null && ids.isNotEmpty()) {
                val chunkStr = fileController!!.arrayToPlainString(ids)
                filterGroups = fileController!!.localDatabase.getFilterGroups(companyId, chunkStr, null)
                // Short lists load in one query and mark everything as loaded. Longer lists load
                // their first pageSize rows through fetchProductChunk.
                if (ids.size <= pageSize) {
                    nextIdIndex = ids.size
                    productList = fileController!!.localDatabase.getProductsByIds(chunkStr, orderType!!)
                } else {
                    fetchProductChunk(0)
                }
            } else {
                productList = null
                filterGroups = null
            }
            // Selections are dropped because the tag bar is rebuilt from the new groups.
            selectedFilters.clear()
            buildFilterBar()
            if (!fromCache) {
                customAdapter = SelectableAdapter(this@ProductListFragment, this@ProductListFragment)
                val recyclerView = requireView().findViewById<RecyclerView>(ResourceIds.ContentRecyclerViewRcV)
                recyclerView.adapter = customAdapter
            } else {
                customAdapter!!.notifyDataSetChanged()
            }
        }

        val uiHandler = Handler(Looper.getMainLooper())
        // Clears the rows and cancels any pending load-more before the runnable runs, so a spinner
        // swap cannot act on stale data.
        productList = null
        loadingMore = false
        if (moreDataRunnable != null) handler!!.removeCallbacks(moreDataRunnable!!)
        uiHandler.removeCallbacks(runnable)
        uiHandler.postDelayed(runnable, 0)
    }

    /**
     * Hides the filter button when there are no groups. Otherwise it rebuilds the tag bar, hidden
     * until the button opens it.
     */
    private fun buildFilterBar() {
        val tvFilterOpt = requireView().findViewById<TextView>(ResourceIds.EcoSearchBLblFilter)
        if (filterGroups == null) {
            tvFilterOpt.visibility = View.GONE
        } else {
            tvFilterOpt.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder).visibility = View.GONE
            val layout = fileController!!.buildFilterTagsLayout(true, filterGroups!!, object : OnViewClickListener {
                override fun onViewClicked(v: View) {
                    // The view's tag holds its selected state, and the item tag holds the filter
                    // key and its id list. Adding a key again keeps the first list.
                    val item = v.getTag(R.id.id_item_info) as Array<String>
                    if (v.tag as Boolean) {
                        if (!selectedFilters.containsKey(item[0])) selectedFilters[item[0]] = item[1]
                    } else {
                        selectedFilters.remove(item[0])
                    }
                    // A pending chunk load is cancelled and the flag reset, because applyFilters
                    // replaces productList.
                    if (moreDataRunnable != null) handler!!.removeCallbacks(moreDataRunnable!!)
                    loadingMore = false
                    applyFilters()
                }
            }, 3, 12f, true)
            // A spacer is added after the tags, and side padding matches the grid.
            layout.addView(fileController!!.createSpacerView(itemPadding!! / 2, itemPadding!! / 2, -1))
            layout!!.setPadding(gridPadding!!, 0, gridPadding!!, 0)
            val scrollContainer = requireView().findViewById<HorizontalScrollView>(ResourceIds.MainHeaderScrollView)
            scrollContainer.removeAllViews()
            scrollContainer.addView(layout)
        }
    }

    /**
     * Sends the row and its position to the detail screen. It is started from the fragment, so the
     * result returns to onActivityResult here.
     */
    private fun openProductDetail(position: Int) {
        val intent = Intent(activity, ProductDetailV2::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraArticleInfo), productList!![position])
        intent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), position)
        val activity = requireActivity()
        startActivityForResult(intent, 11)
    }

    /**
     * Opens the tag-filter list for the given id, with 19 passed as the hide-item extra.
     */
    private fun openTagFilter(tagId: String) {
        val activity = requireActivity()
        val intent = Intent(activity, ProductTagFilterList::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraIsNeedHideItem), 19)
        intent.putExtra(resources.getString(R.string.intentExtraCustomCategoryID), tagId)
        requireActivity().startActivity(intent)
    }

    private fun onResultDone() {}

    /**
     * Rows with a productInfoMap entry open the tag filter using column 2 of that entry; any other
     * row opens its detail screen.
     */
    override fun onItemEvent(position: Int, itemId: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        val product = productList!![position]
        val productId = product!![0]
        if (productInfoMap != null && productInfoMap!!.containsKey(productId)) {
            val productV2 = productInfoMap!![productId]
            openTagFilter(productV2!![2])
        } else {
            openProductDetail(position)
        }
    }

    /**
     * View type 1 is a product card, and any other type, including the spinner's 2, gets a
     * progress view.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder = when (viewType) {
        1 -> ProductViewHolder(layoutInflater.inflate(R.layout.product_list_item_v2, parent, false),
            requireActivity(), fileController, 6)
        else -> ProgressViewHolder(layoutInflater.inflate(R.layout.wait_screen, parent, false), requireActivity())
    }

    /**
     * The count includes the spinner row while one is showing.
     */
    override fun getCount2(): Int = if (productList != null) productList!!.size else 0

    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        if (holder is ProductViewHolder) {
            bindProductItem(holder, position)
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun onItemLongEvent(position: Int, itemId: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean = false

    override fun getItemViewType(position: Int): Int = if (productList!![position] == null) 2 else 1

    /**
     * When a returned position is still in range, its row is replaced with the returned array and
     * the whole grid is rebound. Other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null && productList != null && data.hasExtra(resources.getString(R.string.intentExtraSelectedPosition))) {
            val position = data.extras!!.getInt(resources.getString(R.string.intentExtraSelectedPosition))
            if (position < productList!!.size) {
                productList!![position] = data.extras!!.getStringArray(resources.getString(R.string.intentExtraArticleInfo))
                customAdapter!!.notifyDataSetChanged()
            }
        }
        onResultDone()
    }

    /**
     * Reads spacing, sort order and company id from resources. companyInfo may be null here, in
     * which case loadBanner queries the database.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileController = MDApplication.getDatabaseFor(requireActivity())
        itemPadding = resources.getDimension(R.dimen.Padding_10).toInt()
        gridPadding = resources.getDimension(R.dimen.Dimen_15).toInt()
        orderType = resources.getInteger(R.integer.productOrderType)
        companyId = resources.getString(R.string.companyID)
        companyInfo = arguments?.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
    }

    /**
     * The banner and the grid share the data container, and the search bar has its own container,
     * which also takes the search click.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val homeFragment = inflater.inflate(R.layout.home_v3, container, false)
        setupBanner(homeFragment.findViewById<View>(R.id.HomeV3DataV))
        setupSearchBar(homeFragment.findViewById<View>(R.id.HomeV3SearchV))
        setupRecyclerView(homeFragment.findViewById<View>(R.id.HomeV3DataV))
        return homeFragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Swipe refresh and data loading need the view, so they start here. The banner is loaded only
     * for listType 12, and fetchData(false) creates the adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupSwipeRefresh()
        if (listType == 12) loadBanner()
        else requireView().findViewById<ImageView>(ResourceIds.MainImgBanner).visibility = View.GONE
        fetchData(false)
    }
}
