/*
 * Shows one contact's details: a banner, a header with logo, title and date, and a list of
 * attachment rows below. onCreate reads the contact's string array from the arguments and derives
 * the background colour, the spacing, the swap flag and the location flag from it. onCreateView
 * fills the banner and the header at once. onViewCreated loads the attachment rows after a short
 * delay and only then attaches the RecyclerView. The fragment serves as its own DataSource and
 * ItemEventListener, so getCount2, getItemViewType, createViewHolder and bindViewHolder supply the
 * list's rows, with an optional map-link row at position 0.
 */
package com.sm3.utba.uiV1

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.sm3.model.ImageRequest
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import com.sm3.utba.map.ShowCustomItemLocation

/**
 * Every view and row is built from contactInfo, so the arguments must carry that array before
 * onCreateView runs.
 */
class ContactDetailFragment : Fragment(), DataSource, ItemEventListener {
    private lateinit var mdFileController: AppHelper
    /**
     * Stays null until the delayed load in onViewCreated runs, and getCount2 reports 0 rows until
     * then.
     */
    private var contentItems: Array<Array<String?>?>? = null
    private lateinit var mainAppBarRecyclerView: RecyclerView
    /**
     * Only assigned when arguments exist; without them the later reads in onCreateView throw,
     * because this is lateinit.
     */
    private lateinit var contactInfo: Array<String?>
    private var backgroundColor: Int = 0
    /**
     * Pixel value of the padding dimension, truncated to Int; it is used for the margins, the row
     * padding and the height of an empty web view.
     */
    private var itemSpacing: Int = 0
    /**
     * True only when both coordinates in contactInfo are strictly positive; it adds one extra row
     * at list position 0.
     */
    private var hasLocation: Boolean = false
    /**
     * Chooses which of the two web views in a row shows the HTML, and how a row's image padding is
     * split between top and bottom.
     */
    private var isSwapped: Boolean = false

