/*
 * Shows one product's detail screen: a banner, a title block with logo, promotion, price and date,
 * action labels for favourite, basket and tags, and a list of attached rows loaded from the local
 * database. onCreate reads the product array and flags from the arguments along with the current
 * basket row, and onCreateView binds the banner and title. onViewCreated posts a delayed load of
 * the rows and then attaches a SelectableAdapter, for which this fragment is both data source and
 * event listener. The adapter calls getCount2, createViewHolder and bindViewHolder, which turn
 * each row into generated HTML in a web view plus an icon, with an optional leading map row.
 * Favourite and basket taps write to the local database and refresh their labels in place.
 */
package com.sm3.utba.uiV1

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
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

class ArticleDetailFragment5 : Fragment(), DataSource, ItemEventListener {
    /**
     * Basket row for this product, or null when it is not in the basket; index 0 is passed as the
     * row key and index 2 holds the quantity as text.
     */
    private var orderRow: Array<String?>? = null
    /**
     * Detail rows for the product, filled only by the delayed load in loadListItems; while it is
     * null getCount2 reports zero rows.
     */
    private var listItems: Array<Array<String?>?>? = null
    private var tagsByItem: String? = null
    /**
     * String array taken from the fragment arguments in onCreate; its indices are read all over
     * the class, and index 14 is rewritten in memory by toggleFavourite.
     */
    private lateinit var productInfo: Array<String?>
    private var companyInfo: Array<String>? = null
    /**
     * Assigned in setupRecyclerView; DetailItemViewHolder reads it in its init, so no holder may
     * be created before that method has run.
     */
    private lateinit var mainAppBarRecyclerView: RecyclerView
    private var listPadding = 0
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * True when productInfo[10] parses to 0; it chooses which of the two web views shows each
     * row's HTML and how icon padding is placed.
     */
    private var isLeftSide = false
    /**
     * True only when productInfo[12] and productInfo[13] are both greater than zero; it adds a
     * leading map row to the list.
     */
    private var hasMapLocation = false
    /**
     * Defaults to true, so the basket block stays hidden unless the arguments set the flag to
     * false.
     */
    private var isOrderHidden = true
    private lateinit var mdFileController: AppHelper

    /**
     * Holds one list row: two web views set up the same way, an icon image, a location icon and a
     * fixed height; bindViewHolder shows only the parts a row needs.
     */
    private inner class DetailItemViewHolder(viewParam: View) : ClickableViewHolder(viewParam) {
        private val mainLayout: ConstraintLayout = viewParam.findViewById(R.id.DetailListItemCLMain)
        private val webView1: WebView = viewParam.findViewById(R.id.DetailListItemWebV1)
        private val webView2: WebView = viewParam.findViewById(R.id.DetailListItemWebV2)
        private val iconImage: ImageView = viewParam.findViewById(R.id.DetailListItemImgV)
        /**
         * Computed in init as the scaled density rounded up times 90; for example a density of
         * 2.625 rounds up to 3, giving 270.
         */
        private val itemHeight: Int
        private val locationIcon: ImageView

        init {
            locationIcon = viewParam.findViewById(R.id.DetailListItemImgLoc)
            webView1.setBackgroundColor(0)
            webView1.isVerticalScrollBarEnabled = false
            webView1.isVerticalFadingEdgeEnabled = false
            webView1.isHorizontalScrollBarEnabled = false
            webView1.isHorizontalFadingEdgeEnabled = false
            (webView1.layoutParams as ConstraintLayout.LayoutParams).setMargins(listPadding, 0, listPadding, 0)
            val webViewSettings = webView1.settings
            webViewSettings.defaultTextEncodingName = "utf-8"
            webViewSettings.javaScriptEnabled = true
            // Both web view clients take the hosting activity, so a holder can only be built while
            // the fragment is attached.
            webView1.webViewClient = IntentWebViewClient(activity!!)
            webView1.webChromeClient = FullscreenChromeClient(activity!!, screenWidth, screenHeight)
            webViewSettings.pluginState = WebSettings.PluginState.ON
            webView2.setBackgroundColor(0)
            webView2.isVerticalScrollBarEnabled = false
            webView2.isVerticalFadingEdgeEnabled = false
            webView2.isHorizontalScrollBarEnabled = false
            webView2.isHorizontalFadingEdgeEnabled = false
            (webView2.layoutParams as ConstraintLayout.LayoutParams).setMargins(listPadding, 0, listPadding, 0)
            val webViewSettings2 = webView2.settings
            webViewSettings2.defaultTextEncodingName = "utf-8"
            webViewSettings2.javaScriptEnabled = true
            webView2.webViewClient = IntentWebViewClient(activity!!)
            webView2.webChromeClient = FullscreenChromeClient(activity!!, screenWidth, screenHeight)
            webViewSettings2.pluginState = WebSettings.PluginState.ON
            // The icon is shown only on the map row, so this listener opens the map for the single
            // product position.
            locationIcon.setOnClickListener { openLocationMap() }
            val background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(
                    activity!!, R.color.color_article_item)
            } else {
                resources.getColor(R.color.color_article_item)
            }
            // Runs once for every holder created; it sets the same colour on the shared list each
            // time.
            mainAppBarRecyclerView.setBackgroundColor(background)
            itemHeight = Math.ceil(mdFileController.getScaledDensity().toDouble()).toInt() * 90
        }

