/*
 * Shows the detail screen for one article or product described by a string array in the fragment
 * arguments, whose last element names the source table. onCreate reads that array and its flags,
 * and for products also fetches the basket entry. onCreateView fills the banner, the favourite and
 * order controls and the title block; onViewCreated then loads detail rows from the local database
 * after a short delay and attaches a reverse-ordered list. The fragment is its own list data
 * source: each row becomes a card with an optional video web view and image, preceded by a map
 * entry when the item has coordinates. Toggling the favourite and adding to the order write to the
 * local database and refresh the visible state.
 */
package com.sm3.utba.uiV1

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.webview.FullscreenChromeClient
import app.webview.IntentWebViewClient
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.map.ShowCustomItemLocation

class ArticleDetailFragment4 : Fragment(), DataSource, ItemEventListener {
    /**
     * Helper from MDApplication that supplies the local database, image paths, layout sizes, the
     * screen size and typefaces used throughout.
     */
    private lateinit var fileController: AppHelper
    /**
     * Argument array read by fixed index: [0] item id, [10] layout flag, [12] and [13] latitude
     * and longitude, [14] favourite flag, last element table name. toggleFavourite rewrites [14]
     * in place.
     */
    private lateinit var favInfo: Array<String?>
    /**
     * Stays null until the delayed block in loadRows fills it, so getCount2 reports 0 before then.
     */
    private var rows: Array<Array<String?>?>? = null
    /**
     * Basket row for this product, or null if none exists: [0] is the basket id and [2] the count
     * as text.
     */
    private var orderInfo: Array<String?>? = null
    private lateinit var recyclerView: RecyclerView
    private var padding = 0
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Index of the last favInfo element, the table name that selects article or product handling.
     */
    private var tableIndex = 0
    /**
     * True when favInfo[10] is 0. It picks which of the two web views shows the video and which
     * sides of the image get padding.
     */
    private var reversed = false
    /**
     * When true, list position 0 is a map entry and content rows start at position 1.
     */
    private var hasHeader = false
    /**
     * Defaults to true, so the order block stays hidden unless the arguments explicitly say
     * otherwise.
     */
    private var hideOrder = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // activity!! requires the fragment to be attached when onCreate runs.
        fileController = MDApplication.getDatabaseFor(activity!!)
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        val screenSize  = fileController.getScreenSize()
        screenWidth = screenSize[0]
        screenHeight = screenSize[1]

        if (arguments != null) {
            val args: Bundle = arguments!!
            favInfo = args.getStringArray(resources.getString(R.string.intentExtraArticleInfo))!!
            // Non-numeric text in favInfo[10], [12] or [13] throws here. For example, "0" in
            // favInfo[10] sets reversed to true.
            reversed = (Integer.parseInt(favInfo[10]!!) == 0)
            // Both coordinates must be above zero. For example, "16.8" and "96.1" give true, while
            // "0" or any negative value in either gives false.
            hasHeader = java.lang.Double.parseDouble(favInfo[12]!!) > 0.0 && java.lang.Double.parseDouble(favInfo[13]!!) > 0.0
            hideOrder = arguments!!.getBoolean(resources.getString(R.string.intentExtraIsHideProductOrder))
            tableIndex = favInfo.size - 1
        }

