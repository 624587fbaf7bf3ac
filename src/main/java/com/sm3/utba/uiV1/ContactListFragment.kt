/*
 * Shows one company's contacts as a scrolling list, with a banner above it, and opens a detail
 * screen when a row is tapped. onCreate reads the helper, sizes and company info, and onCreateView
 * sets up the RecyclerView. onViewCreated shows a wait dialog and starts LoadContactsTask, which
 * fills three index-aligned vectors in the background: contacts, their attachment rows and one
 * description each. When the task finishes it hides the dialog, loads the banner and attaches the
 * adapter. The adapter then calls back into getCount2, createViewHolder and bindViewHolder. View
 * lookups go through a per-id cache that onDestroyView empties.
 */
package com.sm3.utba.uiV1

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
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
import com.sm3.model.UTBAIntentInfo
import com.sm3.utba.MDApplication
import com.sm3.utba.anycall.R
import java.util.HashMap
import java.util.Vector
import kotlin.math.ceil

/**
 * Serves as both the data source and the click listener of the SelectableAdapter built in
 * setupAdapter, so row counts, row views and taps all come back to this class.
 */
class ContactListFragment : Fragment(), DataSource, ItemEventListener {
    /**
     * fields / variables
     */
    private lateinit var mdFileController: AppHelper
    /**
     * Built on the first showProgress call and then reused, so later calls only show it again.
     */
    private var pDialog: Dialog? = null
    private lateinit var mainAppBarRecyclerView: RecyclerView
    private lateinit var customAdapter: SelectableAdapter
    /**
     * Read from the fragment arguments. Index 3 is checked for emptiness and passed as the banner
     * image link, and index 5 is passed along with it.
     */
    private var companyInfo: Array<String?>? = null
    /**
     * Written by LoadContactsTask off the main thread. Each entry's index 0 is the id for
     * loadAttachments, 2 the title, 3 the logo link, 4 the logo's companion value and 9 the date
     * text.
     */
    private var contacts: Vector<Array<String?>?>? = null
    /**
     * Holds one slot per contact, at the same index as in contacts. Each slot holds attachment
     * rows, where index 6 is the image link, 1 a folder segment, 7 a companion value and 2 a
     * description.
     */
    private var attachments: Vector<Array<Array<String?>?>?>? = null
    /**
     * Holds exactly one entry per contact, which may be null, so it can be indexed by list
     * position.
     */
    private var descriptions: Vector<String?>? = null
    /**
     * Taken from calculateLayoutSize(2). Only index 1 is read, to set the thumbnail filler height
     * in MyViewHolder.
     */
    private var screenSize: IntArray? = null
    /**
     * The Padding_10 dimension in pixels. Spacers and margins use it or twice it.
     */
    private var padding = 0

    /**
     * private methods
     */
    private fun openDetail(position: Int) {
        // Every contact is copied into the intent, not just the tapped one, so the detail screen
        // gets the whole list plus the position. The activity starts the screen with request code
        // 1, so the result goes to the activity's onActivityResult rather than to this fragment.
        val utbaIntentInfo = UTBAIntentInfo()
        utbaIntentInfo.secondaryArrays = arrayOfNulls<Array<String?>?>(if (contacts != null) contacts!!.size else 0)
        contacts!!.copyInto(utbaIntentInfo.secondaryArrays)
        val detailIntent = Intent(activity, ListItemDetail::class.java)
        detailIntent.putExtra(
            resources.getString(R.string.intentExtraUTBAInfo),
            utbaIntentInfo
        )
        detailIntent.putExtra(
            resources.getString(R.string.intentExtraSelectedPosition),
            position
        )
        detailIntent.putExtra(
            resources.getString(R.string.intentExtraItemType),
            3
        )
        activity!!.startActivityForResult(detailIntent, 1)
    }

