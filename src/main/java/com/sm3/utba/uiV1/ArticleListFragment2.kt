/*
 * Lists locally stored articles and products in a RecyclerView and opens a detail screen for the
 * tapped row. onCreate reads sizes and company info through AppHelper. onViewCreated shows a wait
 * dialog and starts LoadArticlesTask, which queries both tables off the main thread and fills
 * three parallel vectors: the rows, their attachment rows and one preview text per row. Only after
 * that task finishes is the SelectableAdapter created; it calls back into this fragment as
 * DataSource for counts, view types and binding. Logos, thumbnails and the banner each load
 * through their own ImageLoadTask, and rows returned by the detail screen replace the list when it
 * closes.
 */
package com.sm3.utba.uiV1

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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
import com.sm3.utba.view.ProgressViewHolder
import java.util.Vector

class ArticleListFragment2 : Fragment(),DataSource, ItemEventListener {
    private var companyInfo  : Array<String?>? = null
    /**
     * Each row is a string array whose last element names its table, "tbl_article" or
     * "tbl_product". A null row is shown with the progress layout.
     */
    private var articles : Vector<Array<String?>?>? = null
    /**
     * Holds one entry per position in articles. The entry is null for a null row or when the
     * detail lookup returned null.
     */
    private var articleAttachments : Vector<Array<Array<String?>?>?>?  = null
    /**
     * Shares indices with articles and holds the first non-blank detail text of each row, or null.
     */
    private var articleTexts : Vector<String?>?  = null
    private lateinit var fileController : AppHelper
    private lateinit var recyclerView : RecyclerView
    private var adapter: SelectableAdapter? = null
    private var waitDialog : Dialog? = null
    private var bannerSize : IntArray?  = null
    private var thumbSize : IntArray? = null
    /**
     * Pixel size read from a dimension resource. It is used for spacers, the last row's margin and
     * thumbnail placeholder heights.
     */
    private var padding: Int = 0

