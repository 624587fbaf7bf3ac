/*
 * Shows a scrolling list of articles read through AppHelper, either as banner rows or as article
 * rows with promo text and image thumbnails, and opens a detail screen when a row is tapped.
 * onViewCreated shows a wait dialog and runs LoadArticles. Its background step fills
 * mArticleArrayList with the full result and, through collectData and setUpList, fills
 * mLoadedItems with the rows shown so far, plus mMediaArrayVector and mPromoTextVector, which are
 * indexed like mArticleArrayList. onPostExecute attaches a SelectableAdapter that calls back into
 * this fragment for counts, holders and bindings, then builds the banner and the tag bar.
 * Scrolling near the end adds a null placeholder row, which is replaced by the next page after a
 * delay. Tapping a tag reloads the list filtered by the selected tags.
 */
package com.sm3.utba.uiV1

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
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
import app.callback.OnViewClickListener
import app.font.FontIconCodec
import app.helper.AppHelper
import app.helper.ImageLoadTask
import com.google.android.material.appbar.AppBarLayout
import com.sm3.model.ImageRequest
import com.sm3.model.UTBAIntentInfo
import com.sm3.utba.MDApplication
import com.sm3.utba.ResourceIds
import com.sm3.utba.anycall.R
import com.sm3.utba.view.ProgressViewHolder
import java.util.Vector

/**
 * Serves as both DataSource and ItemEventListener for the SelectableAdapter built in
 * prepareAdapter, so row counts, view types, holder creation, binding and taps are all answered by
 * the overrides below.
 */
class ArticleListFragment : Fragment(), DataSource, ItemEventListener {
    /**
     * Set true only when the list came from the online search in createAllList, and passed to the
     * detail screen in doMiniDetail.
     */
    private var mNeedHideItems = false
    /**
     * Blocks the scroll listener while a page load is pending. loadMoreItems also leaves it true
     * once every article is shown, so scrolling stops asking for more. Reloads reset it to false.
     */
    private var mIsLoading = false
    /**
     * Decides in createViewHolder whether article rows use BannerViewHolder or ArticleViewHolder.
     * It is set in onViewCreated before the adapter exists.
     */
    private var mBannerListFlag = false
    /**
     * Assigned in doBasicSettings from onCreate. Nearly every method dereferences it with !!, so
     * none of them may run before onCreate.
     */
    private var mDb: AppHelper? = null
    /**
     * Created on the first showLoadDialog and reused by later calls.
     */
    private var mDefaultWaitDialog: Dialog? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: SelectableAdapter? = null
    /**
     * Comes from the fragment arguments and stays null without them. Index 3 is used as an image
     * file name and index 5 is passed along with it in ImageRequest.
     */
    private var mCompanyInfo: Array<String?>? = null
    /**
     * Full result of the current query. Row indexes read here: 0 is the id passed to
     * getArticleDetailRows, 3 the title, 4 the promo percent, 5 and 6 the logo file and its
     * companion value, 7 and 8 the banner file and its companion, 11 the date, and 14 an integer
     * for the favorite label.
     */
    private var mArticleArrayList: Vector<Array<String?>?>? = null
    /**
     * Prefix of mArticleArrayList that the adapter shows, possibly followed by one null
     * placeholder while a page loads. For short lists and online search results it is the same
     * Vector object as mArticleArrayList.
     */
    private var mLoadedItems: Vector<Array<String?>?>? = null
    /**
     * One entry per article in mArticleArrayList: its media rows, or null. In each media row,
     * index 1 is part of the local folder, index 6 the file name, index 7 its companion value and
     * index 2 promo text.
     */
    private var mMediaArrayVector: Vector<Array<Array<String?>?>?>? = null
    /**
     * One entry per article: the first non-blank index 2 value among its media rows, or null when
     * there is none.
     */
    private var mPromoTextVector: Vector<String?>? = null
    /**
     * Tags for the filter bar. When it is null, setTagsUi hides the bar.
     */
    private var mTagArrayList: HashMap<String, Vector<Array<String?>?>>? = null
    /**
     * Size from calculateLayoutSize(2). Element 1 plus mPadding sets the height of the thumbnail
     * spacer.
     */
    private var mThumbSize: IntArray? = null
    /**
     * Size from calculateLayoutSize(1), read as width at 0 and height at 1 for the promo logo
     * area.
     */
    private var mMainItemSize: IntArray? = null
    /**
     * Padding_10 dimension in pixels, the base unit for every spacer and margin in this class.
     */
    private var mPadding = 0
    /**
     * Sort order for company, tagged and tag-filtered article queries. mPrmOrder below is used for
     * promotion and collection queries instead.
     */
    private var mOrder = 0
    private var mPrmOrder = 0
    /**
     * List type 13 dereferences it with !!, so it must be set for that type. For type 14 a
     * non-empty value switches to tag-filtered promotions, and a non-null value makes
     * createAllList load only that tag's map.
     */
    var selectedTag: String? = null
    var selectedTagName: String? = null
    /**
     * A non-empty value makes createAllList search instead of listing, and hides the tag bar when
     * tag filtering is enabled.
     */
    var searchFilter: String? = null
    // number of items added to the list per page
    private val itemLoadSize = 3
    // remaining items below the last visible one that trigger loading the next page
    private val listThresholdItem = 5
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * page loads are posted to it.
     */
    private val mHandler = Handler()
    /**
     * Last page-load runnable, kept so that reloads can cancel it before it runs.
     */
    private var mMoreDataRunnable: Runnable? = null
    /**
     * Ids of the tags currently checked in the tag bar. onViewClicked adds an id only if it is
     * absent, so the vector holds no duplicates.
     */
    private val mSelectedTags = Vector<String>()
    // 12: company articles, 13: tagged articles, 14: promotions, anything else: filtered by [filter]
    var listType = 12
    /**
     * Collection key passed to getArticlesByCollection for list types other than 12, 13 and 14.
     */
    var filter: String = ""
    var title: String = ""

    /**
     * Returns the positions of media rows whose index 6 (file name) is non-empty. For example,
     * file names "a", "" and "b" give [0, 2]. Every row must be non-null because each one is
     * dereferenced with !!.
     */
    private fun getLocalMediaIndexes(mediaArray: Array<Array<String?>?>): Array<Int> {
        val arrayLength = mediaArray.size
        val indexVector = Vector<Int>()
        for (i in 0 until arrayLength) {
            val localFileName = mediaArray[i]!![6]
            if (localFileName != null && !localFileName.isEmpty()) {
                indexVector.add(i)
            }
        }
        val indexArray = Array(indexVector.size) { 0 }
        indexVector.copyInto(indexArray)
        return indexArray
    }