    private fun loadBanner() {
        // This runs from onPostExecute, when the fragment may already be detached, so a missing
        // activity ends the call.
        val activity = activity ?: return
        if (!activity.isFinishing) {
            // Without company info, or without a banner link at index 3, the default banner
            // drawable is sized into the image view.
            if (companyInfo == null) {
                mdFileController!!.setBannerSize(
                    findViewCached(R.id.MainImgBanner) as ImageView, R.drawable.ic_default_banner, true
                )
                (findViewCached(R.id.MainImgBanner) as ImageView).requestLayout()
                return
            }
            if (companyInfo!![3]!!.isEmpty()) {
                mdFileController!!.setBannerSize(
                    findViewCached(R.id.MainImgBanner) as ImageView, R.drawable.ic_default_banner, true
                )
                (findViewCached(R.id.MainImgBanner) as ImageView).requestLayout()
            } else {
                // The banner loads asynchronously from the "tbl_company" link and local folder, so
                // the image view fills in after this method returns.
                val bannerLoad: AsyncTask<ImageRequest?, ImageRequest?, Void?> = ImageLoadTask(activity, mdFileController)
                bannerLoad.execute(
                    ImageRequest(
                        activity, findViewCached(R.id.MainImgBanner) as ImageView?,
                        "tbl_company", companyInfo!![3],
                        mdFileController!!.getLocalImagePath("tbl_company"),
                        companyInfo!![5],
                        "android.widget.LinearLayout", 5,
                        R.drawable.ic_default_banner
                    )
                )
            }
            return
        }
    }

    private fun setupAdapter() {
        // This runs only after the load task has finished, so the adapter's first count query sees
        // the loaded data rather than zero.
        customAdapter = SelectableAdapter(this, this)
        mainAppBarRecyclerView.adapter = customAdapter
    }