    /**
     * Must run before any view holder is built, because ArticleViewHolder.init reads bannerSize,
     * thumbSize and padding, and every other method uses fileController. companyInfo stays null
     * when no arguments were given, which loadBanner handles by showing the default banner.
     */
    private fun loadArguments(){
        val ctx = context!!
        // Get instance of file controller
        fileController = MDApplication.getDatabaseFor(ctx)
        padding = resources.getDimension(R.dimen.Padding_10).toInt()
        thumbSize = fileController.calculateLayoutSize(2)
        bannerSize = fileController.calculateLayoutSize(1)
        /*
        * Get company arguments
        * */
        arguments?.let {
            companyInfo =
                it.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
    }

    /**
     * Fills one recycled row. Holders are reused, so every view property set in one branch is
     * reset in the other, and old thumbnails are removed before new ones are added.
     */
    private fun bindItem(holder:ArticleViewHolder, position: Int) {

        var color : Int
        // Remove all layouts first
        holder.thumbLayout.removeAllViews()
        // Clearing the stored listener lets a listener registered by an earlier bind of this
        // holder see that it is stale, so it removes itself on its next call.
        holder.thumbLayoutListener = null
        // Use the favourite color for rows flagged as favourite
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(activity!!, R.color.color_article_item)
            // Column 14 holds "1" for favourite rows; toInt throws on a non-numeric value.
            if(articles!![position]!![14]!!.toInt() == 1)
                color = ContextCompat.getColor(activity!!, R.color.color_favourite)
        }
        else {
            color = resources.getColor(R.color.color_article_item)
            if(articles!![position]!![14]!!.toInt() == 1)
                color = resources.getColor(R.color.color_favourite)
        }
        holder.contentsLayout.setBackgroundColor(color)
        // Add bottom margin only for last row
        val params = holder.rootLayout.layoutParams as RecyclerView.LayoutParams
        // Only the final position gets a bottom margin equal to padding. Other positions reset it
        // to 0 because the params object stays with the recycled holder.
        if(position == articles!!.size - 1)
            params.bottomMargin = padding
        else
            params.bottomMargin = 0

        // Set properties to views based on given information (array)
        // Product rows hold the title at 2 and the promo at 3, article rows one field later.
        val shift = if (articles!![position]!!.last() == "tbl_product") 1 else 0
        holder.titleView.text = articles!![position]!![3 - shift]
        // Load articleTexts
        val articleText  = articleTexts?.get(position)
        // Apply html text
        if(articleText != null && articleText.isNotEmpty()) {
            holder.textView.visibility = View.VISIBLE
            val truncatedText = fileController.truncateBody(articleText!!)
            // Load articleTexts
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                // FROM_HTML_OPTION_USE_CSS_COLORS needs API N; older devices use the one-argument
                // form.
                holder.textView.text = Html.fromHtml(truncatedText,Html.FROM_HTML_OPTION_USE_CSS_COLORS)
            else
                holder.textView.text =Html.fromHtml(truncatedText)
        }
        else
            holder.textView.visibility = View.GONE
        // Load article logo and promotion percentage
        holder.logoView.visibility = View.VISIBLE
        // A blank column 5 means there is no logo image, so the promotion value becomes the logo
        // itself. For example, the value "15" is drawn as "15%" into a bitmap of bannerSize width
        // and height, while a value below 1, such as "0", hides the logo. The separate promo badge
        // is hidden in this branch.
        if(articles!![position]!![5]!!.trim().isEmpty()){
            if(articles!![position]!![4 - shift]!!.toInt() < 1)
                holder.logoView.visibility = View.GONE
            else {
                val percent = FontIconCodec.shiftCharsUp("${articles!![position]!![4 - shift]!!}%")
                val bitmap = fileController.createMultiIconBitmap(activity!!, percent, bannerSize!![0], bannerSize!![1], resources.getColor(R.color.color_promo_icon_bg))
                holder.logoView.setImageBitmap(bitmap)
                holder.logoView.layoutParams.width = bannerSize!![0]
                holder.logoView.layoutParams.height = bannerSize!![1]
            }
            holder.promoLayout.visibility = View.GONE
        }
        else{
            // When column 5 names a logo, the image loads asynchronously into logoView. A
            // promotion value of 1 or more then goes to the promo badge instead.
            val task: AsyncTask<ImageRequest, ImageRequest, Void> =  ImageLoadTask(activity,fileController)
            val imageRequest = ImageRequest(activity,holder.logoView,
                "tbl_article",
                articles!![position]!![5],
                fileController.getLocalImagePath("tbl_article"),
                articles!![position]!![6],
                    "android.widget.RelativeLayout",
                    1)
            task.execute(imageRequest)
            if(articles!![position]!![4 - shift]!!.toInt() >= 1){
                holder.promoLayout.visibility = View.VISIBLE
                holder.promoView.text = "${FontIconCodec.shiftCharsUp("${articles!![position]!![4 - shift]!!}%")}"
            }
            else
                holder.promoLayout.visibility = View.GONE
        }
        // Load post date
        holder.dateView.text = FontIconCodec.shiftCharsUp(articles!![position]!![11])
        val layoutParam = holder.dateView.layoutParams as RelativeLayout.LayoutParams
        // The date sits below the lowest visible block: the text when shown, else the promo badge,
        // else the title. Calling addRule with BELOW replaces any anchor left by an earlier bind.
        val ruleAbove = if (holder.textView.visibility == View.VISIBLE) R.id.ArticleTitleWebVBdText else if(holder.promoLayout.visibility == View.VISIBLE) R.id.ArticleTitleRlPromo else R.id.ArticleTitleLblTitle
        layoutParam.addRule(RelativeLayout.BELOW ,ruleAbove)
        // Load thumbnails
        val thumbCount = addAttachmentViews(articleAttachments!![position],holder.thumbLayout)
        if(thumbCount<1){
            holder.thumbFakeLayout.visibility = View.GONE
            holder.thumbLayout.visibility = View.GONE
        }
        else {
            holder.thumbLayout.visibility = View.VISIBLE
            holder.thumbFakeLayout.visibility = View.VISIBLE
            // A single thumbnail is full width, so its height is known only after layout, and the
            // listener copies that height plus padding into the placeholder on each layout pass.
            // With several thumbnails the placeholder uses the fixed thumbHeight set in
            // ArticleViewHolder.init.
            if (thumbCount == 1) {
                // Match thumbFakeLayout height to thumbLayout once it is laid out
                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A listener left from an earlier bind of this holder removes itself: a recycled holder is
                        // bound while detached, where its view tree observer is not the one the listener is on.
                        if (holder.thumbLayoutListener !== this) {
                            holder.thumbLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            return
                        }
                        val height = holder.thumbLayout.getHeight()
                        holder.thumbFakeLayout.layoutParams.height = height + padding
                    }
                }
                holder.thumbLayoutListener = listener
                holder.thumbLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener)
            } else {
                // Use the precomputed thumbnail height
                holder.thumbFakeLayout.layoutParams.height = holder.thumbHeight
            }
        }

        // Each listener captures the position at bind time, so a tap opens the detail screen at
        // that index until the row is bound again.
        holder.textView.setOnClickListener {
            startDetailActivity(position)
        }
        holder.thumbLayout.setOnClickListener {
            startDetailActivity(position)
        }
        holder.logoView.setOnClickListener{
            startDetailActivity(position)
        }
        holder.titleView.setOnClickListener{
            startDetailActivity(position)
        }
        holder.promoLayout.setOnClickListener{
            startDetailActivity(position)
        }
        holder.contentsLayout.setOnClickListener{
            startDetailActivity(position)
        }
    }

    /**
     * Looks up detail rows by the row's first column, using the article detail query for
     * "tbl_article" and the product detail query for any other table. Each call appends exactly
     * one attachment entry and one text entry, keeping both vectors aligned with articles. The
     * text is column 2 of the first detail row where it is not blank, or null if there is none.
     * For example, column 2 values " " and "Hello" give "Hello".
     */
    private fun fetchAttachments(row :Array<String?>,table :String){
        var result : Array<Array<String?>?>?
        if(table == "tbl_article")
            result = fileController.localDatabase.getArticleDetailRows(row[0]!!)
        else
            result = fileController.localDatabase.getProductDetails(row[0]!!)
        articleAttachments!!.add(result)
        var localTexts = result
        if (localTexts != null) {
            for(localText in localTexts) {
                if (localText != null && localText[2] != null && !localText[2]!!.trim().isEmpty()){
                    articleTexts!!.add(localText[2])
                    return
                }
            }
        }
        articleTexts!!.add(null)
    }

    /**
     * Sets up a vertical linear list with the default animator and sets the root view width to the
     * first value returned by getScreenSize.
     */
    private fun setupRecyclerView(view : View){
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.isSmoothScrollbarEnabled = true
        recyclerView =
                view.findViewById<RecyclerView>(R.id.ContentRecyclerViewRcV)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        val backgroundColor = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ContextCompat.getColor(activity!!, R.color.color_list_bg) else resources.getColor(R.color.color_list_bg)
        recyclerView.setBackgroundColor(backgroundColor)
        val screenSize = fileController.getScreenSize()
        view.layoutParams.width = screenSize[0]
    }

    /**
     * Sends the whole current list as primaryArrays, not just the tapped row, together with the
     * selected position. Request code 1 is what onActivityResult checks.
     */
    private fun startDetailActivity(position: Int){
        /*
           * We start ListItemDetail activity here
           * */
        val infoContext = UTBAIntentInfo()
        // The array is sized to articles, or 0 when articles is null, and filled with empty arrays
        // that copyInto then overwrites.
        infoContext.primaryArrays = Array(articles?.size ?:0) { arrayOfNulls<String>(0) }
        articles!!.copyInto(infoContext.primaryArrays)
        val intent =
            Intent(activity, ListItemDetail::class.java)
        intent.putExtra(resources.getString(R.string.intentExtraUTBAInfo), infoContext)
        intent.putExtra(resources.getString(R.string.intentExtraSelectedPosition),position)
        intent.putExtra(resources.getString(R.string.intentExtraItemType),16)
        intent.putExtra(resources.getString(R.string.intentExtraIsNeedHideItem),false)
        startActivityForResult(intent, 1)
    }

    /**
     * doInBackground runs off the main thread and writes articles and the vectors derived from it.
     * onPostExecute runs on the main thread afterwards, so the adapter is created only once the
     * data is complete. The returned Message carries no data.
     */
    private inner class LoadArticlesTask : AsyncTask<Int,Message, Message>(){
        override fun doInBackground(vararg params: Int?): Message {
            val message = Message()
            // Get local articles
            val cid = resources.getString(R.string.companyID)
            val localArticles = fileController.localDatabase.queryTable(cid, "tbl_article")
            val localProducts = fileController.localDatabase.queryTable(cid, "tbl_product")
            // When both queries return rows, the list is articles followed by products. When only
            // one query returns rows, that result is used as it is, and articles becomes null when
            // both are null.
            if(localArticles != null && localProducts != null) {
                // Favourite articles first, then favourite products
                articles = Vector<Array<String?>?>(localArticles + localProducts)
            }
            else if(localProducts != null)
                articles = localProducts
            else
                articles = localArticles
            distributeArticles()
            return message
        }

        /**
         * Hides the dialog shown in onViewCreated, then creates the adapter and loads the banner.
         */
        override fun onPostExecute(message: Message?) {
            super.onPostExecute(message)
            hideWaitDialog()
            initAdapter()
            loadBanner()
        }
    }

    /**
     * Falls back to ic_default_banner through setBannerSize when there is no company info or its
     * column 3 is empty. Otherwise columns 3 and 5 go into an asynchronous image load, with the
     * default banner also passed to the request.
     */
    private fun loadBanner(){

        if(companyInfo == null) {
            fileController.setBannerSize(view?.findViewById<ImageView>(R.id.MainImgBanner)!!,R.drawable.ic_default_banner,true)
            return
        }

        if(companyInfo!![3]!!.isEmpty()) {
            fileController.setBannerSize(view?.findViewById<ImageView>(R.id.MainImgBanner)!!,R.drawable.ic_default_banner,true)
        }
        else {
            val task: AsyncTask<ImageRequest, ImageRequest, Void> =  ImageLoadTask(activity,fileController)
            val imageRequest = ImageRequest(activity,view?.findViewById<ImageView>(R.id.MainImgBanner),
                    "tbl_company",
                    companyInfo!![3],
                    fileController.getLocalImagePath("tbl_company"),
                    companyInfo!![5],
                    "android.widget.LinearLayout",
                    5,
                    R.drawable.ic_default_banner)
            task.execute(imageRequest)
        }
    }

    /**
     * Makes a new adapter on each call, passing this fragment both as DataSource and as
     * ItemEventListener.
     */
    private fun initAdapter (){
        adapter = SelectableAdapter(this, this)
        recyclerView.adapter = adapter
    }

    /**
     * Builds the dialog once and reuses it; later calls only show it again.
     */
    private fun showWaitDialog(){

        if(waitDialog == null)
            waitDialog= fileController.showWaitDialog(activity!!,resources.getStringArray(R.array.PleaseWaitLabels)[0],resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),resources.getInteger(R.integer.waitScreenType))
        else
            waitDialog!!.show()
    }

    private fun hideWaitDialog(){
        if(waitDialog!!.isShowing)
            waitDialog!!.dismiss()
    }

    /**
     * Returns, in order, the positions of the attachment rows whose column 6 is not null or empty.
     * For example, column 6 values "a", "", "b" give [0, 2]. Every entry of thumbs must be
     * non-null. The result array starts filled with zeros and copyInto then overwrites it.
     */
    private fun getAttachmentIndices(thumbs: Array<Array<String?>?>): Array<Int> 
    {
        val thumbLength = thumbs.size
        var vector = Vector<Int>()
        for(i in 0 until thumbLength) {
            if (!thumbs[i]!![6].isNullOrEmpty()) {
                vector.add(i)
            }
        }
        val indices = Array(vector.size, { it * 0 })
        vector.copyInto(indices)
        return indices
    }

    /**
     * With exactly one image, adds a single full-width view and returns 1. Otherwise it builds a
     * strip: position 0 is preceded by a 2·padding spacer, each image is followed by a padding
     * spacer, and the last position gets 2·padding. For example, column 6 values "a", "", "b" give
     * spacer 2p, image 0, spacer p, image 2, spacer 2p, and return 2. With no images it returns 0,
     * though a non-empty list still gets the leading spacer. Images come from the attachment path
     * plus column 1 as a subfolder.
     */
    private fun addAttachmentViews(thumbs: Array<Array<String?>?>?, layout: LinearLayout) :  Int {
        if(thumbs == null)
            return 0
        
        val thumbLength = thumbs.size
        val indices = getAttachmentIndices(thumbs)
        val visibleCount = indices.size
        if(visibleCount == 1) {
            if(thumbs[indices[0]]!![6].isNullOrEmpty())
                return 0
            val imageRequest  = ImageRequest(activity,null,"tbl_article_attach",
                    thumbs[indices[0]]!![6],
                    fileController.getLocalImagePath("tbl_article_attach")+ thumbs[indices[0]]!![1] +"/",
                    thumbs[indices[0]]!![7],
                    "android.widget.LinearLayout",
                    2)
            layout.addView(createAttachmentView(imageRequest,true))
        }
        else {
            // This local count shadows the one above and is what the function returns in this
            // branch.
            var visibleCount = 0
            for(i in 0 until thumbLength){
                if(thumbs[i]!![6].isNullOrEmpty()) {
                    if(i == 0)
                        layout.addView(fileController.createSpacerView(padding*2,padding,-1))
                    continue
                }
                else
                    visibleCount++
                if(i == 0)
                    layout.addView(fileController.createSpacerView(padding*2,padding,-1))
                val imageRequest  = ImageRequest(activity,null,"tbl_article_attach",
                        thumbs[i]!![6],
                        fileController.getLocalImagePath("tbl_article_attach")+ thumbs[i]!![1] +"/",
                        thumbs[i]!![7],
                        "android.widget.LinearLayout",
                        2)
                layout.addView(createAttachmentView(imageRequest,false))
                val width = if(i== thumbLength-1) padding*2 else padding
                layout.addView(fileController.createSpacerView(width,padding,-1))
            }
        }
        return visibleCount
    }

    /**
     * Shows ic_default_logo until the load finishes and adds 2·padding side padding in the
     * full-width case. The request's imageView is set to the new view so the task loads into it,
     * and its remotePath is overwritten with the layout class name string.
     */
    private fun createAttachmentView(request: ImageRequest, isFullWidth: Boolean) : View {
        var imageView = ImageView(activity)
        imageView.setImageResource(R.mipmap.ic_default_logo)
        if(isFullWidth)
            imageView.setPadding(padding*2,0,padding*2,0)
        request.remotePath = "android.widget.LinearLayout"
        request.imageView = imageView
        val task: AsyncTask<ImageRequest, ImageRequest, Void> =  ImageLoadTask(activity,fileController)
        task.execute(request)
        return request.imageView
    }

    /**
     * Ignores taps on progress rows; any other row opens the detail screen at that position.
     */
    override fun onItemEvent(position: Int, value: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        if(holder is ProgressViewHolder)
            return
    
        startDetailActivity(position)
    }

    /**
     * View type 1 inflates an article row and any other type inflates the wait_screen layout.
     * getItemViewType gives 2 for null rows.
     */
    override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
        return if(viewType == 1) {
            val layout = layoutInflater.inflate(R.layout.main_list_item, parent, false)
            ArticleViewHolder(layout)
        } else {
            val layout = layoutInflater.inflate(R.layout.wait_screen, parent, false)
            ProgressViewHolder(layout, activity!!)
        }
    }

    /**
     * Returns 0 before loading finishes or when both queries returned null.
     */
    override fun getCount2(): Int = articles?.size ?: 0

    /**
     * Any holder that is not an ArticleViewHolder is cast to ProgressViewHolder, and the cast
     * throws for any other type.
     */
    override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
        if(holder is ArticleViewHolder)
            bindItem(holder, position)
        else
            (holder as ProgressViewHolder).progressBar.setIndeterminate(true)
    }

    override fun onItemLongEvent(position: Int, value: Int, holder: ClickableViewHolder, adapter: SelectableAdapter): Boolean {
        return false
    }

    /**
     * A null row is shown as a progress row. This needs articles to be loaded already.
     */
    override fun getItemViewType(position: Int) :Int = if(articles!![position] != null) 1 else 2

    /**
     * Built once per inflated row: it looks up the views, each lookup throwing if the id is
     * missing, and sets the base colour, link colour and, below API O, the fonts. It also sizes
     * the promo badge to bannerSize and the thumbnail placeholder to thumbSize height plus
     * padding. bindItem later changes only what differs per row.
     */
    private inner class ArticleViewHolder(view: View) : ClickableViewHolder(view)  {
        val rootLayout = view.findViewById<RelativeLayout>(R.id.MainListItemRlMain)!!
        val contentsLayout = view.findViewById<RelativeLayout>(R.id.MainListItemRlContents)!!
        val promoLayout = view.findViewById<RelativeLayout>(R.id.ArticleTitleRlPromo)!!
        val titleView = view.findViewById<TextView>(R.id.ArticleTitleLblTitle)!!
        val promoView = view.findViewById<TextView>(R.id.ArticleTitleLblPromo)!!
        val logoView = view.findViewById<ImageView>(R.id.ArticleTitleImgLogo)!!
        val textView = view.findViewById<TextView>(R.id.ArticleTitleLblText)!!
        val dateView = view.findViewById<TextView>(R.id.ArticleTitleLblDate)!!
        val thumbFakeLayout = view.findViewById<LinearLayout>(R.id.MainListItemLlThumbFake)!!
        val thumbLayout = view.findViewById<LinearLayout>(R.id.MainListItemLlThumbnail)!!
        /**
         * Stays -1 until init sets it. bindItem uses it as the placeholder height for rows with
         * more than one thumbnail.
         */
        var thumbHeight = -1
        /**
         * Holds the listener currently registered for this holder; onGlobalLayout compares itself
         * with it to detect stale registrations.
         */
        var thumbLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        init {
            // Change background of contents layout
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                contentsLayout.setBackgroundColor(ContextCompat.getColor(activity!!, R.color.color_article_item))
            else
                contentsLayout.setBackgroundColor(resources.getColor(R.color.color_article_item))
            // Set fonts
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                titleView.typeface = fileController.zawgyiTypeface
                textView.typeface = fileController.zawgyiTypeface
                promoView.typeface = fileController.zawgyiTypeface
                dateView.typeface = fileController.zawgyiTypeface
                view.findViewById<TextView>(R.id.ArticleTitleLblUpTo).typeface = fileController.zawgyiTypeface
            }

            // Set link color of textView
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                textView.setLinkTextColor(ContextCompat.getColor(activity!!,R.color.color_links))
            else
                textView.setLinkTextColor(resources.getColor(R.color.color_links))
            // Size promoLayout and set up logoView
            promoLayout.layoutParams.width = bannerSize!![0]
            promoLayout.layoutParams.height = bannerSize!![1]
            logoView.adjustViewBounds = true
            thumbHeight = thumbSize!![1] + padding
            thumbFakeLayout.layoutParams.height = thumbHeight
        }
    }

    /**
     * Runs inside doInBackground. For each row it adds one attachment entry and one text entry,
     * nulls for null rows, so all three vectors share indices. The table name is the row's last
     * element. When articles is null, all three are set to null and getCount2 returns 0.
     */
    private fun distributeArticles() {
        if(articles != null) {
            articleAttachments = Vector<Array<Array<String?>?>?>()
            articleTexts = Vector<String?>()
            for (row in articles!!){
                if(row == null){
                    articleAttachments!!.add(null)
                    articleTexts!!.add(null)
                    continue
                }
                // Load thumbnails
                val table = row[row.size-1]!!
                fetchAttachments(row, table)
            }
        }
        else {
            articles = null
            articleAttachments = null
            articleTexts = null
        }
    }

    /**
     * Arguments are loaded here, before onCreateView, because setupRecyclerView uses
     * fileController.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load arguments
        loadArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.activity_mdsocial_main, container, false)!!
        // Setup recycler view
        setupRecyclerView(view)
        return view
    }

    /**
     * The wait dialog is shown before the task starts, and LoadArticlesTask hides it when it
     * finishes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Show wait screen
        showWaitDialog()
        // Fetch articles from local database
        val task: LoadArticlesTask = LoadArticlesTask()
        task.execute(1)
    }

    /**
     * Request code 1 matches startDetailActivity. When data comes back, articles is rebuilt from
     * the returned primaryArrays, while articleAttachments and articleTexts keep the entries built
     * by distributeArticles. The adapter is refreshed even when data is null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        /*
         * Reload the articles returned by the detail screen
         * */
        if (requestCode == 1)
        {
            if(data != null){
                val info : UTBAIntentInfo = data!!.getParcelableExtra(resources.getString(R.string.intentExtraUTBAInfo))!!
                val rows  = info!!.primaryArrays
                if(rows != null){
                    val rowCount =  rows.size
                    articles = Vector<Array<String?>?>()
                    for(i in 0  until rowCount)
                        articles!!.add(rows[i])
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }
}