    private var viewCache: HashMap<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mdFileController = MDApplication.getDatabaseFor(activity!!)
        itemSpacing = resources.getDimension(R.dimen.Padding_10).toInt()
        val screenWidth = mdFileController.getScreenSize()[0]
        // The Anycall variant gets a white background; every other variant gets the article item
        // colour.
        val bgResId = if ("Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)) {
            R.color.color_white
        } else {
            R.color.color_article_item
        }
        // Before API 26 the older Resources.getColor call is used; from then on ContextCompat
        // resolves the colour against the activity's theme.
        backgroundColor =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) resources.getColor(bgResId)
            else ContextCompat.getColor(activity!!, bgResId)

        if (arguments != null) {
            contactInfo =
                arguments!!.getStringArray(resources.getString(R.string.intentExtraArticleInfo))!!
            // Index 8 must parse as an integer; the value 0 sets isSwapped, and any other value
            // clears it.
            isSwapped = contactInfo[8]!!.toInt() == 0
            // Example: "16.8" and "96.1" give true, but "0" or any negative value gives false, so
            // the map row is left out.
            hasLocation = contactInfo[10]!!.toDouble() > 0 && contactInfo[11]!!.toDouble() > 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false, so the fragment manager adds the view to the container itself.
        val detailV = inflater.inflate(R.layout.article_detail_fragment, container, false)
        detailV.setBackgroundColor(backgroundColor)

        loadBannerImage(detailV)
        bindHeader(detailV)

        return detailV
    }

    private fun loadBannerImage(view: View) {
        val imgBanner = view.findViewById<ImageView>(R.id.ArticleDetailFragmentImgBanner)
        val bannerRemotePath = contactInfo[5]

        // A null or empty banner path hides the banner entirely rather than showing the default
        // drawable.
        if (bannerRemotePath.isNullOrEmpty()) {
            imgBanner.visibility = View.GONE
        } else {
            imgBanner.visibility = View.VISIBLE
            // The banner is fetched asynchronously through ImageLoadTask; contactInfo[6] and the
            // fixed numbers go to ImageRequest as they stand.
            val loader = ImageLoadTask(activity, mdFileController)
            loader.execute(
                ImageRequest(
                    activity,
                    imgBanner,
                    "tbl_contact",
                    bannerRemotePath,
                    mdFileController.getLocalImagePath("tbl_contact"),
                    contactInfo[6],
                    "android.widget.RelativeLayout",
                    5,
                    R.drawable.ic_default_banner
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the cache map once the fragment's view is gone.
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Rows are loaded shortly after the view is created, then the list is set up
        Handler().postDelayed({
            contentItems =
                mdFileController.getLocalDatabase().loadAttachments(contactInfo[0]!!)
            setupRecyclerView(view)
        }, 100)
    }

    private fun bindHeader(convertView: View) {
        convertView.findViewById<View>(R.id.ContentArticleDetailFragTitleV)
            .setBackgroundColor(backgroundColor)

        convertView.findViewById<WebView>(R.id.ArticleTitleWebVBdText).visibility = View.GONE

        // The returned array holds the width at [0] and the height at [1], and both are applied to
        // the logo below.
        val thumbSize = mdFileController.calculateLayoutSize(1)
        val imgLogo = convertView.findViewById<ImageView>(R.id.ArticleTitleImgLogo)

        // A blank or whitespace-only logo path hides the logo; a null entry makes the !! throw.
        if (contactInfo[3]!!.trim().isEmpty()) {
            imgLogo.visibility = View.GONE
        } else {
            // The default logo shows until the asynchronous load replaces it.
            imgLogo.setImageResource(R.mipmap.ic_default_logo)
            imgLogo.adjustViewBounds = true
            imgLogo.layoutParams.width = thumbSize[0]
            imgLogo.layoutParams.height = thumbSize[1]
            val loader = ImageLoadTask(activity, mdFileController)
            loader.execute(
                ImageRequest(
                    activity,
                    imgLogo,
                    "tbl_contact",
                    contactInfo[3],
                    mdFileController.getLocalImagePath("tbl_contact"),
                    contactInfo[4],
                    "android.widget.RelativeLayout",
                    1
                )
            )
        }

        val txtTitle = convertView.findViewById<TextView>(R.id.ArticleTitleLblTitle)
        txtTitle.text = FontIconCodec.shiftCharsUp(contactInfo[2])

        val txtDate = convertView.findViewById<TextView>(R.id.ArticleTitleLblDate)
        // In the Anycall variant the date is hidden and the method returns early, so the typeface
        // and layout-rule changes below never run.
        val isAnyCallBuild = "Anycall" == resources.getString(R.string.utbaAnycallBuildVariant)

        if (isAnyCallBuild) {
            txtDate.visibility = View.GONE
            return
        }

        txtDate.text = FontIconCodec.shiftCharsUp(contactInfo[9])
        // Before API 26 the title and the date get the typeface from AppHelper; newer versions
        // keep the layout's font.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            txtTitle.typeface = mdFileController.zawgyiTypeface
            txtDate.typeface = mdFileController.zawgyiTypeface
        }

        // The cast requires the date's parent to be a RelativeLayout. The date is detached from
        // the parent's bottom and placed below the title.
        val params = txtDate.layoutParams as RelativeLayout.LayoutParams
        // removeRule exists from API 17 on; on older versions, adding the rule with anchor 0
        // clears it instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
        }
        params.addRule(RelativeLayout.BELOW, R.id.ArticleTitleLblTitle)
    }

    private fun setupRecyclerView(convertView: View) {
        // The adapter gets this fragment both as its DataSource and as its ItemEventListener.
        val selectableAdapter = SelectableAdapter(this, this)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.isSmoothScrollbarEnabled = true

        mainAppBarRecyclerView = convertView.findViewById(R.id.ContentArticleDetailFragRcV)
        mainAppBarRecyclerView.layoutManager = layoutManager
        mainAppBarRecyclerView.itemAnimator = DefaultItemAnimator()
        mainAppBarRecyclerView.adapter = selectableAdapter
        mainAppBarRecyclerView.setBackgroundColor(backgroundColor)
    }

    override fun onItemEvent(
        i: Int,
        i1: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ) {
    }

    /**
     * The position itself is returned as the view type, so no two rows share a type value.
     */
    override fun getItemViewType(i: Int): Int {
        return i
    }

    override fun createViewHolder(
        parent: ViewGroup,
        i: Int
    ): ClickableViewHolder {
        val itemView = layoutInflater.inflate(
            R.layout.detail_list_item,
            parent, false
        )
        return MyViewHolder(itemView)
    }

    /**
     * Example: with 3 attachment rows and a location, the count is 4, and position 0 is the map
     * row.
     */
    override fun getCount2(): Int {
        return if (contentItems == null) {
            0
        } else {
            if (hasLocation) {
                contentItems!!.size + 1
            } else {
                contentItems!!.size
            }
        }
    }

    /**
     * Binds either the map-link row or an attachment row. It fills the web content and the
     * thumbnail, then sets padding by the row's place in the list: first data row, last row or a
     * middle row.
     */
    override fun bindViewHolder(clickableViewHolder: ClickableViewHolder, i: Int) {
        // With a location row present, positions shift down by one, so position 1 reads
        // contentItems[0].
        val pos = if (hasLocation) i - 1 else i
        val holder = clickableViewHolder as MyViewHolder

        // The map row shows only the location icon; the click on it is wired in MyViewHolder.
        if (hasLocation && i == 0) {
            holder.locationIcon.visibility = View.VISIBLE
            holder.bdWebView1.visibility = View.GONE
            holder.bdWebView2.visibility = View.GONE
            holder.imageView.visibility = View.GONE
        } else {
            // A null row returns at once and leaves the holder's views as they were.
            val data = contentItems!![pos] ?: return

            val textDetail = data[2]!!
            val fileName = data[8]!!
            // The video id is taken from the file name in column 8; the HTML is built from the
            // text in column 2 together with the swap flag.
            val videoId = mdFileController.extractVideoId(fileName)
            val htmlContent =
                mdFileController.buildYoutubeHtml(
                    textDetail,
                    videoId,
                    isSwapped,
                    fileName,
                    "Anycall"
                )
            val imageDir =
                mdFileController.getLocalImagePath("tbl_contact_attach") + data[1] + '/'

            holder.locationIcon.visibility = View.GONE

            // An empty result keeps the first web view INVISIBLE, not GONE, at itemSpacing height,
            // so the row keeps a small gap where the text would be.
            if (htmlContent.isEmpty()) {
                holder.bdWebView1.visibility = View.INVISIBLE
                holder.bdWebView1.layoutParams.height = itemSpacing
                holder.bdWebView2.visibility = View.GONE
            } else {
                // Swapping picks the second web view for the content and hides the other one.
                val activeWeb =
                    if (isSwapped) holder.bdWebView2 else holder.bdWebView1
                val hiddenWeb =
                    if (isSwapped) holder.bdWebView1 else holder.bdWebView2

                hiddenWeb.visibility = View.GONE
                activeWeb.visibility = View.VISIBLE

                // The base URL and the history URL are both empty; the MIME type and the encoding
                // come from string resources.
                activeWeb.loadDataWithBaseURL(
                    "",
                    htmlContent,
                    resources.getString(R.string.htmlMimeType),
                    resources.getString(R.string.htmlEncoding),
                    ""
                )

                // Example: rowHeight 180 and scaleX 1.0 give an initial scale of 180; scaleX is
                // truncated to Int first, so 1.5 also counts as 1.
                activeWeb.setInitialScale(holder.rowHeight * holder.bdWebView1.scaleX.toInt())
            }

            // An empty column 4 means no image. Otherwise a locally cached file (column 7) is
            // shown first, with the default logo as fallback, and then the asynchronous loader
            // refreshes it.
            if (data[4].isNullOrEmpty()) {
                holder.imageView.visibility = View.GONE
            } else {
                val thumbSize = mdFileController.calculateLayoutSize(2)
                val thumb = mdFileController.loadBitmapFromFile(imageDir + data[7]!!, thumbSize)

                if (thumb != null) {
                    holder.imageView.setImageBitmap(thumb)
                } else {
                    holder.imageView.setImageResource(R.mipmap.ic_default_logo)
                }
                holder.imageView.layoutParams.width = thumbSize[0]
                holder.imageView.layoutParams.height = thumbSize[1]
                holder.imageView.visibility = View.VISIBLE

                val loader = ImageLoadTask(activity, mdFileController)
                loader.execute(
                    ImageRequest(
                        activity, holder.imageView,
                        "tbl_contact_attach",
                        data[4], imageDir,
                        data[5], "android.support.constraint.ConstraintLayout", 4
                    )
                )
            }

            // Padding for the first data row: a top gap only when swapped, and a bottom gap when
            // it is also the last row.
            if (pos == 0) {
                val top =
                    if (isSwapped) itemSpacing else 0
                val bottom = if (i == getCount2() - 1) {
                    itemSpacing
                } else {
                    0
                }
                holder.mainLayout.setPadding(0, top, 0, bottom)

                // Image padding is only set when the image is visible.
                if (holder.imageView.visibility != View.VISIBLE) {
                    return
                }

                var pad = 0
                // A bottom gap goes under the image only when there is no HTML and the row is
                // swapped.
                if (htmlContent.isEmpty() && isSwapped) pad = itemSpacing
                holder.imageView.setPadding(itemSpacing, 0, itemSpacing, pad)
            } else {
                // The last row always gets bottom padding on the whole layout. The image gets a
                // top gap only when there is no HTML and the row is not swapped.
                if (i == getCount2() - 1) {
                    holder.mainLayout.setPadding(0, 0, 0, itemSpacing)

                    if (holder.imageView.visibility != View.VISIBLE) {
                        return
                    }

                    val top2 =
                        if (htmlContent.isEmpty() && !isSwapped) itemSpacing else 0
                    holder.imageView.setPadding(itemSpacing, top2, itemSpacing, 0)
                } else {
                    if (holder.imageView.visibility != View.VISIBLE) {
                        return
                    }

                    // Middle rows with no HTML put the gap below the image when swapped and above
                    // it otherwise; rows with HTML get no vertical image padding.
                    var top3 = 0
                    val bottom2: Int
                    if (htmlContent.isEmpty()) {
                        val bottom3 = itemSpacing
                        if (isSwapped) {
                            val top4 = 0
                            bottom2 = bottom3
                            top3 = top4
                        } else {
                            top3 = itemSpacing
                            bottom2 = 0
                        }
                    } else {
                        bottom2 = 0
                    }

                    holder.imageView.setPadding(itemSpacing, top3, itemSpacing, bottom2)
                }
            }
        }
    }

    override fun onItemLongEvent(
        i: Int,
        i1: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean {
        return false
    }

    /**
     * An inner class, so it can read mdFileController and itemSpacing; both are set in onCreate
     * before any holder is created.
     */
    private inner class MyViewHolder(view: View) : ClickableViewHolder(view) {
        val locationIcon: ImageView =
            view.findViewById(R.id.DetailListItemImgLoc)

        val mainLayout: ConstraintLayout =
            view.findViewById(R.id.DetailListItemCLMain)

        val bdWebView1: WebView =
            view.findViewById(R.id.DetailListItemWebV1)

        val bdWebView2: WebView =
            view.findViewById(R.id.DetailListItemWebV2)

        val imageView: ImageView =
            view.findViewById(R.id.DetailListItemImgV)

        /**
         * Example: a scaled density of 2.0 gives ceil(2.0) * 90 = 180, and 1.5 rounds up to 2,
         * which also gives 180.
         */
        val rowHeight: Int =
            Math.ceil(mdFileController.getScaledDensity().toDouble()).toInt() * 90

        init {
            // Colour 0 is fully transparent, so the row background shows through the web view.
            bdWebView1.setBackgroundColor(0)

            // отключаем лишние визуальные эффекты
            bdWebView1.isVerticalScrollBarEnabled = false
            bdWebView1.isVerticalFadingEdgeEnabled = false
            bdWebView1.isHorizontalScrollBarEnabled = false
            bdWebView1.isHorizontalFadingEdgeEnabled = false

            // The cast requires the web view's parent to be a ConstraintLayout, otherwise it
            // throws; the margins indent it by itemSpacing on both sides.
            val paramsWebView1 = bdWebView1.layoutParams
            (paramsWebView1 as ConstraintLayout.LayoutParams).setMargins(
                itemSpacing,
                0, itemSpacing, 0
            )

            bdWebView1.settings.setDefaultTextEncodingName("utf-8")
            // JavaScript is turned on so the generated HTML, including its video content, can run
            // scripts.
            bdWebView1.settings.javaScriptEnabled = true

            bdWebView2.setBackgroundColor(0)

            // отключаем лишние визуальные эффекты
            bdWebView2.isVerticalScrollBarEnabled = false
            bdWebView2.isVerticalFadingEdgeEnabled = false
            bdWebView2.isHorizontalScrollBarEnabled = false
            bdWebView2.isHorizontalFadingEdgeEnabled = false

            val paramsWebView2 = bdWebView2.layoutParams
            (paramsWebView2 as ConstraintLayout.LayoutParams).setMargins(
                itemSpacing,
                0, itemSpacing, 0
            )

            bdWebView2.settings.setDefaultTextEncodingName("utf-8")
            bdWebView2.settings.javaScriptEnabled = true

            // Only the map row shows this icon, so in practice a tap opens the map for the
            // contact's coordinates.
            locationIcon.setOnClickListener(fun(_: View?) {
                showLocationOnMap()
            })
        }
    }

    private fun showLocationOnMap() {
        // The map screen gets one item: its coordinates parsed from indexes 10 and 11, a
        // single-icon flag and the default logo as the map icon.
        val itemLocation = Intent(activity, ShowCustomItemLocation::class.java)

        itemLocation.putExtra(
            resources.getString(R.string.intentExtraIsUseSingleIcon),
            true
        )
        itemLocation.putExtra(
            resources.getString(R.string.intentExtraCurLat),
            contactInfo[10]!!.toDouble()
        )
        itemLocation.putExtra(
            resources.getString(R.string.intentExtraCurLng),
            contactInfo[11]!!.toDouble()
        )

        itemLocation.putExtra(
            resources.getString(R.string.intentExtraDefaultMapIcon),
            R.mipmap.ic_default_logo
        )

        itemLocation.putExtra(resources.getString(R.string.intentExtraItemCount), 1)

        // The item key is the prefix followed by 0, which matches the item count of 1. It carries
        // the contact's id, title, coordinates and local image path.
        itemLocation.putExtra(
            resources.getString(R.string.intentExtraItemPrefix) + 0, arrayOf(
                contactInfo[0],
                contactInfo[2],
                contactInfo[10],
                contactInfo[11],
                mdFileController.getLocalImagePath("tbl_contact") + contactInfo[4]
            )
        )

        startActivity(itemLocation)
    }
}