    /**
     * Creates an ImageView showing the default logo and hands it to ImageLoadTask through
     * remoteInfo. It returns at once while the image loads in the background, so the view is added
     * to the layout before its picture arrives. fullSpan adds double side padding for a lone
     * image.
     */
    private fun createMediaElement(remoteInfo: ImageRequest, fullSpan: Boolean): View {
        val activity = activity
        val remoteImg = ImageView(activity)
        remoteImg.setImageResource(R.mipmap.ic_default_logo)
        if (fullSpan) {
            remoteImg.setPadding(mPadding * 2, 0, mPadding * 2, 0)
        }
        remoteInfo.remotePath = "android.widget.LinearLayout"
        remoteInfo.imageView = remoteImg
        ImageLoadTask(this.activity, mDb!!).execute(remoteInfo)
        return remoteInfo.imageView
    }

    /**
     * Fills mediaLayout with the article's images and returns how many were added. If exactly one
     * row has a file name, that image is added alone at full span. Otherwise every row is walked:
     * a leading spacer of mPadding*2, each image followed by a spacer of mPadding, and mPadding*2
     * after the last row. For example, with rows 0 and 2 named, you get spacer, image 0, spacer,
     * image 2, wide spacer, and the method returns 2.
     */
    private fun setArticleMedia(mediaArray: Array<Array<String?>?>?, mediaLayout: LinearLayout): Int {
        if (mediaArray == null) {
            return 0
        }
        var remoteInfo: ImageRequest
        val arrayLength = mediaArray.size
        val mediaIndexes = getLocalMediaIndexes(mediaArray)
        val indexLength = mediaIndexes.size
        var mediaCount = 0
        if (indexLength == 1) {
            var localFileName = mediaArray[mediaIndexes[0]]!![6]
            if (localFileName == null || localFileName.isEmpty()) {
                return 0
            }
            remoteInfo = ImageRequest(
                activity,
                null,
                "tbl_article_attach",
                mediaArray[mediaIndexes[0]]!![6],
                mDb!!.getLocalImagePath("tbl_article_attach") + mediaArray[mediaIndexes[0]]!![1] + "/",
                mediaArray[mediaIndexes[0]]!![7],
                "android.widget.LinearLayout",
                2
            )
            mediaLayout.addView(
                createMediaElement(remoteInfo, true)
            )
            mediaCount = 1
        } else {
            // With no named rows at all, this loop still adds the leading spacer but returns 0,
            // and prepareArticleList then hides the whole holder.
            for (i in 0 until arrayLength) {
                val localFileName = mediaArray[i]!![6]
                if (localFileName == null || localFileName.isEmpty()) {
                    if (i == 0) {
                        mediaLayout.addView(
                            mDb!!.createSpacerView(
                                mPadding * 2,
                                mPadding,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                    }
                    continue
                }
                ++mediaCount
                if (i == 0) {
                    mediaLayout.addView(
                        mDb!!.createSpacerView(
                            mPadding * 2,
                            mPadding,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                }
                remoteInfo = ImageRequest(
                    activity,
                    null,
                    "tbl_article_attach",
                    mediaArray[i]!![6],
                    mDb!!.getLocalImagePath("tbl_article_attach") + mediaArray[i]!![1] + "/",
                    mediaArray[i]!![7],
                    "android.widget.LinearLayout",
                    2
                )
                mediaLayout.addView(
                    createMediaElement(remoteInfo, false)
                )
                mediaLayout.addView(
                    mDb!!.createSpacerView(
                        if (i == (arrayLength - 1)) mPadding * 2 else mPadding,
                        mPadding,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }
        return mediaCount
    }

    /**
     * Runs from onCreate, so context!! relies on the fragment being attached. It reads the sizes
     * and orders that the holders and queries use later.
     */
    private fun doBasicSettings() {
        mDb = MDApplication.getDatabaseFor(context!!)
        val resourceRetriever = resources
        mPadding = resourceRetriever.getDimension(R.dimen.Padding_10).toInt()
        mOrder = resourceRetriever.getInteger(R.integer.articleOrderType)
        mPrmOrder = resourceRetriever.getInteger(R.integer.articlePromotionOrderType)
        mThumbSize = mDb!!.calculateLayoutSize(2)
        mMainItemSize = mDb!!.calculateLayoutSize(1)
        arguments?.let {
            mCompanyInfo = it.getStringArray(resources.getString(R.string.intentExtraCompanyInfo))
        }
    }

    /**
     * Appends exactly one entry to mMediaArrayVector and one to mPromoTextVector on every call,
     * including a null article, so both vectors stay aligned with article positions. For example,
     * media rows whose index 2 values are null, "  " and "Sale" store "Sale". Only the first
     * non-blank value counts, and it is stored untrimmed.
     */
    private fun populateArticle(article: Array<String?>?) {
        if (article == null) {
            mMediaArrayVector!!.add(null)
        } else {
            // Index 0 of the article row is its id and must be non-null.
            val allMedia = mDb!!.localDatabase.getArticleDetailRows(article[0]!!)
            mMediaArrayVector!!.add(allMedia)
            var hasPromoText = false
            if (allMedia != null) {
                for (i in allMedia.indices) {
                    val mediaMeta = allMedia[i]
                    if (mediaMeta == null || mediaMeta[2] == null) {
                        continue
                    }
                    if (mediaMeta[2]!!.trim().isNotEmpty()) {
                        mPromoTextVector!!.add(mediaMeta[2])
                        hasPromoText = true
                        break
                    }
                }
            }
            if (hasPromoText) {
                return
            }
        }
        mPromoTextVector!!.add(null)
    }

    /**
     * Binds a banner row: title, optional promo percentage label, banner image and favorite label.
     * It reads index 4 as a promo percent, which must be non-null and, when non-empty, an integer
     * string for parseInt.
     */
    private fun prepareBanner(holder: BannerViewHolder, position: Int) {
        val itemParams = holder.bannerMainLayout.layoutParams as RecyclerView.LayoutParams
        // The bottom margin applies only to the last row of the full list, so the final row of a
        // partly loaded page gets none.
        if (position == (mArticleArrayList!!.size - 1)) {
            itemParams.bottomMargin = mPadding
        } else {
            itemParams.bottomMargin = 0
        }
        holder.titleView.text = FontIconCodec.shiftCharsUp(mLoadedItems!![position]!![3])
        val promoPercent = mLoadedItems!![position]!![4]!!
        val isPromo = if (promoPercent.isNotEmpty()) {
            (Integer.parseInt(promoPercent) > 0)
        } else {
            false
        }
        if (isPromo) {
            holder.promoLayout.visibility = View.VISIBLE
            holder.promoView.text = FontIconCodec.shiftCharsUp("$promoPercent%")
            // Registers a new layout listener on every bind. Older listeners on a recycled holder
            // see that they are no longer current and remove themselves.
            setAdapterTitleLayoutParams(holder)
        } else {
            holder.promoLayout.visibility = View.GONE
        }
        val fileName = mLoadedItems!![position]!![7]!!
        // The article's own banner (index 7) comes first. Next, if configured, the company image
        // (info index 3). Otherwise the image view is hidden.
        if (fileName.trim().isNotEmpty()) {
            holder.bannerView.visibility = View.VISIBLE
            ImageLoadTask(
                activity,
                mDb!!
            ).execute(
                ImageRequest(
                    activity,
                    holder.bannerView,
                    "tbl_article",
                    mLoadedItems!![position]!![7],
                    mDb!!.getLocalImagePath("tbl_article"),
                    mLoadedItems!![position]!![8],
                    "android.support.constraint.ConstraintLayout",
                    5,
                    R.drawable.ic_default_banner
                )
            )
        } else if (resources.getBoolean(R.bool.isShowDefaultBanner)) {
            val companyLogo = mCompanyInfo!![3]!!
            if (companyLogo.trim().isNotEmpty()) {
                holder.bannerView.visibility = View.VISIBLE
                ImageLoadTask(
                    activity,
                    mDb!!
                ).execute(
                    ImageRequest(
                        activity,
                        holder.bannerView,
                        "tbl_company",
                        mCompanyInfo!![3],
                        mDb!!.getLocalImagePath("tbl_company"),
                        mCompanyInfo!![5],
                        "android.support.constraint.ConstraintLayout",
                        5,
                        R.drawable.ic_default_banner
                    )
                )
            } else {
                holder.bannerView.visibility = View.GONE
            }
        } else {
            holder.bannerView.visibility = View.GONE
        }
        // Index 14 must be an integer string. 26f is passed as the label text size.
        mDb!!.setFavoriteLabelSize(holder.favView, Integer.parseInt(mLoadedItems!![position]!![14]!!), 26f)
    }

    /**
     * Appends up to itemLoadSize rows starting at startIndex, which callers pass as the current
     * mLoadedItems size. With 8 articles, setUpList(0) adds rows 0 to 2, and setUpList(3) later
     * adds rows 3 to 5.
     */
    private fun setUpList(startIndex: Int) {
        if (mLoadedItems == null)
            mLoadedItems = Vector()
        val endIndex = startIndex + itemLoadSize
        for (i in startIndex until endIndex) {
            if (i >= mArticleArrayList!!.size) {
                break
            } else {
                mLoadedItems!!.add(mArticleArrayList!![i])
                // Only the first call populates media and promo text, and it does so for all
                // articles: rows inside this page here, the rest in the loop below. Later pages
                // rely on those entries already existing.
                if (startIndex < 1)
                    populateArticle(mArticleArrayList!![i])
            }
        }
        if (startIndex < 1) {
            // On the first call mLoadedItems started empty, so its size is exactly the number of
            // articles populated so far.
            val mediaArraySize = mLoadedItems!!.size
            val itemSize = mArticleArrayList!!.size
            for (i in mediaArraySize until itemSize) {
                populateArticle(mArticleArrayList!![i])
            }
        }
    }

    /**
     * Called by the scroll listener with mIsLoading already set. It adds a null row, which
     * getItemViewType maps to the progress holder, then posts the real page load. With 8 articles
     * and 3 shown, the placeholder sits at 3. The runnable removes it, loads rows 3 to 5 and
     * notifies an insert of 3 rows at position 3.
     */
    private fun loadMoreItems() {
        val itemSize = mLoadedItems!!.size
        if (itemSize == mArticleArrayList!!.size) {
            mIsLoading = true
            return
        }
        mLoadedItems!!.add(null)
        mAdapter!!.notifyItemInserted(mLoadedItems!!.size - 1)
        mMoreDataRunnable = Runnable {
            // Reloads may null the list between posting and running, and then there is nothing to
            // update.
            if (mLoadedItems == null) return@Runnable
            // The placeholder is the last element. It is removed before setUpList so the new page
            // starts where the placeholder was.
            mLoadedItems!!.removeAt(mLoadedItems!!.size - 1)
            val scrollPosition = mLoadedItems!!.size
            mAdapter!!.notifyItemRemoved(scrollPosition)
            setUpList(scrollPosition)
            // Cleared before the insert notification so that the scroll caused by the new rows can
            // request the next page.
            mIsLoading = false
            mAdapter!!.notifyItemRangeInserted(scrollPosition, mLoadedItems!!.size - scrollPosition)
        }
        mHandler.removeCallbacks(mMoreDataRunnable!!)
        // The placeholder stays visible for 2000 ms before the page appears.
        mHandler.postDelayed(mMoreDataRunnable!!, 2000)
    }

    /**
     * Binds an article row. The media holder is emptied first because holders are recycled and
     * setArticleMedia only adds views.
     */
    private fun prepareArticleList(holder: ArticleViewHolder, position: Int) {
        holder.articleMediaHolder.removeAllViews()
        mDb!!.setFavoriteLabelSize(
            holder.favView, Integer.parseInt(mLoadedItems!![position]!![14]!!), holder.customFontSize
        )

        val itemParams = holder.articleMainLayout.layoutParams as RecyclerView.LayoutParams
        if (position == (mArticleArrayList!!.size - 1)) {
            itemParams.bottomMargin = mPadding
        } else {
            itemParams.bottomMargin = 0
        }

        holder.titleView.text = FontIconCodec.shiftCharsUp(mLoadedItems!![position]!![3])

        // Promo text is truncated by truncateBody and rendered as HTML. From API 24 the HTML's CSS
        // colors are honoured.
        val promo = mPromoTextVector?.get(position)
        if (promo?.isNotEmpty() == true) {
            holder.promoTextView.visibility = View.VISIBLE
            val promoText = FontIconCodec.shiftCharsUp(mDb!!.truncateBody(promo))
            holder.promoTextView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(promoText, Html.FROM_HTML_OPTION_USE_CSS_COLORS)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(promoText)
            }
        } else {
            holder.promoTextView.visibility = View.GONE
        }

        val logoFileName = mLoadedItems!![position]!![5]!!
        // With no logo file, a percent of 1 or more is drawn as a generated "N%" bitmap of
        // mMainItemSize in the logo slot, and the separate promo tag is hidden. Here index 4 must
        // parse as an integer; an empty string would throw.
        if (logoFileName.trim().isEmpty()) {
            val promoPercent = mLoadedItems!![position]!![4]!!
            if (promoPercent.toInt() < 1) {
                holder.promoView.visibility = View.GONE
            } else {
                val iconText = FontIconCodec.shiftCharsUp("$promoPercent%")
                val iconLogo = mDb!!.createMultiIconBitmap(
                    activity!!,
                    iconText,
                    mMainItemSize!![0],
                    mMainItemSize!![1],
                    resources.getColor(R.color.color_promo_icon_bg)
                )
                holder.promoView.visibility = View.VISIBLE
                holder.promoView.setImageBitmap(iconLogo)
                holder.promoView.layoutParams.width = mMainItemSize!![0]
                holder.promoView.layoutParams.height = mMainItemSize!![1]
            }
            holder.promoLayout.visibility = View.GONE
        } else {
            holder.promoView.visibility = View.VISIBLE
            ImageLoadTask(
                activity,
                mDb!!
            ).execute(
                ImageRequest(
                    activity,
                    holder.promoView,
                    "tbl_article",
                    mLoadedItems!![position]!![5],
                    mDb!!.getLocalImagePath("tbl_article"),
                    mLoadedItems!![position]!![6],
                    "android.widget.RelativeLayout",
                    1
                )
            )
            val promoPercent = mLoadedItems!![position]!![4]!!
            if (promoPercent.toInt() >= 1) {
                holder.promoLayout.visibility = View.VISIBLE
                holder.promoTag.text = FontIconCodec.shiftCharsUp("$promoPercent%")
            } else {
                holder.promoLayout.visibility = View.GONE
            }
        }

        // The title sits right of the logo when the logo is shown, otherwise right of the favorite
        // label.
        val titleItemParams = holder.titleView.layoutParams as RelativeLayout.LayoutParams
        titleItemParams.addRule(
            RelativeLayout.RIGHT_OF,
            if (holder.promoView.visibility != View.VISIBLE) holder.favView.id else holder.promoView.id
        )

        val dateTxt = FontIconCodec.shiftCharsUp(mLoadedItems!![position]!![11])
        holder.dateView.text = dateTxt
        val dateParams = holder.dateView.layoutParams as RelativeLayout.LayoutParams
        // The date goes below the promo text if it is shown, else below the promo tag, else below
        // the title. For example, with no promo text and a 20 percent tag, it goes under
        // ArticleTitleRlPromo.
        dateParams.addRule(
            RelativeLayout.BELOW,
            if (holder.promoTextView.visibility == View.VISIBLE) R.id.ArticleTitleWebVBdText else
                (if (holder.promoLayout.visibility == View.VISIBLE) R.id.ArticleTitleRlPromo else R.id.ArticleTitleLblTitle)
        )

        // mMediaArrayVector is indexed like mArticleArrayList, and mLoadedItems is its prefix, so
        // the row position indexes both.
        val mediaNum = setArticleMedia(mMediaArrayVector!![position], holder.articleMediaHolder)
        // Cleared before a new listener may be set, so listeners from earlier binds of this holder
        // unregister on their next call.
        holder.mediaLayoutListener = null
        if (mediaNum < 1) {
            holder.mediaFakeHolder.visibility = View.GONE
            holder.articleMediaHolder.visibility = View.GONE
        } else {
            holder.articleMediaHolder.visibility = View.VISIBLE
            holder.mediaFakeHolder.visibility = View.VISIBLE
            // A single image has a layout-dependent height, so the spacer is sized after layout to
            // the image height plus mPadding. Several images use the fixed customSpacerSize.
            if (mediaNum == 1) {
                lateinit var listener: ViewTreeObserver.OnGlobalLayoutListener
                listener = ViewTreeObserver.OnGlobalLayoutListener {
                    if (holder.mediaLayoutListener !== listener) {
                        holder.articleMediaHolder.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                        return@OnGlobalLayoutListener
                    }
                    val fakeHolderHeight = holder.articleMediaHolder.height
                    val fakeHolderParams = holder.mediaFakeHolder.layoutParams
                    fakeHolderParams.height = fakeHolderHeight + mPadding
                }
                holder.mediaLayoutListener = listener
                holder.articleMediaHolder.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                holder.mediaFakeHolder.layoutParams.height = holder.customSpacerSize
            }
        }

        // Every tappable part of the row opens the detail screen for the position captured at bind
        // time.
        holder.promoTextView.setOnClickListener {
            doMiniDetail(position)
        }

        holder.articleMediaHolder.setOnClickListener {
            doMiniDetail(position)
        }

        holder.promoView.setOnClickListener {
            doMiniDetail(position)
        }

        holder.titleView.setOnClickListener {
            doMiniDetail(position)
        }

        holder.promoLayout.setOnClickListener {
            doMiniDetail(position)
        }

        holder.articleContentLayout.setOnClickListener {
            doMiniDetail(position)
        }
    }

    /**
     * Sets up the RecyclerView inside the inflated root before the fragment's view exists, and
     * sets the root width to the screen width from getScreenSize.
     */
    private fun createList(rootView: View) {
        val manager = LinearLayoutManager(activity)
        manager.isSmoothScrollbarEnabled = true
        mRecyclerView = rootView.findViewById(R.id.ContentRecyclerViewRcV)
        mRecyclerView!!.layoutManager = manager
        mRecyclerView!!.itemAnimator = DefaultItemAnimator()
        // ContextCompat.getColor is used from API 23, the deprecated Resources.getColor below it.
        val bgColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.getColor(activity!!, R.color.color_list_bg)
        } else {
            resources.getColor(R.color.color_list_bg)
        }
        mRecyclerView!!.setBackgroundColor(bgColor)
        val screenSizes = mDb!!.getScreenSize()
        rootView.layoutParams.width = screenSizes[0]
        mRecyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = (mRecyclerView!!.layoutManager as LinearLayoutManager).itemCount
                val lastVisibleItem = (mRecyclerView!!.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // Loads when fewer than listThresholdItem rows lie past the last visible one. For
                // example, 3 rows with the last visible at 1 gives 3 <= 6, so it loads. mIsLoading
                // is set before the call so that repeated scroll events do not post twice.
                if (!mIsLoading && totalItemCount <= lastVisibleItem + listThresholdItem) {
                    mIsLoading = true
                    loadMoreItems()
                }
            }
        })
    }

    /**
     * Passes the whole article list, not only the loaded rows, together with the tapped position.
     * The request is started on the activity, so request code 6 returns through the activity's
     * onActivityResult.
     */
    private fun doMiniDetail(position: Int) {
        val uTBAIntentInfo = UTBAIntentInfo()
        var itemMax = 0
        if (mArticleArrayList != null) {
            itemMax = mArticleArrayList!!.size
        }
        uTBAIntentInfo.primaryArrays = arrayOfNulls<Array<String?>>(itemMax)
        mArticleArrayList!!.copyInto(uTBAIntentInfo.primaryArrays)
        val intent = Intent(activity, ListItemDetail::class.java)
        intent.putExtra(
            resources.getString(R.string.intentExtraUTBAInfo), uTBAIntentInfo
        )
        intent.putExtra(resources.getString(R.string.intentExtraSelectedPosition), position)
        intent.putExtra(resources.getString(R.string.intentExtraItemType), 1)
        intent.putExtra(resources.getString(R.string.intentExtraIsNeedHideItem), mNeedHideItems)
        activity!!.startActivityForResult(intent, 6)
    }

    /**
     * Sets the promo label's bottom margin once the title is laid out. With a banner, the margin
     * is 2*(title/2) - label/2; for example, title 80 and label 40 give 60, and title 40 and label
     * 60 give 10. Without a banner, it centres the label, (80 - 40)/2 = 20, unless the label is
     * taller. In that case the title grows to label + 2*mPadding and the margin is mPadding.
     */
    private fun setAdapterTitleLayoutParams(holder: BannerViewHolder) {
        lateinit var listener: ViewTreeObserver.OnGlobalLayoutListener
        listener = ViewTreeObserver.OnGlobalLayoutListener {
            // A listener that has been replaced by a later bind removes itself without touching
            // the layout.
            if (holder.titleLayoutListener !== listener) {
                holder.titleView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                return@OnGlobalLayoutListener
            }
            val titleHeight = holder.titleView.height
            val labelHeight = holder.promoLayout.height
            var titleMargin: Int
            if (holder.bannerView.visibility == View.VISIBLE) {
                titleMargin = titleHeight / 2
                val labelMargin = labelHeight / 2
                if (titleMargin > labelMargin) {
                    titleMargin += (titleMargin - labelMargin)
                } else {
                    if (labelMargin > titleMargin) titleMargin -= (labelMargin - titleMargin)
                }
            } else {
                titleMargin = if (titleHeight > labelHeight) {
                    (titleHeight - labelHeight) / 2
                } else {
                    holder.titleView.layoutParams.height = labelHeight + (mPadding * 2)
                    mPadding
                }
            }
            val labelLayoutParams = holder.promoLayout.layoutParams as ConstraintLayout.LayoutParams
            // Relayout only on a change, or each layout pass would request the next one.
            if (labelLayoutParams.bottomMargin == titleMargin) return@OnGlobalLayoutListener
            labelLayoutParams.bottomMargin = titleMargin

            holder.promoLayout.requestLayout()
        }
        holder.titleLayoutListener = listener
        holder.titleView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * A new adapter is built after every load, so its holders are created with the current
     * mBannerListFlag.
     */
    private fun prepareAdapter() {
        mAdapter = SelectableAdapter(this, this)
        mRecyclerView!!.adapter = mAdapter
    }

    /**
     * Builds the tag bar from mTagArrayList, replacing any earlier chips in the scroll view. A
     * chip carries its tag row under R.id.id_item_info, read with the tag id at index 0, and its
     * checked state as a Boolean in the plain view tag.
     */
    private fun setTagsUi() {
        if (mTagArrayList == null) {
            val tagLayout = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder)
            tagLayout.visibility = View.GONE
        } else {
            val tagLayout = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder)
            tagLayout.visibility = View.VISIBLE
            val tagViews = mDb!!.buildFilterTagsLayout(
                true, mTagArrayList!!, object : OnViewClickListener {
                    override fun onViewClicked(v: View) {
                        val tagInfo = v.getTag(R.id.id_item_info) as Array<String>
                        val checked = v.tag as Boolean
                        if (checked) {
                            if (!mSelectedTags.contains(tagInfo[0])) {
                                mSelectedTags.add(tagInfo[0])
                            }
                        } else mSelectedTags.remove(tagInfo[0])

                        // Before a filtered reload, a pending page load is cancelled, the adapter
                        // is detached and mIsLoading is cleared, so that no old rows bind against
                        // the lists being rebuilt.
                        mMoreDataRunnable?.let{
                            mHandler.removeCallbacks(it)
                        }
                        if (mRecyclerView != null) mRecyclerView!!.adapter = null
                        mIsLoading = false
                        showLoadDialog()
                        // Argument 2 makes LoadArticles run createFilteredList. onPostExecute does
                        // not rebuild this tag bar for that argument, so the chip states stay as
                        // they are.
                        LoadArticles().execute(2)
                    }
                }, 2, 0f, false
            )
            requireView().findViewById<HorizontalScrollView>(ResourceIds.MainHeaderScroll).removeAllViews()
            requireView().findViewById<HorizontalScrollView>(ResourceIds.MainHeaderScroll).addView(tagViews)
        }
    }

    /**
     * The first call creates the dialog through showWaitDialog with the first PleaseWaitLabels
     * text. Later calls show the same dialog again.
     */
    private fun showLoadDialog() {
        if (mDefaultWaitDialog == null) {
            mDefaultWaitDialog = mDb!!.showWaitDialog(
                activity!!,
                resources.getStringArray(R.array.PleaseWaitLabels)[0],
                resources.getBoolean(R.bool.isWaitScreenCustomThemeNeed),
                resources.getInteger(R.integer.waitScreenType)
            )
        } else {
            mDefaultWaitDialog!!.show()
        }
    }

    /**
     * Requires showLoadDialog to have run first, since the dialog is dereferenced with !!.
     */
    private fun stopDialog() {
        if (mDefaultWaitDialog!!.isShowing) mDefaultWaitDialog!!.dismiss()
    }

    /**
     * Shows the company image from info index 3 in the header banner, or the default banner
     * drawable when there is no company info or that index is empty.
     */
    private fun setBanner() {
        val bannerView = requireView().findViewById<ImageView>(ResourceIds.MainImgBanner)
        if (mCompanyInfo == null) {
            mDb!!.setBannerSize(bannerView, R.drawable.ic_default_banner, true)
        } else {
            val bannerUrl = mCompanyInfo!![3]!!
            if (bannerUrl.isEmpty()) {
                mDb!!.setBannerSize(bannerView, R.drawable.ic_default_banner, true)
            } else {
                ImageLoadTask(
                    activity,
                    mDb!!
                ).execute(
                    ImageRequest(
                        activity,
                        bannerView,
                        "tbl_company",
                        mCompanyInfo!![3],
                        mDb!!.getLocalImagePath("tbl_company"),
                        mCompanyInfo!![5],
                        "android.widget.LinearLayout",
                        5,
                        R.drawable.ic_default_banner
                    )
                )
            }
        }
    }

    /**
     * Taps on the loading row are ignored. For other rows, which is the adapter position.
     */
    override fun onItemEvent(which: Int, id: Int, holder: ClickableViewHolder, adapter: SelectableAdapter) {
        when (holder) {
            is ProgressViewHolder -> return
            else -> {
                doMiniDetail(which)
            }
        }
    }

    override fun createViewHolder(parent: ViewGroup?, viewType: Int): ClickableViewHolder {
        // view type 1 is an article row, anything else the loading row
        val viewHolder: ClickableViewHolder = if (viewType == 1) {
            // Each holder is created for the current mBannerListFlag, which cannot change while an
            // adapter is attached because onViewCreated sets it before loading.
            if (mBannerListFlag) {
                val bannerView = layoutInflater.inflate(R.layout.banner_list_item, parent, false)
                BannerViewHolder(bannerView)
            } else {
                val articleView = layoutInflater.inflate(R.layout.main_list_item, parent, false)
                ArticleViewHolder(articleView)
            }
        } else {
            val progressView = layoutInflater.inflate(R.layout.wait_screen, parent, false)
            // The loading row's holder needs the activity, so the fragment must be attached.
            ProgressViewHolder(progressView, activity!!)
        }
        return viewHolder
    }

    /**
     * The count includes the null placeholder while a page loads.
     */
    override fun getCount2(): Int {
        return if (mLoadedItems == null) {
            0
        } else {
            mLoadedItems!!.size
        }
    }

    /**
     * A holder is neither a banner nor an article holder only for the loading row, whose progress
     * bar spins without a fixed value.
     */
    override fun bindViewHolder(holder: ClickableViewHolder?, position: Int) {
        when (holder) {
            null -> return
            is BannerViewHolder -> prepareBanner(holder, position)
            is ArticleViewHolder -> prepareArticleList(holder, position)
            else -> {
                (holder as ProgressViewHolder).progressBar.isIndeterminate = true
            }
        }
    }

    /**
     * Long presses are not consumed.
     */
    override fun onItemLongEvent(
        which: Int,
        id: Int,
        holder: ClickableViewHolder,
        adapter: SelectableAdapter
    ): Boolean {
        return false
    }

    override fun getItemViewType(position: Int): Int {
        // a null entry is the placeholder shown while the next page loads
        return if (mLoadedItems!![position] == null) {
            2
        } else {
            1
        }
    }

    /**
     * Inner class, so it can read activity, resources and mDb. All of them must be available when
     * the adapter creates the holder.
     */
    private inner class BannerViewHolder(view: View) : ClickableViewHolder(view) {
        val bannerMainLayout: ConstraintLayout
        val bannerView: ImageView
        val titleView: TextView
        val favView: TextView
        val promoLayout: RelativeLayout
        val promoView: TextView
        /**
         * The listener from the latest setAdapterTitleLayoutParams call. Earlier ones compare
         * themselves against it and unregister.
         */
        var titleLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        init {
            bannerMainLayout = view.findViewById(R.id.BannerListItemMainConstL)
            bannerView = view.findViewById(R.id.BannerListItemImgBanner)
            titleView = view.findViewById(R.id.BannerListItemLblTitle)
            favView = view.findViewById(R.id.BannerListItemLblFav)
            promoLayout = view.findViewById(R.id.BannerListItemRlPromo)
            promoView = view.findViewById(R.id.BannerListItemLblPromo)
            val bgColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(activity!!, R.color.color_white)
            } else {
                resources.getColor(R.color.color_white)
            }
            bannerMainLayout.setBackgroundColor(bgColor)
            // Below Android O the text views use mDb's zawgyiTypeface.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                titleView.typeface = mDb!!.zawgyiTypeface
                favView.typeface = mDb!!.zawgyiTypeface
                promoView.typeface = mDb!!.zawgyiTypeface
                val bannerPromoText = view.findViewById<TextView>(R.id.BannerListItemLblUpTo)!!
                bannerPromoText.typeface = mDb!!.zawgyiTypeface
            }
            bannerView.adjustViewBounds = true
        }
    }