        fun getWebView1(): WebView {
            return webView1
        }

        fun getWebView2(): WebView {
            return webView2
        }

        fun getLocationIcon(): ImageView {
            return locationIcon
        }

        fun getIconImage(): ImageView {
            return iconImage
        }

        fun getMainLayout(): ConstraintLayout {
            return mainLayout
        }

        fun getItemHeight(): Int {
            return itemHeight
        }
    }

    /**
     * Opens the tag-based article list, passing the product title, the tag string and the company
     * info from the arguments. It is wired only when tagsByItem is non-null, which keeps the
     * non-null assertion below valid.
     */
    private fun openTagsList(v: View) {
        val intent = Intent(activity, ArticleListByTags::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraArticlePhotoPrefix), productInfo[2])
        intent.putExtra(resources.getString(R.string.intentExtraTagsByItem), tagsByItem!!)
        intent.putExtra(resources.getString(R.string.intentExtraCompanyInfo), companyInfo)
        startActivity(intent)
    }

    /**
     * Adds one unit of this product to the basket. An existing row's quantity is parsed and
     * incremented, e.g. "2" becomes "3"; otherwise a new row is inserted with quantity "1". The
     * row is then read back so the count label shows what the database holds.
     */
    private fun updateOrderCount() {
        if (orderRow != null) {
            // Throws if the stored quantity is not a plain integer.
            val iCount = Integer.parseInt(orderRow!![2]!!) + 1
            mdFileController.localDatabase.updateBasketQuantity("tbl_order_basket", orderRow!![0]!!, iCount.toString())
        } else {
            // A new basket row is built from product id, promotion value, price, quantity "1" and
            // productInfo[17], in that order.
            val saveOrder = arrayOf(productInfo[0], productInfo[3], productInfo[16], "1", productInfo[17])
            mdFileController.localDatabase.insertOrderBasket(saveOrder, false)
        }
        orderRow = mdFileController.localDatabase.getBasketItem(productInfo[0]!!)
        // requireView is used because this runs from a click on the fragment's own view, so a view
        // must exist at that time.
        val lblOrderCount = requireView().findViewById<TextView>(R.id.ArticleDetailFragmentLblOrderCount)
        if (orderRow != null) {
            // The quantity text goes through FontIconCodec.shiftCharsUp before display, like every
            // other text label in this class.
            lblOrderCount.text = FontIconCodec.shiftCharsUp(orderRow!![2])
            lblOrderCount.visibility = View.VISIBLE
        } else {
            lblOrderCount.visibility = View.GONE
        }
    }

    /**
     * Opens a map screen for exactly one point: item count 1, and a single point array stored
     * under the item key prefix followed by "0". The point holds id, title, the two coordinate
     * strings and a local image path joined with productInfo[6].
     */
    private fun openLocationMap() {
        val intent = Intent(activity, ShowCustomItemLocation::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraIsUseSingleIcon), true)
        // Parsed as Double here, so a non-numeric value throws; hasMapLocation was computed from
        // the same fields, so this path is reachable only when both are positive numbers.
        intent.putExtra(resources.getString(R.string.intentExtraCurLat), productInfo[12]!!.toDouble())
        intent.putExtra(resources.getString(R.string.intentExtraCurLng), productInfo[13]!!.toDouble())
        intent.putExtra(resources.getString(R.string.intentExtraDefaultMapIcon), R.mipmap.ic_default_logo)
        intent.putExtra(resources.getString(R.string.intentExtraItemCount), 1)
        val bundleKey = resources.getString(R.string.intentExtraItemPrefix) + "0"
        val mapPoint = arrayOf(productInfo[0], productInfo[2], productInfo[12], productInfo[13], mdFileController.getLocalImagePath("tbl_product") + productInfo[6])
        intent.putExtra(bundleKey, mapPoint)
        startActivity(intent)
    }

    /**
     * Binds the banner and the floating action labels. The banner image loads in the background
     * only when productInfo[7] is non-empty. When the build-variant string equals the literal
     * below, the whole floating block is hidden and the method returns before any favourite,
     * basket or tag wiring.
     */
    private fun bindBanner(v: View) {
        val imgBanner = v.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
        if (productInfo[7].isNullOrEmpty()) {
            imgBanner.visibility = View.GONE
        } else {
            imgBanner.visibility = View.VISIBLE
            val imgRequest = arrayOfNulls<ImageRequest>(1)
            // Requests the banner image for the "tbl_product" table into the local product image
            // folder, with ic_default_banner as the fallback drawable.
            imgRequest[0] = ImageRequest(activity, imgBanner, "tbl_product", productInfo[7],
                mdFileController.getLocalImagePath("tbl_product"),
                productInfo[8], "android.widget.RelativeLayout", 5, R.drawable.ic_default_banner)
            ImageLoadTask(activity, mdFileController).execute(*imgRequest)
        }
        if ("Anycall" == resources.getString(R.string.utbaYICTFBuildVariant)) {
            val llFloating = v.findViewById<LinearLayout>(R.id.ArticleDetailLlFloating)
            llFloating.visibility = View.GONE
            return
        }
        val lblFav = v.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)
        lblFav.setOnClickListener { toggleFavourite(v) }
        // Throws if the fragment has no arguments; the flag hides only the favourite label.
        val isNeedHideFavorite = arguments!!.getBoolean(resources.getString(R.string.intentExtraIsNeedHideItem))
        if (isNeedHideFavorite) {
            lblFav.visibility = View.GONE
        } else {
            lblFav.visibility = View.VISIBLE
            // A value of 1 means favourite and any other integer means not; the value is parsed
            // again on the next line to pick the label text.
            val favouriteState = productInfo[14]!!.toInt()
            val label = resources.getString(if (productInfo[14]!!.toInt() == 1) R.string.favouriteIcon else R.string.unfavouriteIcon)
            mdFileController.styleFavoriteLabel(lblFav, favouriteState, label)
        }
        val lblOrder = v.findViewById<TextView>(R.id.ArticleDetailFragmentLblOrder)
        val lblOrderCount = v.findViewById<TextView>(R.id.ArticleDetailFragmentLblOrderCount)
        lblOrder.setOnClickListener { updateOrderCount() }
        val lblPost = v.findViewById<TextView>(R.id.ArticleDetailFragmentLblPost)
        // Below API 26 the labels get zawgyiTypeface; from API 26 on they keep the typeface from
        // the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblFav.typeface = mdFileController.zawgyiTypeface
            lblOrder.typeface = mdFileController.zawgyiTypeface
            lblOrderCount.typeface = mdFileController.zawgyiTypeface
            lblPost.typeface = mdFileController.zawgyiTypeface
        }
        // The count label mirrors orderRow as read in onCreate: shown with its quantity when a row
        // exists, hidden when none does.
        if (orderRow != null) {
            lblOrderCount.text = FontIconCodec.shiftCharsUp(orderRow!![2])
            lblOrderCount.visibility = View.VISIBLE
        } else {
            lblOrderCount.visibility = View.GONE
        }
        val rlOrder = v.findViewById<RelativeLayout>(R.id.ArticleDetailFragmentRlOrder)
        if (isOrderHidden) {
            rlOrder.visibility = View.GONE
        } else {
            rlOrder.visibility = View.VISIBLE
        }
        // The tags label appears only when the arguments carried a tag string, which is what makes
        // openTagsList's non-null assertion hold.
        if (tagsByItem != null) {
            lblPost.visibility = View.VISIBLE
            lblPost.setOnClickListener { openTagsList(v) }
        } else {
            lblPost.visibility = View.GONE
        }
    }

    /**
     * Waits 100 ms on a Handler bound to the calling thread before loading the detail rows and
     * creating the adapter. The rows are read on that same thread, and the RecyclerView exists
     * only after this runs.
     */
    private fun loadListItems(v: View) {
        Handler().postDelayed({
            listItems = mdFileController.localDatabase.getProductDetails(productInfo[0]!!)
            setupRecyclerView(v)
        }, 100)
    }

    /**
     * Fills the title block. When productInfo[5] is blank, the logo becomes a drawn bitmap of the
     * promotion value with "%" (e.g. "15" gives "15%") or is hidden when that value is below 1,
     * and the promo box is hidden. Otherwise the logo loads in the background and the promo box
     * shows the percentage when it is at least 1. Finally the date label is placed below the
     * lowest visible element.
     */
    private fun bindTitleSection(v: View) {
        val headerLayout = v.findViewById<View>(R.id.ContentArticleDetailFragTitleV)
        headerLayout.setBackgroundColor(resources.getColor(R.color.color_article_item))
        val tvArticle = v.findViewById<WebView>(R.id.ArticleTitleWebVBdText)
        tvArticle.visibility = View.GONE
        // calculateLayoutSize returns a width and height pair; index 0 is used as width and index
        // 1 as height for both the logo and the promo box.
        val logoLayoutDimension = mdFileController.calculateLayoutSize(1)
        val imgLog = v.findViewById<ImageView>(R.id.ArticleTitleImgLogo)
        val rlPromo = v.findViewById<RelativeLayout>(R.id.ArticleTitleRlPromo)
        val lblPromoArticle = v.findViewById<TextView>(R.id.ArticleTitleLblPromo)
        rlPromo.layoutParams.width = logoLayoutDimension[0]
        rlPromo.layoutParams.height = logoLayoutDimension[1]
        // trim() makes a value of only spaces count as no logo.
        if (productInfo[5]!!.trim().isEmpty()) {
            if (productInfo[3]!!.toInt() < 1) {
                imgLog.visibility = View.GONE
            } else {
                val logoBitmap = mdFileController.createMultiIconBitmap(
                    activity!!, StringBuilder().append(productInfo[3]!!).append("%").toString(),
                    logoLayoutDimension[0], logoLayoutDimension[1], resources.getColor(R.color.color_promo_icon_bg))
                imgLog.setImageBitmap(logoBitmap)
                imgLog.layoutParams.width = logoLayoutDimension[0]
                imgLog.layoutParams.height = logoLayoutDimension[1]
            }
            rlPromo.visibility = View.GONE
        } else {
            // The default logo shows at once, and the background task may then replace it.
            imgLog.setImageResource(R.mipmap.ic_default_logo)
            imgLog.adjustViewBounds = true
            imgLog.layoutParams.width = logoLayoutDimension[0]
            imgLog.layoutParams.height = logoLayoutDimension[1]
            val imgRequest = arrayOfNulls<ImageRequest>(1)
            imgRequest[0] = ImageRequest(activity, imgLog, "tbl_product", productInfo[5],
                mdFileController.getLocalImagePath("tbl_product"),
                productInfo[6], "android.widget.RelativeLayout", 1)
            ImageLoadTask(activity, mdFileController).execute(*imgRequest)
            if (productInfo[3]!!.toInt() < 1) {
                rlPromo.visibility = View.GONE
            } else {
                rlPromo.visibility = View.VISIBLE
                lblPromoArticle.text = FontIconCodec.shiftCharsUp(StringBuilder().append(productInfo[3]).append('%').toString())
            }
        }
        val lblArticle = v.findViewById<TextView>(R.id.ArticleTitleLblTitle)
        lblArticle.text = FontIconCodec.shiftCharsUp(productInfo[2])
        val lblPriceTag = v.findViewById<TextView>(R.id.ArticleTitleLblText)
        lblPriceTag.setTextAppearance(activity!!, R.style.TextStylePromoText)
        val textColor = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            ContextCompat.getColor(activity!!, R.color.colorPrimaryDark)
        } else {
            resources.getColor(R.color.colorPrimaryDark)
        }
        lblPriceTag.setTextColor(textColor)
        val lblDate = v.findViewById<TextView>(R.id.ArticleTitleLblDate)
        lblDate.text = FontIconCodec.shiftCharsUp(productInfo[11])
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            lblArticle.typeface = mdFileController.zawgyiTypeface
            lblPriceTag.typeface = mdFileController.zawgyiTypeface
            lblPromoArticle.typeface = mdFileController.zawgyiTypeface
            val lblUpTo = v.findViewById<TextView>(R.id.ArticleTitleLblUpTo)
            lblUpTo.typeface = mdFileController.zawgyiTypeface
            lblDate.typeface = mdFileController.zawgyiTypeface
        }
        // The price is shown only when productInfo[16] is non-empty; it is parsed as Double,
        // formatted by formatMoney and suffixed with the literal text below.
        if (!productInfo[16].isNullOrEmpty()) {
            var sPrice = mdFileController.formatMoney(productInfo[16]!!.toDouble())
            sPrice += "Ks"
            lblPriceTag.text = FontIconCodec.shiftCharsUp(sPrice)
            lblPriceTag.visibility = View.VISIBLE
        } else {
            lblPriceTag.visibility = View.GONE
        }
        // The date's layout rules are rewritten on every bind: first the parent-bottom alignment
        // is dropped, then a single BELOW anchor is added.
        val lp = lblDate.layoutParams as RelativeLayout.LayoutParams
        // removeRule exists only from API 17, so older versions clear the rule by setting it to 0
        // through addRule.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        }
        // The anchor order is promo box, then price label, then title, so the date sits under
        // whichever of these is the lowest visible one.
        if (rlPromo.visibility == View.VISIBLE) {
            lp.addRule(RelativeLayout.BELOW, R.id.ArticleTitleRlPromo)
        } else if (lblPriceTag.visibility == View.VISIBLE) {
            lp.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblText)
        } else {
            lp.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)
        }
    }

    /**
     * Creates the adapter with this fragment as both data source and listener, then attaches
     * layout manager, animator and adapter. The field is assigned before the adapter is set,
     * because view holders read it while they are being built.
     */
    private fun setupRecyclerView(view: View) {
        val mAdapter = SelectableAdapter(this, this)
        val llManager = LinearLayoutManager(activity)
        llManager.isSmoothScrollbarEnabled = true
        mainAppBarRecyclerView = view.findViewById(R.id.ContentArticleDetailFragRcV)
        mainAppBarRecyclerView.layoutManager = llManager
        mainAppBarRecyclerView.itemAnimator = DefaultItemAnimator()
        mainAppBarRecyclerView.adapter = mAdapter
    }

    /**
     * Flips the favourite flag: 1 becomes 0 and any other value becomes 1. The new value goes to
     * the database first and then into productInfo[14], so the next toggle reads the current
     * state, and the label is restyled to match.
     */
    private fun toggleFavourite(v: View) {
        val favouriteStatus = if (productInfo[14]!!.toInt() == 1) 0 else 1
        mdFileController.localDatabase.setProductFavourite(favouriteStatus, productInfo[0]!!)
        productInfo[14] = favouriteStatus.toString()
        val lblFav = v.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)
        val label = resources.getString(if (favouriteStatus == 1) R.string.favouriteIcon else R.string.unfavouriteIcon)
        mdFileController.styleFavoriteLabel(lblFav, favouriteStatus, label)
    }

    override fun onItemEvent(resId: Int, pos: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {}
    /**
     * Inflates one detail_list_item per row; the holder's init configures its web views and
     * colours the shared list.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        val mainView = layoutInflater.inflate(R.layout.detail_list_item, parent, false)
        return DetailItemViewHolder(mainView)
    }

    /**
     * Counts detail rows plus one when there is a map row, e.g. 3 rows with a location gives 4.
     * With no rows loaded it returns 0 even when a location exists.
     */
    override fun getCount2(): Int {
        var itemCount = 0
        if (listItems != null) {
            itemCount = listItems!!.size
            if (hasMapLocation) {
                itemCount += 1
            }
        }
        return itemCount
    }

    /**
     * Fills one row. With a map row present, adapter position pos maps to data index pos - 1, e.g.
     * position 1 shows item 0. Each data row gets HTML from buildYoutubeHtml in one of the two web
     * views and an optional icon, and padding depends on whether the row is first, last or in
     * between.
     */
    override fun bindViewHolder(holder: ClickableViewHolder, pos: Int) {
        // With a map location the first row only shows the location icon
        if (hasMapLocation && pos == 0) {
            val viewHolder = holder as DetailItemViewHolder
            viewHolder.getLocationIcon().visibility = View.VISIBLE
            viewHolder.getWebView1().visibility = View.GONE
            viewHolder.getWebView2().visibility = View.GONE
            viewHolder.getIconImage().visibility = View.GONE
            return
        }
        val dataPos = if (hasMapLocation) pos - 1 else pos
        // A null entry returns early and leaves the holder's views as they were.
        val listItem = listItems!![dataPos] ?: return
        val viewHolder = holder as DetailItemViewHolder
        // Index 2 is passed as the first argument to buildYoutubeHtml, and index 8 is used both
        // for extractVideoId and as a raw argument.
        val videoIDOfItem = listItem[2]!!
        val videoPathOfItem = mdFileController.extractVideoId(listItem[8]!!)
        val sLink = mdFileController.buildYoutubeHtml(
            videoIDOfItem, videoPathOfItem, isLeftSide, listItem[8]!!, "Anycall")
        // Icon folder: the attachment image path, then listItem[1], then a slash; the local file
        // name is listItem[7].
        val iconDir = StringBuilder().append(mdFileController.getLocalImagePath("tbl_product_attach")).append(listItem[1]).append("/").toString()
        viewHolder.getLocationIcon().visibility = View.GONE
        // An empty HTML string hides both web views, and the row then shows only its icon, if it
        // has one.
        if (sLink.isEmpty()) {
            viewHolder.getWebView1().visibility = View.GONE
            viewHolder.getWebView2().visibility = View.GONE
        } else {
            val showWebView: WebView
            val hideWebView: WebView
            // Left-side rows use the second web view and the others use the first; the unused one
            // is hidden so a recycled holder never shows both.
            if (isLeftSide) {
                showWebView = viewHolder.getWebView2()
                hideWebView = viewHolder.getWebView1()
            } else {
                showWebView = viewHolder.getWebView1()
                hideWebView = viewHolder.getWebView2()
            }
            hideWebView.visibility = View.GONE
            showWebView.visibility = View.VISIBLE
            showWebView.loadDataWithBaseURL("", sLink, resources.getString(R.string.htmlMimeType), resources.getString(R.string.htmlEncoding), "")
            showWebView.setInitialScale((viewHolder.getWebView1().scaleX.toInt() * viewHolder.getItemHeight()).toInt())
        }
        // Rows with no listItem[4] hide the icon. Otherwise the locally saved file shows at once,
        // or the default logo if it cannot be read, and a background request is queued for the
        // same image view.
        if (listItem[4].isNullOrEmpty()) {
            viewHolder.getIconImage().visibility = View.GONE
        } else {
            val logoLayoutDimension = mdFileController.calculateLayoutSize(2)
            val bitmap = mdFileController.loadBitmapFromFile(iconDir + listItem[7]!!, logoLayoutDimension)
            val imgView = viewHolder.getIconImage()
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap)
            } else {
                imgView.setImageResource(R.mipmap.ic_default_logo)
            }
            imgView.layoutParams.width = logoLayoutDimension[0]
            imgView.layoutParams.height = logoLayoutDimension[1]
            imgView.visibility = View.VISIBLE
            val downloadImageRequest = arrayOfNulls<ImageRequest>(1)
            downloadImageRequest[0] = ImageRequest(activity, imgView, "tbl_product_attach", listItem[4],
                iconDir, listItem[5], "android.support.constraint.ConstraintLayout", 4)
            ImageLoadTask(activity, mdFileController).execute(*downloadImageRequest)
        }
        val imgView = viewHolder.getIconImage()
        // For the first data row, top padding is added only when a map row sits above it, and
        // bottom padding only when it is also the last row. For example, with a location and one
        // item the count is 2, position 1 is data index 0 and gets listPadding on both top and
        // bottom.
        if (dataPos == 0) {
            viewHolder.getMainLayout().setPadding(0, if (hasMapLocation) listPadding else 0, 0,
                if (pos == getCount2() - 1) listPadding else 0)
            if (imgView.visibility == View.VISIBLE) {
                if (sLink.isEmpty() && isLeftSide) {
                    imgView.setPadding(listPadding, 0, listPadding, listPadding)
                } else {
                    imgView.setPadding(listPadding, 0, listPadding, 0)
                }
            }
        } else if (pos == getCount2() - 1) {
            viewHolder.getMainLayout().setPadding(0, 0, 0, listPadding)
            if (imgView.visibility == View.VISIBLE) {
                if (sLink.isEmpty() && !isLeftSide) {
                    imgView.setPadding(listPadding, listPadding, listPadding, 0)
                } else {
                    imgView.setPadding(listPadding, 0, listPadding, 0)
                }
            }
        } else if (imgView.visibility == View.VISIBLE) {
            if (sLink.isEmpty()) {
                if (isLeftSide) {
                    imgView.setPadding(listPadding, 0, listPadding, listPadding)
                } else {
                    imgView.setPadding(listPadding, listPadding, listPadding, 0)
                }
            } else {
                imgView.setPadding(listPadding, 0, listPadding, 0)
            }
        }
    }

    override fun onItemLongEvent(resId: Int, pos: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    /**
     * Returns the position itself, so every row reports its own view type.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Order matters: the helper must exist before padding, screen size and the basket row are
     * read, and the holders use listPadding and the screen size later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mdFileController = MDApplication.getDatabaseFor(activity!!)
        listPadding = resources.getDimension(R.dimen.Padding_10).toInt()
        val screenSize = mdFileController.getScreenSize()
        screenWidth = screenSize[0]
        screenHeight = screenSize[1]
        if (arguments != null) {
            productInfo = arguments!!.getStringArray(resources.getString(R.string.intentExtraArticleInfo))!!
            // A value of 0 in productInfo[10] selects left-side layout, and any other integer does
            // not; a non-numeric value throws.
            isLeftSide = productInfo[10]!!.toInt() == 0
            // Both coordinates must be positive, e.g. 16.8 and 96.1 give true, while 0 or a
            // negative value in either one gives false.
            hasMapLocation = productInfo[12]!!.toDouble() > 0 && productInfo[13]!!.toDouble() > 0
            isOrderHidden = arguments!!.getBoolean(resources.getString(R.string.intentExtraIsHideProductOrder))
            tagsByItem = arguments!!.getString(resources.getString(R.string.intentExtraTagsByItem))
            companyInfo = arguments!!.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
        // Reads the basket row for this product once, so bindBanner can show the current quantity
        // before any tap.
        orderRow = mdFileController.localDatabase.getBasketItem(productInfo[0]!!)
    }

    /**
     * Binds only the banner and title here; the list is filled later by onViewCreated through the
     * delayed load.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.article_detail_fragment, container, false)
        bindBanner(view)
        bindTitleSection(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Starts the delayed list load once the view exists; the view is passed on so
     * setupRecyclerView can find the RecyclerView in it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadListItems(view)
    }
}
