/*
 * Shows one company's detail page from a string array passed in the fragment arguments: a banner
 * image, a title header with an optional logo, and a one-row list whose row renders generated HTML
 * in a WebView. onCreate must run first, since it resolves the helper, the padding, the background
 * color and the array that every later step reads. onCreateView inflates the layout and, when the
 * array is present, binds the banner and header. onViewCreated then either wires up the list or
 * falls back to a default banner and an empty title. The fragment is itself the list's data source
 * and event listener, so getCount2, createViewHolder and bindViewHolder feed the adapter.
 */
package com.sm3.utba.uiV1

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.font.FontIconCodec
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R

@SuppressLint("setJavaScriptEnabled")
class ArticleDetailFragment2 : Fragment(), DataSource, ItemEventListener {

    /**
     * Stays null when the argument is missing; each !! read below assumes it is set and has at
     * least ten entries, since indices 2, 3, 4, 5, 8 and 9 are read.
     */
    private var companyInfo: Array<String>? = null
    /**
     * lateinit and assigned in onCreate, so any view-building method reached earlier would throw.
     */
    private lateinit var fileController: AppHelper
    /**
     * Pixel size of the padding dimension, truncated by toInt, reused for margins, paddings and
     * the height of a collapsed row.
     */
    private var padding: Int = 0
    private var backgroundColor : Int = 0

    /**
     * Load banner image
     */
    private fun loadBanner(parentView: View) {
        val imgBanner = parentView.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
        // An empty entry at index 3 picks the bundled default banner; otherwise the image is
        // loaded asynchronously using entries 3 and 5.
        if (companyInfo!![3].isEmpty()) {
            fileController.setBannerSize(
                imgBanner, R.drawable.ic_default_banner, true)
        } else {
            ImageLoadTask(activity, fileController).execute(
                ImageRequest(
                    activity, imgBanner, "tbl_company", companyInfo!![3],
                    fileController.getLocalImagePath("tbl_company"), companyInfo!![5],
                    "android.widget.LinearLayout",
                    5,
                    R.drawable.ic_default_banner))
        }
    }

    /**
     * Bind title header
     */
    private fun bindHeader(parentView: View) {
        parentView.findViewById<View>(R.id.ContentArticleDetailFragTitleV).setBackgroundColor(Color.TRANSPARENT)

        parentView.findViewById<WebView>(R.id.ArticleTitleWebVBdText).visibility = View.GONE
        parentView.findViewById<TextView>(R.id.ArticleTitleLblDate).visibility =
                View.GONE

        // The returned array is read as width at [0] and height at [1].
        val imgLogoSize = fileController.calculateLayoutSize(1)
        val imgLogo = parentView.findViewById<ImageView>(R.id.ArticleTitleImgLogo)

        // trim makes a whitespace-only entry count as empty, which hides the logo.
        if (companyInfo!![2].trim().isEmpty())
            imgLogo.visibility = View.GONE
        else {
            // The bundled logo shows until the asynchronous load started below replaces it.
            imgLogo.setImageResource(R.mipmap.ic_default_logo)
            imgLogo.adjustViewBounds = true
            imgLogo.layoutParams.width = imgLogoSize[0]
            imgLogo.layoutParams.height = imgLogoSize[1]
            ImageLoadTask(activity, fileController).execute(
                ImageRequest(
                    activity, imgLogo, "tbl_company", companyInfo!![2],
                    fileController.getLocalImagePath("tbl_company"), companyInfo!![4],
                    "android.widget.RelativeLayout",
                    1))
        }

        val lblTitle = parentView.findViewById<TextView>(R.id.ArticleTitleLblTitle)
        // Below API 26 the title uses the helper's typeface; from API 26 on, the typeface set by
        // the layout is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            lblTitle.typeface = fileController.getZawgyiTypeface()
        lblTitle.text = FontIconCodec.shiftCharsUp(companyInfo!![8])
        parentView.findViewById<View>(R.id.ContentArticleDetailFragTitleV).setPadding(0, 0, 0, padding)
    }

    /**
     * Setup recycler view and its adapter
     */
    private fun setupRecycler(parentView: View) {
        // The fragment is passed twice, as data source and as event listener.
        val adapter = SelectableAdapter(this, this)
        val lmrRooms = LinearLayoutManager(activity)
        lmrRooms.isSmoothScrollbarEnabled = true

        val rvRooms = parentView.findViewById<RecyclerView>(R.id.ContentArticleDetailFragRcV)
        rvRooms.layoutManager = lmrRooms
        rvRooms.itemAnimator = DefaultItemAnimator()
        rvRooms.adapter = adapter
        // Outside the Anycall variant the list gets the computed background; in that variant
        // onCreateView gives its container a rounded drawable instead.
        if (resources.getString(R.string.utbaAnycallBuildVariant) != "Anycall")
            rvRooms.setBackgroundColor(backgroundColor)
        rvRooms.setPadding(padding, 0, padding, 0)
    }

