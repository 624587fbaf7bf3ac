/*
 * Shows a company's products as a paged list or two-column grid, loading rows on a background task
 * and feeding them to a SelectableAdapter that calls back into this fragment for counts, view
 * types, view holders and binding. Rows come from a remote tag search when selectedTag is set and
 * the network is up, or from the local database otherwise, optionally narrowed by searchText and
 * by the filter tags chosen in the header. The full result stays in productList. displayedList
 * holds the leading part shown so far and grows by four rows each time scrolling nears its end.
 * Lifecycle order matters: onCreate sets up fileController, onCreateView builds the RecyclerView,
 * and onViewCreated starts the first load.
 */
package com.sm3.utba.uiV1

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.sm3.model.ImageRequest
import com.sm3.model.UTBAIntentInfo
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.view.ProgressViewHolder
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.callback.OnViewClickListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.GridSpacingItemDecoration
import java.util.Arrays
import java.util.HashMap
import java.util.Vector

/**
 * Acts as both the data source and the click listener for the SelectableAdapter that setupAdapter
 * creates on each load, so the adapter's item count and contents always follow displayedList.
 */
class ProductListFragment : Fragment(), DataSource, ItemEventListener {

    /**
     * Created on the first showProgress call and then reused; hideProgress assumes it exists, so
     * showProgress must run before any load finishes.
     */
    private var progressDialog: Dialog? = null
    private lateinit var fileController: AppHelper
    private lateinit var mainRecyclerView: RecyclerView
    private lateinit var customAdapter: SelectableAdapter
    private var moreDataRunnable: Runnable? = null
    private var companyInfo: Array<String?>? = null
    /**
     * Every row of the current query, in order. Each row is a string array whose element 0 is
     * passed as the product id to getProductDetails and getProductTagName. The rows are what the
     * detail screen receives.
     */
    private var productList: Vector<Array<String?>?>? = null
    /**
     * The prefix of productList now on screen, plus a trailing null while a "load more"
     * placeholder is showing; a null row is bound as a progress item.
     */
    private var displayedList: Vector<Array<String?>?>? = null
    /**
     * Details for each product row, filled in productList order by addDetails, or taken whole from
     * the remote search result.
     */
    private var detailsList: Vector<Array<Array<String?>?>?>? = null
    /**
     * Tag names at the same index as productList rows, filled only for one build variant and
     * passed to the detail screen.
     */
    private var tagsByItem: Array<String?>? = null
    /**
     * Filter tags for the header, read only during an unfiltered initial load and only when tag
     * filtering is enabled; null hides the header.
     */
    private var filterTagsMap: HashMap<String, Vector<Array<String?>?>>? = null
    private var padding = 0
    private var productOrderType = 0
    var searchText: String? = null
    var selectedTag: String? = null
    /**
     * True only when the rows came from the remote search, and passed on to the detail screen.
     */
    private var needHideItem = false
    /**
     * Blocks the scroll listener from starting a second page load while one is pending, and stays
     * true once every row is displayed.
     */
    private var noMoreData = false
    private var listMode = false
    /**
     * Views looked up by id in the current view tree; it is cleared in onDestroyView so stale
     * views from an old layout are not reused.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Rows added to displayedList per page, both on the first load and on each scroll-triggered
     * load.
     */
    private val batchSize = 4
    /**
     * The scroll listener loads more once the last visible position comes within this many items
     * of the end.
     */
    private val loadThreshold = 5
    private val uiHandler = Handler()
    /**
     * Keys of the header tags the user has checked; when it is non-empty a type-2 reload queries
     * by these tags instead of all products.
     */
    private val selectedTags = Vector<String>()
    /**
     * 12 means an unsearched listing; any other value makes queries use searchText, and 13 also
     * takes the header tags from that search.
     */
    var filterType = 12
    // The label the screen shows as its title while this list is on it (set by resetSearch).
    private var title: String? = null

