/*
 * Shows a list of contacts read from the local database, each row with a title, an optional HTML
 * body in a WebView, a logo and a strip of attachment thumbnails. onCreate gets the helper, sizes
 * and arguments; onCreateView builds the RecyclerView; onViewCreated posts a delayed load on the
 * main thread that fills the contacts, attachments and HTML vectors, then loads the banner and
 * attaches a SelectableAdapter. The adapter calls back into this fragment as DataSource for
 * counts, holders and binding, and as ItemEventListener for clicks. Images load through
 * ImageLoadTask, and a click starts ListItemDetail with a copy of all contact rows.
 */
package com.sm3.utba.uiV2

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.uiV1.ListItemDetail
import java.util.HashMap
import java.util.Vector

class ContactListFragment : Fragment(), DataSource, ItemEventListener {
    /**
     * Set in loadArguments from onCreate; setupRecyclerView and the view holders read it, so
     * onCreate must run before any view is built.
     */
    private   lateinit var fileController: AppHelper
    private lateinit var mainRecyclerView: RecyclerView
    /**
     * Assigned only in setupAdapter, after the delayed data load has run.
     */
    private  lateinit var adapter: SelectableAdapter
    /**
     * Built once on first scheduleDataLoad and reused, so removeCallbacks can cancel a pending run
     * by identity.
     */
    private var dataRunnable: Runnable? = null
    /**
     * Read from the fragment arguments; index 3 decides whether a banner download is requested,
     * and index 5 is passed to the ImageRequest with it.
     */
    private var companyInfo: Array<String>? = null
    /**
     * Contact rows: index 0 is the key passed to loadAttachments, 2 the title, 3 and 4 the logo
     * request values, 9 the date text.
     */
    private var contacts: Vector<Array<String?>?>? = null
    /**
     * For each contact, its attachment rows: index 6 holds the thumbnail image value, 1 a folder
     * name under the local image path, 7 a value passed with the request, 2 the HTML body text.
     */
    private var attachments: Vector<Array<Array<String?>?>?>? = null
    private var htmlTexts: Vector<String?>? = null
    /**
     * Result of calculateLayoutSize(2); index 1 plus padding gives the fixed placeholder height of
     * rows with several thumbnails.
     */
    private var screenSize: IntArray? = null
    /**
     * The Padding_10 dimension in pixels, truncated to an int.
     */
    private var padding  = 0
    /**
     * Maps view ids to views found under the fragment root; cleared in onDestroyView so views from
     * a destroyed hierarchy are not returned.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Main-thread handler, so the posted load, including its database reads, runs on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Packs every contact row into UTBAIntentInfo.secondaryArrays together with the selected
     * position and item type 3; starting through the activity delivers request code 1 to the
     * activity's result handler.
     */
    private fun openDetail(position: Int) {
        val extra = UTBAIntentInfo()
        val len = if (contacts != null) contacts!!.size else 0
        extra.secondaryArrays = arrayOfNulls(len)
        // Vector.copyInto copies the rows in order into the new array, which must be at least as
        // long as the vector.
        contacts!!.copyInto(extra.secondaryArrays)
        val listIntent = Intent(activity, ListItemDetail::class.java)
        listIntent.putExtra(resources.getString(R.string.intentExtraUTBAInfo), extra)
        listIntent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), position)
        listIntent.putExtra(
            resources.getString(R.string.intentExtraItemType),
            3
        )
        activity!!.startActivityForResult(listIntent, 1)
    }

    /**
     * Picks one of three banner paths: default drawable with no company info, default drawable
     * with an empty image value at index 3, or an asynchronous download otherwise.
     */
    private fun loadBanner() {
        // The load runs 100 ms after scheduling, so the fragment may be detached or its activity
        // finishing by then.
        val act = activity ?: return
        if (act.isFinishing) {
            return
        }
        if (companyInfo == null) {
            this.fileController.setBannerSize(
                findCachedView(ResourceIds.mainImgBanner) as ImageView,
                R.drawable.ic_default_banner,
                true
            )
            (findCachedView(ResourceIds.mainImgBanner) as ImageView).requestLayout()
            return
        }
        val empty: CharSequence? = companyInfo!![3]
        if (empty!!.length == 0) {
            this.fileController.setBannerSize(
                findCachedView(ResourceIds.mainImgBanner) as ImageView,
                R.drawable.ic_default_banner,
                true
            )
            (findCachedView(ResourceIds.mainImgBanner) as ImageView).requestLayout()
        } else {
            // Loads off the main thread; the request carries the target ImageView, the
            // "tbl_company" table and local path, and the default banner drawable as its last
            // argument.
            val task: AsyncTask<ImageRequest, ImageRequest, Void> = ImageLoadTask(
                activity, fileController
            )
            val request = ImageRequest(
                activity,
                findCachedView(ResourceIds.mainImgBanner) as ImageView?,
                "tbl_company",
                companyInfo!![3],
                fileController.getLocalImagePath("tbl_company"),
                companyInfo!![5],
                "android.widget.LinearLayout",
                5,
                R.drawable.ic_default_banner
            )
            task.execute(request)
        }
    }

    /**
     * A new adapter replaces any earlier one each time the load runs; it reads its data back
     * through this fragment's DataSource methods.
     */
    private fun setupAdapter() {
        adapter = SelectableAdapter(this, this)
        mainRecyclerView!!.adapter = adapter
    }

    /**
     * Returns, in ascending order, the indices of rows whose index 6 value is non-null and
     * non-empty; for index 6 values "a", "", null, "b" the result is [0, 3]. Each row itself must
     * be non-null.
     */
    private fun findNonEmptyIndices(attachments: Array<Array<String?>?>): Array<Int> {
        val length = attachments.size
        val indices = Vector<Int>()
        for (index in 0 until length) {
            if (attachments[index]!![6] == null || attachments[index]!![6]!!.length == 0) {
                continue
            }
            indices.add(index)
        }
        // Vector to Array conversion: an array of zeros is sized first, then overwritten by
        // copyInto.
        val results = Array(indices.size) { 0 }
        indices.copyInto(results)
        return results
    }

    /**
     * Creates an ImageView showing the default logo until ImageLoadTask replaces the image; only a
     * lone thumbnail gets the doubled horizontal padding.
     */
    private fun createThumbnail(attachment: ImageRequest, first: Boolean): View {
        val imageView = ImageView(activity)
        imageView.setImageResource(R.mipmap.ic_default_logo)
        if (first) {
            imageView.setPadding(padding * 2, 0, padding * 2, 0)
        }
        // remotePath and imageView are set on the request before execute so the task fills this
        // new view.
        attachment.remotePath = "android.widget.LinearLayout"
        attachment.imageView = imageView
        val task =
            ImageLoadTask(activity, fileController)
        task.execute(attachment)
        return attachment.imageView
    }

    /**
     * Adds thumbnails, and spacers between them, to layout and returns how many thumbnails were
     * added; a null list adds nothing and returns 0.
     */
    private fun addAttachmentViews(
        attachments: Array<Array<String?>?>?,
        layout: LinearLayout
    ): Int {
        if (attachments == null) {
            return 0
        }
        val len = attachments.size
        val indices = findNonEmptyIndices(attachments)
        var viewIndex = 0
        // Exactly one usable attachment is shown alone, padded, with no spacers.
        if (indices.size == 1) {
            if (attachments[indices[0]]!![6] == null || attachments[indices[0]]!![6]!!.length == 0) {
                return viewIndex
            }
            viewIndex++
            layout.addView(
                createThumbnail(
                    ImageRequest(
                        activity,
                        null,
                        "tbl_contact_attach",
                        attachments[indices[0]]!![6],
                        fileController.getLocalImagePath("tbl_contact_attach") + attachments[indices[0]]!![1] + "/",
                        attachments[indices[0]]!![7],
                        "android.widget.LinearLayout",
                        2
                    ),
                    true
                )
            )
        } else {
            // Several or no usable attachments: walks every row, putting a double spacer before
            // index 0 and a spacer after each thumbnail, double after the last row. With three
            // image rows and padding 10 the first sizes are 20, 10, 10, 20 around three
            // thumbnails, and 3 is returned.
            for (index in 0 until len) {
                if (attachments[index]!![6] == null || attachments[index]!![6]!!.length == 0) {
                    // The leading spacer is added even when row 0 has no image; with no images at
                    // all the layout keeps only this spacer, and the returned 0 makes the caller
                    // hide it.
                    if (index == 0) {
                        layout.addView(
                            fileController.createSpacerView(
                                padding * 2,
                                padding,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                    }
                    continue
                }
                viewIndex++
                if (index == 0) {
                    layout.addView(
                        fileController.createSpacerView(
                            padding * 2,
                            padding,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
                layout.addView(
                    createThumbnail(
                        ImageRequest(
                            activity,
                            null,
                            "tbl_contact_attach",
                            attachments[index]!![6],
                            fileController.getLocalImagePath("tbl_contact_attach") + attachments[index]!![1] + "/",
                            attachments[index]!![7],
                            "android.widget.LinearLayout",
                            2
                        ),
                        false
                    )
                )
                layout.addView(
                    fileController.createSpacerView(
                        if (index == len - 1) padding * 2 else padding,
                        padding,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }
        return viewIndex
    }

    /**
     * Runs in onCreate, where the activity is attached, so activity!! and resources are available.
     */
    private fun loadArguments() {
        this.fileController = MDApplication.getDatabaseFor(activity!!)
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        screenSize = fileController.calculateLayoutSize(2)
        fileController.calculateLayoutSize(1)
        if (arguments != null) {
            companyInfo =
                arguments!!.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
    }

    /**
     * Lazily builds the load runnable, then cancels any pending run and posts again, so calls
     * within 100 ms lead to one load.
     */
    private fun scheduleDataLoad() {
        if(dataRunnable == null){
            dataRunnable = object : Runnable {
                override fun run() {
                    // The companyID string resource must parse as an int, or parseInt throws
                    // NumberFormatException.
                    val selectMediaID = Integer.parseInt(resources.getString(R.string.companyID))
                    contacts = fileController.getLocalDatabase().loadContacts(selectMediaID)
                    if (contacts != null) {
                        attachments = Vector()
                        htmlTexts = Vector()
                        // Loads each contact's attachments and derives at most one HTML entry from
                        // its first non-null attachment.
                        for (contact in contacts!!) {
                            if (contact == null) {
                                attachments!!.add(null)
                                continue
                            }
                            val contactItemAttachments = fileController.getLocalDatabase()
                                .loadAttachments(contact[0]!!)
                            attachments!!.add(contactItemAttachments)
                            var setHTMLBody = false
                            if (contactItemAttachments != null) {
                                val htmlCount = htmlTexts!!.size
                                // The first non-null attachment decides the HTML body
                                for (attachment in contactItemAttachments) {
                                    if (attachment == null) {
                                        continue
                                    }
                                    // The first non-null attachment gives its trimmed-non-blank
                                    // index 2 text, or null if the text is blank or absent.
                                    if (attachment[2] != null && attachment[2]!!.trim().length > 0) {
                                        setHTMLBody = true
                                    }
                                    if (setHTMLBody) {
                                        htmlTexts!!.add(attachment[2])
                                    } else {
                                        htmlTexts!!.add(null)
                                    }
                                    break
                                }
                                // Skips the trailing null once the loop has added an entry for
                                // this contact.
                                if (htmlTexts!!.size > htmlCount) {
                                    continue
                                }
                            }
                            // A contact with no attachments, or only null ones, gets a null HTML
                            // entry, which hides its WebView when bound.
                            htmlTexts!!.add(null)
                        }
                    } else {
                        // With no contacts, getCount2 returns 0 and the list stays empty.
                        attachments = null
                        htmlTexts = null
                    }
                    // Both run after the data is in place, as the adapter reads contacts as soon
                    // as it is attached.
                    loadBanner()
                    setupAdapter()
                }
            }
        }



        // Remove previous callbacks
        handler.removeCallbacks(dataRunnable!!)

        // Schedule new callback after 100 ms
        handler.postDelayed(dataRunnable!!, 100)
    }

    /**
     * Called from onCreateView; depends on fileController from onCreate for the screen width
     * applied to the root.
     */
    private fun setupRecyclerView(view: View) {
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.isSmoothScrollbarEnabled = true
        mainRecyclerView = view.findViewById(R.id.ContentRecyclerViewRcV) as RecyclerView
        mainRecyclerView!!.layoutManager = layoutManager
        mainRecyclerView!!.itemAnimator = DefaultItemAnimator()
        // API 23 and later use ContextCompat.getColor; older versions use the deprecated
        // Resources.getColor.
        mainRecyclerView.setBackgroundColor(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ContextCompat.getColor(activity!!, R.color.color_white)
            else
                resources.getColor(R.color.color_white)
        )
        val screenDimensions = fileController.getScreenSize()
        view.layoutParams.width = screenDimensions[0]
    }

    /**
     * Opens the detail screen, passing the group argument as the selected position.
     */
    override fun onItemEvent(
        group: Int,
        position: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ) {
        openDetail(group)
    }

    /**
     * Inflates a row without attaching it to the parent, as RecyclerView attaches it itself.
     */
    override fun createViewHolder(group: ViewGroup, viewType: Int): ClickableViewHolder {
        val view = layoutInflater.inflate(R.layout.main_list_item, group, false)
        return MyViewHolder(view)
    }

    /**
     * Zero until the load has run or when no contacts were found.
     */
    override fun getCount2(): Int {
        return contacts?.size ?: 0
    }

    /**
     * Finds and styles a row's views once per holder; bindViewHolder then fills them per position.
     */
    private inner class MyViewHolder constructor(
        view: View
    ) :
        ClickableViewHolder(view) {
        val mainLayout: RelativeLayout
        val contentLayout: RelativeLayout
        val titleView: TextView
        val logoView: ImageView
        val bodyWebView: WebView
        val dateView: TextView
        val thumbFakeLayout: LinearLayout
        val thumbnailLayout: LinearLayout
        /**
         * Placeholder height used for rows with several thumbnails: screenSize[1] plus padding.
         */
        var itemHeight = -1
        /**
         * Initial WebView scale in percent: ceil of scaled density times 70, so a density of 2.625
         * gives 3 × 70 = 210.
         */
        var baseScale: Int
        /**
         * Listener registered by the latest binding; listeners from earlier bindings compare
         * against it and unregister themselves.
         */
        var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        init {
            mainLayout = view.findViewById(R.id.MainListItemRlMain) as RelativeLayout
            contentLayout = view.findViewById(R.id.MainListItemRlContents) as RelativeLayout
            titleView = view.findViewById(R.id.ArticleTitleLblTitle) as TextView
            logoView = view.findViewById(R.id.ArticleTitleImgLogo) as ImageView
            bodyWebView = view.findViewById(R.id.ArticleTitleWebVBdText) as WebView
            // The promo label is hidden in every row.
            view.findViewById<View>(R.id.ArticleTitleLblPromo).visibility = View.GONE
            contentLayout.background = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ContextCompat.getDrawable(activity!!, R.drawable.white_rounded_corner_dropshadow)
            else resources.getDrawable(R.drawable.white_rounded_corner_dropshadow)

            if ("Anycall" == resources.getString(R.string.utbaSampleBuildVariant)) {
            }
            dateView = view.findViewById(R.id.ArticleTitleLblDate) as TextView
            dateView.visibility = View.GONE
            // Below API 26 the title and date use the helper's zawgyiTypeface.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                titleView.typeface = fileController.zawgyiTypeface
                dateView.typeface = fileController.zawgyiTypeface
            }
            // Colour 0 is fully transparent, letting the row's rounded background show through.
            bodyWebView.setBackgroundColor(0)
            baseScale =
                Math.ceil(fileController!!.getScaledDensity().toDouble()).toInt() * 70
            bodyWebView.overScrollMode = View.OVER_SCROLL_NEVER
            bodyWebView.isVerticalScrollBarEnabled = false
            bodyWebView.isVerticalFadingEdgeEnabled = false
            bodyWebView.isHorizontalScrollBarEnabled = false
            bodyWebView.isHorizontalFadingEdgeEnabled = false
            bodyWebView.setPadding(0, 0, 0, 0)
            val settings = bodyWebView.settings
            @Suppress("DEPRECATION")
            settings.defaultTextEncodingName = "utf-8"
            // JavaScript is enabled for the HTML bodies.
            settings.javaScriptEnabled = true
            bodyWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                }

                // Returning true keeps navigation inside this handler: "tel" links, matched
                // case-insensitively, open the dialer and reload the page, and any other URL is
                // loaded in the same WebView.
                override fun shouldOverrideUrlLoading(view: WebView?, s: String?): Boolean {
                    if (s!!.startsWith("tel", true)) {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(s)))
                        view!!.reload()
                        return true
                    }
                    view!!.loadUrl(s)
                    return true
                }
            }
            bodyWebView.webChromeClient = NoOpChromeClient()
            logoView.adjustViewBounds = true
            thumbnailLayout = view.findViewById(R.id.MainListItemLlThumbnail) as LinearLayout
            thumbFakeLayout = view.findViewById(R.id.MainListItemLlThumbFake) as LinearLayout
            // screenSize must already be set by loadArguments, or screenSize!! throws.
            itemHeight = screenSize!![1] + padding
            thumbFakeLayout.layoutParams.height = itemHeight
        }
    }

    /**
     * Chrome client whose progress callback does nothing.
     */
    private class NoOpChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
        }
    }

    /**
     * Resets a reused holder and fills it for this position: title, optional HTML body, date,
     * logo, thumbnails, placeholder height and click handlers.
     */
    override fun bindViewHolder(holder: ClickableViewHolder, position: Int) {
        val myHolder = holder as MyViewHolder
        // Holders are reused, so thumbnails from the last binding are removed before new ones are
        // added.
        myHolder.thumbnailLayout.removeAllViews()
        val mainParams = myHolder.mainLayout.layoutParams as RecyclerView.LayoutParams
        // Only the last row gets a bottom margin; with five contacts, position 4 gets padding and
        // the rest get 0.
        if (position == getCount2() - 1) {
            mainParams.bottomMargin = padding
        } else {
            mainParams.bottomMargin = 0
        }
        myHolder.titleView.text = FontIconCodec.shiftCharsUp(contacts!![position]!![2])
        if (htmlTexts == null || htmlTexts!![position] == null || htmlTexts!![position]!!.isEmpty()) {
            myHolder.bodyWebView.visibility = View.GONE
        } else {
            myHolder.bodyWebView.visibility = View.VISIBLE
            // The HTML is wrapped by formatHtmlBody and loaded with an empty base URL, using the
            // mime type and encoding from string resources.
            myHolder.bodyWebView.loadDataWithBaseURL(
                "",
                fileController.formatHtmlBody(
                    htmlTexts!![position]!!,
                    "Anycall"
                ),
                resources.getString(R.string.htmlMimeType),
                resources.getString(R.string.htmlEncoding),
                ""
            )
            // scaleX is truncated to an int, so at the default 1.0 the scale equals baseScale, for
            // example 210.
            myHolder.bodyWebView.setInitialScale(myHolder.baseScale * myHolder.bodyWebView.scaleX.toInt())
        }
        // The date text is set only for build variants other than "Anycall".
        if (resources.getString(R.string.utbaSampleBuildVariant) != "Anycall") {
            myHolder.dateView.text =
                FontIconCodec.shiftCharsUp(contacts!![position]!![9])
        }
        // A blank logo value at index 3 hides the logo; otherwise it is loaded asynchronously into
        // logoView.
        if (contacts!![position]!![3]!!.trim().isEmpty()) {
            myHolder.logoView.visibility = View.GONE
        } else {
            val task =
                ImageLoadTask(activity, fileController)
            val request = ImageRequest(
                activity,
                myHolder.logoView,
                "tbl_contact",
                contacts!![position]!![3],
                fileController.getLocalImagePath("tbl_contact"),
                contacts!![position]!![4],
                "android.widget.RelativeLayout",
                1
            )
            task.execute(request)
        }
        val totalAttachmentViews = addAttachmentViews(attachments!![position], myHolder.thumbnailLayout)
        // Cleared first so a listener left from an earlier binding no longer matches and
        // unregisters on its next callback.
        myHolder.layoutListener = null
        if (totalAttachmentViews < 1) {
            myHolder.thumbFakeLayout.visibility = View.GONE
            myHolder.thumbnailLayout.visibility = View.GONE
        } else {
            myHolder.thumbnailLayout.visibility = View.VISIBLE
            myHolder.thumbFakeLayout.visibility = View.VISIBLE
            if (totalAttachmentViews == 1) {
                // With one thumbnail, the placeholder height follows the thumbnail's measured
                // height plus padding. The listener from a previous binding is replaced, and the
                // current one runs on every global layout.
                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A listener left from an earlier bind of this holder removes itself: a recycled holder is
                        // bound while detached, where its view tree observer is not the one the listener is on.
                        if (myHolder.layoutListener !== this) {
                            myHolder.thumbnailLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            return
                        }
                        val height = myHolder.thumbnailLayout.height
                        myHolder.thumbFakeLayout.layoutParams.height = height + padding
                    }
                }
                myHolder.layoutListener = listener
                myHolder.thumbnailLayout.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                // With several thumbnails the placeholder keeps the fixed itemHeight.
                myHolder.thumbFakeLayout.layoutParams.height = myHolder.itemHeight
            }
        }
        // Both listeners capture this binding's position.
        myHolder.thumbnailLayout.setOnClickListener { openDetail(position) }
        myHolder.contentLayout.setOnClickListener { openDetail(position) }
    }

    /**
     * Drops all cached views; findCachedView then searches the current view again.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Long presses are not handled; returning false leaves them unconsumed.
     */
    override fun onItemLongEvent(
        group: Int,
        position: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean {
        return false
    }

    /**
     * Returns the view for id under the fragment root, searching and caching it on a miss; returns
     * null before the view exists, and a null result is searched again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cached = viewCache!![id]
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById(id)
            viewCache!![id] = cached
        }
        return cached
    }

    /**
     * Each position reports its own view type, equal to the position itself.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Loads the helper, sizes and arguments before any view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadArguments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate and return the layout for this fragment
        val layoutRoot = inflater.inflate(
            R.layout.activity_mdsocial_main,
            container, false
        )!!
        setupRecyclerView(layoutRoot)
        return layoutRoot
    }

    /**
     * Cancels a pending data load so it cannot run after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        dataRunnable?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * The cache holds views of the hierarchy being destroyed, so it is cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Pull-to-refresh is turned off, and a data load is scheduled each time the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rSwipeRefresh =
            findCachedView(ResourceIds.contentRecyclerViewSwipeL) as SwipeRefreshLayout
        rSwipeRefresh.isEnabled = false
        scheduleDataLoad()
    }
}