    /**
     * Sizes the row from values read in doBasicSettings: the promo area uses mMainItemSize, the
     * spacer is thumbnail height plus mPadding, and the favorite label is a square half the main
     * item width.
     */
    private inner class ArticleViewHolder(view: View) : ClickableViewHolder(view) {
        val articleMainLayout: RelativeLayout
        val articleContentLayout: RelativeLayout
        val promoLayout: RelativeLayout
        val favView: TextView
        val titleView: TextView
        val promoTag: TextView
        val promoView: ImageView
        val promoTextView: TextView
        val dateView: TextView
        val mediaFakeHolder: LinearLayout
        val articleMediaHolder: LinearLayout
        /**
         * Spacer height used by rows with several images, and the initial height before a single
         * image is measured.
         */
        var customSpacerSize = -1
        var mediaLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

        /**
         * Text size handed to setFavoriteLabelSize. A label text size of 30 px gives 15; a size of
         * 20 with a scaled density of 3 gives 17.
         */
        var customFontSize = 0f

        init {
            articleMainLayout = view.findViewById(R.id.MainListItemRlMain)
            articleContentLayout = view.findViewById(R.id.MainListItemRlContents)
            promoLayout = view.findViewById(R.id.ArticleTitleRlPromo)
            favView = view.findViewById(R.id.ArticleTitleLblFav)
            titleView = view.findViewById(R.id.ArticleTitleLblTitle)
            promoTag = view.findViewById(R.id.ArticleTitleLblPromo)
            promoView = view.findViewById(R.id.ArticleTitleImgLogo)
            promoTextView = view.findViewById(R.id.ArticleTitleLblText)
            dateView = view.findViewById(R.id.ArticleTitleLblDate)
            mediaFakeHolder = view.findViewById(R.id.MainListItemLlThumbFake)
            articleMediaHolder = view.findViewById(R.id.MainListItemLlThumbnail)
            val bgColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(activity!!, R.color.color_article_item)
            } else {
                resources.getColor(R.color.color_article_item)
            }
            articleContentLayout.setBackgroundColor(bgColor)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                favView.typeface = mDb!!.zawgyiTypeface
                titleView.typeface = mDb!!.zawgyiTypeface
                promoTextView.typeface = mDb!!.zawgyiTypeface
                promoTag.typeface = mDb!!.zawgyiTypeface
                dateView.typeface = mDb!!.zawgyiTypeface
                view.findViewById<TextView>(R.id.ArticleTitleLblUpTo).typeface = mDb!!.zawgyiTypeface
            }
            val linkTxtColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.getColor(activity!!, R.color.color_links)
            } else {
                resources.getColor(R.color.color_links)
            }
            promoTextView.setLinkTextColor(linkTxtColor)
            promoLayout.layoutParams.width = mMainItemSize!![0]
            promoLayout.layoutParams.height = mMainItemSize!![1]
            promoView.adjustViewBounds = true
            customSpacerSize = mThumbSize!![1] + mPadding
            mediaFakeHolder.layoutParams.height = customSpacerSize
            val iconSize = mMainItemSize!![0] / 2
            @Suppress("NAME_SHADOWING")
            val customFontSize = favView.textSize
            this.customFontSize =
                if (customFontSize > 24) (customFontSize / 2) else (customFontSize - mDb!!.getScaledDensity())
            favView.layoutParams.width = iconSize
            favView.layoutParams.height = iconSize
        }
    }

    /**
     * For request code 6, the full list is replaced by the arrays returned from the detail screen,
     * and the first loaded rows are overwritten in place. For example, with 3 rows shown and 8
     * returned, all 8 enter mArticleArrayList and rows 0 to 2 of mLoadedItems are replaced.
     * mMediaArrayVector and mPromoTextVector keep their entries.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // result of the detail screen started in doMiniDetail
            6 -> {
                if (data != null) {
                    val artcleInfo = data.getParcelableExtra<UTBAIntentInfo>(
                        resources.getString(R.string.intentExtraUTBAInfo)
                    )
                    val tempInfo = artcleInfo!!.primaryArrays
                    if (tempInfo != null) {
                        val length = tempInfo.size
                        mArticleArrayList = Vector()
                        for (i in 0 until length) {
                            mArticleArrayList!!.add(tempInfo[i])
                            if (i < mLoadedItems!!.size) {
                                // Inserting at i and then removing i + 1 replaces element i,
                                // keeping the shown count and the placeholder position unchanged.
                                mLoadedItems!!.insertElementAt(tempInfo[i], i)
                                mLoadedItems!!.removeAt(i + 1)
                            }
                        }
                    }
                }
                if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * doBasicSettings must run here, before onCreateView, because createList already uses mDb.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doBasicSettings()
    }

    /**
     * The layout is inflated without attaching to container. createList works on rootView because
     * requireView is not usable until this method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView =
            inflater.inflate(R.layout.activity_mdsocial_main, container, false)!!
        createList(rootView)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Chooses banner or article rows from configuration: list type 14 uses PromoListType, the
     * others NewsListType, and banner mode applies when that value equals TYPE_BANNER_MODE. It
     * then sets the visibility of the app bar, banner and tag bar, which LoadArticles checks in
     * onPostExecute before filling them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mListTypeFlag = if (listType == 14) {
            resources.getInteger(R.integer.PromoListType)
        } else {
            resources.getInteger(R.integer.NewsListType)
        }
        mBannerListFlag =
            mListTypeFlag == resources.getInteger(R.integer.TYPE_BANNER_MODE)
        if (mBannerListFlag) {
            if (!resources.getBoolean(R.bool.isArticleFilterByTags)) {
                val appBarLayout = requireView().findViewById<AppBarLayout>(ResourceIds.MainAppBar)
                appBarLayout.visibility = View.GONE
            } else {
                val banner = requireView().findViewById<ImageView>(ResourceIds.MainImgBanner)
                banner.visibility = View.GONE
                val appBarLayout = requireView().findViewById<AppBarLayout>(ResourceIds.MainAppBar)
                appBarLayout.visibility = View.VISIBLE
            }
        } else {
            val appBarLayout = requireView().findViewById<AppBarLayout>(ResourceIds.MainAppBar)
            appBarLayout.visibility = View.VISIBLE
        }
        // With tag filtering enabled, old chips are cleared, and the bar is hidden only during a
        // search. It is shown in all other cases.
        if (resources.getBoolean(R.bool.isArticleFilterByTags)) {
            requireView().findViewById<HorizontalScrollView>(ResourceIds.MainHeaderScroll).removeAllViews()
            if (searchFilter != null && !searchFilter!!.isEmpty()) {
                val tagLayout = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder)
                tagLayout.visibility = View.GONE
            } else {
                val tagLayout = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder)
                tagLayout.visibility = View.VISIBLE
            }
        } else {
            val tagLayout = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder)
            tagLayout.visibility = View.VISIBLE
        }
        // A pending page load from an earlier view is cancelled before the full reload with
        // argument 1.
        mIsLoading = false
        mMoreDataRunnable?.let { mHandler.removeCallbacks(it) }
        showLoadDialog()
        LoadArticles().execute(1)
    }

    /**
     * Picks the query for listType. Type 13 requires selectedTag. Type 14 filters promotions by
     * selectedTag when it is non-empty and otherwise lists all promotions. Any other type lists
     * the collection named by filter.
     */
    private fun getArticles(companyId: String): Vector<Array<String?>?>? {
        return when (listType) {
            12 -> {
                mDb!!.localDatabase.getCompanyArticles(companyId, "Anycall", mOrder)
            }
            13 -> {
                mDb!!.localDatabase.getFilteredArticles(
                    selectedTag!!, companyId, false, mOrder
                )
            }
            14 -> {
                if (selectedTag != null && !selectedTag!!.isEmpty()) {
                    mDb!!.localDatabase.getFilteredArticles(
                        selectedTag!!, companyId, true, mPrmOrder
                    )
                } else {
                    mDb!!.localDatabase.getPromotionArticles(companyId, mPrmOrder)
                }
            }
            else -> {
                mDb!!.localDatabase.getArticlesByCollection(
                    companyId, filter, mPrmOrder
                )
            }
        }
    }

    /**
     * Runs on the LoadArticles worker thread. The selected tags ["a", "b"] print as "[a, b]",
     * which becomes "a, b". With no tags the string is "", and getArticles is used instead. A list
     * type outside 12 to 14 with tags yields null, which collectData turns into an empty list.
     */
    private fun createFilteredList(companyId: String) {
        val tags = Array(mSelectedTags.size) { "" }
        mSelectedTags.copyInto(tags)
        // selected tags as a comma separated list without the brackets
        val tagArrayString = tags.contentToString()
        val leftPos = tagArrayString.indexOf("[") + 1
        val rightPos = tagArrayString.indexOf("]")
        val tagString = tagArrayString.substring(leftPos, rightPos)
        mArticleArrayList = if (mSelectedTags.size > 0) {
            when (listType) {
                12 -> {
                    mDb!!.localDatabase.getFilteredItems(
                        companyId, "Anycall", tagString, true,
                        "tbl_article_filter_tag", mOrder
                    )
                }
                13 -> {
                    mDb!!.localDatabase.getArticlesByFilter(
                        selectedTag!!, companyId, false, tagString, "tbl_article_filter_tag", mOrder
                    )
                }
                14 -> {
                    if (selectedTag != null && !selectedTag!!.isEmpty()) {
                        mDb!!.localDatabase.getArticlesByFilter(
                            selectedTag!!, companyId, true, tagString,
                            "tbl_article_filter_tag", mPrmOrder
                        )
                    } else {
                        mDb!!.localDatabase.getPromoTags(
                            companyId, tagString, true,
                            "tbl_article_filter_tag", mPrmOrder
                        )
                    }
                }
                else -> null
            }
        } else {
            getArticles(companyId)
        }
        collectData()
    }

    /**
     * Runs on the LoadArticles worker thread. A search uses the server when a network is
     * available, and the local search otherwise. Without a search it lists articles by type and,
     * if tag filtering is enabled, loads the tag map: all tags when selectedTag is null, otherwise
     * only that tag's.
     */
    @Suppress("UNCHECKED_CAST")
    private fun createAllList(companyId: String) {
        if (searchFilter != null && !searchFilter!!.isEmpty()) {
            if (mDb!!.isNetworkConnected()) {
                val arrayList = mDb!!.getDataHelper().submitOrder(
                    mDb!!.baseUrl + resources.getString(R.string.apiFolderOpen) + resources.getString(R.string.urlPropertyArticle)
                            + resources.getString(R.string.urlPropertySearch),
                    0, "tbl_article", companyId, searchFilter)
                // Online results skip collectData: element 0 holds the rows, element 1 the media
                // and element 2 promo rows whose index 0 is kept. All rows are shown at once, as
                // mLoadedItems and mArticleArrayList are the same Vector, so loadMoreItems never
                // pages.
                if (arrayList == null) {
                    mArticleArrayList = null
                    mLoadedItems = null
                    mMediaArrayVector = null
                    mPromoTextVector = null
                } else {
                    mLoadedItems = if (arrayList[0] != null) {
                        arrayList[0] as Vector<Array<String?>?>
                    } else {
                        null
                    }
                    mArticleArrayList = mLoadedItems
                    mMediaArrayVector = if (arrayList[1] != null) {
                        arrayList[1] as Vector<Array<Array<String?>?>?>
                    } else {
                        null
                    }
                    var mediaVector: Vector<String?>? = null
                    if (arrayList[2] != null) {
                        mediaVector = Vector((arrayList[2] as Vector<Array<String?>>).map { it[0] })
                    }
                    mPromoTextVector = mediaVector
                }
                mNeedHideItems = true
            } else {
                mNeedHideItems = false
                mArticleArrayList = mDb!!.localDatabase.searchArticles(
                    companyId, searchFilter!!
                )
                collectData()
            }
        } else {
            mNeedHideItems = false
            mArticleArrayList = getArticles(companyId)
            var tagMap: HashMap<String, Vector<Array<String?>?>>? = null
            if (resources.getBoolean(R.bool.isArticleFilterByTags)) {
                tagMap = if (selectedTag == null) {
                    mDb!!.localDatabase.getAllTagMap(
                        companyId, listType == 14
                    )
                } else {
                    mDb!!.localDatabase.getTagMap(
                        companyId, listType == 14, selectedTag!!
                    )
                }
            }
            mTagArrayList = tagMap
            collectData()
        }
    }

    /**
     * With more than itemLoadSize articles, the list starts paged: 4 articles show 3 at first,
     * while 3 articles show all 3 directly. Both branches rebuild the media and promo vectors for
     * every article. A null result clears all lists, so the count becomes 0.
     */
    private fun collectData() {
        if (mArticleArrayList != null && mArticleArrayList!!.size > itemLoadSize) {
            mLoadedItems = null
            mMediaArrayVector = Vector()
            mPromoTextVector = Vector()
            setUpList(0)
        } else if (mArticleArrayList != null) {
            // Shares the Vector, so the shown and full lists have equal sizes and loadMoreItems
            // stops immediately.
            mLoadedItems = mArticleArrayList
            mMediaArrayVector = Vector()
            mPromoTextVector = Vector()

            for (tmpArray in mLoadedItems!!) {
                populateArticle(tmpArray)
            }
        } else {
            mLoadedItems = null
            mMediaArrayVector = null
            mPromoTextVector = null
        }

    }

    /**
     * doInBackground runs the database and network work on a worker thread. onPostExecute runs on
     * the main thread, where it dismisses the dialog and attaches a new adapter over the lists
     * just built.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoadArticles : AsyncTask<Int?, Message?, Message?>() {
        //call this first before onPostExecute
        override fun doInBackground(vararg params: Int?): Message? {
            val msg = Message()
            msg.what = params[0]!!
            // The company id comes from the companyID string resource.
            val companyID = resources.getString(R.string.companyID)
            // 1 loads the whole list, anything else the list filtered by the selected tags
            if (params[0]!! == 1) {
                createAllList(companyID)
            } else {
                createFilteredList(companyID)
            }
            return msg
        }

        override fun onPostExecute(result: Message?) {
            super.onPostExecute(result)
            stopDialog()
            prepareAdapter()
            // Only a full load fills the header banner and tag bar, and each only when
            // onViewCreated left it visible. Filtered loads leave the existing chips in place.
            if (result!!.what == 1) {
                val appBarLayout = requireView().findViewById<AppBarLayout>(ResourceIds.MainAppBar)
                if (appBarLayout.visibility == View.VISIBLE) {
                    val banner = requireView().findViewById<ImageView>(ResourceIds.MainImgBanner)
                    if (banner.visibility == View.VISIBLE) setBanner()
                }
                val tagLayout = requireView().findViewById<LinearLayout>(ResourceIds.MainHeaderLlScHolder)
                if (tagLayout.visibility == View.VISIBLE) setTagsUi()
            }
        }
    }
}