    /**
     * Holder for one product row. It reads the image size from fileController and the list mode
     * from the fragment, so it must be created after readArguments.
     */
    private inner class ProductViewHolder(view: View) : ClickableViewHolder(view) {
        val rootLayout: LinearLayout = view.findViewById(R.id.ProductListLlMain)
        val imageView: ImageView = view.findViewById(R.id.ProductListItemImgV)
        val titleLabel: TextView = view.findViewById(R.id.ProductListItemLblTitle)
        val favLabel: TextView = view.findViewById(R.id.ProductListItemLblFav)
        val priceLabel: TextView = view.findViewById(R.id.ProductListItemLblPrice)
        val imageSize: IntArray = fileController.calculateLayoutSize(7)

        init {
            val backgroundColor: Int = if (Build.VERSION.SDK_INT > 26) {
                ContextCompat.getColor(activity!!, R.color.color_white)
            } else {
                resources.getColor(R.color.color_white)
            }
            rootLayout.setBackgroundColor(backgroundColor)
            // Below API 26 the three labels are given fileController's zawgyiTypeface; from 26 on
            // they keep the layout's typeface.
            if (Build.VERSION.SDK_INT < 26) {
                titleLabel.typeface = fileController.zawgyiTypeface
                favLabel.typeface = fileController.zawgyiTypeface
                priceLabel.typeface = fileController.zawgyiTypeface
            }
            val priceColor: Int = if (Build.VERSION.SDK_INT > 26) {
                ContextCompat.getColor(context!!, R.color.colorPrimaryDark)
            } else {
                resources.getColor(R.color.colorPrimaryDark)
            }
            priceLabel.setTextColor(priceColor)
            imageView.adjustViewBounds = true
            imageView.layoutParams.width = imageSize[0]
            imageView.layoutParams.height = imageSize[1]
            // Banner list rows get side and top margins of the shared padding, while grid spacing
            // comes from the item decoration instead.
            if (listMode) {
                val params = rootLayout.layoutParams as RecyclerView.LayoutParams
                params.topMargin = padding
                params.leftMargin = padding
                params.rightMargin = padding
                imageView.setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Runs from onCreate, before any view exists, because onCreateView, the scroll listener and
     * every view holder use fileController, padding and listMode.
     */
    private fun readArguments() {
        fileController = MDApplication.getDatabaseFor(activity!!)
        padding = (resources.getDimension(R.dimen.Padding_10)).toInt()
        productOrderType = resources.getInteger(R.integer.productOrderType)
        fileController.calculateLayoutSize(2)
        fileController.calculateLayoutSize(1)
        // Banner mode means a vertical list of one row per line; any other ProductListType gives
        // the two-column grid.
        listMode = resources.getInteger(R.integer.ProductListType) == resources.getInteger(R.integer.TYPE_BANNER_MODE)
        if (arguments != null) {
            companyInfo = arguments!!.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title?.let {
            (activity as AppCompatActivity).supportActionBar!!.title = FontIconCodec.shiftCharsUp(it)
            // Home shows its title in the label of its own action bar view
            activity?.findViewById<TextView>(R.id.CActionBarLblTitle)?.text = FontIconCodec.shiftCharsUp(it)
        }
        // When tag filtering is on and a non-empty selectedTag drives a remote search, the tag
        // header is hidden. In every other case it is shown, and onPostExecute later fills it only
        // if it is still visible.
        if (resources.getBoolean(R.bool.isProductFilterByTags)) {
            (findCachedViewById(ResourceIds.mainHeaderScroll) as HorizontalScrollView).removeAllViews()
            if (selectedTag != null) {
                if (selectedTag!!.isNotEmpty()) {
                    (findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout).visibility = View.GONE
                } else {
                    (findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout).visibility = View.VISIBLE
                }
            } else {
                (findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout).visibility = View.VISIBLE
            }
        } else {
            (findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout).visibility = View.VISIBLE
        }
        noMoreData = false
        // Drops any pending page load from an earlier view so it cannot append rows to the new
        // result.
        if (moreDataRunnable != null) {
            uiHandler.removeCallbacks(moreDataRunnable!!)
        }
        showProgress()
        val task = ProductLoadTask()
        // Load type 1 marks the initial load; onPostExecute only sets up the banner and tag header
        // for this type.
        task.execute(1)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_mdsocial_main, container, false)

        val isProductFilterByTags = resources.getBoolean(R.bool.isProductFilterByTags)
        val bar = view.findViewById<AppBarLayout>(R.id.MainAppBar)
        // In banner list mode the app bar is kept only to hold the tag header, with its banner
        // image hidden; without tag filtering it is hidden entirely.
        if (listMode) {
            if (!isProductFilterByTags) {
                bar.visibility = View.GONE
            } else {
                bar.visibility = View.VISIBLE
                val bannerImageView = bar.findViewById<ImageView>(R.id.MainImgBanner)
                bannerImageView.visibility = View.GONE
            }
        } else {
            bar.visibility = View.VISIBLE
        }

        setupRecyclerView(view)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readArguments()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Runs the query on a background thread, writing productList, displayedList, detailsList and
     * tagsByItem directly. onPostExecute then installs a fresh adapter on the main thread. The
     * Message's what field carries the load type (1 initial, 2 tag reload) through to
     * onPostExecute.
     */
    private inner class ProductLoadTask : AsyncTask<Int, Message, Message>() {

        override fun doInBackground(vararg params: Int?): Message {
            val companyID = resources.getString(R.string.companyID)
            val msg = Message()
            msg.what = params[0]!!
            // Type 1 picks among a remote search by selectedTag, a local lookup by selectedTag, or
            // the full, possibly searched, listing; type 2 re-queries using the header tags.
            if (params[0] == 1) {
                if (selectedTag != null && selectedTag!!.isNotEmpty()) {
                    if (fileController.isNetworkConnected()) {
                        needHideItem = true
                        // The remote path fills displayedList with every row at once, with no
                        // paging, and takes the details from element 1 of the result; a null
                        // result leaves the list empty.
                        val result = fileController.getDataHelper().submitOrder(
                                "${fileController.getApiUrl()}${resources.getString(R.string.apiFolderOpen)}${resources.getString(R.string.urlPropertyProduct)}${resources.getString(R.string.urlPropertySearch)}",
                                0,
                                "tbl_product",
                                companyID,
                                selectedTag)
                        if (result != null) {
                            displayedList = if (result[0] != null) result[0] as Vector<Array<String?>?> else null
                            productList = displayedList
                            detailsList = if (result[1] != null) result[1] as Vector<Array<Array<String?>?>?> else null
                        } else {
                            productList = null
                            displayedList = null
                            detailsList = null
                        }
                    } else {
                        needHideItem = false
                        // Offline, the same tag is looked up in the local database, and the rows
                        // are then paged like any local result.
                        productList = fileController.getLocalDatabase().getProductsByCompany(companyID, selectedTag!!)
                        applyResult()
                    }
                } else {
                    needHideItem = false
                    productList = queryAllProducts(companyID)
                    // The tag map for the header is read here only, so a type-2 reload keeps the
                    // header built on the initial load.
                    filterTagsMap = if (resources.getBoolean(R.bool.isProductFilterByTags)) {
                        if (filterType == 13) {
                            fileController.getLocalDatabase().getFilterTags(companyID, searchText!!)
                        } else {
                            fileController.getLocalDatabase().getFilterTagMap(companyID)
                        }
                    } else {
                        null
                    }
                    applyResult()
                }
            } else {
                // With no header tags checked this falls back to the full listing, e.g. after the
                // user unchecks the last tag.
                productList = if (selectedTags.size < 1) queryAllProducts(companyID) else queryByTags(companyID)
                applyResult()
            }
            // For this build variant each row's tag name is read by its id; null rows leave a null
            // entry so indexes still match productList.
            if ("Anycall" == resources.getString(R.string.utbasm3ClinicBuildVariant) && productList != null) {
                tagsByItem = arrayOfNulls(productList!!.size)
                var counter = 0
                for (row in productList!!) {
                    if (row != null) {
                        tagsByItem!![counter] = fileController.getLocalDatabase().getProductTagName(row[0]!!, companyID)
                    }
                    counter++
                }
            }
            return msg
        }

        override fun onPostExecute(result: Message?) {
            super.onPostExecute(result)

            hideProgress()
            // The task may finish after the view is destroyed, so nothing touches views unless the
            // fragment is still attached with a view.
            if (view == null || !isAdded) return
            // A new adapter on every load makes the RecyclerView rebuild from the current
            // displayedList.
            setupAdapter()
            if (result!!.what == 1) {
                val header = findCachedViewById(ResourceIds.mainAppBar) as AppBarLayout
                if (header.visibility == View.VISIBLE) {
                    val bannerView = findCachedViewById(ResourceIds.mainImgBanner) as ImageView
                    if (bannerView.visibility == View.VISIBLE) {
                        loadBanner()
                    }
                }
                val panel = findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout
                if (panel.visibility == View.VISIBLE) {
                    updateHeader()
                }
            }
        }

        /**
         * searchText must be non-null whenever filterType is not 12, or the !! throws on the
         * background thread.
         */
        private fun queryAllProducts(companyID: String): Vector<Array<String?>?>? {
            return if (filterType != 12) {
                fileController.getLocalDatabase().queryProductsByOrder(searchText!!, companyID, productOrderType)
            } else {
                fileController.getLocalDatabase().queryAllProductsByOrder(companyID, productOrderType)
            }
        }

        private fun queryByTags(companyID: String): Vector<Array<String?>?>? {
            // the selected tags joined as a comma separated list
            val stArray = Array(selectedTags.size) { "" }
            selectedTags.copyInto(stArray)
            // Strips the brackets from Arrays.toString, e.g. tags a and b give "[a, b]" and then
            // "a, b", a list separated by a comma and a space.
            val tempTags = Arrays.toString(stArray).substring(Arrays.toString(stArray).indexOf("[") + 1, Arrays.toString(stArray).indexOf("]"))
            val tv = if (filterType != 12) {
                fileController.getLocalDatabase().queryFilteredProducts(searchText!!, companyID, tempTags, "tbl_product_filter_tag", productOrderType)
            } else {
                fileController.getLocalDatabase().queryAllProductsByTags(companyID, tempTags, true, "tbl_product_filter_tag", productOrderType)
            }
            return tv
        }

        /**
         * Shows a result of four rows or fewer whole. A larger one is paged through loadNextBatch
         * from 0, which gathers details for every row. A null result leaves nothing to show.
         */
        private fun applyResult() {
            if (productList != null) {
                if (productList!!.size > batchSize) {
                    displayedList = null
                    detailsList = Vector()
                    loadNextBatch(0)
                } else {
                    displayedList = productList
                    detailsList = Vector()
                    for (item in displayedList!!) {
                        addDetails(item)
                    }
                }
            } else {
                displayedList = null
                detailsList = null
            }
        }
    }

    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = fileController.showWaitDialog(activity!!, resources.getStringArray(R.array.PleaseWaitLabels)[0],
                    resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                    resources.getInteger(R.integer.waitScreenType))
        } else {
            progressDialog!!.show()
        }
    }

    private fun hideProgress() {
        // Relies on showProgress having created the dialog before the task started.
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is a product row and type 2 the null placeholder that loadMoreItems appends.
        val rowType: Int = if (displayedList!![position] != null) {
            1
        } else {
            2
        }
        return rowType
    }

    override fun createViewHolder(parent: ViewGroup?, itemType: Int): ClickableViewHolder {
        return if (itemType == 1) {
            ProductViewHolder(layoutInflater.inflate(R.layout.product_list_item, parent, false))
        } else {
            ProgressViewHolder(layoutInflater.inflate(R.layout.wait_screen, parent, false), activity!!)
        }
    }

    /**
     * Banner mode uses a single-column LinearLayoutManager, otherwise a two-column
     * GridLayoutManager. The grid is a subclass of LinearLayoutManager, so both fit the same
     * variable and the scroll listener's cast.
     */
    private fun setupRecyclerView(view: View) {
        val layoutManager: LinearLayoutManager
        if (listMode) {
            layoutManager = LinearLayoutManager(activity)
        } else {
            layoutManager = GridLayoutManager(activity, 2)
        }
        layoutManager.isSmoothScrollbarEnabled = true
        mainRecyclerView = view.findViewById(R.id.ContentRecyclerViewRcV)
        mainRecyclerView.layoutManager = layoutManager
        mainRecyclerView.itemAnimator = DefaultItemAnimator()
        val listBackground: Int = if (Build.VERSION.SDK_INT >= 23) {
            ContextCompat.getColor(activity!!, R.color.color_list_bg)
        } else {
            resources.getColor(R.color.color_list_bg)
        }
        mainRecyclerView.setBackgroundColor(listBackground)
        if (!listMode) {
            mainRecyclerView.addItemDecoration(GridSpacingItemDecoration(2, padding, true))
        }
        val screenSize = fileController.getScreenSize()
        view.layoutParams.width = screenSize[0]

        mainRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val manager: LinearLayoutManager
                if (listMode) {
                    manager = mainRecyclerView.layoutManager as LinearLayoutManager
                } else {
                    manager = mainRecyclerView.layoutManager as GridLayoutManager
                }
                val visibleCount = manager.itemCount
                val lastAccessPosition = manager.findLastVisibleItemPosition()
                // Example: with 4 rows shown and the last visible at position 3, 4 <= 3 + 5 holds,
                // so the next batch starts; noMoreData is set first so further scroll events do
                // nothing until it ends.
                if (!noMoreData && visibleCount <= lastAccessPosition + loadThreshold) {
                    noMoreData = true
                    loadMoreItems()
                }
            }

        })
    }

    /**
     * Sends the whole productList, not just the displayed part, so the detail screen can move past
     * loaded rows. The adapter position still matches, since displayedList is a prefix of
     * productList.
     */
    private fun openItemDetail(position: Int) {
        val utbaIntentInfo = UTBAIntentInfo()
        utbaIntentInfo.primaryArrays = arrayOfNulls(if (productList != null) productList!!.size else 0)
        productList!!.copyInto(utbaIntentInfo.primaryArrays)
        val i = Intent(activity, ListItemDetail::class.java)
        i.putExtra(resources.getString(R.string.intentExtraUTBAInfo), utbaIntentInfo)
        i.putExtra(resources.getString(R.string.intentExtraSelectedPosition), position)
        i.putExtra(resources.getString(R.string.intentExtraItemType), 5)
        i.putExtra(resources.getString(R.string.intentExtraIsHideProductOrder), !fileController.isProductOrderActive())
        i.putExtra(resources.getString(R.string.intentExtraIsNeedHideItem), needHideItem)
        i.putExtra(resources.getString(R.string.intentExtraTagsByItem), tagsByItem)
        i.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        // Request code 11 is the one onActivityResult checks before reading changed rows back.
        activity!!.startActivityForResult(i, 11)
    }

    override fun onItemEvent(layoutPosition: Int, itemViewId: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        if (holder is ProgressViewHolder) {
            return
        }
        openItemDetail(layoutPosition)
    }

    override fun onItemLongEvent(layoutPosition: Int, itemViewId: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    override fun getCount2(): Int {
        return if (displayedList != null) displayedList!!.size else 0
    }

    /**
     * Any holder that is not a product row is the progress placeholder, which only needs an
     * indeterminate spinner.
     */
    override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
        if (holder is ProductViewHolder) {
            bindItem(holder, position)
        } else {
            holder as ProgressViewHolder
            holder.progressBar.isIndeterminate = true
        }
    }

    private fun bindItem(holder: ProductViewHolder, position: Int) {
        holder.titleLabel.text = FontIconCodec.shiftCharsUp(displayedList!![position]!![2])
        // Element 16 is parsed as a number; a price is shown with a Ks suffix only when it is
        // above zero, e.g. "0" or an empty string hides the label.
        if (!displayedList!![position]!![16].isNullOrEmpty() && displayedList!![position]!![16]!!.toDouble() > 0) {
            holder.priceLabel.text = FontIconCodec.shiftCharsUp("${fileController.formatMoney(displayedList!![position]!![16]!!.toDouble())}Ks")
            holder.priceLabel.visibility = View.VISIBLE
        } else {
            holder.priceLabel.visibility = View.GONE
        }
        if (!listMode) {
            holder.imageView.visibility = View.VISIBLE
            // In grid mode, with no image name in element 5, element 3 decides: below 1 the image
            // is hidden, otherwise a bitmap reading that number with a percent sign fills it, e.g.
            // 20 shows "20%".
            if (displayedList!![position]!![5]!!.trim().isEmpty()) {
                if (displayedList!![position]!![3]!!.toInt() < 1) {
                    holder.imageView.visibility = View.GONE
                } else {
                    val bitmap = fileController.createMultiIconBitmap(activity!!, "${displayedList!![position]!![3]!!}%",
                            holder.imageSize[0], holder.imageSize[1],
                            resources.getColor(R.color.color_promo_icon_bg))
                    holder.imageView.setImageBitmap(bitmap)
                    holder.imageView.layoutParams.width = holder.imageSize[0]
                    holder.imageView.layoutParams.height = holder.imageSize[1]
                }
            } else {
                ImageLoadTask(activity, fileController).execute(ImageRequest(activity,
                        holder.imageView, "tbl_product",
                        displayedList!![position]!![5], fileController.getLocalImagePath("tbl_product"),
                        displayedList!![position]!![6], "android.widget.RelativeLayout",
                        7))
            }
        } else {
            // In list mode the row's banner image from elements 7 and 8 is used. Without one, the
            // company banner is shown if that option is on and companyInfo has an image name at
            // index 3; otherwise the image is hidden.
            if (displayedList!![position]!![7]!!.trim().isNotEmpty()) {
                holder.imageView.visibility = View.VISIBLE
                ImageLoadTask(activity, fileController).execute(ImageRequest(activity,
                        holder.imageView, "tbl_product",
                        displayedList!![position]!![7], fileController.getLocalImagePath("tbl_product"),
                        displayedList!![position]!![8], "android.widget.RelativeLayout",
                        5, R.drawable.ic_default_banner))
            } else {
                if (resources.getBoolean(R.bool.isShowDefaultBanner)) {
                    if (companyInfo!![3]!!.trim().isNotEmpty()) {
                        holder.imageView.visibility = View.VISIBLE
                        ImageLoadTask(activity, fileController).execute(ImageRequest(activity,
                                holder.imageView, "tbl_company",
                                companyInfo!![3], fileController.getLocalImagePath("tbl_company"),
                                companyInfo!![5], "android.widget.RelativeLayout",
                                5, R.drawable.ic_default_banner))
                    } else {
                        holder.imageView.visibility = View.GONE
                    }
                } else {
                    holder.imageView.visibility = View.GONE
                }
            }

            val layoutParams = holder.rootLayout.layoutParams as RecyclerView.LayoutParams
            // Only the last row of the full productList gets a bottom margin, so earlier pages
            // keep zero bottom margin even when they end the current list.
            if (position == productList!!.size - 1) {
                layoutParams.bottomMargin = padding
            } else {
                layoutParams.bottomMargin = 0
            }
        }

        //applying favorite icon
        fileController.setFavoriteLabelSize(holder.favLabel, displayedList!![position]!![14]!!.toInt(), 26f)
    }

    /**
     * When every row is shown it stops and leaves noMoreData true. Otherwise it appends a null
     * placeholder and, two seconds later, swaps it for the next batch.
     */
    private fun loadMoreItems() {
        if (displayedList!!.size == productList!!.size) {
            noMoreData = true
            return
        }
        displayedList!!.add(null)
        customAdapter.notifyItemInserted(displayedList!!.size - 1)
        // The runnable re-checks displayedList, which may have been cleared by then, and clears
        // noMoreData only after adding rows so the next scroll can load again.
        moreDataRunnable = Runnable {
            if (displayedList == null) return@Runnable
            // Remove loading item
            displayedList!!.removeAt(displayedList!!.size - 1)
            val scrollPosition = displayedList!!.size
            customAdapter.notifyItemRemoved(scrollPosition)
            // Example: 4 rows plus the placeholder become 4, loadNextBatch(4) adds rows 4 to 7,
            // and 4 inserted rows are reported from position 4.
            val currentSize = scrollPosition
            loadNextBatch(currentSize)
            noMoreData = false
            customAdapter.notifyItemRangeInserted(currentSize, displayedList!!.size - currentSize)
        }.also { uiHandler.removeCallbacks(it) }
        uiHandler.postDelayed(moreDataRunnable!!, 2000)
    }

    /**
     * Appends up to batchSize rows from productList starting at startPointer and stops early at
     * its end. Example: with 10 products, a call with 0 shows rows 0 to 3, and a call with 8 adds
     * only rows 8 and 9. Only the call with 0 gathers details, for all 10 rows.
     */
    private fun loadNextBatch(startPointer: Int) {
        //displayedList are the data which are being currently displayed, including progress-item
        if (displayedList == null) {
            displayedList = Vector()
        }
        var counter = startPointer
        var copyCounter = startPointer
        while (counter < batchSize + copyCounter) {
            if (counter < productList!!.size) {
                displayedList!!.add(productList!![counter])
                if (copyCounter < 1) { // details are only collected on the first batch
                    addDetails(productList!![counter])
                }
            } else {
                break
            }
            counter++
        }
        if (copyCounter < 1) { // first batch: collect the details of the remaining products as well
            counter = displayedList!!.size
            while (counter < productList!!.size) {
                addDetails(productList!![counter])
                counter++
            }
        }
    }

    /**
     * Keeps detailsList aligned with productList by adding a null entry for a null row instead of
     * skipping it.
     */
    private fun addDetails(item: Array<String?>?) {
        if (item == null) {
            detailsList!!.add(null)
        } else {
            detailsList!!.add(fileController.getLocalDatabase().getProductDetails(item[0]!!))
        }
    }

    /**
     * Without companyInfo, or with an empty image name at index 3, the default banner drawable is
     * sized into the banner view; otherwise the company image is loaded from index 3 with index 5.
     */
    private fun loadBanner() {
        if (companyInfo == null) {
            fileController.setBannerSize(findCachedViewById(ResourceIds.mainImgBanner) as ImageView, R.drawable.ic_default_banner, true)
            return
        }
        if (companyInfo!![3]!!.isEmpty()) {
            fileController.setBannerSize(findCachedViewById(ResourceIds.mainImgBanner) as ImageView, R.drawable.ic_default_banner, true)
        } else {
            ImageLoadTask(activity, fileController)
                    .execute(ImageRequest(activity, findCachedViewById(ResourceIds.mainImgBanner) as ImageView?,
                            "tbl_company",
                            companyInfo!![3],
                            fileController.getLocalImagePath("tbl_company"),
                            companyInfo!![5],
                            "android.widget.LinearLayout", 5,
                            R.drawable.ic_default_banner))
        }
    }

    /**
     * Must run after onCreateView because it uses mainRecyclerView.
     */
    private fun setupAdapter() {
        customAdapter = SelectableAdapter(this, this)
        mainRecyclerView.adapter = customAdapter
    }

    /**
     * Shows the filter tag header built from filterTagsMap, or hides it when there is none.
     */
    private fun updateHeader() {
        if (filterTagsMap == null) {
            (findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout).visibility = View.GONE
            return
        }
        val headerView = findCachedViewById(ResourceIds.mainHeaderLlScHolder) as LinearLayout
        headerView.visibility = View.VISIBLE
        // Each tag view carries a Boolean checked state as its tag and an info array under
        // id_item_info whose first element is the tag key.
        val headerList = fileController.buildFilterTagsLayout(true, filterTagsMap!!, object : OnViewClickListener {
            override fun onViewClicked(v: View) {
                val infoArray = (v.getTag(R.id.id_item_info) as Array<String>)
                val isChecked = (v.tag as Boolean)
                // Checking adds the key once and unchecking removes it, so selectedTags never
                // holds duplicates.
                if (isChecked) {
                    if (!selectedTags.contains(infoArray[0])) {
                        selectedTags.add(infoArray[0])
                    }
                } else {
                    selectedTags.remove(infoArray[0])
                }
                if (moreDataRunnable != null) {
                    uiHandler.removeCallbacks(moreDataRunnable!!)
                }
                // The old adapter is detached and any pending page load cancelled before a type-2
                // reload, so no stale rows are bound while the query runs.
                if (::mainRecyclerView.isInitialized) {
                    mainRecyclerView.adapter = null
                }
                noMoreData = false
                showProgress()
                val task = ProductLoadTask()
                task.execute(2)
            }
        }, 2, 0.0f, false)
        (findCachedViewById(ResourceIds.mainHeaderScroll) as HorizontalScrollView).removeAllViews()
        (findCachedViewById(ResourceIds.mainHeaderScroll) as HorizontalScrollView).addView(headerList)
    }

    /**
     * Matches request code 11 from openItemDetail. The returned rows replace productList, and
     * those within the displayed range replace their displayedList entries in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 11) {
            if (data != null) {
                val utbaIntentInfo = data.getParcelableExtra<UTBAIntentInfo>(resources.getString(R.string.intentExtraUTBAInfo))!!
                if (utbaIntentInfo.primaryArrays != null) {
                    val size = utbaIntentInfo.primaryArrays!!.size
                    productList = Vector()
                    for (index in 0 until size) {
                        productList!!.add(utbaIntentInfo.primaryArrays!![index])
                        // Inserting at index and then removing index + 1 swaps the entry without
                        // changing the size, e.g. with 4 rows shown only indexes 0 to 3 are
                        // replaced.
                        if (index < displayedList!!.size) {
                            displayedList!!.insertElementAt(utbaIntentInfo.primaryArrays!![index], index) /*Changing original value*/
                            displayedList!!.removeAt(index + 1) /*removing duplicated item*/
                        }
                    }
                }
            }
            if (::customAdapter.isInitialized) {
                customAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only stores the title; onViewCreated applies it, so it takes effect when called before the
     * view is created.
     */
    fun resetSearch(search: String?) {
        title = search
    }

    /**
     * Called from onDestroyView so later lookups search the new view tree.
     */
    fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    // looks a view up in the fragment's layout once and keeps it for later calls
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cached = viewCache!![id]
        // A null entry is looked up again on each call, so only views that were found are reused,
        // and nothing is found while the fragment has no view.
        if (cached == null) {
            val root = this.view ?: return null
            cached = root.findViewById<View>(id)
            viewCache!![id] = cached
        }
        return cached
    }
}
