/*
 * Shows one article as a fragment: a header with banner, logo or promo badge, title, date and
 * favourite toggle, then a list of detail rows that may hold an HTML video block and an image. The
 * article is read in onCreate as a string array from the arguments, and onCreateView binds the
 * header from it. onViewCreated posts a delayed database read and then attaches a
 * SelectableAdapter, which calls back into this fragment through DataSource for the count, holder
 * creation and binding. When the article has coordinates, the list gets an extra first row whose
 * icon opens the map screen for that single location.
 */
package com.sm3.utba.uiV1

import android.annotation.SuppressLint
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
import app.helper.AppHelper
import app.helper.ImageLoadTask
import app.font.FontIconCodec
import app.webview.FullscreenChromeClient
import app.webview.IntentWebViewClient
import app.adapter.ClickableViewHolder
import app.adapter.DataSource
import app.adapter.ItemEventListener
import app.adapter.SelectableAdapter
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.map.ShowCustomItemLocation
import kotlin.math.ceil

class ArticleDetailFragment : Fragment(), DataSource, ItemEventListener  {

    /**
     * Stays null until the delayed load in loadDetailRowsDelayed, so getCount2 reports 0 until
     * then. Each inner array is one row, read by column index in bindViewHolder: 1 is the
     * attachment folder, 2 the item name, 4 and 5 the image source and name for the loader, 7 the
     * local image file and 8 the video link.
     */
    private var detailRows: Array<Array<String?>?>? = null
    private lateinit var mdFileController: AppHelper
    /**
     * Filled from the arguments in onCreate and read by index throughout: 0 id, 3 title, 4 promo
     * number, 5 and 6 logo source and file, 7 and 8 banner source and file, 10 orientation flag,
     * 11 date, 12 and 13 coordinates, 14 favourite flag (0 or 1).
     */
    private lateinit var articleInfo: Array<String?>
    /**
     * Pixel size of the Padding_10 dimension, set in onCreate and used for WebView margins and for
     * row and image padding.
     */
    private var padding: Int = 0
    /**
     * Screen size from the helper, given to each FullscreenChromeClient, so onCreate must run
     * before any holder is built.
     */
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0
    /**
     * True when articleInfo[10] parses to 0; it decides which WebView shows the HTML and how image
     * padding is set.
     */
    private var isLeftOriented: Boolean = false
    /**
     * True only when both coordinates are strictly positive; a zero or negative value leaves out
     * the map row.
     */
    private var hasLocation: Boolean = false


    /**
     * Assigned in setupRecyclerView before the adapter is attached; MyViewHolder's init reads it,
     * so no holder may be made before that assignment.
     */
    private lateinit var mainAppBarRecyclerView: RecyclerView

    /**
     * Adds one slot for the map row at position 0 when hasLocation is set. Example: 3 detail rows
     * with a location give 4, where position 0 is the map row and positions 1 to 3 show rows 0 to
     * 2.
     */
    override fun getCount2(): Int =
        when {
            detailRows == null -> 0
            hasLocation -> detailRows!!.size + 1
            else -> detailRows!!.size
        }