    private fun showProgress() {
        // The helper builds the dialog from the first PleaseWaitLabels entry and the theme and
        // screen-type resources.
        if (pDialog == null) {
            pDialog = mdFileController.showWaitDialog(
                activity!!, resources.getStringArray(R.array.PleaseWaitLabels)[0],
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed), resources.getInteger(R.integer.waitScreenType)
            )
        } else {
            pDialog!!.show()
        }
    }

    private fun hideProgress() {
        // Must follow showProgress, because pDialog is dereferenced with !!.
        if (pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }

    /**
     * Returns the positions of rows whose index-6 image link is non-empty. For example, links "a",
     * "" and "b" yield [0, 2]. The input and each row must be non-null.
     */
    private fun filterVisibleIndices(attachsIn: Array<Array<String?>?>?): Array<Int?>? {
        val outslen = attachsIn!!.size
        val filterit = Vector<Int?>()
        for (p in 0 until outslen) {
            if (!attachsIn[p]!![6].isNullOrEmpty()) {
                filterit.add(p)
            }
        }
        val newArray = Array<Int?>(filterit.size) { _ -> 0 }
        filterit.copyInto(newArray)
        return newArray
    }

    private fun createAttachmentView(imageInfo: ImageRequest, leadSpacer: Boolean): View {
        // Shows the placeholder logo until the async load replaces it. With leadSpacer, the image
        // gets a side padding of twice padding on both sides.
        val imgV = ImageView(activity)
        imgV.setImageResource(R.mipmap.ic_default_logo)
        if (leadSpacer) {
            imgV.setPadding(padding * 2, 0, padding * 2, 0)
        }
        imageInfo.remotePath = "android.widget.LinearLayout"
        imageInfo.imageView = imgV
        val imageLoader: AsyncTask<ImageRequest?, ImageRequest?, Void?> = ImageLoadTask(activity, mdFileController)
        imageLoader.execute(imageInfo)
        // The same view is returned right after the load starts, so the caller adds it before the
        // real image arrives.
        return imageInfo.imageView
    }

    /**
     * Adds thumbnails and spacers to linearLayout and returns how many rows have an image link. A
     * return of 0 makes bindViewHolder hide the strip.
     */
    private fun populateAttachments(attachsIn: Array<Array<String?>?>?, linearLayout: LinearLayout): Int {
        var rowsVisible = 0
        if (attachsIn == null) {
            return rowsVisible
        }
        val size = attachsIn.size
        val validIndexes = filterVisibleIndices(attachsIn)
        // With exactly one visible image, the strip holds only that image, padded on both sides
        // and with no spacer views.
        if (validIndexes!!.size == 1) {
            rowsVisible = 1
            if (attachsIn[validIndexes[0]!!]!![6].isNullOrEmpty()) {
                return 0
            }
            val imageInfo = ImageRequest(
                activity,
                null,
                "tbl_contact_attach",
                attachsIn[validIndexes[0]!!]!![6], mdFileController!!.getLocalImagePath("tbl_contact_attach") + attachsIn[validIndexes[0]!!]!![1] + "/",
                attachsIn[validIndexes[0]!!]!![7],
                "android.widget.LinearLayout", 2
            )
            linearLayout.addView(createAttachmentView(imageInfo, true))
        } else {
            // Multi-image layout. For example, with three rows whose links sit at 0 and 2, the
            // strip gets spacer(2p), image 0, spacer(p), image 2, spacer(2p), and the method
            // returns 2.
            for (index in 0 until size) {
                // ensure we have a valid image link
                if (attachsIn[index]!![6].isNullOrEmpty()) {
                    // The leading spacer is added even when row 0 has no image, so a strip whose
                    // first row is empty still starts with the wider gap.
                    if (index == 0) {
                        linearLayout.addView(
                            mdFileController!!.createSpacerView(
                                padding * 2,
                                padding, LinearLayout.LayoutParams.MATCH_PARENT
                            )
                        )
                    }
                    continue
                } else {
                    ++rowsVisible
                }
                if (index == 0) {
                    linearLayout.addView(
                        mdFileController!!.createSpacerView(
                            padding * 2,
                            padding, LinearLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                }
                val imageInfo = ImageRequest(
                    activity,
                    null,
                    "tbl_contact_attach",
                    attachsIn[index]!![6],
                    mdFileController!!.getLocalImagePath("tbl_contact_attach") + attachsIn[index]!![1] + "/",
                    attachsIn[index]!![7],
                    "android.widget.LinearLayout", 2
                )
                linearLayout.addView(createAttachmentView(imageInfo, false))
                linearLayout.addView(
                    mdFileController!!.createSpacerView(
                        if (index == size - 1) padding * 2 else padding, padding,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }
        return rowsVisible
    }

    private fun initData() {
        // This must run before setupRecyclerView and before any MyViewHolder is built, because
        // both read mdFileController, padding and screenSize.
        mdFileController = MDApplication.getDatabaseFor(activity!!)
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        screenSize = mdFileController!!.calculateLayoutSize(2)
        mdFileController!!.calculateLayoutSize(1)

        val args = arguments
        if (args != null) {
            companyInfo = args.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
    }

    private fun setupRecyclerView(v: View) {
        val lLayoutManager = LinearLayoutManager(activity)
        lLayoutManager.isSmoothScrollbarEnabled = true
        mainAppBarRecyclerView = v.findViewById<View>(R.id.ContentRecyclerViewRcV) as RecyclerView
        mainAppBarRecyclerView.layoutManager = lLayoutManager
        mainAppBarRecyclerView.itemAnimator = DefaultItemAnimator()
        // On API 23 and later the color comes from ContextCompat, and earlier versions use the
        // older Resources.getColor.
        mainAppBarRecyclerView.setBackgroundColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ContextCompat.getColor(
                activity!!, R.color.color_list_bg
            ) else resources.getColor(R.color.color_list_bg)
        )
        val deviceScreen = mdFileController!!.getScreenSize()
        val acontainer = v.layoutParams
        // The root view is stretched to the helper's screen width, index 0 of getScreenSize.
        acontainer.width = deviceScreen[0]
    }

    fun findViewCached(viewId: Int): View? {
        // The map is created on first use. A miss looks the id up in the current fragment view and
        // stores the result, and a stored null is looked up again on the next call.
        if (viewCache == null) {
            viewCache = HashMap<Int?, View?>()
        }
        var cache = viewCache!![viewId]
        if (cache == null) {
            // Before onCreateView has returned a view there is nothing to search, so the result is
            // null and nothing is cached.
            val view = view ?: return null
            cache = view.findViewById(viewId)
            viewCache!![viewId] = cache
        }
        return cache
    }

    fun clearViewCache() {
        // Called from onDestroyView so that a later view never gets views from the destroyed one.
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    private var viewCache: HashMap<Int?, View?>? = null

    /**
     * implementations
     */
    override fun onItemEvent(position: Int, x: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        openDetail(position)
    }

    /**
     * Every long press returns false, and no action is taken for it.
     */
    override fun onItemLongEvent(position: Int, x: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
        // The row is inflated against parent without being attached, leaving the attach to the
        // RecyclerView.
        val itemLayoutView = layoutInflater.inflate(R.layout.main_list_item, parent, false)
        return MyViewHolder(itemLayoutView)
    }

    override fun getCount2(): Int {
        // Stays 0 until LoadContactsTask has set contacts.
        return if (contacts != null) contacts!!.size else 0
    }

    override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
        val contactViewHolder = holder as MyViewHolder
        // Holders are recycled, so views and the layout listener from the previous row are cleared
        // first. Otherwise thumbnails would pile up across binds.
        contactViewHolder.thumbnail.removeAllViews()
        contactViewHolder.thumbLayoutListener = null
        // bottom margin for the last row
        val layoutParams =
            contactViewHolder.mainRow.layoutParams as RecyclerView.LayoutParams
        // Only the last row gets a bottom margin. The else branch resets it on a recycled holder.
        if (position == getCount2() - 1) {
            layoutParams.bottomMargin = padding
        } else {
            layoutParams.bottomMargin = 0
        }

        // data binding
        val contact = contacts!![position] ?: return
        contactViewHolder.titleLabel.text = FontIconCodec.shiftCharsUp(contact[2])

        // description
        if (descriptions != null && descriptions!![position] != null && descriptions!![position]!!.isNotEmpty()) {
            contactViewHolder.webView.visibility = View.VISIBLE
            // The description is wrapped by formatHtmlBody and loaded with an empty base URL and
            // the MIME type and encoding from resources.
            contactViewHolder.webView.loadDataWithBaseURL(
                "", mdFileController!!.formatHtmlBody(descriptions!![position]!!, "Anycall"),
                resources.getString(R.string.htmlMimeType),
                resources.getString(R.string.htmlEncoding), ""
            )
            // Scale is contentHeight times scaleX truncated to Int. For example, contentHeight 210
            // and scaleX 1.0 give 210.
            contactViewHolder.webView.setInitialScale(
                contactViewHolder.contentHeight * contactViewHolder.webView.scaleX.toInt()
            )
        } else {
            contactViewHolder.webView.visibility = View.GONE
        }

        // date (the label itself stays hidden)
        if ("Anycall" != resources.getString(R.string.utbaSampleBuildVariant)) {
            contactViewHolder.dateLabel.text = FontIconCodec.shiftCharsUp(
                contacts!![position]!![9]
            )
        }
        // A blank logo link at index 3 hides the logo. Otherwise it loads asynchronously from
        // "tbl_contact".
        if (contacts!![position]!![3]!!.trim().isEmpty()) {
            contactViewHolder.logoImage.visibility = View.GONE
        } else {
            val imageLoader: AsyncTask<ImageRequest?, ImageRequest?, Void?> = ImageLoadTask(
                activity,
                mdFileController
            )
            imageLoader.execute(
                ImageRequest(
                    activity,
                    contactViewHolder.logoImage,
                    "tbl_contact",
                    contacts!![position]!![3], mdFileController!!.getLocalImagePath("tbl_contact"),
                    contacts!![position]!![4],
                    "android.widget.RelativeLayout", 1
                )
            )
        }
        // The strip is filled before its visibility is chosen, because the returned count decides
        // whether it shows.
        val numAttachmentsVisible = populateAttachments(attachments!![position], contactViewHolder.thumbnail)
        if (numAttachmentsVisible < 1) {
            contactViewHolder.thumbFake.visibility = View.GONE
            contactViewHolder.thumbnail.visibility = View.GONE
        } else {
            contactViewHolder.thumbnail.visibility = View.VISIBLE
            contactViewHolder.thumbFake.visibility = View.VISIBLE
            // The listener stays registered until a later bind of this holder replaces it, so it runs
            // on later layout passes of this tree.
            if (numAttachmentsVisible == 1) {
                // with a single image the filler follows the thumbnail's height
                val listener = object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A listener left from an earlier bind of this holder removes itself: a recycled holder is
                        // bound while detached, where its view tree observer is not the one the listener is on.
                        if (contactViewHolder.thumbLayoutListener !== this) {
                            contactViewHolder.thumbnail.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            return
                        }
                        val fakeViewHeight = contactViewHolder.thumbnail.height
                        // The filler tracks the thumbnail on each layout pass. For example, a 180
                        // px thumbnail with 30 px padding gives a 210 px filler.
                        contactViewHolder.thumbFake.layoutParams.height = fakeViewHeight + padding
                    }
                }
                // The listener is stored on the holder before registering it, so the identity
                // check above recognises it as current.
                contactViewHolder.thumbLayoutListener = listener
                contactViewHolder.thumbnail.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                // this uses the default height set in the view holder
                contactViewHolder.thumbFake.layoutParams.height = contactViewHolder.webHeight
            }
        }
        // Both click handlers capture this bind's position, so a rebind replaces them with the new
        // position.
        contactViewHolder.thumbnail.setOnClickListener { openDetail(position) }
        contactViewHolder.contentsRow.setOnClickListener { openDetail(position) }
    }

    override fun getItemViewType(i: Int): Int {
        // The position itself is returned, so every row gets a distinct type value.
        return i
    }

    /**
     * fragment life cycles
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Data and sizes are read before any view exists, because onCreateView and the view
        // holders depend on them.
        initData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_mdsocial_main, container, false)!!
        setupRecyclerView(rootView)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The dialog shows before the task starts, and onPostExecute hides it, which keeps the
        // show-then-hide order hideProgress needs.
        showProgress()
        LoadContactsTask().execute(1)
    }

    /**
     * custom view holder
     */
    inner class MyViewHolder(view: View) : ClickableViewHolder(view) {
        val mainRow: RelativeLayout
        val contentsRow: RelativeLayout
        val titleLabel: TextView
        val logoImage: ImageView
        val webView: WebView
        val dateLabel: TextView
        val thumbFake: LinearLayout
        val thumbnail: LinearLayout
        /**
         * Points at the listener registered by the latest bind. onGlobalLayout compares against it
         * by identity to drop listeners left from earlier binds.
         */
        var thumbLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        /**
         * Set in init to screenSize[1] plus padding. It is the filler height used when more than
         * one thumbnail shows.
         */
        var webHeight = -1
            private set
        /**
         * Set in init as ceil(scaledDensity) times 70. For example, a density of 2.625 rounds up
         * to 3, giving 210.
         */
        var contentHeight = -1
            private set

        init {
            mainRow = view.findViewById<View>(R.id.MainListItemRlMain) as RelativeLayout
            contentsRow = view.findViewById<View>(R.id.MainListItemRlContents) as RelativeLayout
            titleLabel = view.findViewById<View>(R.id.ArticleTitleLblTitle) as TextView
            logoImage = view.findViewById<View>(R.id.ArticleTitleImgLogo) as ImageView
            webView = view.findViewById<View>(R.id.ArticleTitleWebVBdText) as WebView
            dateLabel = view.findViewById<View>(R.id.ArticleTitleLblDate) as TextView
            thumbFake = view.findViewById<View>(R.id.MainListItemLlThumbFake) as LinearLayout
            thumbnail = view.findViewById<View>(R.id.MainListItemLlThumbnail) as LinearLayout

            // the promo label is not used here
            val promoLabel = view.findViewById<View>(R.id.ArticleTitleLblPromo) as TextView
            promoLabel.visibility = View.GONE
            contentsRow.setBackgroundColor(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ContextCompat.getColor(
                    activity!!, R.color.color_article_item
                ) else resources.getColor(R.color.color_article_item)
            )
            // the date label stays hidden for every build variant
            dateLabel.visibility = View.GONE
            // Below API 26 the title and date labels use the helper's Zawgyi typeface.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                titleLabel.typeface = mdFileController!!.getZawgyiTypeface()
                dateLabel.typeface = mdFileController!!.getZawgyiTypeface()
            }
            webView.setBackgroundColor(Color.TRANSPARENT)
            contentHeight = ceil(mdFileController!!.getScaledDensity()).toInt() * 70
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER)
            webView.setVerticalScrollBarEnabled(false)
            webView.setVerticalFadingEdgeEnabled(false)
            webView.setHorizontalScrollBarEnabled(false)
            webView.setHorizontalFadingEdgeEnabled(false)
            webView.setPadding(0, 0, 0, 0)
            val webSettings = webView.settings
            webSettings.defaultTextEncodingName = "utf-8"
            // JavaScript stays enabled for the HTML description bodies shown in this view.
            webSettings.javaScriptEnabled = true
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                }

                // Links starting with "tel", in any case, open the dialer through ACTION_DIAL and
                // then reload the description. Every other link loads inside the same WebView.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                    // phone number links open the dialer
                    if (url!!.startsWith("tel", true)) {
                        this@ContactListFragment.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                        view!!.reload()
                        return true
                    }
                    view!!.loadUrl(url)
                    return true //return true to indicate shouldOverrideUrlLoading job done
                }
            }
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {}
            }

            // initialize properties on the new objects
            logoImage.adjustViewBounds = true
            // The filler's initial height is fixed here. bindViewHolder later overrides it per
            // row.
            webHeight = screenSize!![1] + padding
            thumbFake.layoutParams.height = webHeight
        }
    }

    /**
     * background task - Contacts
     */
    private inner class LoadContactsTask : AsyncTask<Int?, Message?, Message?>() {
        /**
         * Writes contacts, attachments and descriptions off the main thread. The adapter that
         * reads them is attached only in onPostExecute, after this method returns.
         */
        override fun doInBackground(vararg params: Int?): Message? {
            // The company id comes from a string resource, and a value that is not an integer
            // throws NumberFormatException.
            val companyID = Integer.parseInt(resources.getString(R.string.companyID))
            contacts = mdFileController!!.getLocalDatabase().loadContacts(companyID) //pre-load contacts
            // load attachments & descriptions
            if (contacts != null) {
                attachments = Vector<Array<Array<String?>?>?>()
                descriptions = Vector<String?>()
                for (contact in contacts!!) {
                    // A null contact adds a null attachment slot and a null description to keep
                    // both aligned with contacts.
                    if (contact == null) {
                        attachments!!.add(null)
                        descriptions!!.add(null)
                        continue
                    }
                    // Index 0 of a contact is the key used to load its attachment rows.
                    val attachmentList = mdFileController!!.getLocalDatabase().loadAttachments(contact[0]!!)
                    attachments!!.add(attachmentList)
                    if (attachmentList != null) {
                        var descFilled = false
                        // only the first non-null attachment is checked for a description
                        for (img in attachmentList) {
                            if (img == null) {
                                continue
                            }
                            // Only a description that is non-null and non-blank counts as filled.
                            // Otherwise the first non-null attachment adds a null.
                            if (img[2] != null && img[2]!!.trim().length > 0) {
                                descFilled = true
                            }
                            if (descFilled) {
                                descriptions!!.add(img[2])
                                break
                            }
                            descriptions!!.add(null)
                            break
                        }
                        // When every attachment row is null the loop adds nothing, so this null
                        // keeps descriptions the same length as attachments.
                        if (descriptions!!.size < attachments!!.size) descriptions!!.add(null)
                    } else {
                        descriptions!!.add(null)
                    }
                }
            } else {
                // If no contacts were loaded, both companion vectors are cleared, and getCount2
                // then reports 0.
                attachments = null
                descriptions = null
            }
            // The returned Message carries no data, and onPostExecute only passes it to super.
            return Message()
        }

        override fun onPostExecute(aMsgVoid: Message?) {
            super.onPostExecute(aMsgVoid)
            // The dialog is hidden first, then the banner is loaded, then the adapter is attached,
            // which triggers the first bind of the loaded rows.
            hideProgress()
            loadBanner()
            setupAdapter()
        }
    }
}