        // Order info is looked up only for products. For articles orderInfo stays null, and
        // setupBanner hides the order block.
        if (favInfo[tableIndex]!! == "tbl_product") {
            orderInfo = fileController.localDatabase.getBasketItem(favInfo[0]!!)
        }

    }

    /**
     * Returns the position itself, so every position gets its own view type value.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Adds one slot for the map entry. For example, 3 rows with a header give 4 items, while
     * without coordinates they give 3.
     */
    override fun getCount2(): Int {
        if (rows != null) {
            return if (hasHeader) rows!!.size + 1 else rows!!.size
        }
        return 0
    }

    /**
     * Every view type inflates the same item layout. The holder's init then sets up both web
     * views.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val itemLayoutView = layoutInflater.inflate(R.layout.detail_list_item, parent, false)
        return DetailViewHolder(itemLayoutView)
    }

    override fun onItemEvent(
        position: Int,
        eventValue: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ) {
        // no - op
    }

    override fun onItemLongEvent(
        position: Int,
        eventValue: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean {
        return false
    }

    /**
     * Binds either the map entry at position 0 (when hasHeader) or a content row, then sets
     * paddings based on where the row sits among its neighbours.
     */
    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        // Shifts past the map entry. With a header, positions 1, 2, 3 map to rows 0, 1, 2.
        val rowIndex = if (hasHeader) position - 1 else position
        val viewHolder = holder as DetailViewHolder
        val bgColor: Int
        //// Decide item background color
        if (Build.VERSION.SDK_INT >= 23) { //// Marshmallow
            // favInfo[14] equal to 1 picks the favourite colour. Below API 23, the older
            // Resources.getColor is used instead.
            bgColor = if (Integer.parseInt(favInfo[14]!!) == 1) ContextCompat.getColor(activity!!, R.color.color_favourite)
            else ContextCompat.getColor(activity!!, R.color.color_article_item)
        } else { //// Pre-Marshmallow
            bgColor = if (Integer.parseInt(favInfo[14]!!) == 1) resources.getColor(R.color.color_favourite)
            else resources.getColor(R.color.color_article_item)
        }
        // The whole list is recoloured on each bind, so the notifyDataSetChanged in
        // toggleFavourite applies the new colour.
        recyclerView.setBackgroundColor(bgColor)

        //// Load detail item views
        if (hasHeader && position == 0) {
            //// Load map view & no others
            viewHolder.locationImage.setVisibility(View.VISIBLE)
            viewHolder.webView1.setVisibility(View.GONE)
            viewHolder.webView2.setVisibility(View.GONE)
            viewHolder.imageView.setVisibility(View.GONE)
        } else {
            // A null row returns early and leaves the holder as it was last bound.
            val currRow = rows!![rowIndex] ?: return
            //// Build video html
            val videoUrl = currRow[8]!!
            // Built from currRow[2], the id extracted from the URL in currRow[8] and the reversed
            // flag. An empty result means this row has no video.
            val videoHtml = fileController.buildYoutubeHtml(currRow[2]!!, fileController.extractVideoId(videoUrl),
                reversed, videoUrl, "Anycall")
            //// Build image path
            val imageTable = if (favInfo[tableIndex]!! == "tbl_article") "tbl_article_attach" else "tbl_product_attach"
            // Images live in a per-row folder. For example, if currRow[1] is "12", the path is the
            // table's image directory followed by "12/".
            val imagePath = (fileController.getLocalImagePath(imageTable) + currRow[1]) + "/"

            //// Load detail item UI views
            viewHolder.locationImage.setVisibility(View.GONE)
            // Without a video, both web views are hidden and the card shows only the image, if one
            // exists.
            if (videoHtml.isEmpty()) {
                viewHolder.webView1.setVisibility(View.GONE)
                viewHolder.webView2.setVisibility(View.GONE)
            } else {
                // When reversed, webView2 carries the video and webView1 is hidden; otherwise the
                // roles are swapped.
                val (topView, bottomView) = if (reversed) viewHolder.webView2 to viewHolder.webView1
                else viewHolder.webView1 to viewHolder.webView2
                bottomView.setVisibility(View.GONE)
                topView.setVisibility(View.VISIBLE)
                topView.loadDataWithBaseURL("", videoHtml, resources.getString(R.string.htmlMimeType),
                    resources.getString(R.string.htmlEncoding), "")
                // Scale is itemHeight times the truncated x scale. For example, with itemHeight
                // 270 and scaleX 1.0 it is 270.
                topView.setInitialScale(viewHolder.itemHeight * viewHolder.webView1.getScaleX().toInt())
            }
            // currRow[4] is the remote image reference. When it is null or empty, the image view
            // is hidden.
            if (currRow[4].isNullOrEmpty()) {
                viewHolder.imageView.setVisibility(View.GONE)
            } else {
                //// Load image from local storage with resizing
                val subImageSize = fileController.calculateLayoutSize(2)
                // The local copy at imagePath plus currRow[7] is shown at once, resized, with the
                // default logo when no bitmap loads. The asynchronous request below then loads
                // from currRow[4].
                val subImageBitmap = fileController.loadBitmapFromFile(imagePath + currRow[7]!!, subImageSize)
                if (subImageBitmap != null) viewHolder.imageView.setImageBitmap(subImageBitmap)
                else viewHolder.imageView.setImageResource(R.mipmap.ic_default_logo)
                viewHolder.imageView.getLayoutParams().width = subImageSize[0]
                viewHolder.imageView.getLayoutParams().height = subImageSize[1]
                viewHolder.imageView.setVisibility(View.VISIBLE)
                //// Then start to load image from specified url
                val subImageRequest = ImageRequest(activity, viewHolder.imageView, imageTable, currRow[4],
                    imagePath, currRow[5], "android.support.constraint.ConstraintLayout", 4)
                // Runs in the background and updates imageView when it finishes, possibly after
                // the holder has been rebound.
                ImageLoadTask(activity, fileController).execute(subImageRequest)
            }

            //// Size & hide/show subview when each item is attached by views at neighbour
            //// last item, first item, etc
            if (rowIndex == 0) { //// The first content item
                // The first content row gets top padding only when a map entry precedes it, and
                // bottom padding only when it is also the last item. A single row without a header
                // is position 0 and the last item, so it gets bottom padding only.
                viewHolder.cardLayout.setPadding(0, if (hasHeader) padding else 0, 0, if (position == getCount2() - 1) padding else 0)
                if (viewHolder.imageView.getVisibility() == View.VISIBLE) {
                    if (videoHtml.isEmpty() && reversed)
                        viewHolder.imageView.setPadding(padding, 0, padding, padding)
                    else viewHolder.imageView.setPadding(padding, 0, padding, 0)
                }
            } else if (position == getCount2() - 1) { //// The last content item
                // The last content row always gets bottom card padding. Its image gets top padding
                // only when there is no video and the layout is not reversed.
                viewHolder.cardLayout.setPadding(0, 0, 0, padding)
                if (viewHolder.imageView.getVisibility() == View.VISIBLE) {
                    if (videoHtml.isEmpty() && !reversed)
                        viewHolder.imageView.setPadding(padding, padding, padding, 0)
                    else viewHolder.imageView.setPadding(padding, 0, padding, 0)
                }
            } else { //// Fill padding for normal items
                // Middle rows: without a video, the image is padded toward the bottom when
                // reversed and toward the top otherwise. With a video, it gets side padding only.
                if (viewHolder.imageView.getVisibility() == View.VISIBLE) {
                    if (videoHtml.isEmpty()) {
                        if (reversed)
                            viewHolder.imageView.setPadding(padding, 0, padding, padding)
                        else viewHolder.imageView.setPadding(padding, padding, padding, 0)
                    } else viewHolder.imageView.setPadding(padding, 0, padding, 0)
                }
            }
        }

    }

    /**
     * Banner and title depend only on favInfo and orderInfo from onCreate. The rows list is filled
     * later, in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView =  inflater.inflate(R.layout.article_detail_fragment, container, false)
        setupBanner(rootView)
        setupTitle(rootView)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rows are loaded only once the view exists, because loadRows needs it to find the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadRows(view)
    }

    /**
     * Sets the banner image, then either hides the floating block or sets up the favourite label
     * and the order block.
     */
    private fun setupBanner(rootView: View) {
        /// Setup banner
        val bannerView = rootView.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
        if (favInfo[7].isNullOrEmpty()) {
            bannerView.setVisibility(View.GONE)
        } else {
            bannerView.setVisibility(View.VISIBLE)
            // The banner loads asynchronously from favInfo[7] into the table's local image
            // directory using favInfo[8], with the default banner drawable as fallback.
            val backupRequest = ImageRequest(activity, bannerView, favInfo[tableIndex]!!, favInfo[7],
                fileController.getLocalImagePath(favInfo[tableIndex]!!), favInfo[8], "android.widget.RelativeLayout",
                5, R.drawable.ic_default_banner)
            ImageLoadTask(activity, fileController).execute(backupRequest)
        }
        //// Setup favourite label
        //// A special check for Anycall
        //// If Anycall, don't setup label
        if ("Anycall" == resources.getString(R.string.utbaYICTFBuildVariant)) {
            // For this build variant, the floating block is hidden, and neither the favourite
            // listener nor the order block is set up.
            rootView.findViewById<View>(R.id.ArticleDetailLlFloating).setVisibility(View.GONE)
        } else {
            val lblFav = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)
            // Below API 26, the labels are given the helper's zawgyiTypeface.
            if (Build.VERSION.SDK_INT < 26) {
                lblFav.setTypeface(fileController.zawgyiTypeface)
            }
            // Each tap calls toggleFavourite, which flips favInfo[14] and writes the new value to
            // the database.
            lblFav.setOnClickListener { v -> toggleFavourite(rootView) }
            val args = arguments!!
            // The intentExtraIsNeedHideItem argument hides only the favourite label. Its listener
            // is still attached.
            if (args.getBoolean(resources.getString(R.string.intentExtraIsNeedHideItem))) {
                lblFav.setVisibility(View.GONE)
            } else {
                lblFav.setVisibility(View.VISIBLE)
                // Icon text and style follow favInfo[14]: 1 selects the favourite icon, and any
                // other number selects the unfavourite icon.
                fileController.styleFavoriteLabel(lblFav, favInfo[14]!!.toInt(), resources.getString(if (favInfo[14]!!.toInt() == 1) R.string.favouriteIcon else R.string.unfavouriteIcon))
            }

            // Only products get an order block; articles have it hidden.
            if (favInfo[tableIndex] == "tbl_product") {
                setupOrder(rootView)
            } else
                rootView.findViewById<View>(R.id.ArticleDetailFragmentRlOrder).setVisibility(View.GONE)
        }
    }

    /**
     * Fills the title area: a logo or promo badge, the title, and the date positioned below
     * whichever of promo or title is shown.
     */
    private fun setupTitle(rootView: View) {
        // Promo size = 1 for all device
        val rootTitleView = rootView.findViewById<View>(R.id.ContentArticleDetailFragTitleV)
        rootTitleView.setBackgroundColor(resources.getColor(R.color.color_article_item))
        val titleWebView = rootView.findViewById<WebView>(R.id.ArticleTitleWebVBdText)
        titleWebView.setVisibility(View.GONE)
        val promoSize = fileController.calculateLayoutSize(1)
        val titleLogoView = rootView.findViewById<ImageView>(R.id.ArticleTitleImgLogo)
        val promoView = rootView.findViewById<RelativeLayout>(R.id.ArticleTitleRlPromo)
        val lblPromoView = rootView.findViewById<TextView>(R.id.ArticleTitleLblPromo)
        // The promo container takes the size from calculateLayoutSize(1), and the logo below uses
        // the same size.
        promoView.layoutParams.width = promoSize[0]
        promoView.layoutParams.height = promoSize[1]
        // Article rows hold the title at 3 and the promo at 4, product rows one field earlier.
        val shift = if (favInfo[tableIndex] == "tbl_article") 1 else 0
        // Display image if image exists,
        // else display promo if promo exists
        if (favInfo[5]!!.trim().isEmpty()) {
            // No image provided
            if (Integer.parseInt(favInfo[3 + shift]!!) < 1)
                titleLogoView.setVisibility(View.GONE)
            else {
                // With no image, the promo value is drawn as a bitmap. For example, "15" becomes
                // "15%" in the logo view.
                titleLogoView.setImageBitmap(fileController.createMultiIconBitmap(activity!!, favInfo[3 + shift]!! + "%",
                    promoSize[0], promoSize[1], resources.getColor(R.color.color_promo_icon_bg)))
                titleLogoView.layoutParams.width = promoSize[0]
                titleLogoView.layoutParams.height = promoSize[1]
            }
            // In the no-image branch, the promo container is always hidden because the logo
            // already shows the promo.
            promoView.setVisibility(View.GONE)
        } else {
            // Image provided on server side
            titleLogoView.setImageResource(R.mipmap.ic_default_logo)
            // The default logo stays visible until the asynchronous load from favInfo[5] replaces
            // it.
            titleLogoView.setAdjustViewBounds(true)
            titleLogoView.layoutParams.width = promoSize[0]
            titleLogoView.layoutParams.height = promoSize[1]
            //// Then start to load image from specified url
            val backupRequest = ImageRequest(activity, titleLogoView, favInfo[tableIndex]!!, favInfo[5],
                fileController.getLocalImagePath(favInfo[tableIndex]!!), favInfo[6], "android.widget.RelativeLayout", 1)
            // The image loads from favInfo[5] into the table's local image directory, with
            // favInfo[6] passed along.
            ImageLoadTask(activity, fileController).execute(backupRequest)
            //// Display promo if exists on server
            if (Integer.parseInt(favInfo[3 + shift]!!) < 1) {
                promoView.setVisibility(View.GONE)
            } else {
                promoView.setVisibility(View.VISIBLE)
                // A promo value of 1 or more appears as the label text with "%" appended.
                lblPromoView.setText(FontIconCodec.shiftCharsUp(favInfo[3 + shift] + '%'))
            }
        }
        //// Setup title label
        val lblTitle = rootView.findViewById<TextView>(R.id.ArticleTitleLblTitle)
        // With shift, the title comes from favInfo[3] for articles and favInfo[2] for products.
        lblTitle.text = FontIconCodec.shiftCharsUp(favInfo[2 + shift])
        //// Setup date
        val dateView = rootView.findViewById<TextView>(R.id.ArticleTitleLblDate)
        // The date text is taken from favInfo[11].
        dateView.text = FontIconCodec.shiftCharsUp(favInfo[11])
        val layoutParams = dateView.layoutParams as RelativeLayout.LayoutParams
        // RelativeLayout.LayoutParams.removeRule exists from API 17. Older devices clear the rule
        // with addRule(rule, 0) instead.
        if (Build.VERSION.SDK_INT > 16)
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        else layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        // The date sits under the promo label when it is visible, otherwise under the title.
        if (promoView.getVisibility() == View.VISIBLE)
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleRlPromo)
        else layoutParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)
        //// Assign Zawgyi font for article details labels for API < 26 device
        if (Build.VERSION.SDK_INT < 26) {
            lblTitle.setTypeface(fileController.zawgyiTypeface)
            lblPromoView.setTypeface(fileController.zawgyiTypeface)
            val lblUpToView = rootView.findViewById<TextView>(R.id.ArticleTitleLblUpTo)
            lblUpToView.setTypeface(fileController.zawgyiTypeface)
            dateView.setTypeface(fileController.zawgyiTypeface)
        }
    }

    /**
     * Rows are read 100 ms after the view is created on a Handler of the current thread. Then the
     * list is attached.
     */
    private fun loadRows(view: View) {
        //// Load rows
        Handler().postDelayed( {
            // Uses the same last element as tableIndex. Articles and products read detail rows
            // from different queries.
            rows = if (favInfo[favInfo.size - 1] == "tbl_article") {
                fileController.localDatabase.getArticleDetailRows(favInfo[0]!!)
            } else {
                fileController.localDatabase.getProductDetails(favInfo[0]!!)
            }
            // recyclerView is assigned only here, so bindViewHolder, which uses it, cannot run
            // before this block.
            setupRecyclerView(view)
        }, 100)
    }

    /**
     * Wires the order label, shows the current basket count if any, and shows or hides the whole
     * order block according to hideOrder.
     */
    private fun setupOrder(rootView: View) {
        val lblOrder = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblOrder)
        val lblOrderCount = rootView.findViewById<TextView>(R.id.ArticleDetailFragmentLblOrderCount)
        //// Order listener
        lblOrder.setOnClickListener { updateOrderCount() }
        //// Setup order label font style
        if (Build.VERSION.SDK_INT < 26) {
            lblOrder.setTypeface(fileController.zawgyiTypeface)
            lblOrderCount.setTypeface(fileController.zawgyiTypeface)
        }
        //// Setup order count
        if (orderInfo != null) {
            // The count is read from orderInfo[2] of the basket row fetched in onCreate.
            lblOrderCount.text = FontIconCodec.shiftCharsUp(orderInfo!![2])
            lblOrderCount.visibility = View.VISIBLE
        } else
            lblOrderCount.visibility = View.GONE
        //// Setup product order if enabled
        if (hideOrder) {
            // The listener and count stay set even when the block is hidden.
            rootView.findViewById<View>(R.id.ArticleDetailFragmentRlOrder).setVisibility(View.GONE)
        }
        else {
            rootView.findViewById<View>(R.id.ArticleDetailFragmentRlOrder).setVisibility(View.VISIBLE)
        }
    }

    /**
     * The list uses this fragment both as the data source and as the item event listener for
     * SelectableAdapter.
     */
    private fun setupRecyclerView(rootView: View) {
        //// Setup detail content
        val layoutManager = LinearLayoutManager(activity)
        // With a reversed layout, position 0 is drawn at the bottom and later positions stack
        // above it.
        layoutManager.setReverseLayout(true)
        recyclerView = rootView.findViewById(R.id.ContentArticleDetailFragRcV)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        // Setting the adapter starts binding, which calls getCount2 and bindViewHolder against the
        // rows just loaded.
        recyclerView.setAdapter(SelectableAdapter(this, this))
    }

    /**
     * Flips the flag, for example "1" to 0 or "0" to 1, stores it in the table named by favInfo,
     * then restyles the label and rebinds the list so the background colour changes.
     */
    private fun toggleFavourite(rootView: View) {
        //// Toggle favourite
        val newFavValue = if (Integer.parseInt(favInfo[14]!!) == 1) 0 else 1
        if (favInfo[tableIndex] == "tbl_article")
            fileController.localDatabase.setArticleFavourite(newFavValue, favInfo[0]!!)
        else {
            fileController.localDatabase.setProductFavourite(newFavValue, favInfo[0]!!)
        }
        // Keeping favInfo[14] in step with the database lets the next toggle and the next bind
        // read the new value.
        favInfo[14] = Integer.toString(newFavValue)
        // The label is found again through rootView, the view passed in when the click listener
        // was attached.
        fileController.styleFavoriteLabel(rootView.findViewById(R.id.ArticleDetailFragmentLblFav), newFavValue, resources.getString(if (newFavValue == 1) R.string.favouriteIcon else R.string.unfavouriteIcon))
        //// Reload changes to listview
        val contentRecyclerView: RecyclerView = rootView.findViewById<RecyclerView>(R.id.ContentArticleDetailFragRcV)
        (contentRecyclerView.adapter as SelectableAdapter).notifyDataSetChanged()
    }

    /**
     * Adds one unit to the basket. For example, a stored count "3" is written as "4", and a
     * missing entry is inserted with count "1".
     */
    private fun updateOrderCount() {
        //// Case 1: Order exists
        //// Increment order count
        if (orderInfo != null) {
            // Update
            val basketCount = Integer.parseInt(orderInfo!![2]!!) + 1
            // The new count is written by the basket row id, not the item id.
            fileController.localDatabase.updateBasketQuantity("tbl_order_basket", orderInfo!![0]!!, basketCount.toString())
        }
        //// Case 2: Order didn't exists
        //// Create new order
        else {
            // A new basket entry starts with a count of "1", using the item id, favInfo[3],
            // favInfo[16] and the currency in favInfo[17].
            fileController.localDatabase.insertOrderBasket(arrayOf(favInfo[0], favInfo[3], favInfo[16], "1", favInfo[17]), false)
        }

        //// Reload order information
        orderInfo = fileController.localDatabase.getBasketItem(favInfo[0]!!)
        // requireView throws if the fragment has no view. Here it runs only from the order label's
        // click.
        val lblOrderCount = requireView().findViewById<TextView>(R.id.ArticleDetailFragmentLblOrderCount)
        if (orderInfo != null) {
            lblOrderCount.text = FontIconCodec.shiftCharsUp(orderInfo!![2])
            lblOrderCount.visibility = View.VISIBLE
        } else {
            lblOrderCount.visibility = View.GONE
        }
    }

    /**
     * Opens the map screen for this single item, centred on favInfo[12] and favInfo[13].
     */
    private fun openLocationMap() {
        //// Extract intent required information
        val locationMap = Intent(activity, ShowCustomItemLocation::class.java)
        locationMap.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
        locationMap.putExtra(resources.getString(R.string.intentExtraCurLat), java.lang.Double.parseDouble(favInfo[12]!!))
        locationMap.putExtra(resources.getString(R.string.intentExtraCurLng), java.lang.Double.parseDouble(favInfo[13]!!))
        locationMap.putExtra(resources.getString(R.string.intentExtraDefaultMapIcon), R.mipmap.ic_default_logo)
        locationMap.putExtra(resources.getString(R.string.intentExtraItemCount), 1)
        // The item-prefix key ending in "0" holds id, title, coordinates and image path. The title
        // index is 3 for articles and 2 for products, matching setupTitle.
        locationMap.putExtra(resources.getString(R.string.intentExtraItemPrefix) + '0', arrayOf(favInfo[0], favInfo[if (favInfo[tableIndex] == "tbl_article") 3 else 2], favInfo[12], favInfo[13], fileController.getLocalImagePath(favInfo[tableIndex]!!) + favInfo[6]))
        startActivity(locationMap)
    }

    /**
     * An inner class, so that its init can read the fragment's fileController, padding, screen
     * size and activity.
     */
    private inner class DetailViewHolder(itemLayoutView: View) : ClickableViewHolder(itemLayoutView) {
        var cardLayout = itemLayoutView.findViewById<ConstraintLayout>(R.id.DetailListItemCLMain)!!
        var locationImage: ImageView = itemLayoutView.findViewById<ImageView>(R.id.DetailListItemImgLoc)!!
        var webView1 = itemLayoutView.findViewById<WebView>(R.id.DetailListItemWebV1)!!
        var webView2 = itemLayoutView.findViewById<WebView>(R.id.DetailListItemWebV2)!!
        var imageView = itemLayoutView.findViewById<ImageView>(R.id.DetailListItemImgV)!!
        var itemHeight = 0

        /**
         * itemHeight is the rounded-up scaled density times 90. For example, density 2.5 rounds to
         * 3, giving 270.
         */
        init {
            //// Setup all webviews
            itemHeight = Math.ceil(fileController.getScaledDensity().toDouble()).toInt() * 90
            //// We use same height for both view don't need to distinguish
            webView1.setBackgroundColor(Color.TRANSPARENT)
            webView1.setVerticalScrollBarEnabled(false)
            webView1.setVerticalFadingEdgeEnabled(false)
            webView1.setHorizontalScrollBarEnabled(false)
            webView1.setHorizontalFadingEdgeEnabled(false)
            // The layout params cast assumes the web views sit directly in a ConstraintLayout. The
            // side margins equal the fragment's padding.
            val webViewParams = webView1.layoutParams as ConstraintLayout.LayoutParams
            webViewParams.setMargins(padding, 0, padding, 0)
            val settings1 = webView1.settings
            settings1.setDefaultTextEncodingName("utf-8")
            // JavaScript is enabled so the generated video HTML can run. Links go through
            // IntentWebViewClient, and fullscreen video goes through FullscreenChromeClient.
            settings1.javaScriptEnabled = true
            //// Open hyperlink from this app
            webView1.setWebViewClient(IntentWebViewClient(activity!!))
            //// Open video in fullscreen mode
            webView1.setWebChromeClient(FullscreenChromeClient(activity!!, screenWidth, screenHeight))
            // webView2 below gets exactly the same setup, so either view can serve as the top one
            // chosen in bindViewHolder.
            settings1.pluginState = WebSettings.PluginState.ON
            //// End of setup webView1
            webView2.setBackgroundColor(Color.TRANSPARENT)
            webView2.setVerticalScrollBarEnabled(false)
            webView2.setVerticalFadingEdgeEnabled(false)
            webView2.setHorizontalScrollBarEnabled(false)
            webView2.setHorizontalFadingEdgeEnabled(false)
            val webViewParams2 = webView2.layoutParams as ConstraintLayout.LayoutParams
            webViewParams2.setMargins(padding, 0, padding, 0)
            val settings2 = webView2.settings
            settings2.setDefaultTextEncodingName("utf-8")
            settings2.javaScriptEnabled = true
            //// Open hyperlink from this app
            webView2.setWebViewClient(IntentWebViewClient(activity!!))
            //// Open video in fullscreen mode
            webView2.setWebChromeClient(FullscreenChromeClient(activity!!, screenWidth, screenHeight))
            settings2.pluginState = WebSettings.PluginState.ON
            //// Assign click listener to location image
            locationImage.setOnClickListener { openLocationMap() }
        }
    }
}