    /* The class is inner, because it uses the fields of the outer class.
    * Holds the views of a single detail row. */
    @SuppressLint("SetJavaScriptEnabled")
    private inner class MyViewHolder(view: View) : ClickableViewHolder(view) {
        /**
         * Root layout of the row; bindViewHolder sets its top and bottom padding by position.
         */
        val mainLayout: androidx.constraintlayout.widget.ConstraintLayout = itemView.findViewById(R.id.DetailListItemCLMain)

        /**
         * Map icon shown only on the location row; each holder wires its click to openMap.
         */
        val locationImage: ImageView = itemView.findViewById(R.id.DetailListItemImgLoc)

        /**
         * Both WebViews get the same setup below; bindViewHolder shows at most one of them per
         * row.
         */
        val webView1: WebView = itemView.findViewById(R.id.DetailListItemWebV1)
        val webView2: WebView = itemView.findViewById(R.id.DetailListItemWebV2)

        val imageView: ImageView = itemView.findViewById(R.id.DetailListItemImgV)


        /**
         * Scale base for loaded HTML, whole density times 90. Example: scaled density 2.75 rounds
         * up to 3, giving 270.
         */
        val maxHeight = ceil(mdFileController.getScaledDensity()).toInt() * 90

        init {
            // настраиваем WebView
            webView1.setBackgroundColor(0)
            // прокрутки нам тут не нужны
            webView1.isVerticalScrollBarEnabled = false
            webView1.isVerticalFadingEdgeEnabled = false
            webView1.isHorizontalScrollBarEnabled = false
            webView1.isHorizontalFadingEdgeEnabled = false
            // настраиваем отступы
            val params = webView1.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(padding, 0, padding, 0)

            // настраиваем параметры
            val webSettings1 = webView1.settings
            webSettings1.defaultTextEncodingName = "utf-8"
            // JavaScript is on so the HTML from buildYoutubeHtml can run its scripts; the clients
            // below take the activity, so the fragment must be attached when holders are built.
            webSettings1.javaScriptEnabled = true
            webView1.webViewClient = IntentWebViewClient(activity!!)
            webView1.webChromeClient = FullscreenChromeClient(activity!!, displayWidth, displayHeight)
            webSettings1.pluginState = WebSettings.PluginState.ON

            webView2.setBackgroundColor(0)
            webView2.isVerticalScrollBarEnabled = false
            webView2.isVerticalFadingEdgeEnabled = false
            webView2.isHorizontalScrollBarEnabled = false
            webView2.isHorizontalFadingEdgeEnabled = false
            val params2 = webView2.layoutParams as ConstraintLayout.LayoutParams
            params2.setMargins(padding, 0, padding, 0)

            val webSettings2 = webView2.settings
            webSettings2.defaultTextEncodingName = "utf-8"
            webSettings2.javaScriptEnabled = true
            webView2.webViewClient = IntentWebViewClient(activity!!)
            webView2.webChromeClient = FullscreenChromeClient(activity!!, displayWidth, displayHeight)
            webSettings2.pluginState = WebSettings.PluginState.ON

            locationImage.setOnClickListener {
                openMap()
            }
            // Runs for every holder made and sets the same list background each time; below API 23
            // it falls back to the older Resources.getColor.
            mainAppBarRecyclerView.setBackgroundColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ContextCompat.getColor(activity!!, R.color.color_article_item) else
                resources.getColor(R.color.color_article_item))
        }
    }

    /* =========================
     * openMap
     * Launches the ShowCustomItemLocation activity
     * passing article coordinates and single-marker configuration.
     * =========================  */
    private fun openMap() {
        // Extra keys come from string resources, so they must match what ShowCustomItemLocation
        // reads.
        val mapIntent = Intent(activity, ShowCustomItemLocation::class.java)
        val packageName = resources.getString(R.string.intentExtraIsUseSingleIcon)
        mapIntent.putExtra(packageName, true)

        var argname = resources.getString(R.string.intentExtraCurLat)
        // Parses the raw coordinate strings; hasLocation already needs both to parse as positive
        // numbers before the map row appears.
        mapIntent.putExtra(argname, articleInfo[12]!!.toDouble())
        argname = resources.getString(R.string.intentExtraCurLng)
        mapIntent.putExtra(argname, articleInfo[13]!!.toDouble())
        argname = resources.getString(R.string.intentExtraDefaultMapIcon)
        mapIntent.putExtra(argname, R.mipmap.ic_default_logo)

        // One marker only: the count is 1 and the marker array goes under the prefix key with
        // index 0 added.
        argname = resources.getString(R.string.intentExtraItemCount)
        mapIntent.putExtra(argname, 1)
        argname = resources.getString(R.string.intentExtraItemPrefix) + "0"
        // id, title, latitude, longitude and logo path of the single marker
        val markerInfo = arrayOf(
            articleInfo[0],
            articleInfo[3],
            articleInfo[12],
            articleInfo[13],
            mdFileController.getLocalImagePath("tbl_article") + articleInfo[6])
        mapIntent.putExtra(argname, markerInfo)
        startActivity(mapIntent)

    }

    /* =========================
     * bindBannerAndFavourite
     * Binds the banner image and favourite toggle button.
     * Loads the banner image asynchronously, decides whether
     * to show or hide the favourite button based on the
     * hide-item flag, and applies the current favourite state
     * styling.
     * @param view - The root view of this fragment
     * =========================  */
    private fun bindBannerAndFavourite(view: View) {
        // The banner is hidden when articleInfo[7] is null or empty. Otherwise it is shown and
        // filled in the background by ImageLoadTask from the banner source, with articleInfo[8] as
        // the local file name.
        val imgBanner = view.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
        when {
            articleInfo[7].isNullOrEmpty() -> imgBanner.visibility = View.GONE
            else -> {
                imgBanner.visibility = View.VISIBLE
                val bannerTask = ImageLoadTask(activity, mdFileController)
                bannerTask.execute(ImageRequest(
                    activity,
                    imgBanner,
                    "tbl_article",
                    articleInfo[7],
                    mdFileController.getLocalImagePath("tbl_article"),
                    articleInfo[8],
                    "android.widget.RelativeLayout",
                    5))
            }
        }

        when {
            (resources.getString(R.string.utbaYICTFBuildVariant) == "Anycall") ->
                view.findViewById<LinearLayout>(R.id.ArticleDetailLlFloating).visibility = View.GONE
            else -> {
                val lblFav = view.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Below API 26 the label uses the Zawgyi typeface from the helper, the same
                    // check bindTitle makes.
                    lblFav.typeface = mdFileController.getZawgyiTypeface()
                }
                lblFav.setOnClickListener { toggleFavourite(view) }
                // The arguments must hold this flag; when it is true the favourite label is hidden
                // but its click listener stays set.
                val isHideItem = arguments!!.getBoolean(resources.getString(R.string.intentExtraIsNeedHideItem))
                when {
                    isHideItem -> lblFav.visibility = View.GONE
                    else -> {
                        lblFav.visibility = View.VISIBLE
                        // The value passed to styleFavoriteLabel is the favourite flag from
                        // articleInfo[14], the same value that toggleFavourite passes after a
                        // change.
                        val itemId = articleInfo[14]!!.toInt()
                        val favoriteText = if (articleInfo[14]!!.toInt() == 1)
                            resources.getString(R.string.favouriteIcon) else
                            resources.getString(R.string.unfavouriteIcon)
                        mdFileController.styleFavoriteLabel(lblFav, itemId, favoriteText)
                    }
                }
            }
        }
    }

    /* =========================
     * loadDetailRowsDelayed
     * Loads detail rows from the database after an initial delay,
     * then sets up the nested RecyclerView.
     * @param view - The root view of this fragment
     * =========================  */
    private fun loadDetailRowsDelayed(view: View) {
        // Handler() binds to the calling thread's looper, the main thread here, so the database
        // read runs on the UI thread about 100 ms after the view is made. The adapter only goes on
        // once the rows exist.
        Handler().postDelayed({
            detailRows = mdFileController.getLocalDatabase().getArticleDetailRows(articleInfo[0]!!)
            setupRecyclerView(view)
        }, 100)
    }

    /* =========================
     * bindTitle
     * Binds the article title section including logo or promo label,
     * title, and date. Handles platform-specific typeface rendering.
     * @param view - The root view of this fragment
     * =========================  */
    private fun bindTitle(view: View) {
        // The title WebView is always hidden; this header shows only native views.
        view.findViewById<View>(R.id.ContentArticleDetailFragTitleV).setBackgroundColor(resources.getColor(R.color.color_article_item))
        view.findViewById<WebView>(R.id.ArticleTitleWebVBdText).visibility = View.GONE
        // Returns a width and height pair used for both the logo and the promo badge.
        val iconSize = mdFileController.calculateLayoutSize(1)
        val logo = view.findViewById<ImageView>(R.id.ArticleTitleImgLogo)
        val promoLayout = view.findViewById<RelativeLayout>(R.id.ArticleTitleRlPromo)
        var promoValue = view.findViewById<TextView>(R.id.ArticleTitleLblPromo)

        promoLayout.layoutParams.width = iconSize[0]
        promoLayout.layoutParams.height = iconSize[1]
        when {
            // With a blank logo source, no image is loaded. A promo number below 1 hides the logo;
            // otherwise the logo shows a drawn bitmap with the number and a percent sign, e.g.
            // "20" becomes "20%". The separate promo badge is hidden in both cases.
            articleInfo[5]!!.trim().isEmpty() -> {
                when (articleInfo[4]!!.toInt() < 1) {
                    true -> logo.visibility = View.GONE
                    else -> {
                        val multiIconBitmap = mdFileController
                            .createMultiIconBitmap(activity!!,
                                articleInfo[4]!! + "%",
                                iconSize[0],
                                iconSize[1],
                                resources.getColor(R.color.color_promo_icon_bg))
                        logo.setImageBitmap(multiIconBitmap)
                        logo.layoutParams.width = iconSize[0]
                        logo.layoutParams.height = iconSize[1]
                    }
                }
                promoLayout.visibility = View.GONE

            }
            else -> {
                // The default logo stays in place until ImageLoadTask fills in the remote logo
                // with articleInfo[6] as its local file name.
                logo.setImageResource(R.mipmap.ic_default_logo)
                logo.adjustViewBounds = true
                logo.layoutParams.width = iconSize[0]
                logo.layoutParams.height = iconSize[1]
                val titleLogoTask = ImageLoadTask(activity, mdFileController)
                titleLogoTask.execute(ImageRequest(
                    activity,
                    logo,
                    "tbl_article",
                    articleInfo[5],
                    mdFileController.getLocalImagePath("tbl_article"),
                    articleInfo[6],
                    "android.widget.RelativeLayout",
                    1))

                // With a logo present the promo number goes into the badge instead, shown only for
                // values of 1 or more.
                when (articleInfo[4]!!.toInt() < 1) {
                    true -> promoLayout.visibility = View.GONE
                    else -> {
                        promoLayout.visibility = View.VISIBLE
                        promoValue.text = FontIconCodec.shiftCharsUp(articleInfo[4] + '%')
                    }
                }
            }
        }
        val articleTitle = view.findViewById<TextView>(R.id.ArticleTitleLblTitle)
        articleTitle.text = FontIconCodec.shiftCharsUp(articleInfo[3])
        val articleDate = view.findViewById<TextView>(R.id.ArticleTitleLblDate)
        articleDate.text = FontIconCodec.shiftCharsUp(articleInfo[11])
        var dateParams = articleDate.layoutParams as RelativeLayout.LayoutParams

        // Clears bottom alignment so the BELOW rule sets the date's place. removeRule needs API
        // 17, so older versions clear the rule by adding it with 0.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            dateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        else
            dateParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        // Must run after the promo visibility is set above, so the date sits under the badge when
        // it is shown and under the title otherwise.
        if (promoLayout.visibility == View.VISIBLE)
            dateParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleRlPromo)
        else
            dateParams.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)

        if (Build.VERSION.SDK_INT < 26) {
            articleTitle.typeface = mdFileController.getZawgyiTypeface()
            promoValue.typeface = mdFileController.getZawgyiTypeface()
            val lbl = view.findViewById<TextView>(R.id.ArticleTitleLblUpTo)
            lbl.typeface = mdFileController.getZawgyiTypeface()
            articleDate.typeface = mdFileController.getZawgyiTypeface()
        }
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int): ClickableViewHolder {
        // Builds a new holder from detail_list_item; its init needs padding, the screen size and
        // mainAppBarRecyclerView to be ready.
        return MyViewHolder(layoutInflater.inflate(R.layout.detail_list_item, parent, false))
    }

    override fun bindViewHolder(vh: ClickableViewHolder, position: Int) {
        // Turns an adapter position into a detailRows index by skipping the map row, e.g. position
        // 2 with a location reads row 1.
        val mPosition = if (hasLocation) position - 1 else position
        val holder = vh as MyViewHolder

        when {
            hasLocation && position == 0 -> {

                holder.locationImage.visibility = View.VISIBLE
                holder.webView1.visibility = View.GONE
                holder.webView2.visibility = View.GONE
                holder.imageView.visibility = View.GONE
            }
            else -> {
                // A null row leaves the holder's views as they were.
                detailRows!![mPosition]?.let {
                    val itemName = it[2]!!
                    // The video link it[8] gives both the id and the raw link for the HTML; an
                    // empty result from buildYoutubeHtml hides both WebViews.
                    val videoId = mdFileController.extractVideoId(it[8]!!)
                    val html = mdFileController.buildYoutubeHtml(itemName, videoId, isLeftOriented, it[8]!!, "Anycall")
                    // Attachment images sit in a folder per row, named by it[1] under the
                    // attachment image path.
                    val localPath = mdFileController.getLocalImagePath("tbl_article_attach")+it[1]+ "/"

                    holder.locationImage.visibility = View.GONE

                    when {
                        html.isEmpty() -> {
                            holder.webView1.visibility = View.GONE
                            holder.webView2.visibility = View.GONE
                        }

                        else -> {
                            // Left orientation shows the HTML in webView2 and hides webView1; any
                            // other orientation does the reverse.
                            val oneWebView = when {
                                // loading Html into the desired WebView depending on the orientation.
                                isLeftOriented -> {
                                    holder.webView1.visibility = View.GONE
                                    holder.webView2
                                }
                                else -> {
                                    holder.webView2.visibility = View.GONE
                                    holder.webView1
                                }
                            }
                            oneWebView.visibility = View.VISIBLE
                            // Empty base and history URLs; the MIME type and encoding come from
                            // string resources.
                            oneWebView.loadDataWithBaseURL(
                                "",
                                html,
                                resources.getString(R.string.htmlMimeType),
                                resources.getString(R.string.htmlEncoding),
                                ""
                            )

                            // Reads scaleX from webView1 whichever view was picked, truncated to
                            // Int. Example: scale 1.0 and maxHeight 270 set an initial scale of
                            // 270.
                            val scale = holder.webView1.getScaleX()
                            oneWebView.setInitialScale(holder.maxHeight * (scale.toInt()))
                        }
                    }

                    /* downloaded images, if there are any, display them */
                    when {
                        it[4].isNullOrEmpty() -> holder.imageView.visibility = View.GONE
                        else -> {
                            // The local file is shown at once if it decodes, or the default logo
                            // if not. The background task then loads from source it[4] with name
                            // it[5] into the same folder.
                            val iconSize = mdFileController
                                .calculateLayoutSize(2)
                            val bitmap = mdFileController
                                .loadBitmapFromFile(localPath+it[7]!!, iconSize)
                            when (bitmap) {
                                null -> holder.imageView.setImageResource(R.mipmap.ic_default_logo)
                                else -> holder.imageView.setImageBitmap(bitmap) // Setting the image
                            }
                            holder.imageView.layoutParams.width = iconSize[0]
                            holder.imageView.layoutParams.height = iconSize[1]
                            holder.imageView.visibility = View.VISIBLE
                            // load the image from localPath in the background
                            val detailThumbTask = ImageLoadTask(activity, mdFileController)
                            detailThumbTask.execute(ImageRequest(
                                activity,
                                holder.imageView,
                                "tbl_article_attach",
                                it[4],
                                localPath,
                                it[5],
                                "android.support.constraint.ConstraintLayout",
                                4))
                        }
                    }

                    // padding of the row and its image, depending on the row position
                    when {
                        // First data row: top padding only when a map row sits above it, and
                        // bottom padding only when it is also the last row. Example: one row with
                        // a location gives count 2 and position 1, so both are padded.
                        mPosition == 0 -> {
                            holder.mainLayout.setPadding(
                                0,
                                when (hasLocation) {
                                    true -> padding
                                    else -> 0
                                },
                                0,
                                if (position == getCount2() - 1) padding else 0)
                            // With no HTML, the image takes the padding the missing WebView would
                            // have given. The first row pads below it when left-oriented; the last
                            // row pads above it when not; middle rows do one or the other by
                            // orientation.
                            if (holder.imageView.visibility == View.VISIBLE) {
                                when {
                                    html.isEmpty() && isLeftOriented ->
                                        holder.imageView.setPadding(padding, 0, padding, padding)
                                    else -> holder.imageView.setPadding(padding, 0, padding, 0)
                                }
                            }
                        }
                        // Last row that is not the first data row: bottom padding on the layout,
                        // so the list ends with a gap.
                        position == getCount2() - 1 -> {
                            holder.mainLayout.setPadding(0, 0, 0, padding)
                            if (holder.imageView.visibility == View.VISIBLE) {
                                when {
                                    html.isEmpty() && !isLeftOriented ->
                                        holder.imageView.setPadding(padding, padding, padding, 0)
                                    else -> holder.imageView.setPadding(padding, 0, padding, 0)
                                }
                            }
                        }
                        else -> {
                            if (holder.imageView.visibility == View.VISIBLE) {
                                when {
                                    html.isEmpty() -> when {
                                        isLeftOriented -> holder.imageView
                                            .setPadding(padding, 0, padding, padding)
                                        else -> holder.imageView
                                            .setPadding(padding, padding, padding, 0)
                                    }
                                    else -> holder.imageView.setPadding(padding, 0, padding, 0)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the position itself, so each row has its own view type value.
     */
    override fun getItemViewType(position: Int) = position

    /**
     * Row clicks are ignored; the only row action is the map icon's own listener.
     */
    override fun onItemEvent(eventType: Int, position: Int,
                             holder: ClickableViewHolder,
                             adapter: SelectableAdapter) {
    }

    /**
     * Long presses are not handled and report false.
     */
    override fun onItemLongEvent(eventType: Int, position: Int,
                                 holder: ClickableViewHolder,
                                 adapter: SelectableAdapter) = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The helper must exist before anything else here, since padding, screen size and all
        // later loading come from it.
        mdFileController = MDApplication.getDatabaseFor(activity!!)
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        mdFileController.getScreenSize().let {
            displayWidth = it[0]
            displayHeight = it[1]
        }

        // With no arguments the article fields stay unset, so this fragment needs the article
        // array under the intentExtraArticleInfo key.
        arguments?.let {
            articleInfo = it.getStringArray(resources.getString(R.string.intentExtraArticleInfo))!!
            // the orientation flag is stored as an integer, so it is checked by ==
            isLeftOriented = articleInfo[10]!!.toInt() == 0
            // Compares parsed Doubles with 0f, so "0" or any negative coordinate makes hasLocation
            // false.
            hasLocation = articleInfo[12]!!.toDouble() > 0f && articleInfo[13]!!.toDouble() > 0f
        }
    }

    /* =========================
     * onCreateView
     * Inflates the article detail layout and binds the banner,
     * title, and favourite sections of the UI.
     *
      * @param inflater - The LayoutInflater used to create the view
     * @param container - The parent container for this fragment's UI
     * @param savedInstanceState - Fragment state from a previous instance, if any
     * @return the root view of the article detail fragment
     * =========================  */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching; the container attaches the root view itself.
        val view = inflater.inflate(R.layout.article_detail_fragment, container, false)
        // Binding UI sections from the data read in onCreate.
        bindBannerAndFavourite(view)
        // Both binders read articleInfo, which onCreate fills before this runs.
        bindTitle(view)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /* =========================
     * onViewCreated
     * Initiates loading of the detail rows from the database
     * once the view has been created.
     * @param view - The root view of this fragment
     * @param savedInstanceState - Fragment state from a previous instance, if any
     * =========================  */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only starts the delayed load; the list stays empty until the posted task runs.
        loadDetailRowsDelayed(view)
    }

    private fun setupRecyclerView(view: View) {
        // This fragment serves as both the DataSource and the ItemEventListener for the adapter.
        val articleAdapter = SelectableAdapter(this, this)
        val llm = LinearLayoutManager(activity)
        llm.isSmoothScrollbarEnabled = true
        // The field must be set before the adapter goes on, since every holder's init reads it.
        mainAppBarRecyclerView = view.findViewById<RecyclerView>(R.id.ContentArticleDetailFragRcV)

        mainAppBarRecyclerView.layoutManager = llm
        mainAppBarRecyclerView.itemAnimator = DefaultItemAnimator()
        mainAppBarRecyclerView.adapter = articleAdapter
    }

    /**
     * Toggles the favourite status of the current article.
     * Called when [R.id.ArticleDetailFragmentLblFav] is clicked.
     * Toggles between favourite (1) and unfavourite (0),
     * persists the change in the local database, and updates
     * the label icon (unfavouriteIcon / favouriteIcon)
     * accordingly.
     * @param view the root view of the fragment
     */
    private fun toggleFavourite(view: View) {
        // Flips the flag read from articleInfo[14] (1 becomes 0, anything else becomes 1) and
        // saves it under the article id. It writes the new value back to articleInfo so the next
        // click reads it.
        val newState = if (articleInfo[14]!!.toInt() == 1) 0 else 1
        mdFileController.getLocalDatabase().setArticleFavourite(newState, articleInfo[0]!!)
        articleInfo[14] = newState.toString()

        val lblFav = view.findViewById<TextView>(R.id.ArticleDetailFragmentLblFav)
        val favoriteText = if (newState == 1)
            resources.getString(R.string.favouriteIcon) else
            resources.getString(R.string.unfavouriteIcon)
        // Gets the same label styling as bindBannerAndFavourite, with the new state and matching
        // icon string.
        mdFileController.styleFavoriteLabel(lblFav, newState, favoriteText)
    }
}