    override fun onItemEvent(section: Int, row: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {}

    override fun createViewHolder(viewWrapper: ViewGroup, viewType: Int): ClickableViewHolder =
        DetailViewHolder(layoutInflater.inflate(R.layout.detail_list_item, viewWrapper, false))

    /**
     * At most one row, and none without the array, so bindViewHolder's !! is reached only when
     * companyInfo is set.
     */
    override fun getCount2(): Int = if (companyInfo != null) 1 else 0

    override fun bindViewHolder(viewHolder: ClickableViewHolder, position: Int) {
        val holder = viewHolder as DetailViewHolder
        // Builds the row's HTML from entry 9; an empty result collapses the row instead of loading
        // a page.
        val content = fileController.buildYoutubeHtml(companyInfo!![9], "", false, "", "Anycall")
        if (content.isEmpty()) {
            // INVISIBLE keeps the view in the layout, so its height is also cut to the padding,
            // leaving only a small gap.
            holder.getWebView1().visibility = View.INVISIBLE
            holder.getWebView1().layoutParams.height = padding
        }
        else {
            // Loaded with an empty base URL; the MIME type and encoding come from string
            // resources.
            holder.getWebView1().loadDataWithBaseURL("", content, resources.getString(R.string.htmlMimeType), resources.getString(R.string.htmlEncoding), "")

            // scaleX is truncated to Int before multiplying; with scaleX 1.0 and an item height of
            // 270 the initial scale passed is 270 percent.
            val scaleX = holder.getWebView1().scaleX
            holder.getWebView1().setInitialScale(holder.getItemHeight() * scaleX.toInt())
        }
    }

    override fun onItemLongEvent(section: Int, row: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    /**
     * Each position gets its own view type; only position 0 occurs here.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // activity!! requires the fragment to be attached when onCreate runs.
        fileController = MDApplication.getDatabaseFor(activity!!)
        padding = resources.getDimension(R.dimen.Padding_10).toInt()

        val screenSize = fileController.getScreenSize()[0]

        val resourceId = if (resources.getString(R.string.utbaAnycallBuildVariant) == "Anycall")
            R.color.color_white
        else
            R.color.color_article_item

        // Below API 26 the Resources.getColor(int) overload is used; newer versions go through
        // ContextCompat.
        backgroundColor = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            resources.getColor(resourceId)
        else
            ContextCompat.getColor(activity!!, resourceId)

        // The key comes from a string resource; missing arguments or a missing key leave
        // companyInfo null.
        val caiArray = arguments?.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))

        if (caiArray != null)
            companyInfo = caiArray
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val parentView = inflater.inflate(R.layout.article_detail_fragment, container, false)

        parentView.setBackgroundColor(backgroundColor)

        // Banner and header need the array; the case without it is handled in onViewCreated.
        if (companyInfo != null) {
            loadBanner(parentView)
            bindHeader(parentView)
        }

        if (resources.getString(R.string.utbaAnycallBuildVariant) == "Anycall") {
            val rvWebView = parentView.findViewById<View>(R.id.ArticleDetailFragmentRecyclerV)
            rvWebView.background = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                resources.getDrawable(R.drawable.white_rounded_corner_dropshadow)
            else
                ContextCompat.getDrawable(activity!!, R.drawable.white_rounded_corner_dropshadow)
            // The cast requires the view's parent to be a CoordinatorLayout; all four margins are
            // set to the padding.
            val lp = rvWebView.layoutParams as CoordinatorLayout.LayoutParams
            lp.leftMargin = padding
            lp.topMargin = padding
            lp.rightMargin = padding
            lp.bottomMargin = padding
        }
        return parentView
    }

    /**
     * Inner so that it can read padding and fileController from the fragment.
     */
    private inner class DetailViewHolder(view: View) : ClickableViewHolder(view) {
        private val webView1 : WebView
        private val webView2 : WebView
        private val imageView : ImageView
        private var itemHeight : Int

        init {
            webView1 = view.findViewById<View>(R.id.DetailListItemWebV1) as WebView

            webView2 = view.findViewById<View>(R.id.DetailListItemWebV2) as WebView
            // Only the first WebView is used; the second WebView and the image view are hidden at
            // creation.
            webView2.visibility = View.GONE

            imageView = view.findViewById<View>(R.id.DetailListItemImgV) as ImageView
            imageView.visibility = View.GONE

            webView1.setBackgroundColor(Color.TRANSPARENT)

            // Set scroll bar active state to invisible.
            webView1.isVerticalScrollBarEnabled = false
            // Disable vertical fading edge.
            webView1.isVerticalFadingEdgeEnabled = false
            // Disable horizontal scroll bar.
            webView1.isHorizontalScrollBarEnabled = false
            // Disable horizontal fading edge.
            webView1.isHorizontalFadingEdgeEnabled = false

            // The cast requires the WebView's parent to be a ConstraintLayout.
            val webLayoutParams = webView1.layoutParams as ConstraintLayout.LayoutParams
            webLayoutParams.setMargins(padding, 0, padding, 0)

            val webSettings = webView1.settings
            webSettings.defaultTextEncodingName = "utf-8"
            // JavaScript is turned on here, which the class-level SuppressLint covers.
            webSettings.javaScriptEnabled = true

            val rlItem = view.findViewById<View>(R.id.DetailListItemCLMain) as ConstraintLayout
            // Vertical margins on the row's root separate it from the list edges.
            val paramsList = rlItem.layoutParams as RecyclerView.LayoutParams
            paramsList.topMargin = padding
            paramsList.bottomMargin = padding

            // The scaled density is rounded up before multiplying: a density of 2.75 becomes 3,
            // giving an item height of 270.
            itemHeight = Math.ceil((fileController.getScaledDensity()).toDouble()).toInt() * 90
        }

        fun getWebView1(): WebView = webView1

        fun getItemHeight(): Int = itemHeight
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without the array the list is never set up and has no adapter; only a default banner and
        // a cleared title are shown.
        if (companyInfo == null) {
            val imgBanner = view.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
            fileController.setBannerSize(
                imgBanner, R.drawable.ic_default_banner, true)

            view.findViewById<TextView>(R.id.ArticleTitleLblTitle)!!.text = ""
        } else
            setupRecycler(view)
    }

}
